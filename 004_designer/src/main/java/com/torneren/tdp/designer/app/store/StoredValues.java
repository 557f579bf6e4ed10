/*
 * Maps nested JSON-like trees of Maps, Collections and scalars to a graph of read-only Hibernate
 * entity rows, and rebuilds the same trees from those rows. Most entities' static of(Object)
 * rejects keys it does not know. It records in two bitmasks which keys were present and which held
 * an explicit null, converts scalars to typed columns, and recurses into child entities, setting
 * each list child's owner and itemOrder. The matching value() reads those bitmasks to emit keys in
 * a fixed order, so absent keys stay absent and explicit nulls come back as null. Map-valued
 * fragments become key/value entry rows, bare list elements pass through a one-key wrapper map,
 * and free-form JSON becomes a recursive AttributeValue tree.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;

/** Relational storage rows for closed semantic JSON fragments. */
public final class StoredValues {

  /**
   * Only a namespace for the nested entity classes; the private constructor keeps it from being
   * instantiated.
   */
  private StoredValues() {}

  /**
   * Common base of every row type below. As a mapped superclass it has no table of its own; each
   * subclass table gets its own id, present_fields and null_fields columns. Subclasses pair a
   * static of(Object), which reads a decoded fragment, with value(), which rebuilds it. Both sides
   * must agree on which bit stands for which field, or a stored row would be read back under the
   * wrong key.
   */
  @MappedSuperclass
  public abstract static class Value {
    /**
     * Assigned when the object is constructed rather than by a database generator. A parent can
     * therefore be linked to its children and the whole graph persisted in one cascade without
     * waiting for generated keys.
     */
    @Id UUID id = UUID.randomUUID();
    /** Bit N records that exact structural field N was present in the encoded input. */
    @Column(name = "present_fields", nullable = false) long presentFields;

    /** Bit N records that structural field N carried an explicit JSON null. */
    @Column(name = "null_fields", nullable = false) long nullFields;

    public UUID id() {
      return id;
    }

    /**
     * Returns the plain Java form of this row: a LinkedHashMap, an unmodifiable List, a String,
     * Long, Integer, Boolean, BigInteger, BigDecimal or null, depending on the subclass. Each
     * implementation reads only this row's columns and its loaded children, never the input it was
     * built from.
     */
    public abstract Object value();
  }

  @Entity(name = "dsg_Content")
  @Immutable
  @Table(name = "dsg_v_content")
  public static class Content extends Value {
    /**
     * Nullable Long columns for the numeric root fields. A null column alone cannot say whether
     * the key was absent or held null; the two bitmasks record that difference.
     */
    @Column(name = "v_format_version") Long formatVersion;
    @Column(name = "v_source_id") UUID sourceId;
    /**
     * Keeps the identifier exactly as it arrived, next to the parsed UUID in sourceId.
     * UUID.toString always prints lowercase hex, so without this copy an identifier written in
     * uppercase would come back from value() in a different spelling.
     */
    @Column(name = "v_source_id_wire", length = 1000) String sourceIdWire;
    @Column(name = "v_indexer_revision") Long indexerRevision;
    @Column(name = "v_unknown_column_action", length = 1000) String unknownColumnAction;
    @Column(name = "v_row_budget") Long rowBudget;
    @Column(name = "v_sample_seed") Long sampleSeed;
    /**
     * Single nested map, reached through the masking_key_versions_id foreign key on this row;
     * cascade ALL persists and removes it together with the Content.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "masking_key_versions_id") ContentMaskingKeyVersions maskingKeyVersions;
    /**
     * Child rows point back through their own owner field (mappedBy), so that field, not this
     * list, fills the owner_id column. EAGER with SUBSELECT loads the lists of all Content rows
     * fetched by one query in a single extra query. The OrderBy on itemOrder restores the order
     * the elements had in the input array.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentPrivacyEvidence> privacyEvidence = new ArrayList<>();
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentTables> tables = new ArrayList<>();
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentLinks> links = new ArrayList<>();
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentKeys> keys = new ArrayList<>();

    /**
     * Builds an unsaved entity graph from a decoded map, and returns null for null input. Any key
     * outside the eleven known names aborts with IllegalArgumentException before a field is read.
     * A non-Map input fails with ClassCastException, as does a field of the wrong JSON type, such
     * as a string where a number is expected. Example: {"formatVersion": 2, "sourceId": null} sets
     * presentFields to 0b11 and nullFields to 0b10, stores 2 in formatVersion and leaves sourceId
     * null.
     */
    public static Content of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new Content();
      var m = (Map<String, ?>) input;
      // A sorted copy of the incoming keys, so the error message lists unknown names
      // alphabetically, e.g. [extra, zeta], whatever order the map held them in.
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(
          Set.of(
              "formatVersion",
              "sourceId",
              "indexerRevision",
              "unknownColumnAction",
              "rowBudget",
              "sampleSeed",
              "maskingKeyVersions",
              "privacyEvidence",
              "tables",
              "links",
              "keys"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      // Each field is read in three independent steps. The presence bit is set whenever the key
      // exists, the null bit only when it exists with a null value, and the typed column only when
      // the value is non-null. An absent key therefore leaves both bits clear, which is what lets
      // value() tell absent apart from explicit null.
      if (m.containsKey("formatVersion")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("formatVersion") && m.get("formatVersion") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("formatVersion") != null) {
        // Any Number is accepted and narrowed with longValue, so an Integer 7 is stored as 7L and
        // a Double 7.9 as 7. A non-numeric value fails with ClassCastException.
        v.formatVersion = ((Number) m.get("formatVersion")).longValue();
      }
      if (m.containsKey("sourceId")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("sourceId") && m.get("sourceId") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("sourceId") != null) {
        // UUID.fromString throws IllegalArgumentException for text it cannot parse, so a malformed
        // identifier stops the whole build before sourceIdWire is filled.
        v.sourceId = UUID.fromString(m.get("sourceId").toString());
      }
      // The raw text is kept a second time because parsing loses its spelling. Both columns stay
      // null when the key is absent or null.
      if (m.get("sourceId") != null) {
        v.sourceIdWire = m.get("sourceId").toString();
      }
      if (m.containsKey("indexerRevision")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("indexerRevision") && m.get("indexerRevision") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("indexerRevision") != null) {
        v.indexerRevision = ((Number) m.get("indexerRevision")).longValue();
      }
      if (m.containsKey("unknownColumnAction")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("unknownColumnAction") && m.get("unknownColumnAction") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("unknownColumnAction") != null) {
        // Stored via toString, so a non-string value such as a number is accepted and later
        // returned as its text form.
        v.unknownColumnAction = m.get("unknownColumnAction").toString();
      }
      if (m.containsKey("rowBudget")) {
        v.presentFields |= 1L << 4;
      }
      if (m.containsKey("rowBudget") && m.get("rowBudget") == null) {
        v.nullFields |= 1L << 4;
      }
      if (m.get("rowBudget") != null) {
        // rowBudget and sampleSeed take the same numeric path. A BigInteger beyond the long range
        // keeps only its low 64 bits, e.g. 2 to the 64th becomes 0.
        v.rowBudget = ((Number) m.get("rowBudget")).longValue();
      }
      if (m.containsKey("sampleSeed")) {
        v.presentFields |= 1L << 5;
      }
      if (m.containsKey("sampleSeed") && m.get("sampleSeed") == null) {
        v.nullFields |= 1L << 5;
      }
      if (m.get("sampleSeed") != null) {
        v.sampleSeed = ((Number) m.get("sampleSeed")).longValue();
      }
      if (m.containsKey("maskingKeyVersions")) {
        v.presentFields |= 1L << 6;
      }
      // A null maskingKeyVersions sets bit 6 in both masks and creates no child row, so the join
      // column stays empty.
      if (m.containsKey("maskingKeyVersions") && m.get("maskingKeyVersions") == null) {
        v.nullFields |= 1L << 6;
      }
      if (m.get("maskingKeyVersions") != null) {
        // Delegates to the map-to-entries conversion. ContentMaskingKeyVersions.of expects a Map
        // and records every entry as a child row.
        v.maskingKeyVersions = ContentMaskingKeyVersions.of(m.get("maskingKeyVersions"));
      }
      if (m.containsKey("privacyEvidence")) {
        v.presentFields |= 1L << 7;
      }
      if (m.containsKey("privacyEvidence") && m.get("privacyEvidence") == null) {
        v.nullFields |= 1L << 7;
      }
      if (m.get("privacyEvidence") != null) {
        // Elements become child rows in input order. itemOrder takes the list size before each
        // add, giving 0, 1, 2 for three elements, and the list's OrderBy sorts on it when rows are
        // read back. Setting owner is required because the child side holds the owner_id column. A
        // null element makes of return null, so the owner assignment throws NullPointerException.
        for (var x : (Collection<?>) m.get("privacyEvidence")) {
          ContentPrivacyEvidence entity = ContentPrivacyEvidence.of(x);
          entity.owner = v;
          entity.itemOrder = v.privacyEvidence.size();
          v.privacyEvidence.add(entity);
        }
      }
      if (m.containsKey("tables")) {
        v.presentFields |= 1L << 8;
      }
      if (m.containsKey("tables") && m.get("tables") == null) {
        v.nullFields |= 1L << 8;
      }
      if (m.get("tables") != null) {
        // Same ordering scheme as privacyEvidence, applied to the tables array. Each table map is
        // parsed recursively, with its selector, exclusions and columns, before it is appended.
        for (var x : (Collection<?>) m.get("tables")) {
          ContentTables entity = ContentTables.of(x);
          entity.owner = v;
          entity.itemOrder = v.tables.size();
          v.tables.add(entity);
        }
      }
      if (m.containsKey("links")) {
        v.presentFields |= 1L << 9;
      }
      if (m.containsKey("links") && m.get("links") == null) {
        v.nullFields |= 1L << 9;
      }
      if (m.get("links") != null) {
        // Each link map brings its own pairs list and optional decision, all parsed by
        // ContentLinks.of before the link is attached here.
        for (var x : (Collection<?>) m.get("links")) {
          ContentLinks entity = ContentLinks.of(x);
          entity.owner = v;
          entity.itemOrder = v.links.size();
          v.links.add(entity);
        }
      }
      if (m.containsKey("keys")) {
        v.presentFields |= 1L << 10;
      }
      if (m.containsKey("keys") && m.get("keys") == null) {
        v.nullFields |= 1L << 10;
      }
      if (m.get("keys") != null) {
        // Key entries are appended the same way; each carries its own list of column ids.
        for (var x : (Collection<?>) m.get("keys")) {
          ContentKeys entity = ContentKeys.of(x);
          entity.owner = v;
          entity.itemOrder = v.keys.size();
          v.keys.add(entity);
        }
      }
      // The returned graph is not persisted yet. Saving the Content cascades to every nested row,
      // because each child association declares CascadeType.ALL.
      return v;
    }

    /**
     * Rebuilds the map in bit order, not input order: {"keys": [], "formatVersion": 3} comes back
     * as {"formatVersion": 3, "keys": []}. A key appears only when its presence bit is set, and an
     * explicit null from the input is reproduced as a null value rather than an omitted key.
     */
    @Override
    public Object value() {
      // LinkedHashMap keeps insertion order, which makes the order of the checks below the key
      // order of the output.
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // Numbers come back as Long whatever type they arrived as, so an Integer 3 in the input
        // returns as Long 3.
        m.put("formatVersion", (nullFields & 1L) != 0 ? null : formatVersion);
      }
      if ((presentFields & 1L << 1) != 0) {
        // Prefers the text saved at parse time. It falls back to the canonical UUID form only when
        // no wire text is stored, for instance when only v_source_id holds a value.
        m.put(
            "sourceId",
            (nullFields & 1L << 1) != 0
                ? null
                : sourceIdWire != null ? sourceIdWire : sourceId == null ? null : sourceId.toString());
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put("indexerRevision", (nullFields & 1L << 2) != 0 ? null : indexerRevision);
      }
      if ((presentFields & 1L << 3) != 0) {
        // A present, non-null field whose column reads null is rendered as an empty string rather
        // than null, so only the null bit produces a JSON null here.
        m.put(
            "unknownColumnAction",
            (nullFields & 1L << 3) != 0 ? null : unknownColumnAction == null ? "" : unknownColumnAction);
      }
      if ((presentFields & 1L << 4) != 0) {
        m.put("rowBudget", (nullFields & 1L << 4) != 0 ? null : rowBudget);
      }
      if ((presentFields & 1L << 5) != 0) {
        m.put("sampleSeed", (nullFields & 1L << 5) != 0 ? null : sampleSeed);
      }
      if ((presentFields & 1L << 6) != 0) {
        // Nested map rebuilt from its entry rows. If the one-to-one reference is null, the key is
        // still written, with null.
        m.put(
            "maskingKeyVersions",
            (nullFields & 1L << 6) != 0 ? null : maskingKeyVersions == null ? null : maskingKeyVersions.value());
      }
      if ((presentFields & 1L << 7) != 0) {
        // Each child's value() is collected into an unmodifiable list; callers that need to change
        // it must copy it first.
        m.put(
            "privacyEvidence",
            (nullFields & 1L << 7) != 0 ? null : privacyEvidence.stream().map(Value::value).toList());
      }
      if ((presentFields & 1L << 8) != 0) {
        m.put("tables", (nullFields & 1L << 8) != 0 ? null : tables.stream().map(Value::value).toList());
      }
      if ((presentFields & 1L << 9) != 0) {
        m.put("links", (nullFields & 1L << 9) != 0 ? null : links.stream().map(Value::value).toList());
      }
      if ((presentFields & 1L << 10) != 0) {
        m.put("keys", (nullFields & 1L << 10) != 0 ? null : keys.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * Stores a map with free-form keys as ordered child rows, each holding a key and a Long value.
   * Only bit 0, for the synthetic entries field, is used.
   */
  @Entity(name = "dsg_ContentMaskingKeyVersions")
  @Immutable
  @Table(name = "dsg_v_content_masking_key_versions")
  public static class ContentMaskingKeyVersions extends Value {
    /**
     * Entry rows ordered by itemOrder, one per key of the original map.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentMaskingKeyVersionsEntries> entries = new ArrayList<>();

    /**
     * Turns each map entry into a {key, value} pair map and feeds the list through the same
     * single-field path the other classes use, under a synthetic entries key. Keys are stored with
     * toString, so an Integer key 5 is saved as "5". Row order follows the input map's iteration
     * order, which a LinkedHashMap keeps and a HashMap leaves undefined. A non-Map input fails
     * with ClassCastException.
     */
    public static ContentMaskingKeyVersions of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentMaskingKeyVersions();
      var pairs = new ArrayList<Map<String, Object>>();
      ((Map<?, ?>) input)
          .forEach(
              (key, value) -> {
                // Each pair map holds the key text and the untouched value;
                // ContentMaskingKeyVersionsEntries.of narrows the value later.
                var pair = new LinkedHashMap<String, Object>();
                pair.put("key", key.toString());
                pair.put("value", value);
                pairs.add(pair);
              });
      // Map.of holds the non-null pairs list, so the presence bit is set on every call and the
      // null bit never is. An empty input map still yields bit 0 with zero child rows.
      Map<String, ?> m = Map.of("entries", pairs);
      if (m.containsKey("entries")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("entries") && m.get("entries") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("entries") != null) {
        for (var x : (Collection<?>) m.get("entries")) {
          ContentMaskingKeyVersionsEntries entity = ContentMaskingKeyVersionsEntries.of(x);
          entity.owner = v;
          entity.itemOrder = v.entries.size();
          v.entries.add(entity);
        }
      }
      return v;
    }

    /**
     * Builds the list form of the entries first, then folds each {key, value} pair back into a
     * LinkedHashMap, so the result is a map in itemOrder rather than a list. If bit 0 is clear,
     * getOrDefault supplies an empty list and the result is an empty map.
     */
    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
      }
      var out = new LinkedHashMap<String, Object>();
      for (var x : (List<?>) m.getOrDefault("entries", List.of())) {
        var e = (Map<?, ?>) x;
        // Values are whatever the entry row returns, a Long or null. If two rows shared a key, the
        // later one would overwrite the earlier in the output.
        out.put(e.get("key").toString(), e.get("value"));
      }
      return out;
    }
  }

