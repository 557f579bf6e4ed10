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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;

/**
* Nested JPA entities store the persisted tree.
*/
@SuppressWarnings({"unchecked", "rawtypes"})
public final class StoredValues {

/** Shared identity and bit masks for a value node. */
@MappedSuperclass
public abstract static class Value {
  /**
   * Each new instance gets a fresh random id, so converting the same input twice yields distinct
   * rows.
   */
  @Id UUID id = UUID.randomUUID();

  /**
   * Bit n marks the nth mapped field as present in the source map, in declaration order; 1L is the
   * first field, 2L the second, and so on. A long gives room for at most 64 fields per node.
   */
  @Column(name = "present_fields", nullable = false) long presentFields;

  /**
   * Set only together with the matching present bit. It separates an explicit null from an absent
   * key. For example, {"checked": null, "added": 3} gives presentFields 5 (1|4) and nullFields 1.
   */
  @Column(name = "null_fields", nullable = false) long nullFields;

  public UUID id() {
    return id;
  }

  /** Return this node as a persisted runtime value. */
  public abstract Object value();
}

/** Relationship key counters and nested details of a run summary. */
@Entity(name = "ind_RunSummaryRelationshipsKeys")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys")
public static class RunSummaryRelationshipsKeys extends Value {
  @Column(name = "v_checked") Long checked;

  @Column(name = "v_rechecked") Long rechecked;

  @Column(name = "v_added") Long added;

  @Column(name = "v_readded") Long readded;

  @Column(name = "v_modified") Long modified;

  @Column(name = "v_unchanged") Long unchanged;

  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "verdicts_id")
  RunSummaryRelationshipsKeysVerdicts verdicts;

  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "reasons_id")
  RunSummaryRelationshipsKeysReasons reasons;

  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "skipped_id")
  RunSummaryRelationshipsKeysSkipped skipped;

  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "checks_id")
  RunSummaryRelationshipsKeysChecks checks;

  /**
   * Expects a Map with String keys, or null, which returns null. Numeric fields accept any Number
   * and keep only its long value, so 2.7 becomes 2. A non-Number value throws ClassCastException.
   */
  public static RunSummaryRelationshipsKeys of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeys v = new RunSummaryRelationshipsKeys();
    Map<String, ?> m = (Map<String, ?>) input;
    // Any key outside the mapped set is rejected rather than dropped. The TreeSet sorts the names
    // so the exception message is the same for the same input.
    TreeSet<String> unknown = new TreeSet<>(m.keySet());
    unknown.removeAll(Set.of("checked", "rechecked", "added", "readded", "modified", "unchanged", "verdicts", "reasons", "skipped", "checks"));
    if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
    if (m.containsKey("checked")) v.presentFields |= 1L;
    if (m.containsKey("checked") && m.get("checked") == null) v.nullFields |= 1L;
    if (m.get("checked") != null) v.checked = ((Number) m.get("checked")).longValue();
    if (m.containsKey("rechecked")) v.presentFields |= 2L;
    if (m.containsKey("rechecked") && m.get("rechecked") == null) v.nullFields |= 2L;
    if (m.get("rechecked") != null) v.rechecked = ((Number) m.get("rechecked")).longValue();
    if (m.containsKey("added")) v.presentFields |= 4L;
    if (m.containsKey("added") && m.get("added") == null) v.nullFields |= 4L;
    if (m.get("added") != null) v.added = ((Number) m.get("added")).longValue();
    if (m.containsKey("readded")) v.presentFields |= 8L;
    if (m.containsKey("readded") && m.get("readded") == null) v.nullFields |= 8L;
    if (m.get("readded") != null) v.readded = ((Number) m.get("readded")).longValue();
    if (m.containsKey("modified")) v.presentFields |= 16L;
    if (m.containsKey("modified") && m.get("modified") == null) v.nullFields |= 16L;
    if (m.get("modified") != null) v.modified = ((Number) m.get("modified")).longValue();
    if (m.containsKey("unchanged")) v.presentFields |= 32L;
    if (m.containsKey("unchanged") && m.get("unchanged") == null) v.nullFields |= 32L;
    if (m.get("unchanged") != null) v.unchanged = ((Number) m.get("unchanged")).longValue();
    if (m.containsKey("verdicts")) v.presentFields |= 64L;
    if (m.containsKey("verdicts") && m.get("verdicts") == null) v.nullFields |= 64L;
    if (m.get("verdicts") != null) v.verdicts = RunSummaryRelationshipsKeysVerdicts.of(m.get("verdicts"));
    if (m.containsKey("reasons")) v.presentFields |= 128L;
    if (m.containsKey("reasons") && m.get("reasons") == null) v.nullFields |= 128L;
    if (m.get("reasons") != null) v.reasons = RunSummaryRelationshipsKeysReasons.of(m.get("reasons"));
    if (m.containsKey("skipped")) v.presentFields |= 256L;
    if (m.containsKey("skipped") && m.get("skipped") == null) v.nullFields |= 256L;
    if (m.get("skipped") != null) v.skipped = RunSummaryRelationshipsKeysSkipped.of(m.get("skipped"));
    if (m.containsKey("checks")) v.presentFields |= 512L;
    if (m.containsKey("checks") && m.get("checks") == null) v.nullFields |= 512L;
    if (m.get("checks") != null) v.checks = RunSummaryRelationshipsKeysChecks.of(m.get("checks"));
    return v;
  }

  /**
   * Rebuilds only the keys that were present, in declaration order. Explicit nulls stay as null,
   * and absent keys stay absent, so of(x).value() round-trips x.
   */
  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    if ((presentFields & 1L) != 0) m.put("checked", (nullFields & 1L) != 0 ? null : checked);
    if ((presentFields & 2L) != 0) m.put("rechecked", (nullFields & 2L) != 0 ? null : rechecked);
    if ((presentFields & 4L) != 0) m.put("added", (nullFields & 4L) != 0 ? null : added);
    if ((presentFields & 8L) != 0) m.put("readded", (nullFields & 8L) != 0 ? null : readded);
    if ((presentFields & 16L) != 0) m.put("modified", (nullFields & 16L) != 0 ? null : modified);
    if ((presentFields & 32L) != 0) m.put("unchanged", (nullFields & 32L) != 0 ? null : unchanged);
    // An explicit null and a present but unset child both read back as null.
    if ((presentFields & 64L) != 0) m.put("verdicts", (nullFields & 64L) != 0 ? null : verdicts == null ? null : verdicts.value());
    if ((presentFields & 128L) != 0) m.put("reasons", (nullFields & 128L) != 0 ? null : reasons == null ? null : reasons.value());
    if ((presentFields & 256L) != 0) m.put("skipped", (nullFields & 256L) != 0 ? null : skipped == null ? null : skipped.value());
    if ((presentFields & 512L) != 0) m.put("checks", (nullFields & 512L) != 0 ? null : checks == null ? null : checks.value());
    return m;
  }
}

