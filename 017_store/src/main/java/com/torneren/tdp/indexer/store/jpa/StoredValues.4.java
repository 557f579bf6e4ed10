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
 * Holder for the JPA entities that store structured run-summary values. Each entity converts to
 * and from plain maps, so a stored value can be read back as the same map shape it was written
 * from.
 */
public final class StoredValues {
  @MappedSuperclass
  public abstract static class Value {
    /**
     * A fresh random id is assigned on construction. Hibernate overwrites it when an existing row
     * is loaded.
     */
    @Id UUID id = UUID.randomUUID();
    /**
     * Bit mask of which input keys were present. Each of() gives each field one bit, in
     * declaration order (1, 2, 4, 8, ...). A long therefore caps an entity at 64 fields.
     */
    @Column(name = "present_fields", nullable = false) long presentFields;
    /**
     * Same bit layout as presentFields. A bit is set only when the key was present with an
     * explicit null. This keeps "absent" and "null" distinct, which the columns alone cannot do.
     */
    @Column(name = "null_fields", nullable = false) long nullFields;

    public UUID id() { return id; }

    /** Returns this wrapper as plain Java values. */
    public abstract Object value();
  }

  @Entity(name = "ind_RunSummaryHeld")
  @Table(name = "ind_v_run_summary_held")
  @Immutable
  public static class RunSummaryHeld extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummary owner;
    /**
     * Position of this item in its owner's list. The owner reads items back in this order.
     */
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_schema", length = 1000) String schema;
  @Column(name = "v_reason", length = 1000) String reason;