  /**
   * One key/value pair of a masking-key-versions map; bit 0 is key, bit 1 is value.
   */
  @Entity(name = "dsg_ContentMaskingKeyVersionsEntries")
  @Immutable
  @Table(name = "dsg_v_content_masking_key_versions_entries")
  public static class ContentMaskingKeyVersionsEntries extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentMaskingKeyVersions owner;

    @Column(name = "item_order") int itemOrder;

    /**
     * Unbounded length column, because keys are arbitrary text taken from the input map.
     */
    @Column(name = "v_key", length = Integer.MAX_VALUE) String key;

    @Column(name = "v_value") Long value;

    /**
     * Parses one synthesized {key, value} pair. The pair maps built by
     * ContentMaskingKeyVersions.of contain exactly these two keys, so the unknown-key check passes
     * for them and both presence bits end up set.
     */
    public static ContentMaskingKeyVersionsEntries of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentMaskingKeyVersionsEntries();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("key", "value"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("key")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("key") && m.get("key") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("key") != null) {
        v.key = m.get("key").toString();
      }
      if (m.containsKey("value")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("value") != null) {
        // Every masking map value must be a Number. It is truncated to long, so 3.9 becomes 3, and
        // a string value fails with ClassCastException.
        v.value = ((Number) m.get("value")).longValue();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // A key column that reads null while present is rendered as the empty string.
        m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("value", (nullFields & 1L << 1) != 0 ? null : value);
      }
      return m;
    }
  }

  /**
   * One privacy evidence item: bit 0 columnId, bit 1 domains.
   */
  @Entity(name = "dsg_ContentPrivacyEvidence")
  @Immutable
  @Table(name = "dsg_v_content_privacy_evidence")
  public static class ContentPrivacyEvidence extends Value {
    /**
     * Back reference set by Content.of. LAZY means loading an item does not fetch its Content
     * until the field is accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") Content owner;

    /**
     * Position of this item in the parent's privacyEvidence list, 0 for the first; the parent's
     * OrderBy sorts on it.
     */
    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_column_id") UUID columnId;

    /**
     * Original columnId text, kept so value() returns the same spelling that arrived.
     */
    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentPrivacyEvidenceDomains> domains = new ArrayList<>();

    /**
     * Accepts only columnId and domains. A columnId that UUID.fromString cannot parse throws
     * IllegalArgumentException.
     */
    public static ContentPrivacyEvidence of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentPrivacyEvidence();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("columnId", "domains"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("domains")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("domains") && m.get("domains") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("domains") != null) {
        // Domains is a list of bare values. Each element becomes its own row through
        // ContentPrivacyEvidenceDomains.of, with itemOrder 0, 1, 2 and so on.
        for (var x : (Collection<?>) m.get("domains")) {
          ContentPrivacyEvidenceDomains entity = ContentPrivacyEvidenceDomains.of(x);
          entity.owner = v;
          entity.itemOrder = v.domains.size();
          v.domains.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("domains", (nullFields & 1L << 1) != 0 ? null : domains.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * Row for one bare element of a domains array, stored as text.
   */
  @Entity(name = "dsg_ContentPrivacyEvidenceDomains")
  @Immutable
  @Table(name = "dsg_v_content_privacy_evidence_domains")
  public static class ContentPrivacyEvidenceDomains extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentPrivacyEvidence owner;

    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_value", length = Integer.MAX_VALUE) String value;

    /**
     * Wraps the bare element in a one-key map so the shared presence and null bookkeeping applies.
     * singletonMap permits a null value, so a null element is stored as a row with both bits set
     * instead of failing, and this of never returns null. A non-null element is kept via toString,
     * so a number 42 is stored and later returned as "42".
     */
    public static ContentPrivacyEvidenceDomains of(Object input) {
      var v = new ContentPrivacyEvidenceDomains();
      var m = Collections.<String, Object>singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("value") != null) {
        v.value = m.get("value").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("value", (nullFields & 1L) != 0 ? null : value == null ? "" : value);
      }
      // Returns the bare element, not a map: the text, an empty string if the column is null, or
      // null when the null bit is set.
      return m.get("value");
    }
  }

  /**
   * One table entry: bits 0 tableId, 1 mode, 2 selector, 3 exclusions, 4 columns.
   */
  @Entity(name = "dsg_ContentTables")
  @Immutable
  @Table(name = "dsg_v_content_tables")
  public static class ContentTables extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") Content owner;

    /**
     * Position among the Content's tables, starting at 0.
     */
    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_table_id") UUID tableId;

    @Column(name = "v_table_id_wire", length = 1000) String tableIdWire;

    @Column(name = "v_mode", length = 1000) String mode;

    /**
     * One-to-one to the selector row through selector_id; the selector row has no reference back
     * to its table.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "selector_id") ContentTablesSelector selector;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentTablesExclusions> exclusions = new ArrayList<>();

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentTablesColumns> columns = new ArrayList<>();

    /**
     * Parses a table map together with its nested selector, exclusion list and column list. Any
     * unexpected key, including a misspelled one, throws before a field is read.
     */
    public static ContentTables of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTables();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("tableId", "mode", "selector", "exclusions", "columns"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("tableId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("tableId") && m.get("tableId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("tableId") != null) {
        v.tableId = UUID.fromString(m.get("tableId").toString());
      }
      if (m.get("tableId") != null) {
        v.tableIdWire = m.get("tableId").toString();
      }
      if (m.containsKey("mode")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("mode") && m.get("mode") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("mode") != null) {
        v.mode = m.get("mode").toString();
      }
      if (m.containsKey("selector")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("selector") && m.get("selector") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("selector") != null) {
        // Nested object parsed into its own row, linked through selector_id on this table row.
        v.selector = ContentTablesSelector.of(m.get("selector"));
      }
      if (m.containsKey("exclusions")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("exclusions") && m.get("exclusions") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("exclusions") != null) {
        for (var x : (Collection<?>) m.get("exclusions")) {
          // Each exclusion is a condition-like map with kind, sql, columnId and values.
          ContentTablesExclusions entity = ContentTablesExclusions.of(x);
          entity.owner = v;
          entity.itemOrder = v.exclusions.size();
          v.exclusions.add(entity);
        }
      }
      if (m.containsKey("columns")) {
        v.presentFields |= 1L << 4;
      }
      if (m.containsKey("columns") && m.get("columns") == null) {
        v.nullFields |= 1L << 4;
      }
      if (m.get("columns") != null) {
        for (var x : (Collection<?>) m.get("columns")) {
          // Each column map carries its own algorithm and targetType objects.
          ContentTablesColumns entity = ContentTablesColumns.of(x);
          entity.owner = v;
          entity.itemOrder = v.columns.size();
          v.columns.add(entity);
        }
      }
      return v;
    }

    /**
     * Emits tableId, mode, selector, exclusions and columns in that fixed order, skipping any key
     * whose presence bit is clear.
     */
    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "tableId",
            (nullFields & 1L) != 0
                ? null
                : tableIdWire != null ? tableIdWire : tableId == null ? null : tableId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("mode", (nullFields & 1L << 1) != 0 ? null : mode == null ? "" : mode);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put("selector", (nullFields & 1L << 2) != 0 ? null : selector == null ? null : selector.value());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put(
            "exclusions", (nullFields & 1L << 3) != 0 ? null : exclusions.stream().map(Value::value).toList());
      }
      if ((presentFields & 1L << 4) != 0) {
        m.put("columns", (nullFields & 1L << 4) != 0 ? null : columns.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * Selector nested inside a table: bits 0 condition, 1 sample, 2 order, 3 limit.
   */
  @Entity(name = "dsg_ContentTablesSelector")
  @Immutable
  @Table(name = "dsg_v_content_tables_selector")
  public static class ContentTablesSelector extends Value {
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "condition_id") ContentTablesSelectorCondition condition;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "sample_id") ContentTablesSelectorSample sample;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentTablesSelectorOrder> order = new ArrayList<>();

    /**
     * A Long column, so an absent limit and an explicit null limit are told apart only by bit 3 of
     * the two masks.
     */
    @Column(name = "v_limit") Long limit;

    public static ContentTablesSelector of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesSelector();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("condition", "sample", "order", "limit"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("condition")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("condition") && m.get("condition") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("condition") != null) {
        // Condition, sample and the order list each get their own rows; limit is a plain column on
        // this row.
        v.condition = ContentTablesSelectorCondition.of(m.get("condition"));
      }
      if (m.containsKey("sample")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("sample") && m.get("sample") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("sample") != null) {
        // sample must be a Map holding only keep and per, or ContentTablesSelectorSample.of
        // throws.
        v.sample = ContentTablesSelectorSample.of(m.get("sample"));
      }
      if (m.containsKey("order")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("order") && m.get("order") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("order") != null) {
        // Order terms keep their input sequence through itemOrder, so [a, b] is never read back as
        // [b, a].
        for (var x : (Collection<?>) m.get("order")) {
          ContentTablesSelectorOrder entity = ContentTablesSelectorOrder.of(x);
          entity.owner = v;
          entity.itemOrder = v.order.size();
          v.order.add(entity);
        }
      }
      if (m.containsKey("limit")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("limit") && m.get("limit") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("limit") != null) {
        // Narrowed with longValue, so 10.5 becomes 10.
        v.limit = ((Number) m.get("limit")).longValue();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "condition",
            (nullFields & 1L) != 0 ? null : condition == null ? null : condition.value());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("sample", (nullFields & 1L << 1) != 0 ? null : sample == null ? null : sample.value());
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put("order", (nullFields & 1L << 2) != 0 ? null : order.stream().map(Value::value).toList());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("limit", (nullFields & 1L << 3) != 0 ? null : limit);
      }
      return m;
    }
  }

  /**
   * Condition nested in a table selector: bits 0 kind, 1 sql, 2 columnId, 3 values. kind and sql
   * are free text; values hold arbitrary JSON through AttributeValue rows.
   */
  @Entity(name = "dsg_ContentTablesSelectorCondition")
  @Immutable
  @Table(name = "dsg_v_content_tables_selector_condition")
  public static class ContentTablesSelectorCondition extends Value {
    @Column(name = "v_kind", length = 1000) String kind;

    /**
     * SQL text of unbounded length; it is stored and returned as given and never parsed here.
     */
    @Column(name = "v_sql", length = Integer.MAX_VALUE) String sql;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    /**
     * Value rows in itemOrder, each holding one AttributeValue tree.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentTablesSelectorConditionValues> values = new ArrayList<>();

    public static ContentTablesSelectorCondition of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesSelectorCondition();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("kind", "sql", "columnId", "values"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("kind")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("kind") && m.get("kind") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("kind") != null) {
        v.kind = m.get("kind").toString();
      }
      if (m.containsKey("sql")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("sql") && m.get("sql") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("sql") != null) {
        v.sql = m.get("sql").toString();
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("values")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("values") && m.get("values") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("values") != null) {
        // Every element of values, of any JSON type, becomes a
        // ContentTablesSelectorConditionValues row whose payload is an AttributeValue tree.
        for (var x : (Collection<?>) m.get("values")) {
          ContentTablesSelectorConditionValues entity = ContentTablesSelectorConditionValues.of(x);
          entity.owner = v;
          entity.itemOrder = v.values.size();
          v.values.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // kind and sql return the empty string when present with a null column, and null only for
        // an explicit JSON null.
        m.put("kind", (nullFields & 1L) != 0 ? null : kind == null ? "" : kind);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("sql", (nullFields & 1L << 1) != 0 ? null : sql == null ? "" : sql);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L << 2) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("values", (nullFields & 1L << 3) != 0 ? null : values.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * Row for one element of a condition's values list; the payload lives in a separate
   * AttributeValue row joined by value_id.
   */
  @Entity(name = "dsg_ContentTablesSelectorConditionValues")
  @Immutable
  @Table(name = "dsg_v_content_tables_selector_condition_values")
  public static class ContentTablesSelectorConditionValues extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentTablesSelectorCondition owner;

    @Column(name = "item_order") int itemOrder;

    /**
     * Payload row joined by value_id; cascade ALL saves the AttributeValue tree together with this
     * row.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id") AttributeValue value;

    /**
     * Unlike the map-based parsers, this one never returns null and does no key check. A null
     * element gives a row with bit 0 set in both masks and no AttributeValue; anything else goes
     * to AttributeValue.of.
     */
    public static ContentTablesSelectorConditionValues of(Object input) {
      var v = new ContentTablesSelectorConditionValues();
      var m = Collections.<String, Object>singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("value") != null) {
        v.value = AttributeValue.of(m.get("value"));
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("value", (nullFields & 1L) != 0 ? null : value == null ? null : value.value());
      }
      // Returns the element itself, rebuilt by AttributeValue.value(), so a stored integer 5 comes
      // back as Integer 5 and a stored decimal as BigDecimal.
      return m.get("value");
    }
  }

  /**
   * Sampling settings with two Long fields: bit 0 keep, bit 1 per.
   */
  @Entity(name = "dsg_ContentTablesSelectorSample")
  @Immutable
  @Table(name = "dsg_v_content_tables_selector_sample")
  public static class ContentTablesSelectorSample extends Value {
    /**
     * keep and per are independent columns; neither is checked against the other.
     */
    @Column(name = "v_keep") Long keep;

    @Column(name = "v_per") Long per;

    public static ContentTablesSelectorSample of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesSelectorSample();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("keep", "per"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("keep")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("keep") && m.get("keep") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("keep") != null) {
        v.keep = ((Number) m.get("keep")).longValue();
      }
      if (m.containsKey("per")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("per") && m.get("per") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("per") != null) {
        // Both values are narrowed with longValue, and a string value fails with
        // ClassCastException.
        v.per = ((Number) m.get("per")).longValue();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("keep", (nullFields & 1L) != 0 ? null : keep);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("per", (nullFields & 1L << 1) != 0 ? null : per);
      }
      return m;
    }
  }

  /**
   * One ordering term: bit 0 columnId, bit 1 descending.
   */
  @Entity(name = "dsg_ContentTablesSelectorOrder")
  @Immutable
  @Table(name = "dsg_v_content_tables_selector_order")
  public static class ContentTablesSelectorOrder extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentTablesSelector owner;

    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    /**
     * Boolean column; null when descending was absent or explicitly null, which the bitmasks tell
     * apart.
     */
    @Column(name = "v_descending") Boolean descending;

    public static ContentTablesSelectorOrder of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesSelectorOrder();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("columnId", "descending"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("descending")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("descending") && m.get("descending") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("descending") != null) {
        // Requires an actual Boolean; a string "true" is rejected with ClassCastException rather
        // than parsed.
        v.descending = (Boolean) m.get("descending");
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("descending", (nullFields & 1L << 1) != 0 ? null : descending);
      }
      return m;
    }
  }

  /**
   * Exclusion rule attached to a table, laid out like a condition: bits 0 kind, 1 sql, 2 columnId,
   * 3 values.
   */
  @Entity(name = "dsg_ContentTablesExclusions")
  @Immutable
  @Table(name = "dsg_v_content_tables_exclusions")
  public static class ContentTablesExclusions extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentTables owner;

    @Column(name = "item_order") int itemOrder;

    /**
     * kind is limited to 1000 characters in the column definition, and sql is unbounded, matching
     * the condition layout.
     */
    @Column(name = "v_kind", length = 1000) String kind;

    @Column(name = "v_sql", length = Integer.MAX_VALUE) String sql;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentTablesExclusionsValues> values = new ArrayList<>();

    public static ContentTablesExclusions of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesExclusions();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("kind", "sql", "columnId", "values"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("kind")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("kind") && m.get("kind") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("kind") != null) {
        v.kind = m.get("kind").toString();
      }
      if (m.containsKey("sql")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("sql") && m.get("sql") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("sql") != null) {
        v.sql = m.get("sql").toString();
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("values")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("values") && m.get("values") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("values") != null) {
        for (var x : (Collection<?>) m.get("values")) {
          // Exclusion values become ContentTablesExclusionsValues rows, each wrapping one
          // AttributeValue.
          ContentTablesExclusionsValues entity = ContentTablesExclusionsValues.of(x);
          entity.owner = v;
          entity.itemOrder = v.values.size();
          v.values.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("kind", (nullFields & 1L) != 0 ? null : kind == null ? "" : kind);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("sql", (nullFields & 1L << 1) != 0 ? null : sql == null ? "" : sql);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L << 2) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("values", (nullFields & 1L << 3) != 0 ? null : values.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * Row for one element of an exclusion's values list; same bookkeeping as the condition value
   * rows, but owned by a ContentTablesExclusions.
   */
  @Entity(name = "dsg_ContentTablesExclusionsValues")
  @Immutable
  @Table(name = "dsg_v_content_tables_exclusions_values")
  public static class ContentTablesExclusionsValues extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentTablesExclusions owner;

    @Column(name = "item_order") int itemOrder;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id") AttributeValue value;

    public static ContentTablesExclusionsValues of(Object input) {
      var v = new ContentTablesExclusionsValues();
      var m = Collections.<String, Object>singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("value") != null) {
        v.value = AttributeValue.of(m.get("value"));
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("value", (nullFields & 1L) != 0 ? null : value == null ? null : value.value());
      }
      return m.get("value");
    }
  }

  /**
   * One column setting inside a table: bits 0 columnId, 1 algorithm, 2 targetType.
   */
  @Entity(name = "dsg_ContentTablesColumns")
  @Immutable
  @Table(name = "dsg_v_content_tables_columns")
  public static class ContentTablesColumns extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentTables owner;

    @Column(name = "item_order") int itemOrder;

    /**
     * Column identifier, kept both as UUID and as original text.
     */
    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "algorithm_id") ContentTablesColumnsAlgorithm algorithm;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "target_type_id") ContentTablesColumnsTargetType targetType;

    public static ContentTablesColumns of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesColumns();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("columnId", "algorithm", "targetType"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("algorithm")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("algorithm") && m.get("algorithm") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("algorithm") != null) {
        // algorithm and targetType are nested objects with their own rows, joined through
        // algorithm_id and target_type_id.
        v.algorithm = ContentTablesColumnsAlgorithm.of(m.get("algorithm"));
      }
      if (m.containsKey("targetType")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("targetType") && m.get("targetType") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("targetType") != null) {
        v.targetType = ContentTablesColumnsTargetType.of(m.get("targetType"));
      }
      return v;
    }

    /**
     * Keys come out as columnId, algorithm, targetType, independent of input order.
     */
    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put(
            "algorithm",
            (nullFields & 1L << 1) != 0 ? null : algorithm == null ? null : algorithm.value());
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "targetType",
            (nullFields & 1L << 2) != 0 ? null : targetType == null ? null : targetType.value());
      }
      return m;
    }
  }

  /**
   * Algorithm choice for a column: bits 0 code, 1 version, 2 parameters, 3 consistencyKey.
   * parameters is a free-form map stored through ContentTablesColumnsAlgorithmParameters.
   */
  @Entity(name = "dsg_ContentTablesColumnsAlgorithm")
  @Immutable
  @Table(name = "dsg_v_content_tables_columns_algorithm")
  public static class ContentTablesColumnsAlgorithm extends Value {
    /**
     * Unbounded text column holding the algorithm code as given.
     */
    @Column(name = "v_code", length = Integer.MAX_VALUE) String code;

    @Column(name = "v_version") Long version;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "parameters_id") ContentTablesColumnsAlgorithmParameters parameters;

    /**
     * consistencyKey stored as unbounded text.
     */
    @Column(name = "v_consistency_key", length = Integer.MAX_VALUE) String consistencyKey;

    public static ContentTablesColumnsAlgorithm of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesColumnsAlgorithm();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("code", "version", "parameters", "consistencyKey"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("code")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("code") && m.get("code") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("code") != null) {
        v.code = m.get("code").toString();
      }
      if (m.containsKey("version")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("version") && m.get("version") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("version") != null) {
        // version is truncated to long, so 2.0 is stored as 2.
        v.version = ((Number) m.get("version")).longValue();
      }
      if (m.containsKey("parameters")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("parameters") && m.get("parameters") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("parameters") != null) {
        // parameters must be a Map; its values may be any JSON and are stored as AttributeValue
        // trees.
        v.parameters = ContentTablesColumnsAlgorithmParameters.of(m.get("parameters"));
      }
      if (m.containsKey("consistencyKey")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("consistencyKey") && m.get("consistencyKey") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("consistencyKey") != null) {
        // A non-string consistencyKey is accepted and stored as its toString text.
        v.consistencyKey = m.get("consistencyKey").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // code and consistencyKey fall back to an empty string when present but their column is
        // null.
        m.put("code", (nullFields & 1L) != 0 ? null : code == null ? "" : code);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("version", (nullFields & 1L << 1) != 0 ? null : version);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "parameters",
            (nullFields & 1L << 2) != 0 ? null : parameters == null ? null : parameters.value());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put(
            "consistencyKey",
            (nullFields & 1L << 3) != 0 ? null : consistencyKey == null ? "" : consistencyKey);
      }
      return m;
    }
  }

  /**
   * Free-form parameter map stored as ordered entry rows whose values are AttributeValue trees;
   * only bit 0 is used.
   */
  @Entity(name = "dsg_ContentTablesColumnsAlgorithmParameters")
  @Immutable
  @Table(name = "dsg_v_content_tables_columns_algorithm_parameters")
  public static class ContentTablesColumnsAlgorithmParameters extends Value {
    /**
     * Entry rows in itemOrder; value() turns them back into a map.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<ContentTablesColumnsAlgorithmParametersEntries> entries = new ArrayList<>();

    /**
     * Same map-to-pairs conversion as ContentMaskingKeyVersions.of, but each value stays an
     * arbitrary object instead of being narrowed to a number. Example: {"length": 8, "mask": "x"}
     * becomes two entry rows with itemOrder 0 and 1, keys length and mask, and AttributeValue
     * payloads of kind INTEGER and STRING.
     */
    public static ContentTablesColumnsAlgorithmParameters of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesColumnsAlgorithmParameters();
      var pairs = new ArrayList<Map<String, Object>>();
      ((Map<?, ?>) input)
          .forEach(
              (key, value) -> {
                var pair = new LinkedHashMap<String, Object>();
                pair.put("key", key.toString());
                pair.put("value", value);
                pairs.add(pair);
              });
      Map<String, ?> m = Map.of("entries", pairs);
      if (m.containsKey("entries")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("entries") && m.get("entries") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("entries") != null) {
        for (var x : (Collection<?>) m.get("entries")) {
          ContentTablesColumnsAlgorithmParametersEntries entity =
              ContentTablesColumnsAlgorithmParametersEntries.of(x);
          entity.owner = v;
          entity.itemOrder = v.entries.size();
          v.entries.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // Flattens through the list form first. Nested values return in AttributeValue form, so a
        // Double input value comes back as BigDecimal.
        m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
      }
      var out = new LinkedHashMap<String, Object>();
      for (var x : (List<?>) m.getOrDefault("entries", List.of())) {
        var e = (Map<?, ?>) x;
        // Each entry's value has already been rebuilt by AttributeValue.value(), so nested objects
        // and arrays return as LinkedHashMaps and lists.
        out.put(e.get("key").toString(), e.get("value"));
      }
      return out;
    }
  }

  /**
   * One parameter entry: bit 0 key, bit 1 value.
   */
  @Entity(name = "dsg_ContentTablesColumnsAlgorithmParametersEntries")
  @Immutable
  @Table(name = "dsg_v_content_tables_columns_algorithm_parameters_entries")
  public static class ContentTablesColumnsAlgorithmParametersEntries extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentTablesColumnsAlgorithmParameters owner;

    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_key", length = Integer.MAX_VALUE) String key;

    /**
     * Payload row joined by value_id, holding the parameter's value of any JSON type.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id") AttributeValue value;

    public static ContentTablesColumnsAlgorithmParametersEntries of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesColumnsAlgorithmParametersEntries();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("key", "value"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("key")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("key") && m.get("key") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("key") != null) {
        v.key = m.get("key").toString();
      }
      if (m.containsKey("value")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("value") != null) {
        // A non-null value of any JSON type is stored as an AttributeValue tree. An explicit null
        // sets bit 1 in nullFields and leaves the join empty.
        v.value = AttributeValue.of(m.get("value"));
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // A present key whose column is null is rendered as "".
        m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("value", (nullFields & 1L << 1) != 0 ? null : value == null ? null : value.value());
      }
      return m;
    }
  }

  /**
   * Column target type. Bits 0 to 8 are the flat fields kind, size, precision, scale, unsigned,
   * fixed, large, bytes and offset. Bit 9 marks vectorSpec, with 10 to 12 for dimensions, format
   * and sparse. Bit 13 marks rangeSpec, with 14 to 16 for element, multiple and custom. Bit 17
   * marks geometrySpec, with 18 to 20 for shape, registry and srid. Bit 21 is catalogType and 22
   * arrayElement. Bit 23 marks collectionSpec, with 24 to 30 for its seven fields. Nested specs
   * are flattened into columns of this one row.
   */
  @Entity(name = "dsg_ContentTablesColumnsTargetType")
  @Immutable
  @Table(name = "dsg_v_content_tables_columns_target_type")
  public static class ContentTablesColumnsTargetType extends Value {
    /**
     * Flat target-type fields: kind text, three Long sizes and five Boolean flags.
     */
    @Column(name = "v_kind", length = 1000) String kind;

    @Column(name = "v_size") Long size;

    @Column(name = "v_precision") Long precision;

    @Column(name = "v_scale") Long scale;

    @Column(name = "v_unsigned") Boolean unsigned;

    @Column(name = "v_fixed") Boolean fixed;

    @Column(name = "v_large") Boolean large;

    @Column(name = "v_bytes") Boolean bytes;

    @Column(name = "v_offset") Boolean offset;

    /**
     * Vector fields, filled only by readVectorSpec.
     */
    @Column(name = "v_vector_dimensions") Long vectorDimensions;

    @Column(name = "v_vector_format", length = 12) String vectorFormat;

    @Column(name = "v_vector_sparse") Boolean vectorSparse;

    /**
     * Range fields, filled only by readRangeSpec.
     */
    @Column(name = "v_range_element", length = 12) String rangeElement;

    @Column(name = "v_range_multiple") Boolean rangeMultiple;

    @Column(name = "v_range_custom") Boolean rangeCustom;

    /**
     * Geometry fields, filled only by readGeometrySpec.
     */
    @Column(name = "v_geometry_shape", length = 20) String geometryShape;

    @Column(name = "v_geometry_registry", length = 12) String geometryRegistry;

    @Column(name = "v_geometry_srid") Long geometrySrid;

    /**
     * catalogType and arrayElement are flat text fields that carry presence bits 21 and 22 and no
     * null bits.
     */
    @Column(name = "v_catalog_type", length = 24) String catalogType;

    @Column(name = "v_array_element", length = 12) String arrayElement;

    /**
     * The seven collection columns hold the fields of collectionSpec; they carry presence bits 24
     * to 30 and no null bits.
     */
    @Column(name = "v_collection_form", length = 12) String collectionForm;
    @Column(name = "v_collection_element", length = 12) String collectionElement;
    @Column(name = "v_collection_limit") Integer collectionMaxElements;
    @Column(name = "v_collection_precision") Integer collectionPrecision;
    @Column(name = "v_collection_scale") Integer collectionScale;
    @Column(name = "v_collection_length") Integer collectionTextLength;
    @Column(name = "v_collection_unit", length = 16) String collectionLengthUnit;

    /**
     * Checks the fifteen allowed top-level keys, then reads the flat fields directly. Each nested
     * spec object goes to its reader, which sets the sub-field bits. A nested spec that is present
     * but not a Map throws IllegalArgumentException with a readable message.
     */
    public static ContentTablesColumnsTargetType of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentTablesColumnsTargetType();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(
          Set.of(
              "kind",
              "size",
              "precision",
              "scale",
              "unsigned",
              "fixed",
              "large",
              "bytes",
              "offset",
              "vectorSpec",
              "rangeSpec",
              "geometrySpec",
              "catalogType",
              "arrayElement",
              "collectionSpec"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("kind")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("kind") && m.get("kind") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("kind") != null) {
        v.kind = m.get("kind").toString();
      }
      if (m.containsKey("size")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("size") && m.get("size") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("size") != null) {
        // size, precision and scale are each narrowed with longValue, so 12.7 becomes 12.
        v.size = ((Number) m.get("size")).longValue();
      }
      if (m.containsKey("precision")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("precision") && m.get("precision") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("precision") != null) {
        v.precision = ((Number) m.get("precision")).longValue();
      }
      if (m.containsKey("scale")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("scale") && m.get("scale") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("scale") != null) {
        v.scale = ((Number) m.get("scale")).longValue();
      }
      if (m.containsKey("unsigned")) {
        v.presentFields |= 1L << 4;
      }
      if (m.containsKey("unsigned") && m.get("unsigned") == null) {
        v.nullFields |= 1L << 4;
      }
      if (m.get("unsigned") != null) {
        // The five flags require actual Boolean values; a number such as 1 or a string such as
        // "true" fails the cast.
        v.unsigned = (Boolean) m.get("unsigned");
      }
      if (m.containsKey("fixed")) {
        v.presentFields |= 1L << 5;
      }
      if (m.containsKey("fixed") && m.get("fixed") == null) {
        v.nullFields |= 1L << 5;
      }
      if (m.get("fixed") != null) {
        v.fixed = (Boolean) m.get("fixed");
      }
      if (m.containsKey("large")) {
        v.presentFields |= 1L << 6;
      }
      if (m.containsKey("large") && m.get("large") == null) {
        v.nullFields |= 1L << 6;
      }
      if (m.get("large") != null) {
        v.large = (Boolean) m.get("large");
      }
      if (m.containsKey("bytes")) {
        v.presentFields |= 1L << 7;
      }
      if (m.containsKey("bytes") && m.get("bytes") == null) {
        v.nullFields |= 1L << 7;
      }
      if (m.get("bytes") != null) {
        v.bytes = (Boolean) m.get("bytes");
      }
      if (m.containsKey("offset")) {
        v.presentFields |= 1L << 8;
      }
      if (m.containsKey("offset") && m.get("offset") == null) {
        v.nullFields |= 1L << 8;
      }
      if (m.get("offset") != null) {
        v.offset = (Boolean) m.get("offset");
      }
      if (m.containsKey("vectorSpec")) {
        v.presentFields |= 1L << 9;
      }
      if (m.containsKey("vectorSpec") && m.get("vectorSpec") == null) {
        v.nullFields |= 1L << 9;
      }
      if (m.get("vectorSpec") != null) {
        // The pattern match both checks and binds the map. A list or string here fails with this
        // message instead of the ClassCastException the flat fields produce.
        if (!(m.get("vectorSpec") instanceof Map<?, ?> vector)) {
          throw new IllegalArgumentException("Vector specification must be an object");
        }
        v.readVectorSpec(vector);
      }
      if (m.containsKey("rangeSpec")) {
        // rangeSpec jumps to bit 13 because bits 10 to 12 belong to the vector sub-fields.
        v.presentFields |= 1L << 13;
      }
      if (m.containsKey("rangeSpec") && m.get("rangeSpec") == null) {
        v.nullFields |= 1L << 13;
      }
      if (m.get("rangeSpec") != null) {
        // A rangeSpec that is not a JSON object, for example a list, fails here with its own
        // message.
        if (!(m.get("rangeSpec") instanceof Map<?, ?> range)) {
          throw new IllegalArgumentException("Range specification must be an object");
        }
        v.readRangeSpec(range);
      }
      if (m.containsKey("geometrySpec")) {
        v.presentFields |= 1L << 17;
      }
      if (m.containsKey("geometrySpec") && m.get("geometrySpec") == null) {
        v.nullFields |= 1L << 17;
      }
      if (m.get("geometrySpec") != null) {
        if (!(m.get("geometrySpec") instanceof Map<?, ?> geometry)) {
          throw new IllegalArgumentException("Geometry specification must be an object");
        }
        v.readGeometrySpec(geometry);
      }
      // catalogType and arrayElement record presence only. An explicit null still round-trips,
      // because value() writes the column, which stays null, whenever the presence bit is set.
      if (m.containsKey("catalogType")) {
        v.presentFields |= 1L << 21;
      }
      if (m.get("catalogType") != null) {
        v.catalogType = m.get("catalogType").toString();
      }
      if (m.containsKey("arrayElement")) {
        v.presentFields |= 1L << 22;
      }
      if (m.get("arrayElement") != null) {
        v.arrayElement = m.get("arrayElement").toString();
      }
      // Same presence, null and read steps as the other specs, written as one nested block. An
      // explicit null sets bit 23 in both masks and skips readCollectionSpec.
      if (m.containsKey("collectionSpec")) {
        v.presentFields |= 1L << 23;
        if (m.get("collectionSpec") == null) {
          v.nullFields |= 1L << 23;
        } else {
          if (!(m.get("collectionSpec") instanceof Map<?, ?> collection)) {
            throw new IllegalArgumentException("Collection specification must be an object");
          }
          v.readCollectionSpec(collection);
        }
      }
      return v;
    }

    /**
     * Fills the vector columns and bits 10 to 12. Any key other than dimensions, format and sparse
     * is rejected, though the message does not name it. Example: {"dimensions": 3, "sparse": null}
     * adds 1024 and 4096 to presentFields (bits 10 and 12) and 4096 to nullFields, stores 3 in
     * vectorDimensions and leaves vectorSparse null.
     */
    private void readVectorSpec(Map<?, ?> vector) {
      if (!Set.of("dimensions", "format", "sparse").containsAll(vector.keySet())) {
        throw new IllegalArgumentException("Unmapped vector specification fields");
      }
      // The list index is the bit offset from 10, so reordering the list would change what
      // existing stored bits mean.
      var fields = List.of("dimensions", "format", "sparse");
      for (int i = 0; i < fields.size(); i++) {
        var field = fields.get(i);
        if (vector.containsKey(field)) {
          // Example: i = 1 is format, giving bit 11, value 2048, in presentFields.
          presentFields |= 1L << (10 + i);
          if (vector.get(field) == null) {
            nullFields |= 1L << (10 + i);
          }
        }
      }
      if (vector.get("dimensions") != null) {
        vectorDimensions = ((Number) vector.get("dimensions")).longValue();
      }
      if (vector.get("format") != null) {
        vectorFormat = vector.get("format").toString();
      }
      if (vector.get("sparse") != null) {
        vectorSparse = (Boolean) vector.get("sparse");
      }
    }

    /**
     * Fills the geometry columns and bits 18 to 20 for shape, registry and srid, using the same
     * list-index-to-bit scheme as the vector reader.
     */
    private void readGeometrySpec(Map<?, ?> geometry) {
      var fields = List.of("shape", "registry", "srid");
      if (!fields.containsAll(geometry.keySet())) {
        throw new IllegalArgumentException("Unmapped geometry specification fields");
      }
      for (int i = 0; i < fields.size(); i++) {
        final var field = fields.get(i);
        if (geometry.containsKey(field)) {
          // i = 2 is srid, giving bit 20.
          presentFields |= 1L << (18 + i);
          if (geometry.get(field) == null) {
            nullFields |= 1L << (18 + i);
          }
        }
      }
      if (geometry.get("shape") != null) {
        geometryShape = geometry.get("shape").toString();
      }
      if (geometry.get("registry") != null) {
        geometryRegistry = geometry.get("registry").toString();
      }
      if (geometry.get("srid") != null) {
        // srid narrowed with longValue, so 4326.0 is stored as 4326.
        geometrySrid = ((Number) geometry.get("srid")).longValue();
      }
    }

    /**
     * Fills the seven collection columns, with presence bits 24 to 30 and no null bits. The
     * unknown-key set is a HashSet, so when several keys are rejected their order in the message
     * is not fixed.
     */
    private void readCollectionSpec(Map<?, ?> spec) {
      var unknown = new HashSet<>(spec.keySet());
      unknown.removeAll(
          Set.of(
              "form", "element", "maxElements", "precision", "scale", "textLength", "lengthUnit"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped collection fields: " + unknown);
      }
      if (spec.containsKey("form")) {
        presentFields |= 1L << 24;
      }
      if (spec.get("form") != null) {
        // Text fields of the spec are stored through toString, so a number in form or element
        // becomes text.
        collectionForm = spec.get("form").toString();
      }
      if (spec.containsKey("element")) {
        presentFields |= 1L << 25;
      }
      if (spec.get("element") != null) {
        collectionElement = spec.get("element").toString();
      }
      if (spec.containsKey("maxElements")) {
        presentFields |= 1L << 26;
      }
      if (spec.get("maxElements") != null) {
        // maxElements, precision, scale and textLength go through intValue. A value beyond the int
        // range wraps, e.g. 3000000000 is stored as -1294967296, and a fraction is truncated.
        collectionMaxElements = ((Number) spec.get("maxElements")).intValue();
      }
      if (spec.containsKey("precision")) {
        presentFields |= 1L << 27;
      }
      if (spec.get("precision") != null) {
        collectionPrecision = ((Number) spec.get("precision")).intValue();
      }
      if (spec.containsKey("scale")) {
        presentFields |= 1L << 28;
      }
      if (spec.get("scale") != null) {
        collectionScale = ((Number) spec.get("scale")).intValue();
      }
      if (spec.containsKey("textLength")) {
        presentFields |= 1L << 29;
      }
      if (spec.get("textLength") != null) {
        collectionTextLength = ((Number) spec.get("textLength")).intValue();
      }
      if (spec.containsKey("lengthUnit")) {
        presentFields |= 1L << 30;
      }
      if (spec.get("lengthUnit") != null) {
        collectionLengthUnit = spec.get("lengthUnit").toString();
      }
    }

    /**
     * Rebuilds collectionSpec from bits 24 to 30, writing each column as it is, so a field that
     * was present with null returns as null.
     */
    private Map<String, Object> collectionSpec() {
      var spec = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L << 24) != 0) {
        spec.put("form", collectionForm);
      }
      if ((presentFields & 1L << 25) != 0) {
        spec.put("element", collectionElement);
      }
      if ((presentFields & 1L << 26) != 0) {
        spec.put("maxElements", collectionMaxElements);
      }
      if ((presentFields & 1L << 27) != 0) {
        spec.put("precision", collectionPrecision);
      }
      if ((presentFields & 1L << 28) != 0) {
        spec.put("scale", collectionScale);
      }
      if ((presentFields & 1L << 29) != 0) {
        spec.put("textLength", collectionTextLength);
      }
      if ((presentFields & 1L << 30) != 0) {
        spec.put("lengthUnit", collectionLengthUnit);
      }
      return spec;
    }

    /**
     * shape and registry honour their null bits and fall back to the empty string. srid is written
     * straight from its column, so an explicit null and a stored null both return as null.
     */
    private Map<String, Object> geometrySpec() {
      var geometry = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L << 18) != 0) {
        geometry.put("shape", (nullFields & 1L << 18) != 0 ? null : geometryShape == null ? "" : geometryShape);
      }
      if ((presentFields & 1L << 19) != 0) {
        geometry.put("registry", (nullFields & 1L << 19) != 0 ? null : geometryRegistry == null ? "" : geometryRegistry);
      }
      if ((presentFields & 1L << 20) != 0) {
        geometry.put("srid", geometrySrid);
      }
      return geometry;
    }

    /**
     * Fills the range columns and bits 14 to 16 for element, multiple and custom; multiple and
     * custom must be actual Booleans.
     */
    private void readRangeSpec(Map<?, ?> range) {
      var fields = List.of("element", "multiple", "custom");
      if (!fields.containsAll(range.keySet())) {
        throw new IllegalArgumentException("Unmapped range specification fields");
      }
      for (int i = 0; i < fields.size(); i++) {
        var field = fields.get(i);
        if (range.containsKey(field)) {
          presentFields |= 1L << (14 + i);
          if (range.get(field) == null) {
            nullFields |= 1L << (14 + i);
          }
        }
      }
      if (range.get("element") != null) {
        rangeElement = range.get("element").toString();
      }
      if (range.get("multiple") != null) {
        rangeMultiple = (Boolean) range.get("multiple");
      }
      if (range.get("custom") != null) {
        rangeCustom = (Boolean) range.get("custom");
      }
    }

    /**
     * element uses its null bit with an empty-string fallback; multiple and custom are written
     * straight from their columns.
     */
    private Map<String, Object> rangeSpec() {
      var range = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L << 14) != 0) {
        range.put(
            "element",
            (nullFields & 1L << 14) != 0 ? null : rangeElement == null ? "" : rangeElement);
      }
      if ((presentFields & 1L << 15) != 0) {
        range.put("multiple", rangeMultiple);
      }
      if ((presentFields & 1L << 16) != 0) {
        range.put("custom", rangeCustom);
      }
      return range;
    }

    /**
     * Only format consults its null bit; dimensions and sparse are written straight from their
     * columns.
     */
    private Map<String, Object> vectorSpec() {
      var vector = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L << 10) != 0) {
        vector.put("dimensions", vectorDimensions);
      }
      if ((presentFields & 1L << 11) != 0) {
        vector.put("format", (nullFields & 1L << 11) != 0 ? null : vectorFormat == null ? "" : vectorFormat);
      }
      if ((presentFields & 1L << 12) != 0) {
        vector.put("sparse", vectorSparse);
      }
      return vector;
    }

    /**
     * Writes the flat fields, then each nested spec rebuilt by its helper when its bit is set and
     * its null bit is clear. Example: {"kind": "vector", "vectorSpec": {"dimensions": 3}} gives
     * presentFields 1 + 512 + 1024 = 1537 and returns the same shape, with 3 as a Long.
     */
    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("kind", (nullFields & 1L) != 0 ? null : kind == null ? "" : kind);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("size", (nullFields & 1L << 1) != 0 ? null : size);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put("precision", (nullFields & 1L << 2) != 0 ? null : precision);
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("scale", (nullFields & 1L << 3) != 0 ? null : scale);
      }
      if ((presentFields & 1L << 4) != 0) {
        m.put("unsigned", (nullFields & 1L << 4) != 0 ? null : unsigned);
      }
      if ((presentFields & 1L << 5) != 0) {
        m.put("fixed", (nullFields & 1L << 5) != 0 ? null : fixed);
      }
      if ((presentFields & 1L << 6) != 0) {
        m.put("large", (nullFields & 1L << 6) != 0 ? null : large);
      }
      if ((presentFields & 1L << 7) != 0) {
        m.put("bytes", (nullFields & 1L << 7) != 0 ? null : bytes);
      }
      if ((presentFields & 1L << 8) != 0) {
        m.put("offset", (nullFields & 1L << 8) != 0 ? null : offset);
      }
      if ((presentFields & 1L << 9) != 0) {
        // An input vectorSpec of {} sets only bit 9 and comes back as an empty map, not as null or
        // an absent key.
        m.put("vectorSpec", (nullFields & 1L << 9) != 0 ? null : vectorSpec());
      }
      if ((presentFields & 1L << 13) != 0) {
        m.put("rangeSpec", (nullFields & 1L << 13) != 0 ? null : rangeSpec());
      }
      if ((presentFields & 1L << 17) != 0) {
        m.put("geometrySpec", (nullFields & 1L << 17) != 0 ? null : geometrySpec());
      }
      if ((presentFields & 1L << 21) != 0) {
        m.put("catalogType", catalogType);
      }
      if ((presentFields & 1L << 22) != 0) {
        m.put("arrayElement", arrayElement);
      }
      if ((presentFields & 1L << 23) != 0) {
        // collectionSpec honours its null bit at this level, while none of its sub-fields have
        // null bits.
        m.put("collectionSpec", (nullFields & 1L << 23) != 0 ? null : collectionSpec());
      }
      return m;
    }
  }

  /**
   * A link between two tables: bits 0 linkId, 1 origin, 2 childTableId, 3 parentTableId, 4 pairs,
   * 5 decision. Each of the three identifiers keeps a UUID column and a wire-text column.
   */
  @Entity(name = "dsg_ContentLinks")
  @Immutable
  @Table(name = "dsg_v_content_links")
  public static class ContentLinks extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") Content owner;

    @Column(name = "item_order") int itemOrder;

    /**
     * Link identifier as UUID plus its original text.
     */
    @Column(name = "v_link_id") UUID linkId;

    @Column(name = "v_link_id_wire", length = 1000) String linkIdWire;

    /**
     * origin is free text, up to 1000 characters in the column definition.
     */
    @Column(name = "v_origin", length = 1000) String origin;

    @Column(name = "v_child_table_id") UUID childTableId;

    @Column(name = "v_child_table_id_wire", length = 1000) String childTableIdWire;

    @Column(name = "v_parent_table_id") UUID parentTableId;

    @Column(name = "v_parent_table_id_wire", length = 1000) String parentTableIdWire;

    /**
     * Column pairs in itemOrder, loaded together with the link.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentLinksPairs> pairs = new ArrayList<>();

    /**
     * Decision row, joined by decision_id and saved with the link.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "decision_id") ContentLinksDecision decision;

    /**
     * Parses a link map with six allowed keys. linkId, childTableId and parentTableId must each be
     * UUID text, otherwise UUID.fromString throws.
     */
    public static ContentLinks of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentLinks();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(
          Set.of("linkId", "origin", "childTableId", "parentTableId", "pairs", "decision"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("linkId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("linkId") && m.get("linkId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("linkId") != null) {
        v.linkId = UUID.fromString(m.get("linkId").toString());
      }
      if (m.get("linkId") != null) {
        v.linkIdWire = m.get("linkId").toString();
      }
      if (m.containsKey("origin")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("origin") && m.get("origin") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("origin") != null) {
        v.origin = m.get("origin").toString();
      }
      if (m.containsKey("childTableId")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("childTableId") && m.get("childTableId") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("childTableId") != null) {
        v.childTableId = UUID.fromString(m.get("childTableId").toString());
      }
      if (m.get("childTableId") != null) {
        v.childTableIdWire = m.get("childTableId").toString();
      }
      if (m.containsKey("parentTableId")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("parentTableId") && m.get("parentTableId") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("parentTableId") != null) {
        v.parentTableId = UUID.fromString(m.get("parentTableId").toString());
      }
      if (m.get("parentTableId") != null) {
        v.parentTableIdWire = m.get("parentTableId").toString();
      }
      if (m.containsKey("pairs")) {
        v.presentFields |= 1L << 4;
      }
      if (m.containsKey("pairs") && m.get("pairs") == null) {
        v.nullFields |= 1L << 4;
      }
      if (m.get("pairs") != null) {
        // Pairs are column-to-column mappings, appended with itemOrder from 0 up.
        for (var x : (Collection<?>) m.get("pairs")) {
          ContentLinksPairs entity = ContentLinksPairs.of(x);
          entity.owner = v;
          entity.itemOrder = v.pairs.size();
          v.pairs.add(entity);
        }
      }
      if (m.containsKey("decision")) {
        v.presentFields |= 1L << 5;
      }
      if (m.containsKey("decision") && m.get("decision") == null) {
        v.nullFields |= 1L << 5;
      }
      if (m.get("decision") != null) {
        // decision is a nested object stored in its own row.
        v.decision = ContentLinksDecision.of(m.get("decision"));
      }
      return v;
    }

    /**
     * Each of the three identifiers returns its wire text when stored, else the UUID's canonical
     * text, else null.
     */
    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "linkId",
            (nullFields & 1L) != 0
                ? null
                : linkIdWire != null ? linkIdWire : linkId == null ? null : linkId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("origin", (nullFields & 1L << 1) != 0 ? null : origin == null ? "" : origin);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "childTableId",
            (nullFields & 1L << 2) != 0
                ? null
                : childTableIdWire != null ? childTableIdWire : childTableId == null ? null : childTableId.toString());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put(
            "parentTableId",
            (nullFields & 1L << 3) != 0
                ? null
                : parentTableIdWire != null ? parentTableIdWire : parentTableId == null ? null : parentTableId.toString());
      }
      if ((presentFields & 1L << 4) != 0) {
        m.put("pairs", (nullFields & 1L << 4) != 0 ? null : pairs.stream().map(Value::value).toList());
      }
      if ((presentFields & 1L << 5) != 0) {
        // decision is rebuilt from its own row and from its nested selector and filter rows.
        m.put("decision", (nullFields & 1L << 5) != 0 ? null : decision == null ? null : decision.value());
      }
      return m;
    }
  }

  /**
   * One column pair of a link: bit 0 childColumnId, bit 1 parentColumnId, each kept as UUID and as
   * wire text.
   */
  @Entity(name = "dsg_ContentLinksPairs")
  @Immutable
  @Table(name = "dsg_v_content_links_pairs")
  public static class ContentLinksPairs extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentLinks owner;

    @Column(name = "item_order") int itemOrder;

    /**
     * Child and parent column identifiers, each with a UUID column and a wire-text column.
     */
    @Column(name = "v_child_column_id") UUID childColumnId;

    @Column(name = "v_child_column_id_wire", length = 1000) String childColumnIdWire;

    @Column(name = "v_parent_column_id") UUID parentColumnId;

    @Column(name = "v_parent_column_id_wire", length = 1000) String parentColumnIdWire;

    public static ContentLinksPairs of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentLinksPairs();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("childColumnId", "parentColumnId"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("childColumnId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("childColumnId") && m.get("childColumnId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("childColumnId") != null) {
        v.childColumnId = UUID.fromString(m.get("childColumnId").toString());
      }
      if (m.get("childColumnId") != null) {
        v.childColumnIdWire = m.get("childColumnId").toString();
      }
      if (m.containsKey("parentColumnId")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("parentColumnId") && m.get("parentColumnId") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("parentColumnId") != null) {
        v.parentColumnId = UUID.fromString(m.get("parentColumnId").toString());
      }
      if (m.get("parentColumnId") != null) {
        v.parentColumnIdWire = m.get("parentColumnId").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "childColumnId",
            (nullFields & 1L) != 0
                ? null
                : childColumnIdWire != null ? childColumnIdWire : childColumnId == null ? null : childColumnId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put(
            "parentColumnId",
            (nullFields & 1L << 1) != 0
                ? null
                : parentColumnIdWire != null ? parentColumnIdWire : parentColumnId == null ? null : parentColumnId.toString());
      }
      return m;
    }
  }

  /**
   * Link decision: bits 0 childMode, 1 childSelector, 2 childFilter, 3 forParentRows.
   */
  @Entity(name = "dsg_ContentLinksDecision")
  @Immutable
  @Table(name = "dsg_v_content_links_decision")
  public static class ContentLinksDecision extends Value {
    @Column(name = "v_child_mode", length = 1000) String childMode;

    /**
     * Nested child selector and child filter, each joined by its own foreign key column on this
     * row.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "child_selector_id") ContentLinksDecisionChildSelector childSelector;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "child_filter_id") ContentLinksDecisionChildFilter childFilter;

    /**
     * Boolean column; null covers both absent and explicit null, which the bitmasks separate.
     */
    @Column(name = "v_for_parent_rows") Boolean forParentRows;

    public static ContentLinksDecision of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentLinksDecision();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("childMode", "childSelector", "childFilter", "forParentRows"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("childMode")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("childMode") && m.get("childMode") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("childMode") != null) {
        v.childMode = m.get("childMode").toString();
      }
      if (m.containsKey("childSelector")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("childSelector") && m.get("childSelector") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("childSelector") != null) {
        // The childSelector map may hold only sample, order and limitPerParent.
        v.childSelector = ContentLinksDecisionChildSelector.of(m.get("childSelector"));
      }
      if (m.containsKey("childFilter")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("childFilter") && m.get("childFilter") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("childFilter") != null) {
        // The childFilter map may hold only kind, sql, columnId and values.
        v.childFilter = ContentLinksDecisionChildFilter.of(m.get("childFilter"));
      }
      if (m.containsKey("forParentRows")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("forParentRows") && m.get("forParentRows") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("forParentRows") != null) {
        // forParentRows must be an actual Boolean or the cast fails.
        v.forParentRows = (Boolean) m.get("forParentRows");
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // childMode returns "" for a present, non-null field whose column is null.
        m.put("childMode", (nullFields & 1L) != 0 ? null : childMode == null ? "" : childMode);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put(
            "childSelector",
            (nullFields & 1L << 1) != 0 ? null : childSelector == null ? null : childSelector.value());
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "childFilter",
            (nullFields & 1L << 2) != 0 ? null : childFilter == null ? null : childFilter.value());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("forParentRows", (nullFields & 1L << 3) != 0 ? null : forParentRows);
      }
      return m;
    }
  }

  /**
   * Child selector inside a link decision. Its bit layout is 0 sample, 1 order, 2 limitPerParent,
   * so it does not line up with the table selector, whose bit 0 is condition.
   */
  @Entity(name = "dsg_ContentLinksDecisionChildSelector")
  @Immutable
  @Table(name = "dsg_v_content_links_decision_child_selector")
  public static class ContentLinksDecisionChildSelector extends Value {
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "sample_id") ContentLinksDecisionChildSelectorSample sample;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentLinksDecisionChildSelectorOrder> order = new ArrayList<>();

    /**
     * Long column for limitPerParent, bit 2.
     */
    @Column(name = "v_limit_per_parent") Long limitPerParent;

    public static ContentLinksDecisionChildSelector of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentLinksDecisionChildSelector();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("sample", "order", "limitPerParent"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("sample")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("sample") && m.get("sample") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("sample") != null) {
        v.sample = ContentLinksDecisionChildSelectorSample.of(m.get("sample"));
      }
      if (m.containsKey("order")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("order") && m.get("order") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("order") != null) {
        // Order terms of a child selector, appended with itemOrder 0, 1, 2.
        for (var x : (Collection<?>) m.get("order")) {
          ContentLinksDecisionChildSelectorOrder entity =
              ContentLinksDecisionChildSelectorOrder.of(x);
          entity.owner = v;
          entity.itemOrder = v.order.size();
          v.order.add(entity);
        }
      }
      if (m.containsKey("limitPerParent")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("limitPerParent") && m.get("limitPerParent") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("limitPerParent") != null) {
        // limitPerParent is narrowed with longValue.
        v.limitPerParent = ((Number) m.get("limitPerParent")).longValue();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "sample", (nullFields & 1L) != 0 ? null : sample == null ? null : sample.value());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put(
            "order", (nullFields & 1L << 1) != 0 ? null : order.stream().map(Value::value).toList());
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put("limitPerParent", (nullFields & 1L << 2) != 0 ? null : limitPerParent);
      }
      return m;
    }
  }

  /**
   * Sampling for a link's child selector; same two-field layout as the table selector sample,
   * stored in its own table.
   */
  @Entity(name = "dsg_ContentLinksDecisionChildSelectorSample")
  @Immutable
  @Table(name = "dsg_v_content_links_decision_child_selector_sample")
  public static class ContentLinksDecisionChildSelectorSample extends Value {
    @Column(name = "v_keep") Long keep;

    @Column(name = "v_per") Long per;

    public static ContentLinksDecisionChildSelectorSample of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentLinksDecisionChildSelectorSample();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("keep", "per"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("keep")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("keep") && m.get("keep") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("keep") != null) {
        v.keep = ((Number) m.get("keep")).longValue();
      }
      if (m.containsKey("per")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("per") && m.get("per") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("per") != null) {
        v.per = ((Number) m.get("per")).longValue();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("keep", (nullFields & 1L) != 0 ? null : keep);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("per", (nullFields & 1L << 1) != 0 ? null : per);
      }
      return m;
    }
  }

  /**
   * Ordering term for a link's child selector: bit 0 columnId, bit 1 descending.
   */
  @Entity(name = "dsg_ContentLinksDecisionChildSelectorOrder")
  @Immutable
  @Table(name = "dsg_v_content_links_decision_child_selector_order")
  public static class ContentLinksDecisionChildSelectorOrder extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentLinksDecisionChildSelector owner;

    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    @Column(name = "v_descending") Boolean descending;

    public static ContentLinksDecisionChildSelectorOrder of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentLinksDecisionChildSelectorOrder();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("columnId", "descending"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("columnId") != null) {
        // Malformed column id text fails in UUID.fromString before the wire copy is kept.
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("descending")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("descending") && m.get("descending") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("descending") != null) {
        v.descending = (Boolean) m.get("descending");
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("descending", (nullFields & 1L << 1) != 0 ? null : descending);
      }
      return m;
    }
  }

  /**
   * Filter on the child rows of a link, laid out like a condition: bits 0 kind, 1 sql, 2 columnId,
   * 3 values.
   */
  @Entity(name = "dsg_ContentLinksDecisionChildFilter")
  @Immutable
  @Table(name = "dsg_v_content_links_decision_child_filter")
  public static class ContentLinksDecisionChildFilter extends Value {
    @Column(name = "v_kind", length = 1000) String kind;

    @Column(name = "v_sql", length = Integer.MAX_VALUE) String sql;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    /**
     * Filter value rows in itemOrder, each with an AttributeValue payload.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentLinksDecisionChildFilterValues> values = new ArrayList<>();

    public static ContentLinksDecisionChildFilter of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentLinksDecisionChildFilter();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("kind", "sql", "columnId", "values"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("kind")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("kind") && m.get("kind") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("kind") != null) {
        v.kind = m.get("kind").toString();
      }
      if (m.containsKey("sql")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("sql") && m.get("sql") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("sql") != null) {
        v.sql = m.get("sql").toString();
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("values")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("values") && m.get("values") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("values") != null) {
        // Filter values become ContentLinksDecisionChildFilterValues rows, one per element.
        for (var x : (Collection<?>) m.get("values")) {
          ContentLinksDecisionChildFilterValues entity =
              ContentLinksDecisionChildFilterValues.of(x);
          entity.owner = v;
          entity.itemOrder = v.values.size();
          v.values.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("kind", (nullFields & 1L) != 0 ? null : kind == null ? "" : kind);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("sql", (nullFields & 1L << 1) != 0 ? null : sql == null ? "" : sql);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L << 2) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("values", (nullFields & 1L << 3) != 0 ? null : values.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * Row for one element of a child filter's values list.
   */
  @Entity(name = "dsg_ContentLinksDecisionChildFilterValues")
  @Immutable
  @Table(name = "dsg_v_content_links_decision_child_filter_values")
  public static class ContentLinksDecisionChildFilterValues extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentLinksDecisionChildFilter owner;

    @Column(name = "item_order") int itemOrder;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id") AttributeValue value;

    public static ContentLinksDecisionChildFilterValues of(Object input) {
      var v = new ContentLinksDecisionChildFilterValues();
      // The one-key wrapper accepts null, so a null filter value becomes a row rather than an
      // exception.
      var m = Collections.<String, Object>singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("value") != null) {
        v.value = AttributeValue.of(m.get("value"));
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // A row whose AttributeValue reference is null also renders as null, even without the null
        // bit.
        m.put("value", (nullFields & 1L) != 0 ? null : value == null ? null : value.value());
      }
      return m.get("value");
    }
  }

  /**
   * A key over a table: bits 0 keyId, 1 origin, 2 tableId, 3 columnIds.
   */
  @Entity(name = "dsg_ContentKeys")
  @Immutable
  @Table(name = "dsg_v_content_keys")
  public static class ContentKeys extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") Content owner;

    @Column(name = "item_order") int itemOrder;

    /**
     * keyId parsed to a UUID, alongside its original text.
     */
    @Column(name = "v_key_id") UUID keyId;

    @Column(name = "v_key_id_wire", length = 1000) String keyIdWire;

    @Column(name = "v_origin", length = 1000) String origin;

    @Column(name = "v_table_id") UUID tableId;

    @Column(name = "v_table_id_wire", length = 1000) String tableIdWire;

    /**
     * Column id rows in itemOrder, matching the input order of columnIds.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ContentKeysColumnIds> columnIds = new ArrayList<>();

    public static ContentKeys of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ContentKeys();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("keyId", "origin", "tableId", "columnIds"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("keyId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("keyId") && m.get("keyId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("keyId") != null) {
        v.keyId = UUID.fromString(m.get("keyId").toString());
      }
      if (m.get("keyId") != null) {
        v.keyIdWire = m.get("keyId").toString();
      }
      if (m.containsKey("origin")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("origin") && m.get("origin") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("origin") != null) {
        v.origin = m.get("origin").toString();
      }
      if (m.containsKey("tableId")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("tableId") && m.get("tableId") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("tableId") != null) {
        v.tableId = UUID.fromString(m.get("tableId").toString());
      }
      if (m.get("tableId") != null) {
        v.tableIdWire = m.get("tableId").toString();
      }
      if (m.containsKey("columnIds")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("columnIds") && m.get("columnIds") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("columnIds") != null) {
        // columnIds is a list of bare UUID strings; each becomes a ContentKeysColumnIds row.
        for (var x : (Collection<?>) m.get("columnIds")) {
          ContentKeysColumnIds entity = ContentKeysColumnIds.of(x);
          entity.owner = v;
          entity.itemOrder = v.columnIds.size();
          v.columnIds.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // keyId and tableId prefer their wire text over the UUID's canonical form.
        m.put(
            "keyId",
            (nullFields & 1L) != 0
                ? null
                : keyIdWire != null ? keyIdWire : keyId == null ? null : keyId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("origin", (nullFields & 1L << 1) != 0 ? null : origin == null ? "" : origin);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "tableId",
            (nullFields & 1L << 2) != 0
                ? null
                : tableIdWire != null ? tableIdWire : tableId == null ? null : tableId.toString());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("columnIds", (nullFields & 1L << 3) != 0 ? null : columnIds.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * Row for one bare column id, stored as the parsed UUID and the original text.
   */
  @Entity(name = "dsg_ContentKeysColumnIds")
  @Immutable
  @Table(name = "dsg_v_content_keys_column_ids")
  public static class ContentKeysColumnIds extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ContentKeys owner;

    @Column(name = "item_order") int itemOrder;

    /**
     * Parsed identifier; valueWire beside it keeps the original text.
     */
    @Column(name = "v_value") UUID value;

    @Column(name = "v_value_wire", length = 1000) String valueWire;

    /**
     * A non-null element must be UUID text or UUID.fromString throws IllegalArgumentException,
     * before the wire copy is kept. A null element yields a row with both bits set.
     */
    public static ContentKeysColumnIds of(Object input) {
      var v = new ContentKeysColumnIds();
      var m = Collections.<String, Object>singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("value") != null) {
        v.value = UUID.fromString(m.get("value").toString());
      }
      if (m.get("value") != null) {
        v.valueWire = m.get("value").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "value",
            (nullFields & 1L) != 0
                ? null
                : valueWire != null ? valueWire : value == null ? null : value.toString());
      }
      // Returns the bare identifier text rather than a map, using the wire copy first.
      return m.get("value");
    }
  }

  /**
   * Top-level selector stored in its own tables, separate from the selector nested in Content
   * tables, with the same bit layout: 0 condition, 1 sample, 2 order, 3 limit.
   */
  @Entity(name = "dsg_Selector")
  @Immutable
  @Table(name = "dsg_v_selector")
  public static class Selector extends Value {
    /**
     * Condition row joined by condition_id; cascade ALL stores its value rows too.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "condition_id") SelectorCondition condition;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "sample_id") SelectorSample sample;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<SelectorOrder> order = new ArrayList<>();

    /**
     * Long limit column, bit 3.
     */
    @Column(name = "v_limit") Long limit;

    /**
     * Returns null for null input. Otherwise it applies the same key check and parsing as the
     * nested table selector, but builds SelectorCondition, SelectorSample and SelectorOrder rows.
     */
    public static Selector of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new Selector();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("condition", "sample", "order", "limit"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("condition")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("condition") && m.get("condition") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("condition") != null) {
        // Parsed by SelectorCondition.of, so the rows land in the dsg_v_selector_condition tables
        // and not in the Content-table ones.
        v.condition = SelectorCondition.of(m.get("condition"));
      }
      if (m.containsKey("sample")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("sample") && m.get("sample") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("sample") != null) {
        v.sample = SelectorSample.of(m.get("sample"));
      }
      if (m.containsKey("order")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("order") && m.get("order") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("order") != null) {
        // Order terms become SelectorOrder rows with itemOrder 0, 1, 2.
        for (var x : (Collection<?>) m.get("order")) {
          SelectorOrder entity = SelectorOrder.of(x);
          entity.owner = v;
          entity.itemOrder = v.order.size();
          v.order.add(entity);
        }
      }
      if (m.containsKey("limit")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("limit") && m.get("limit") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("limit") != null) {
        v.limit = ((Number) m.get("limit")).longValue();
      }
      return v;
    }

    /**
     * Rebuilds condition, sample, order and limit in that order.
     */
    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "condition",
            (nullFields & 1L) != 0 ? null : condition == null ? null : condition.value());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("sample", (nullFields & 1L << 1) != 0 ? null : sample == null ? null : sample.value());
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put("order", (nullFields & 1L << 2) != 0 ? null : order.stream().map(Value::value).toList());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("limit", (nullFields & 1L << 3) != 0 ? null : limit);
      }
      return m;
    }
  }

  /**
   * Top-level condition used by Selector: bits 0 kind, 1 sql, 2 columnId, 3 values.
   */
  @Entity(name = "dsg_SelectorCondition")
  @Immutable
  @Table(name = "dsg_v_selector_condition")
  public static class SelectorCondition extends Value {
    @Column(name = "v_kind", length = 1000) String kind;

    @Column(name = "v_sql", length = Integer.MAX_VALUE) String sql;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    /**
     * Value rows in itemOrder, each holding an AttributeValue.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<SelectorConditionValues> values = new ArrayList<>();

    public static SelectorCondition of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new SelectorCondition();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("kind", "sql", "columnId", "values"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("kind")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("kind") && m.get("kind") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("kind") != null) {
        v.kind = m.get("kind").toString();
      }
      if (m.containsKey("sql")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("sql") && m.get("sql") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("sql") != null) {
        v.sql = m.get("sql").toString();
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("values")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("values") && m.get("values") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("values") != null) {
        // Any JSON element in values, nested objects included, becomes one SelectorConditionValues
        // row.
        for (var x : (Collection<?>) m.get("values")) {
          SelectorConditionValues entity = SelectorConditionValues.of(x);
          entity.owner = v;
          entity.itemOrder = v.values.size();
          v.values.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("kind", (nullFields & 1L) != 0 ? null : kind == null ? "" : kind);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("sql", (nullFields & 1L << 1) != 0 ? null : sql == null ? "" : sql);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L << 2) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("values", (nullFields & 1L << 3) != 0 ? null : values.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * One element of a SelectorCondition's values list, wrapping an AttributeValue.
   */
  @Entity(name = "dsg_SelectorConditionValues")
  @Immutable
  @Table(name = "dsg_v_selector_condition_values")
  public static class SelectorConditionValues extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") SelectorCondition owner;

    @Column(name = "item_order") int itemOrder;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id") AttributeValue value;

    public static SelectorConditionValues of(Object input) {
      var v = new SelectorConditionValues();
      // Null-tolerant wrapper, as in the other value-list rows.
      var m = Collections.<String, Object>singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("value") != null) {
        v.value = AttributeValue.of(m.get("value"));
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("value", (nullFields & 1L) != 0 ? null : value == null ? null : value.value());
      }
      return m.get("value");
    }
  }

  /**
   * Top-level sample for Selector: bit 0 keep, bit 1 per.
   */
  @Entity(name = "dsg_SelectorSample")
  @Immutable
  @Table(name = "dsg_v_selector_sample")
  public static class SelectorSample extends Value {
    @Column(name = "v_keep") Long keep;

    @Column(name = "v_per") Long per;

    public static SelectorSample of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new SelectorSample();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("keep", "per"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("keep")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("keep") && m.get("keep") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("keep") != null) {
        // keep is narrowed to long, so 1.5 becomes 1.
        v.keep = ((Number) m.get("keep")).longValue();
      }
      if (m.containsKey("per")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("per") && m.get("per") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("per") != null) {
        v.per = ((Number) m.get("per")).longValue();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("keep", (nullFields & 1L) != 0 ? null : keep);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("per", (nullFields & 1L << 1) != 0 ? null : per);
      }
      return m;
    }
  }

  /**
   * Top-level ordering term for Selector: bit 0 columnId, bit 1 descending.
   */
  @Entity(name = "dsg_SelectorOrder")
  @Immutable
  @Table(name = "dsg_v_selector_order")
  public static class SelectorOrder extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") Selector owner;

    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    @Column(name = "v_descending") Boolean descending;

    public static SelectorOrder of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new SelectorOrder();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("columnId", "descending"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("descending")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("descending") && m.get("descending") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("descending") != null) {
        // descending must be a real Boolean.
        v.descending = (Boolean) m.get("descending");
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("descending", (nullFields & 1L << 1) != 0 ? null : descending);
      }
      return m;
    }
  }

  /**
   * Stores a bare list of exclusion items. The list is the fragment itself, so of wraps it under a
   * synthetic items key and value() unwraps it again.
   */
  @Entity(name = "dsg_Exclusions")
  @Immutable
  @Table(name = "dsg_v_exclusions")
  public static class Exclusions extends Value {
    /**
     * Item rows in itemOrder, one per element of the input list.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ExclusionsItems> items = new ArrayList<>();

    /**
     * The null check must come first, because Map.of throws NullPointerException on a null value.
     * After it, bit 0 is set on every call and the null bit never is. A non-collection input fails
     * with ClassCastException in the loop. Example: [{"kind": "sql", "sql": "a > 1"}] yields one
     * ExclusionsItems row with itemOrder 0.
     */
    public static Exclusions of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new Exclusions();
      Map<String, ?> m = Map.of("items", input);
      if (m.containsKey("items")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("items") && m.get("items") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("items") != null) {
        for (var x : (Collection<?>) m.get("items")) {
          ExclusionsItems entity = ExclusionsItems.of(x);
          entity.owner = v;
          entity.itemOrder = v.items.size();
          v.items.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("items", (nullFields & 1L) != 0 ? null : items.stream().map(Value::value).toList());
      }
      // Returns the list itself, not a map; the result would be null only if bit 0 were clear.
      return m.get("items");
    }
  }

  /**
   * One exclusion item: bits 0 kind, 1 sql, 2 columnId, 3 values.
   */
  @Entity(name = "dsg_ExclusionsItems")
  @Immutable
  @Table(name = "dsg_v_exclusions_items")
  public static class ExclusionsItems extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") Exclusions owner;

    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_kind", length = 1000) String kind;

    @Column(name = "v_sql", length = Integer.MAX_VALUE) String sql;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    /**
     * Value rows in itemOrder for this item.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ExclusionsItemsValues> values = new ArrayList<>();

    public static ExclusionsItems of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ExclusionsItems();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("kind", "sql", "columnId", "values"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("kind")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("kind") && m.get("kind") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("kind") != null) {
        v.kind = m.get("kind").toString();
      }
      if (m.containsKey("sql")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("sql") && m.get("sql") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("sql") != null) {
        v.sql = m.get("sql").toString();
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("values")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("values") && m.get("values") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("values") != null) {
        for (var x : (Collection<?>) m.get("values")) {
          // Each value element becomes an ExclusionsItemsValues row with an AttributeValue
          // payload.
          ExclusionsItemsValues entity = ExclusionsItemsValues.of(x);
          entity.owner = v;
          entity.itemOrder = v.values.size();
          v.values.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("kind", (nullFields & 1L) != 0 ? null : kind == null ? "" : kind);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("sql", (nullFields & 1L << 1) != 0 ? null : sql == null ? "" : sql);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L << 2) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("values", (nullFields & 1L << 3) != 0 ? null : values.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * One element of an exclusion item's values, wrapping an AttributeValue.
   */
  @Entity(name = "dsg_ExclusionsItemsValues")
  @Immutable
  @Table(name = "dsg_v_exclusions_items_values")
  public static class ExclusionsItemsValues extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ExclusionsItems owner;

    @Column(name = "item_order") int itemOrder;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id") AttributeValue value;

    public static ExclusionsItemsValues of(Object input) {
      var v = new ExclusionsItemsValues();
      // singletonMap wrapper, so a null element is kept as a row with both bits set.
      var m = Collections.<String, Object>singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("value") != null) {
        v.value = AttributeValue.of(m.get("value"));
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("value", (nullFields & 1L) != 0 ? null : value == null ? null : value.value());
      }
      return m.get("value");
    }
  }

  /**
   * Top-level child selector with its own tables: bits 0 sample, 1 order, 2 limitPerParent.
   */
  @Entity(name = "dsg_ChildSelector")
  @Immutable
  @Table(name = "dsg_v_child_selector")
  public static class ChildSelector extends Value {
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "sample_id") ChildSelectorSample sample;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ChildSelectorOrder> order = new ArrayList<>();

    /**
     * limitPerParent Long column, bit 2.
     */
    @Column(name = "v_limit_per_parent") Long limitPerParent;

    public static ChildSelector of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ChildSelector();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("sample", "order", "limitPerParent"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("sample")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("sample") && m.get("sample") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("sample") != null) {
        v.sample = ChildSelectorSample.of(m.get("sample"));
      }
      if (m.containsKey("order")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("order") && m.get("order") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("order") != null) {
        // Order terms become ChildSelectorOrder rows in input order.
        for (var x : (Collection<?>) m.get("order")) {
          ChildSelectorOrder entity = ChildSelectorOrder.of(x);
          entity.owner = v;
          entity.itemOrder = v.order.size();
          v.order.add(entity);
        }
      }
      if (m.containsKey("limitPerParent")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("limitPerParent") && m.get("limitPerParent") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("limitPerParent") != null) {
        v.limitPerParent = ((Number) m.get("limitPerParent")).longValue();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        // If the sample reference is null while the key is present, the key is still written, with
        // null.
        m.put("sample", (nullFields & 1L) != 0 ? null : sample == null ? null : sample.value());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("order", (nullFields & 1L << 1) != 0 ? null : order.stream().map(Value::value).toList());
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put("limitPerParent", (nullFields & 1L << 2) != 0 ? null : limitPerParent);
      }
      return m;
    }
  }

  /**
   * Sample for the top-level ChildSelector: bit 0 keep, bit 1 per.
   */
  @Entity(name = "dsg_ChildSelectorSample")
  @Immutable
  @Table(name = "dsg_v_child_selector_sample")
  public static class ChildSelectorSample extends Value {
    @Column(name = "v_keep") Long keep;

    @Column(name = "v_per") Long per;

    public static ChildSelectorSample of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ChildSelectorSample();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("keep", "per"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("keep")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("keep") && m.get("keep") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("keep") != null) {
        // keep and per are narrowed with longValue.
        v.keep = ((Number) m.get("keep")).longValue();
      }
      if (m.containsKey("per")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("per") && m.get("per") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("per") != null) {
        v.per = ((Number) m.get("per")).longValue();
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("keep", (nullFields & 1L) != 0 ? null : keep);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("per", (nullFields & 1L << 1) != 0 ? null : per);
      }
      return m;
    }
  }

  /**
   * Ordering term for the top-level ChildSelector: bit 0 columnId, bit 1 descending.
   */
  @Entity(name = "dsg_ChildSelectorOrder")
  @Immutable
  @Table(name = "dsg_v_child_selector_order")
  public static class ChildSelectorOrder extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") ChildSelector owner;

    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    @Column(name = "v_descending") Boolean descending;

    public static ChildSelectorOrder of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ChildSelectorOrder();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("columnId", "descending"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("columnId") != null) {
        // UUID.fromString rejects malformed ids here.
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("descending")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("descending") && m.get("descending") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("descending") != null) {
        v.descending = (Boolean) m.get("descending");
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("descending", (nullFields & 1L << 1) != 0 ? null : descending);
      }
      return m;
    }
  }

  /**
   * Top-level condition with the kind, sql, columnId and values layout in bits 0 to 3.
   */
  @Entity(name = "dsg_Condition")
  @Immutable
  @Table(name = "dsg_v_condition")
  public static class Condition extends Value {
    @Column(name = "v_kind", length = 1000) String kind;

    @Column(name = "v_sql", length = Integer.MAX_VALUE) String sql;

    @Column(name = "v_column_id") UUID columnId;

    @Column(name = "v_column_id_wire", length = 1000) String columnIdWire;

    /**
     * Value rows in itemOrder, each with an AttributeValue.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ConditionValues> values = new ArrayList<>();

    public static Condition of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new Condition();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("kind", "sql", "columnId", "values"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("kind")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("kind") && m.get("kind") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("kind") != null) {
        v.kind = m.get("kind").toString();
      }
      if (m.containsKey("sql")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("sql") && m.get("sql") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("sql") != null) {
        v.sql = m.get("sql").toString();
      }
      if (m.containsKey("columnId")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("columnId") && m.get("columnId") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("columnId") != null) {
        v.columnId = UUID.fromString(m.get("columnId").toString());
      }
      if (m.get("columnId") != null) {
        v.columnIdWire = m.get("columnId").toString();
      }
      if (m.containsKey("values")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("values") && m.get("values") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("values") != null) {
        for (var x : (Collection<?>) m.get("values")) {
          // Each values element, of any JSON type, becomes a ConditionValues row.
          ConditionValues entity = ConditionValues.of(x);
          entity.owner = v;
          entity.itemOrder = v.values.size();
          v.values.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("kind", (nullFields & 1L) != 0 ? null : kind == null ? "" : kind);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("sql", (nullFields & 1L << 1) != 0 ? null : sql == null ? "" : sql);
      }
      if ((presentFields & 1L << 2) != 0) {
        m.put(
            "columnId",
            (nullFields & 1L << 2) != 0
                ? null
                : columnIdWire != null ? columnIdWire : columnId == null ? null : columnId.toString());
      }
      if ((presentFields & 1L << 3) != 0) {
        m.put("values", (nullFields & 1L << 3) != 0 ? null : values.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * One element of a top-level Condition's values, wrapping an AttributeValue.
   */
  @Entity(name = "dsg_ConditionValues")
  @Immutable
  @Table(name = "dsg_v_condition_values")
  public static class ConditionValues extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") Condition owner;

    @Column(name = "item_order") int itemOrder;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id") AttributeValue value;

    public static ConditionValues of(Object input) {
      var v = new ConditionValues();
      // Null-tolerant wrapper; a null element becomes a row with bit 0 set in both masks.
      var m = Collections.<String, Object>singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("value") != null) {
        v.value = AttributeValue.of(m.get("value"));
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("value", (nullFields & 1L) != 0 ? null : value == null ? null : value.value());
      }
      return m.get("value");
    }
  }

  /**
   * Top-level free-form parameter map stored as ordered ParametersEntries rows.
   */
  @Entity(name = "dsg_Parameters")
  @Immutable
  @Table(name = "dsg_v_parameters")
  public static class Parameters extends Value {
    /**
     * Entries in itemOrder, one per key of the original map.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<ParametersEntries> entries = new ArrayList<>();

    /**
     * Converts each entry to a {key, value} pair; keys go through toString and values stay
     * arbitrary. An empty map gives a row with bit 0 set and no entries.
     */
    public static Parameters of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new Parameters();
      var pairs = new ArrayList<Map<String, Object>>();
      ((Map<?, ?>) input)
          .forEach(
              (key, value) -> {
                var pair = new LinkedHashMap<String, Object>();
                pair.put("key", key.toString());
                pair.put("value", value);
                pairs.add(pair);
              });
      // Map.of holding the pairs list, so bit 0 is set on every call.
      Map<String, ?> m = Map.of("entries", pairs);
      if (m.containsKey("entries")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("entries") && m.get("entries") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("entries") != null) {
        for (var x : (Collection<?>) m.get("entries")) {
          ParametersEntries entity = ParametersEntries.of(x);
          entity.owner = v;
          entity.itemOrder = v.entries.size();
          v.entries.add(entity);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
      }
      var out = new LinkedHashMap<String, Object>();
      // getOrDefault supplies an empty list when bit 0 is clear, so the result is then an empty
      // map.
      for (var x : (List<?>) m.getOrDefault("entries", List.of())) {
        var e = (Map<?, ?>) x;
        out.put(e.get("key").toString(), e.get("value"));
      }
      return out;
    }
  }

  /**
   * One top-level parameter entry: bit 0 key, bit 1 value as an AttributeValue tree.
   */
  @Entity(name = "dsg_ParametersEntries")
  @Immutable
  @Table(name = "dsg_v_parameters_entries")
  public static class ParametersEntries extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") Parameters owner;

    @Column(name = "item_order") int itemOrder;

    @Column(name = "v_key", length = Integer.MAX_VALUE) String key;

    /**
     * Payload row joined by value_id.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id") AttributeValue value;

    public static ParametersEntries of(Object input) {
      if (input == null) {
        return null;
      }
      var v = new ParametersEntries();
      var m = (Map<String, ?>) input;
      var unknown = new TreeSet<String>(m.keySet());
      unknown.removeAll(Set.of("key", "value"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("key")) {
        v.presentFields |= 1L;
      }
      if (m.containsKey("key") && m.get("key") == null) {
        v.nullFields |= 1L;
      }
      if (m.get("key") != null) {
        v.key = m.get("key").toString();
      }
      if (m.containsKey("value")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("value") != null) {
        // The parameter value may be any JSON; AttributeValue.of picks its kind.
        v.value = AttributeValue.of(m.get("value"));
      }
      return v;
    }

    @Override
    public Object value() {
      var m = new LinkedHashMap<String, Object>();
      if ((presentFields & 1L) != 0) {
        m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
      }
      if ((presentFields & 1L << 1) != 0) {
        m.put("value", (nullFields & 1L << 1) != 0 ? null : value == null ? null : value.value());
      }
      return m;
    }
  }

  /**
   * Generic JSON value stored as a tree of rows in one table. kind selects which column holds the
   * payload. OBJECT and ARRAY rows have children that point back through owner, and object
   * children also carry their key in name.
   */
  @Entity(name = "dsg_AttributeValue")
  @Immutable
  @Table(name = "dsg_v_attribute_value")
  public static class AttributeValue extends Value {
    /**
     * Parent node in the tree; null for a root, which another entity references through its
     * value_id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id") AttributeValue owner;

    /**
     * Integer rather than int, so a root row, which belongs to no parent list, can leave it null.
     */
    @Column(name = "item_order") Integer itemOrder;

    /**
     * Inverse side of a one-to-one whose foreign key is held by the AttributeQuery row. It is
     * declared non-optional, and of assigns one to every node it builds.
     */
    @OneToOne(
        mappedBy = "owner",
        cascade = CascadeType.ALL,
        fetch = FetchType.LAZY,
        optional = false) AttributeQuery query;

    /**
     * Type tag written by of: NULL, OBJECT, ARRAY, BOOLEAN, INTEGER, DECIMAL or STRING.
     */
    @Column(name = "v_kind", length = 1000) String kind;

    /**
     * Member key for a child of an OBJECT node; null for array elements and roots.
     */
    @Column(name = "v_name", length = Integer.MAX_VALUE) String name;

    @Column(name = "v_text_value", length = Integer.MAX_VALUE) String textValue;

    /**
     * Integers and decimals are kept as text, so any BigInteger or BigDecimal survives without
     * rounding.
     */
    @Column(name = "v_integer_value", length = Integer.MAX_VALUE) String integerValue;

    @Column(name = "v_decimal_value", length = Integer.MAX_VALUE) String decimalValue;

    @Column(name = "v_boolean_value") Boolean booleanValue;

    /**
     * Child nodes of OBJECT and ARRAY rows, loaded eagerly in itemOrder, so reading a node also
     * loads its descendants.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC") List<AttributeValue> children = new ArrayList<>();

    /**
     * Returns the value with trailing zeros stripped when it fits within the given number of
     * fractional digits and 38 digits in total, else null. With scale 10: 12.3400 becomes 12.34
     * (scale 2, 2 integer digits). 1E+30 has 31 integer digits, more than 38 - 10 = 28, so null.
     * 0.00000000001 needs scale 11, so null.
     */
    static BigDecimal queryNumber(BigDecimal value, int scale) {
      var normalized = value.stripTrailingZeros();
      return normalized.scale() <= scale
              && normalized.precision() - normalized.scale() <= 38 - scale
          ? normalized
          : null;
    }

    /**
     * Builds the tree recursively from the runtime type of the input. Integral boxes and
     * BigInteger are tested before the general Number case, so 5 is INTEGER while a Double 5.0 and
     * any BigDecimal are DECIMAL. Every other object, Strings and UUIDs included, becomes STRING
     * through toString. A null input yields a NULL node rather than null.
     */
    public static AttributeValue of(Object input) {
      var v = new AttributeValue();
      if (input == null) {
        v.kind = "NULL";
      } else if (input instanceof Map<?, ?> m) {
        v.kind = "OBJECT";
        // Object members become children in the map's iteration order. Each child's name is set
        // from the key's toString, and a fresh AttributeQuery is then built for it, replacing the
        // one of(e) created before the name was set.
        m.forEach(
            (k, e) -> {
              AttributeValue c = of(e);
              c.name = k.toString();
              c.query = AttributeQuery.of(c);
              c.owner = v;
              c.itemOrder = v.children.size();
              v.children.add(c);
            });
      } else if (input instanceof Collection<?> a) {
        v.kind = "ARRAY";
        // Array elements become unnamed children with itemOrder 0, 1, 2 and so on; each keeps the
        // query set inside of(x).
        for (var x : a) {
          AttributeValue c = of(x);
          c.owner = v;
          c.itemOrder = v.children.size();
          v.children.add(c);
        }
      } else if (input instanceof Boolean b) {
        // Only booleanValue is filled for this kind.
        v.kind = "BOOLEAN";
        v.booleanValue = b;
      } else if (input instanceof Byte
          || input instanceof Short
          || input instanceof Integer
          || input instanceof Long
          || input instanceof BigInteger) {
        v.kind = "INTEGER";
        // Stored as decimal text; a BigInteger wider than 64 bits keeps every digit.
        v.integerValue = input.toString();
      } else if (input instanceof Number n) {
        // NaN and infinities are rejected because they have no decimal text that new BigDecimal
        // could read back in value().
        if (n instanceof Double d && !Double.isFinite(d)
            || n instanceof Float f && !Float.isFinite(f)) {
          throw new IllegalArgumentException("Attribute numbers must be finite");
        }
        v.kind = "DECIMAL";
        // Double.toString may produce exponent notation, e.g. 1e20 becomes "1.0E20", which new
        // BigDecimal still parses.
        v.decimalValue = n.toString();
      } else {
        v.kind = "STRING";
        v.textValue = input.toString();
      }
      // Every node, each nested child included, gets its query here; object children have theirs
      // replaced by the caller once their name is set.
      v.query = AttributeQuery.of(v);
      return v;
    }

    @Override
    public Object value() {
      return switch (kind) {
        case "NULL" -> null;
        case "OBJECT" -> {
          var m = new LinkedHashMap<String, Object>();
          for (var c : children) {
            // Children are visited in itemOrder, so keys come back in their stored order; two
            // children with the same name would leave only the later value.
            m.put(c.name, c.value());
          }
          yield m;
        }
        // Array children are returned in itemOrder as an unmodifiable list.
        case "ARRAY" -> children.stream().map(Value::value).toList();
        case "BOOLEAN" -> booleanValue;
        case "INTEGER" -> {
          // Picks the smallest box that fits: bitLength below 32 gives Integer, below 64 gives
          // Long, otherwise BigInteger. 2147483647 has bitLength 31 and returns Integer;
          // 2147483648 has 32 and returns Long; -2147483648 has 31 and returns Integer; 2 to the
          // 63rd has 64 and stays BigInteger. An input Long 5 therefore comes back as Integer 5.
          var n = new BigInteger(integerValue);
          yield n.bitLength() < 32
              ? Integer.valueOf(n.intValue())
              : n.bitLength() < 64 ? Long.valueOf(n.longValue()) : n;
        }
        // Always a BigDecimal, so a Double 0.1 in the input returns as BigDecimal 0.1.
        case "DECIMAL" -> new BigDecimal(decimalValue);
        // A null text column is read as the empty string.
        case "STRING" -> textValue == null ? "" : textValue;
        // Reached only for a kind that of never writes, such as a row whose v_kind holds some
        // other text.
        default -> throw new IllegalStateException("Unknown attribute type");
      };
    }
  }
}