/** Verdict map, stored as ordered key/value rows. */
@Entity(name = "ind_RunSummaryRelationshipsKeysVerdicts")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_verdicts")
public static class RunSummaryRelationshipsKeysVerdicts extends Value {
  /**
   * Children are loaded eagerly. SUBSELECT fetches the rows for every loaded owner in one extra
   * query instead of one query per owner. The list order comes from itemOrder, not from insertion
   * into the table.
   */
  @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  @OrderBy("itemOrder ASC")
  List<RunSummaryRelationshipsKeysVerdictsEntries> entries = new ArrayList<>();

  /**
   * Turns each map entry into a {key, value} row. Keys are stringified with toString(), so a null
   * key throws NullPointerException. An empty map still sets the present bit and stores no rows.
   */
  public static RunSummaryRelationshipsKeysVerdicts of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysVerdicts v = new RunSummaryRelationshipsKeysVerdicts();
    ArrayList<Map<String, Object>> entries = new ArrayList<>();
    ((Map<?, ?>) input).forEach((k, x1) -> {LinkedHashMap<String, Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", x1); entries.add(e);});
    // The entry list is never null, so bit 1 is always set in presentFields and never in
    // nullFields.
    Map<String, ?> m = Map.of("entries", entries);
    if (m.containsKey("entries")) v.presentFields |= 1L;
    if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L;
    if (m.get("entries") != null) for (Object x : ((Collection<?>) m.get("entries"))) {
      RunSummaryRelationshipsKeysVerdictsEntries item = RunSummaryRelationshipsKeysVerdictsEntries.of(x);
      // The child side holds owner_id because the collection is mappedBy "owner". Without this
      // assignment the row would be saved with no owner.
      item.owner = v;
      // Size before adding gives 0, 1, 2, … so insertion order of the input map survives the round
      // trip through @OrderBy.
      item.itemOrder = v.entries.size();
      v.entries.add(item);
    }
    return v;
  }

  /**
   * Returns a plain key-to-value map rather than the row list. Keys come back as strings, so an
   * input key of 1 returns as "1". If two keys stringify alike, the later row wins.
   */
  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    if ((presentFields & 1L) != 0) m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    // Keys from of() are never null, because they come from toString(), so the toString() call
    // here does not see null.
    for (Object entry : ((List<?>) m.getOrDefault("entries", List.of()))) { Map<?, ?> e = (Map<?, ?>) entry; result.put(e.get("key").toString(), e.get("value")); }
    return result;
  }
}