    /**
     * Returns null for null input. Non-map input fails with ClassCastException. Any non-null value
     * is stored through toString().
     */
    public static RunSummaryHeld of(Object input) {
      if (input == null) return null; RunSummaryHeld v = new RunSummaryHeld(); Map<String,?> m = (Map<String,?>)input;
      // The TreeSet sorts the unmapped names so the error message is deterministic. A null key
      // makes this throw NullPointerException.
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("schema","reason"));
      // Unknown keys are rejected before any field is set, so no partial object escapes.
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("schema")) v.presentFields |= 1L; if (m.containsKey("schema") && m.get("schema") == null) v.nullFields |= 1L; if (m.get("schema") != null) v.schema = m.get("schema").toString();
  if (m.containsKey("reason")) v.presentFields |= 2L; if (m.containsKey("reason") && m.get("reason") == null) v.nullFields |= 2L; if (m.get("reason") != null) v.reason = m.get("reason").toString();
      return v;
    }
    /**
     * Absent keys are omitted and explicit nulls come back as null. A present field whose column
     * reads back null is returned as "" instead.
     */
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  if ((presentFields & 1L) != 0L) m.put("schema", (nullFields & 1L) != 0L ? null : (schema == null ? "" : schema)); if ((presentFields & 2L) != 0L) m.put("reason", (nullFields & 2L) != 0L ? null : (reason == null ? "" : reason));
      return m;
    }
  }

  @Entity(name = "ind_RunSummaryFailedTasks")
  @Table(name = "ind_v_run_summary_failed_tasks")
  @Immutable
  public static class RunSummaryFailedTasks extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummary owner;
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_task", length = 1000) String task;
  /**
   * Integer.MAX_VALUE length marks code as unbounded text. The other string columns are declared
   * with length 1000.
   */
  @Column(name = "v_code", length = 2147483647) String code;

    public static RunSummaryFailedTasks of(Object input) {
      if (input == null) return null; RunSummaryFailedTasks v = new RunSummaryFailedTasks(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("task","code"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("task")) v.presentFields |= 1L; if (m.containsKey("task") && m.get("task") == null) v.nullFields |= 1L; if (m.get("task") != null) v.task = m.get("task").toString();
  if (m.containsKey("code")) v.presentFields |= 2L; if (m.containsKey("code") && m.get("code") == null) v.nullFields |= 2L; if (m.get("code") != null) v.code = m.get("code").toString();
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  if ((presentFields & 1L) != 0L) m.put("task", (nullFields & 1L) != 0L ? null : (task == null ? "" : task)); if ((presentFields & 2L) != 0L) m.put("code", (nullFields & 2L) != 0L ? null : (code == null ? "" : code));
      return m;
    }
  }

  @Entity(name = "ind_RunSummaryCoverageGaps")
  @Table(name = "ind_v_run_summary_coverage_gaps")
  @Immutable
  public static class RunSummaryCoverageGaps extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummary owner;
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_schema", length = 1000) String schema;
  @Column(name = "v_kind", length = 1000) String kind;
  @Column(name = "v_status", length = 1000) String status;
  @Column(name = "v_reason", length = 1000) String reason;

    public static RunSummaryCoverageGaps of(Object input) {
      if (input == null) return null; RunSummaryCoverageGaps v = new RunSummaryCoverageGaps(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("schema","kind","status","reason"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("schema")) v.presentFields |= 1L; if (m.containsKey("schema") && m.get("schema") == null) v.nullFields |= 1L; if (m.get("schema") != null) v.schema = m.get("schema").toString();
  if (m.containsKey("kind")) v.presentFields |= 2L; if (m.containsKey("kind") && m.get("kind") == null) v.nullFields |= 2L; if (m.get("kind") != null) v.kind = m.get("kind").toString();
  if (m.containsKey("status")) v.presentFields |= 4L; if (m.containsKey("status") && m.get("status") == null) v.nullFields |= 4L; if (m.get("status") != null) v.status = m.get("status").toString();
  if (m.containsKey("reason")) v.presentFields |= 8L; if (m.containsKey("reason") && m.get("reason") == null) v.nullFields |= 8L; if (m.get("reason") != null) v.reason = m.get("reason").toString();
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  if ((presentFields & 1L) != 0L) m.put("schema", (nullFields & 1L) != 0L ? null : (schema == null ? "" : schema)); if ((presentFields & 2L) != 0L) m.put("kind", (nullFields & 2L) != 0L ? null : (kind == null ? "" : kind)); if ((presentFields & 4L) != 0L) m.put("status", (nullFields & 4L) != 0L ? null : (status == null ? "" : status)); if ((presentFields & 8L) != 0L) m.put("reason", (nullFields & 8L) != 0L ? null : (reason == null ? "" : reason));
      return m;
    }
  }

  @Entity(name = "ind_RunSummaryMeasurements")
  @Table(name = "ind_v_run_summary_measurements")
  @Immutable
  public static class RunSummaryMeasurements extends Value {
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<RunSummaryMeasurementsEntries> entries = new ArrayList<>();

    /**
     * Stores an arbitrary map as an ordered list of key/value rows. For example, {a=1, b=2}
     * becomes [{key=a, value=1}, {key=b, value=2}] with itemOrder 0 and 1.
     */
    public static RunSummaryMeasurements of(Object input) {
      if (input == null) return null; RunSummaryMeasurements v = new RunSummaryMeasurements();
      ArrayList<Map<String,Object>> entries = new ArrayList<>();
      ((Map<?,?>)input).forEach((k, entryValue) -> { LinkedHashMap<String,Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", entryValue); entries.add(e); });
      // Map.of always contains "entries" with a non-null list. So bit 1 of presentFields is always
      // set and its null bit never is.
      Map<String,?> m = Map.of("entries", entries);
  // Each item gets its index at insertion as itemOrder. Item positions therefore follow the input
  // map's iteration order.
  if (m.containsKey("entries")) v.presentFields |= 1L; if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L; if (m.get("entries") != null) for (Object element : (Collection<?>)m.get("entries")) { RunSummaryMeasurementsEntries item = RunSummaryMeasurementsEntries.of(element); item.owner = v; item.itemOrder = v.entries.size(); v.entries.add(item); }
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  // Rebuilds the plain map from the ordered rows.
  if ((presentFields & 1L) != 0L) m.put("entries", (nullFields & 1L) != 0L ? null : entries.stream().map(Value::value).toList());
      LinkedHashMap<String,Object> result = new LinkedHashMap<>();
      // Keys are compared as strings. If two original keys have the same toString(), the later
      // value wins but keeps the first one's position.
      for (Object entry : (List<?>)m.getOrDefault("entries", List.of())) { Map<?,?> e = (Map<?,?>)entry; result.put(e.get("key").toString(), e.get("value")); }
      return result;
    }
  }

  @Entity(name = "ind_RunSummaryMeasurementsEntries")
  @Table(name = "ind_v_run_summary_measurements_entries")
  @Immutable
  public static class RunSummaryMeasurementsEntries extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummaryMeasurements owner;
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_key", length = 2147483647) String key;
  /**
   * Entry values must be Numbers, otherwise of() fails with ClassCastException. A null value is
   * kept as an explicit null.
   */
  @Column(name = "v_value") Long value;

    public static RunSummaryMeasurementsEntries of(Object input) {
      if (input == null) return null; RunSummaryMeasurementsEntries v = new RunSummaryMeasurementsEntries(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("key","value"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("key")) v.presentFields |= 1L; if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L; if (m.get("key") != null) v.key = m.get("key").toString();
  // longValue() truncates fractions (2.9 becomes 2). For a BigInteger beyond the long range it
  // keeps only the low 64 bits.
  if (m.containsKey("value")) v.presentFields |= 2L; if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L; if (m.get("value") != null) v.value = ((Number)m.get("value")).longValue();
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  if ((presentFields & 1L) != 0L) m.put("key", (nullFields & 1L) != 0L ? null : (key == null ? "" : key)); if ((presentFields & 2L) != 0L) m.put("value", (nullFields & 2L) != 0L ? null : value);
      return m;
    }
  }

  @Entity(name = "ind_RunSummaryProfiles")
  @Table(name = "ind_v_run_summary_profiles")
  @Immutable
  public static class RunSummaryProfiles extends Value {
  /**
   * Counts are narrowed to long by longValue(), like the entry values.
   */
  @Column(name = "v_tables") Long tables;
    /**
     * Nested structures live in their own tables. With cascade ALL they are saved and removed
     * together with this row.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "samples_id")
    RunSummaryProfilesSamples samples;
  @Column(name = "v_findings") Long findings;
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "values_id")
    RunSummaryProfilesValues values;
  @Column(name = "v_value_rows") Long valueRows;
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_retention_id")
    RunSummaryProfilesValueRetention valueRetention;

    public static RunSummaryProfiles of(Object input) {
      if (input == null) return null; RunSummaryProfiles v = new RunSummaryProfiles(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("tables","samples","findings","values","valueRows","valueRetention"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("tables")) v.presentFields |= 1L; if (m.containsKey("tables") && m.get("tables") == null) v.nullFields |= 1L; if (m.get("tables") != null) v.tables = ((Number)m.get("tables")).longValue();
  // Nested maps go through the child's of(), so the child's rules for unknown keys and types apply
  // here too.
  if (m.containsKey("samples")) v.presentFields |= 2L; if (m.containsKey("samples") && m.get("samples") == null) v.nullFields |= 2L; if (m.get("samples") != null) v.samples = RunSummaryProfilesSamples.of(m.get("samples"));
  if (m.containsKey("findings")) v.presentFields |= 4L; if (m.containsKey("findings") && m.get("findings") == null) v.nullFields |= 4L; if (m.get("findings") != null) v.findings = ((Number)m.get("findings")).longValue();
  if (m.containsKey("values")) v.presentFields |= 8L; if (m.containsKey("values") && m.get("values") == null) v.nullFields |= 8L; if (m.get("values") != null) v.values = RunSummaryProfilesValues.of(m.get("values"));
  if (m.containsKey("valueRows")) v.presentFields |= 16L; if (m.containsKey("valueRows") && m.get("valueRows") == null) v.nullFields |= 16L; if (m.get("valueRows") != null) v.valueRows = ((Number)m.get("valueRows")).longValue();
  if (m.containsKey("valueRetention")) v.presentFields |= 32L; if (m.containsKey("valueRetention") && m.get("valueRetention") == null) v.nullFields |= 32L; if (m.get("valueRetention") != null) v.valueRetention = RunSummaryProfilesValueRetention.of(m.get("valueRetention"));
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  // An absent nested object returns null, even though absent strings elsewhere become "".
  if ((presentFields & 1L) != 0L) m.put("tables", (nullFields & 1L) != 0L ? null : tables); if ((presentFields & 2L) != 0L) m.put("samples", (nullFields & 2L) != 0L ? null : (samples == null ? null : samples.value())); if ((presentFields & 4L) != 0L) m.put("findings", (nullFields & 4L) != 0L ? null : findings); if ((presentFields & 8L) != 0L) m.put("values", (nullFields & 8L) != 0L ? null : (values == null ? null : values.value())); if ((presentFields & 16L) != 0L) m.put("valueRows", (nullFields & 16L) != 0L ? null : valueRows); if ((presentFields & 32L) != 0L) m.put("valueRetention", (nullFields & 32L) != 0L ? null : (valueRetention == null ? null : valueRetention.value()));
      return m;
    }
  }

  @Entity(name = "ind_RunSummaryProfilesSamples")
  @Table(name = "ind_v_run_summary_profiles_samples")
  @Immutable
  public static class RunSummaryProfilesSamples extends Value {
    /**
     * Same ordered key/value row layout as RunSummaryMeasurements. Loading also uses SUBSELECT.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<RunSummaryProfilesSamplesEntries> entries = new ArrayList<>();

    /**
     * Same conversion as RunSummaryMeasurements.of. The "entries" bit is always present and never
     * null.
     */
    public static RunSummaryProfilesSamples of(Object input) {
      if (input == null) return null; RunSummaryProfilesSamples v = new RunSummaryProfilesSamples();
      ArrayList<Map<String,Object>> entries = new ArrayList<>();
      ((Map<?,?>)input).forEach((k, entryValue) -> { LinkedHashMap<String,Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", entryValue); entries.add(e); });
      Map<String,?> m = Map.of("entries", entries);
  if (m.containsKey("entries")) v.presentFields |= 1L; if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L; if (m.get("entries") != null) for (Object element : (Collection<?>)m.get("entries")) { RunSummaryProfilesSamplesEntries item = RunSummaryProfilesSamplesEntries.of(element); item.owner = v; item.itemOrder = v.entries.size(); v.entries.add(item); }
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  if ((presentFields & 1L) != 0L) m.put("entries", (nullFields & 1L) != 0L ? null : entries.stream().map(Value::value).toList());
      LinkedHashMap<String,Object> result = new LinkedHashMap<>();
      // Duplicate stringified keys collapse here, with the last value kept.
      for (Object entry : (List<?>)m.getOrDefault("entries", List.of())) { Map<?,?> e = (Map<?,?>)entry; result.put(e.get("key").toString(), e.get("value")); }
      return result;
    }
  }

  @Entity(name = "ind_RunSummaryProfilesSamplesEntries")
  @Table(name = "ind_v_run_summary_profiles_samples_entries")
  @Immutable
  public static class RunSummaryProfilesSamplesEntries extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummaryProfilesSamples owner;
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_key", length = 2147483647) String key;
  /**
   * Stored as a nullable column, so an explicit null round-trips through nullFields bit 2.
   */
  @Column(name = "v_value") Long value;

    public static RunSummaryProfilesSamplesEntries of(Object input) {
      if (input == null) return null; RunSummaryProfilesSamplesEntries v = new RunSummaryProfilesSamplesEntries(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("key","value"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("key")) v.presentFields |= 1L; if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L; if (m.get("key") != null) v.key = m.get("key").toString();
  if (m.containsKey("value")) v.presentFields |= 2L; if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L; if (m.get("value") != null) v.value = ((Number)m.get("value")).longValue();
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  if ((presentFields & 1L) != 0L) m.put("key", (nullFields & 1L) != 0L ? null : (key == null ? "" : key)); if ((presentFields & 2L) != 0L) m.put("value", (nullFields & 2L) != 0L ? null : value);
      return m;
    }
  }

}
