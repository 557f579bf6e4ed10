package com.torneren.tdp.indexer.store.jpa;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;

// JPA entity types that store structured values, with their conversion from and to plain
// maps and lists.
public final class StoredValues {

  /**
   * Base for every stored value: a random id plus two bit masks that let value() tell a field that
   * was absent from one that was given as null. Bit n belongs to the n-th field that of() handles,
   * and a long holds at most 64 fields. The masks are stored, so that order must not change once
   * rows exist.
   */
  @MappedSuperclass
  public abstract static class Value {
    /**
     * The id is set when the object is built, so a new entity already has its key before it is
     * persisted.
     */
    @Id
    UUID id = UUID.randomUUID();

    // One bit per field: set when the field was present in the input.
    @Column(name = "present_fields", nullable = false)
    long presentFields;

    // One bit per field: set when the field was present but null.
    @Column(name = "null_fields", nullable = false)
    long nullFields;

    public UUID id() {
      return this.id;
    }

    /**
     * Rebuilds the plain form given to of(). Most types return a map with only the keys that were
     * present, but Extras and the list items return other shapes.
     */
    public abstract Object value();
  }

  /**
   * One keyed item whose value is a nested entity, saved together with it through the cascade.
   */
  @Entity(name = "ind_TaskSummaryCoverageEntries")
  @Immutable
  @Table(name = "ind_v_task_summary_coverage_entries")
  public static class TaskSummaryCoverageEntries extends Value {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    TaskSummaryCoverage owner;

    @Column(name = "item_order")
    int itemOrder;

    @Column(name = "v_key", length = Integer.MAX_VALUE)
    String key;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id")
    TaskSummaryCoverageEntriesValue value;