/** One key/value row of the verdict map. */
@Entity(name = "ind_RunSummaryRelationshipsKeysVerdictsEntries")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_verdicts_entries")
public static class RunSummaryRelationshipsKeysVerdictsEntries extends Value {
  /**
   * Lazy, so reading a row does not reload its owner. value() never touches this field.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "owner_id")
  RunSummaryRelationshipsKeysVerdicts owner;

  @Column(name = "item_order")
  int itemOrder;

  /**
   * Integer.MAX_VALUE as length asks the schema for an effectively unbounded key column.
   */
  @Column(name = "v_key", length = 2147483647) String key;

  @Column(name = "v_value") Long value;

  /**
   * Accepts only a map with "key" and/or "value". The value must be a Number, or null, and is
   * truncated to long.
   */
  public static RunSummaryRelationshipsKeysVerdictsEntries of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysVerdictsEntries v = new RunSummaryRelationshipsKeysVerdictsEntries();
    Map<String, ?> m = (Map<String, ?>) input;
    TreeSet<String> unknown = new TreeSet<>(m.keySet());
    unknown.removeAll(Set.of("key", "value"));
    if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
    if (m.containsKey("key")) v.presentFields |= 1L;
    if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L;
    if (m.get("key") != null) v.key = m.get("key").toString();
    if (m.containsKey("value")) v.presentFields |= 2L;
    if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L;
    if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    // A present, non-null key that is unset on the entity reads back as the empty string, not
    // null.
    if ((presentFields & 1L) != 0) m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
    if ((presentFields & 2L) != 0) m.put("value", (nullFields & 2L) != 0 ? null : value);
    return m;
  }
}

/** Reason map, stored as ordered key/value rows. */
@Entity(name = "ind_RunSummaryRelationshipsKeysReasons")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_reasons")
public static class RunSummaryRelationshipsKeysReasons extends Value {
  /**
   * Same ordered-row layout as the verdict map; see that class.
   */
  @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  @OrderBy("itemOrder ASC")
  List<RunSummaryRelationshipsKeysReasonsEntries> entries = new ArrayList<>();

  /**
   * Same row conversion as the verdict map. Each value is itself a map and becomes a nested
   * entity.
   */
  public static RunSummaryRelationshipsKeysReasons of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysReasons v = new RunSummaryRelationshipsKeysReasons();
    ArrayList<Map<String, Object>> entries = new ArrayList<>();
    ((Map<?, ?>) input).forEach((k, x1) -> {LinkedHashMap<String, Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", x1); entries.add(e);});
    Map<String, ?> m = Map.of("entries", entries);
    if (m.containsKey("entries")) v.presentFields |= 1L;
    if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L;
    if (m.get("entries") != null) for (Object x : ((Collection<?>) m.get("entries"))) {
      RunSummaryRelationshipsKeysReasonsEntries item = RunSummaryRelationshipsKeysReasonsEntries.of(x);
      item.owner = v;
      item.itemOrder = v.entries.size();
      v.entries.add(item);
    }
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    if ((presentFields & 1L) != 0) m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    for (Object entry : ((List<?>) m.getOrDefault("entries", List.of()))) { Map<?, ?> e = (Map<?, ?>) entry; result.put(e.get("key").toString(), e.get("value")); }
    return result;
  }
}

/** One key/value row of the reason map; the value is itself a map. */
@Entity(name = "ind_RunSummaryRelationshipsKeysReasonsEntries")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_reasons_entries")
public static class RunSummaryRelationshipsKeysReasonsEntries extends Value {
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "owner_id")
  RunSummaryRelationshipsKeysReasons owner;

  @Column(name = "item_order")
  int itemOrder;

  @Column(name = "v_key", length = 2147483647) String key;

  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "value_id")
  RunSummaryRelationshipsKeysReasonsEntriesValue value;

  public static RunSummaryRelationshipsKeysReasonsEntries of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysReasonsEntries v = new RunSummaryRelationshipsKeysReasonsEntries();
    Map<String, ?> m = (Map<String, ?>) input;
    TreeSet<String> unknown = new TreeSet<>(m.keySet());
    unknown.removeAll(Set.of("key", "value"));
    if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
    if (m.containsKey("key")) v.presentFields |= 1L;
    if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L;
    if (m.get("key") != null) v.key = m.get("key").toString();
    if (m.containsKey("value")) v.presentFields |= 2L;
    if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L;
    // A non-map value fails with ClassCastException inside the nested conversion.
    if (m.get("value") != null) v.value = RunSummaryRelationshipsKeysReasonsEntriesValue.of(m.get("value"));
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    if ((presentFields & 1L) != 0) m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
    // The nested entity returns its own key-to-value map, so the result is a map of maps.
    if ((presentFields & 2L) != 0) m.put("value", (nullFields & 2L) != 0 ? null : value == null ? null : value.value());
    return m;
  }
}

/** Inner map of a reason row, stored as ordered key/value rows. */
@Entity(name = "ind_RunSummaryRelationshipsKeysReasonsEntriesValue")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_reasons_entries_value")
public static class RunSummaryRelationshipsKeysReasonsEntriesValue extends Value {
  /**
   * Same ordered-row layout as the outer maps, one level deeper.
   */
  @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  @OrderBy("itemOrder ASC")
  List<RunSummaryRelationshipsKeysReasonsEntriesValueEntries> entries = new ArrayList<>();

  /**
   * Null input returns null. Keys are stringified as in the outer maps.
   */
  public static RunSummaryRelationshipsKeysReasonsEntriesValue of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysReasonsEntriesValue v = new RunSummaryRelationshipsKeysReasonsEntriesValue();
    ArrayList<Map<String, Object>> entries = new ArrayList<>();
    ((Map<?, ?>) input).forEach((k, x1) -> {LinkedHashMap<String, Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", x1); entries.add(e);});
    Map<String, ?> m = Map.of("entries", entries);
    if (m.containsKey("entries")) v.presentFields |= 1L;
    if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L;
    if (m.get("entries") != null) for (Object x : ((Collection<?>) m.get("entries"))) {
      RunSummaryRelationshipsKeysReasonsEntriesValueEntries item = RunSummaryRelationshipsKeysReasonsEntriesValueEntries.of(x);
      item.owner = v;
      item.itemOrder = v.entries.size();
      v.entries.add(item);
    }
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    if ((presentFields & 1L) != 0) m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    for (Object entry : ((List<?>) m.getOrDefault("entries", List.of()))) { Map<?, ?> e = (Map<?, ?>) entry; result.put(e.get("key").toString(), e.get("value")); }
    return result;
  }
}

/** One key/value row of the inner reason map. */
@Entity(name = "ind_RunSummaryRelationshipsKeysReasonsEntriesValueEntries")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_reasons_entr_f2ad47e132")
public static class RunSummaryRelationshipsKeysReasonsEntriesValueEntries extends Value {
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "owner_id")
  RunSummaryRelationshipsKeysReasonsEntriesValue owner;

  @Column(name = "item_order")
  int itemOrder;

  @Column(name = "v_key", length = 2147483647) String key;

  @Column(name = "v_value") Long value;

  /**
   * Same rules as the verdict rows: the value must be a Number and is truncated to long.
   */
  public static RunSummaryRelationshipsKeysReasonsEntriesValueEntries of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysReasonsEntriesValueEntries v = new RunSummaryRelationshipsKeysReasonsEntriesValueEntries();
    Map<String, ?> m = (Map<String, ?>) input;
    TreeSet<String> unknown = new TreeSet<>(m.keySet());
    unknown.removeAll(Set.of("key", "value"));
    if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
    if (m.containsKey("key")) v.presentFields |= 1L;
    if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L;
    if (m.get("key") != null) v.key = m.get("key").toString();
    if (m.containsKey("value")) v.presentFields |= 2L;
    if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L;
    if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    if ((presentFields & 1L) != 0) m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
    if ((presentFields & 2L) != 0) m.put("value", (nullFields & 2L) != 0 ? null : value);
    return m;
  }
}
}