    /**
     * Accepts null, which returns null, or a map with only "key" and "value". Any other key throws
     * before a field is set, and the TreeSet lists the names in sorted order. Input that is not a
     * map fails the cast.
     */
    public static TaskSummaryCoverageEntries of(final Object input) {
      if (input == null) {
        return null;
      }
      final TaskSummaryCoverageEntries v = new TaskSummaryCoverageEntries();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("key", "value"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("key")) {
        v.presentFields |= 1L << 0;
      }
      // A key given as null sets the bit in both masks, so value() writes it back as null instead
      // of dropping it.
      if (m.containsKey("key") && m.get("key") == null) {
        v.nullFields |= 1L << 0;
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
      // The nested value goes through its own of(), which rejects unknown keys too.
      if (m.get("value") != null) {
        v.value = TaskSummaryCoverageEntriesValue.of(m.get("value"));
      }
      return v;
    }

    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        // If "key" is present and not marked null but its column reads back null, it is returned
        // as "". For example, presentFields=1, nullFields=0 and key=null give {"key": ""}.
        m.put("key", (this.nullFields & 1L << 0) != 0 ? null : this.key == null ? "" : this.key);
      }
      // The nested value has no "" fallback, so a missing row comes back as null.
      if ((this.presentFields & 1L << 1) != 0) {
        m.put(
            "value",
            (this.nullFields & 1L << 1) != 0
                ? null
                : this.value == null ? null : this.value.value());
      }
      return m;
    }
  }

  @Entity(name = "ind_TaskSummaryCoverageEntriesValue")
  @Immutable
  @Table(name = "ind_v_task_summary_coverage_entries_value")
  public static class TaskSummaryCoverageEntriesValue extends Value {

    @Column(name = "v_status", length = 1000)
    String status;

    @Column(name = "v_count")
    Long count;

    @Column(name = "v_detail", length = Integer.MAX_VALUE)
    String detail;

    /**
     * Accepts only "status", "count" and "detail", at bits 0, 1 and 2.
     */
    public static TaskSummaryCoverageEntriesValue of(final Object input) {
      if (input == null) {
        return null;
      }
      final TaskSummaryCoverageEntriesValue v = new TaskSummaryCoverageEntriesValue();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("status", "count", "detail"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("status")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("status") && m.get("status") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("status") != null) {
        v.status = m.get("status").toString();
      }
      if (m.containsKey("count")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("count") && m.get("count") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("count") != null) {
        // count must be a Number and is narrowed with longValue(). For example, 2.9 is stored as
        // 2, and a String throws ClassCastException.
        v.count = ((Number) m.get("count")).longValue();
      }
      if (m.containsKey("detail")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("detail") && m.get("detail") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("detail") != null) {
        v.detail = m.get("detail").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "status",
            (this.nullFields & 1L << 0) != 0 ? null : this.status == null ? "" : this.status);
      }
      if ((this.presentFields & 1L << 1) != 0) {
        // count has no fallback: a present, non-null count whose column is null comes back as
        // null.
        m.put("count", (this.nullFields & 1L << 1) != 0 ? null : this.count);
      }
      if ((this.presentFields & 1L << 2) != 0) {
        m.put(
            "detail",
            (this.nullFields & 1L << 2) != 0 ? null : this.detail == null ? "" : this.detail);
      }
      return m;
    }
  }

  @Entity(name = "ind_TaskTarget")
  @Immutable
  @Table(name = "ind_v_task_target")
  public static class TaskTarget extends Value {

    @Column(name = "v_schema", length = 1000)
    String schema;

    @Column(name = "v_table", length = 1000)
    String table;

    @Column(name = "v_kind", length = 1000)
    String kind;

    @Column(name = "v_method", length = 1000)
    String method;

    /**
     * Accepts only "schema", "table", "kind" and "method", at bits 0 to 3.
     */
    public static TaskTarget of(final Object input) {
      if (input == null) {
        return null;
      }
      final TaskTarget v = new TaskTarget();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("schema", "table", "kind", "method"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("schema")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("schema") && m.get("schema") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("schema") != null) {
        v.schema = m.get("schema").toString();
      }
      if (m.containsKey("table")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("table") && m.get("table") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("table") != null) {
        v.table = m.get("table").toString();
      }
      if (m.containsKey("kind")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("kind") && m.get("kind") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("kind") != null) {
        v.kind = m.get("kind").toString();
      }
      if (m.containsKey("method")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("method") && m.get("method") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("method") != null) {
        v.method = m.get("method").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "schema",
            (this.nullFields & 1L << 0) != 0 ? null : this.schema == null ? "" : this.schema);
      }
      if ((this.presentFields & 1L << 1) != 0) {
        m.put(
            "table",
            (this.nullFields & 1L << 1) != 0 ? null : this.table == null ? "" : this.table);
      }
      if ((this.presentFields & 1L << 2) != 0) {
        m.put("kind", (this.nullFields & 1L << 2) != 0 ? null : this.kind == null ? "" : this.kind);
      }
      if ((this.presentFields & 1L << 3) != 0) {
        m.put(
            "method",
            (this.nullFields & 1L << 3) != 0 ? null : this.method == null ? "" : this.method);
      }
      return m;
    }
  }

  @Entity(name = "ind_ConnectionSettings")
  @Immutable
  @Table(name = "ind_v_connection_settings")
  public static class ConnectionSettings extends Value {

    @Column(name = "v_url", length = Integer.MAX_VALUE)
    String url;

    @Column(name = "v_user", length = Integer.MAX_VALUE)
    String user;

    /**
     * Accepts only "url" and "user", at bits 0 and 1.
     */
    public static ConnectionSettings of(final Object input) {
      if (input == null) {
        return null;
      }
      final ConnectionSettings v = new ConnectionSettings();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("url", "user"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("url")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("url") && m.get("url") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("url") != null) {
        v.url = m.get("url").toString();
      }
      if (m.containsKey("user")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("user") && m.get("user") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("user") != null) {
        v.user = m.get("user").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put("url", (this.nullFields & 1L << 0) != 0 ? null : this.url == null ? "" : this.url);
      }
      if ((this.presentFields & 1L << 1) != 0) {
        m.put("user", (this.nullFields & 1L << 1) != 0 ? null : this.user == null ? "" : this.user);
      }
      return m;
    }
  }

  /**
   * Stores a map with arbitrary keys as ordered key/value rows, since its keys cannot be fixed
   * columns.
   */
  @Entity(name = "ind_Extras")
  @Immutable
  @Table(name = "ind_v_extras")
  public static class Extras extends Value {

    /**
     * EAGER with SUBSELECT loads the entries of all loaded owners in one extra query rather than
     * one query per owner. The cascade saves entries together with their owner.
     */
    @OneToMany(
        mappedBy = "owner",
        cascade = CascadeType.ALL,
        fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy(value = "itemOrder ASC")
    List<ExtrasEntries> entries = new ArrayList<>();

    /**
     * Each map entry becomes {"key": k.toString(), "value": x} in the map's own iteration order. A
     * LinkedHashMap input therefore comes back in the same order.
     */
    public static Extras of(final Object input) {
      if (input == null) {
        return null;
      }
      final Extras v = new Extras();
      final ArrayList<Map<String, Object>> entries = new ArrayList<>();
      ((Map<?, Object>) input)
          .forEach(
              (k, x) -> {
                final LinkedHashMap<String, Object> e = new LinkedHashMap<>();
                e.put("key", k.toString());
                e.put("value", x);

                entries.add(e);
              });
      // Wrapping the list in a one-key map reuses the shared presence logic. Bit 0 is always set
      // and the null bit never is, even for an empty map.
      final Map<String, ?> m = Map.of("entries", entries);
      if (m.containsKey("entries")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("entries") && m.get("entries") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("entries") != null) {
        for (final Object x : (Collection<?>) m.get("entries")) {
          // x is always a non-null map with only "key" and "value", so of() never returns null or
          // throws here.
          final var item = ExtrasEntries.of(x);
          item.owner = v;
          // itemOrder is read before the add, giving 0, 1, 2 and so on; @OrderBy restores that
          // order on load.
          item.itemOrder = v.entries.size();
          v.entries.add(item);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "entries",
            (this.nullFields & 1L << 0) != 0
                ? null
                : this.entries.stream().map(Value::value).toList());
      }
      // Flattens the rows back to a plain map instead of returning {"entries": [...]}.
      // ExtrasEntries keeps values as toString() text, so {"n": 5} is read back as {"n": "5"}.
      final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
      for (final var entry : (Collection<?>) m.getOrDefault("entries", List.of())) {
        final var e = (Map<?, ?>) entry;
        // Keys with the same toString() end up as one entry, with the later row winning. A null
        // input value is read back as null because its entry marks "value" as present and null.
        result.put(e.get("key").toString(), e.get("value"));
      }
      return result;
    }
  }

  @Entity(name = "ind_ExtrasEntries")
  @Immutable
  @Table(name = "ind_v_extras_entries")
  public static class ExtrasEntries extends Value {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    Extras owner;

    @Column(name = "item_order")
    int itemOrder;

    @Column(name = "v_key", length = Integer.MAX_VALUE)
    String key;

    @Column(name = "v_value", length = Integer.MAX_VALUE)
    String value;

    /**
     * Any key and value type is accepted; both are kept as toString() text.
     */
    public static ExtrasEntries of(final Object input) {
      if (input == null) {
        return null;
      }
      final ExtrasEntries v = new ExtrasEntries();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("key", "value"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("key")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("key") && m.get("key") == null) {
        v.nullFields |= 1L << 0;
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
        v.value = m.get("value").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put("key", (this.nullFields & 1L << 0) != 0 ? null : this.key == null ? "" : this.key);
      }
      if ((this.presentFields & 1L << 1) != 0) {
        m.put(
            "value",
            (this.nullFields & 1L << 1) != 0 ? null : this.value == null ? "" : this.value);
      }
      return m;
    }
  }

  @Entity(name = "ind_Reasons")
  @Immutable
  @Table(name = "ind_v_reasons")
  public static class Reasons extends Value {

    /**
     * The Java field forField holds the "for" key, because "for" is a reserved word in Java.
     */
    @OneToMany(
        mappedBy = "owner",
        cascade = CascadeType.ALL,
        fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy(value = "itemOrder ASC")
    List<ReasonsFor> forField = new ArrayList<>();

    @OneToMany(
        mappedBy = "owner",
        cascade = CascadeType.ALL,
        fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy(value = "itemOrder ASC")
    List<ReasonsAgainst> against = new ArrayList<>();

    /**
     * "for" and "against" must be collections when they are not null. Each element becomes a row
     * that records its list position.
     */
    public static Reasons of(final Object input) {
      if (input == null) {
        return null;
      }
      final Reasons v = new Reasons();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("for", "against"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("for")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("for") && m.get("for") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("for") != null) {
        for (final Object x : (Collection<?>) m.get("for")) {
          // ReasonsFor.of never returns null, so a null element stays in the list as a row with
          // its null bit set and is read back as null.
          final var item = ReasonsFor.of(x);
          item.owner = v;
          item.itemOrder = v.forField.size();
          v.forField.add(item);
        }
      }
      if (m.containsKey("against")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("against") && m.get("against") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("against") != null) {
        for (final Object x : (Collection<?>) m.get("against")) {
          final var item = ReasonsAgainst.of(x);
          item.owner = v;
          item.itemOrder = v.against.size();
          v.against.add(item);
        }
      }
      return v;
    }

    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      // An absent list stays absent and a list given as null comes back null. An empty list comes
      // back empty.
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "for",
            (this.nullFields & 1L << 0) != 0
                ? null
                : this.forField.stream().map(Value::value).toList());
      }
      if ((this.presentFields & 1L << 1) != 0) {
        m.put(
            "against",
            (this.nullFields & 1L << 1) != 0
                ? null
                : this.against.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  @Entity(name = "ind_ReasonsFor")
  @Immutable
  @Table(name = "ind_v_reasons_for")
  public static class ReasonsFor extends Value {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    Reasons owner;

    @Column(name = "item_order")
    int itemOrder;

    @Column(name = "v_value", length = Integer.MAX_VALUE)
    String value;

    /**
     * The input is wrapped in a singleton map so the shared presence logic applies. Bit 0 is
     * therefore always set, and a null input is recorded as null rather than rejected.
     */
    public static ReasonsFor of(final Object input) {
      final ReasonsFor v = new ReasonsFor();
      final Map<String, ?> m = Collections.singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("value") != null) {
        v.value = m.get("value").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "value", (this.nullFields & 1L << 0) != 0 ? null : this.value == null ? "" : this.value);
      }
      // Returns the bare element, not a map, so the owner's list holds plain values. A number
      // element is read back as its string form, for example 7 becomes "7".
      return m.get("value");
    }
  }

  @Entity(name = "ind_ReasonsAgainst")
  @Immutable
  @Table(name = "ind_v_reasons_against")
  public static class ReasonsAgainst extends Value {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    Reasons owner;

    @Column(name = "item_order")
    int itemOrder;

    @Column(name = "v_value", length = Integer.MAX_VALUE)
    String value;

    /**
     * Same shape as ReasonsFor, used for elements of the "against" list.
     */
    public static ReasonsAgainst of(final Object input) {
      final ReasonsAgainst v = new ReasonsAgainst();
      final Map<String, ?> m = Collections.singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("value") != null) {
        v.value = m.get("value").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "value", (this.nullFields & 1L << 0) != 0 ? null : this.value == null ? "" : this.value);
      }
      return m.get("value");
    }
  }

  @Entity(name = "ind_Detail")
  @Immutable
  @Table(name = "ind_v_detail")
  public static class Detail extends Value {

    @Column(name = "v_reason", length = 1000)
    String reason;

    /**
     * Precision 38 with scale 18 leaves 20 digits before the point and 18 after. For example, 0.25
     * is stored as 0.250000000000000000.
     */
    @Column(name = "v_score", precision = 38, scale = 18)
    BigDecimal score;

    @Column(name = "v_table_rows")
    Long tableRows;

    @Column(name = "v_match_ratio", precision = 38, scale = 18)
    BigDecimal matchRatio;

    @Column(name = "v_distinct_match_ratio", precision = 38, scale = 18)
    BigDecimal distinctMatchRatio;

    @Column(name = "v_sampled_rows")
    Long sampledRows;

    @Column(name = "v_distinct_tested_keys")
    Long distinctTestedKeys;

    @Column(name = "v_distinct_matched_keys")
    Long distinctMatchedKeys;

    @Column(name = "v_parent_duplicate_keys")
    Long parentDuplicateKeys;

    @Column(name = "v_parent_rows")
    Long parentRows;

    @Column(name = "v_parent_fully_covered")
    Boolean parentFullyCovered;

    @Column(name = "v_partial_null_keys")
    Long partialNullKeys;

    @Column(name = "v_median")
    Long median;

    @Column(name = "v_p95")
    Long p95;

    @Column(name = "v_max")
    Long max;

    @Column(name = "v_parents_without_children")
    Long parentsWithoutChildren;

    @Column(name = "v_cached")
    Boolean cached;

    @Column(name = "v_row_security")
    Boolean rowSecurity;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "stats_stale_id")
    AttributeValue statsStale;

    @Column(name = "v_unique_in_sample")
    Boolean uniqueInSample;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "buckets_id")
    DetailBuckets buckets;

    @Column(name = "v_other")
    Long other;

    @Column(name = "v_numeric")
    Boolean numeric;

    @Column(name = "v_cut_values")
    Long cutValues;

    @Column(name = "v_sample_method", length = 1000)
    String sampleMethod;

    @Column(name = "v_sample_seed")
    Long sampleSeed;

    @Column(name = "v_sample_end", length = 1000)
    String sampleEnd;

    @Column(name = "v_verdict", length = 1000)
    String verdict;

    /**
     * Ordered by itemOrder, like the other child lists, so stored rows load in their original
     * sequence.
     */
    @OneToMany(
        mappedBy = "owner",
        cascade = CascadeType.ALL,
        fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy(value = "itemOrder ASC")
    List<DetailReasons> reasons = new ArrayList<>();

    @Column(name = "v_method", length = 1000)
    String method;

    @Column(name = "v_histogram_type", length = 1000)
    String histogramType;

    @Column(name = "v_timestamp_unknown")
    Boolean timestampUnknown;

    @Column(name = "v_value_encoding_unsupported")
    Boolean valueEncodingUnsupported;

    @Column(name = "v_statistics_status", length = 1000)
    String statisticsStatus;
  }
}
