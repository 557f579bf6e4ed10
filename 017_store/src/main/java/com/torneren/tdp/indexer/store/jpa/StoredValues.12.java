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
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;

/**
 * Holder for the JPA entities that store summary maps as rows. Each map becomes one owner row plus
 * one child row per map entry.
 */
public final class StoredValues {

    /**
     * Base for every stored value. Bit n of presentFields means field n was present in the input.
     * The same bit in nullFields means it was present but null. Bit 0 is the key or entries field
     * and bit 1 is the value field.
     */
    @MappedSuperclass
    public static abstract class Value {
        /**
         * Every new instance gets a fresh random id, so each of() call produces rows with a new
         * identity.
         */
        @Id UUID id = UUID.randomUUID();
        @Column(name = "present_fields", nullable = false) long presentFields;
        @Column(name = "null_fields", nullable = false) long nullFields;

        public UUID id() { return id; }

        public abstract Object value();
    }

    @Entity(name = "ind_TaskSummaryVerdicts")
    @Immutable
    @Table(name = "ind_v_task_summary_verdicts")
    public static class TaskSummaryVerdicts extends Value {
        /**
         * Children load with their owner. SUBSELECT fetches the children of all owners loaded
         * together in one extra query. itemOrder restores the order in which they were built.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryVerdictsEntries> entries = new ArrayList<>();

        /**
         * Returns null for null input. Any other input must be a Map, or the cast throws
         * ClassCastException. Each key is stored through toString(), so a null key throws
         * NullPointerException.
         */
        public static TaskSummaryVerdicts of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryVerdicts();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            // Map.of never holds a null value here, so bit 0 is always set in presentFields and
            // never in nullFields, even for an empty input map.
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    var item = TaskSummaryVerdictsEntries.of(element);
                    item.owner = v;
                    // The index is taken before the add, so entries get 0, 1, 2… in the input
                    // map's iteration order. That order is only as stable as the input map's own
                    // ordering.
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // Rebuilds the map from the child rows in itemOrder. If bit 0 is unset, getOrDefault
            // falls back to an empty list and the result is an empty map.
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                // Keys that were distinct in the input but share a toString() collapse here, and
                // the later entry wins. For example, Integer 1 and "1" both become "1", leaving
                // one entry.
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/value pair of a TaskSummaryVerdicts map, linked back to its owner by owner_id.
     */
    @Entity(name = "ind_TaskSummaryVerdictsEntries")
    @Immutable
    @Table(name = "ind_v_task_summary_verdicts_entries")
    public static class TaskSummaryVerdictsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        TaskSummaryVerdicts owner;
        @Column(name = "item_order") int itemOrder;
        /**
         * The maximum length keeps long keys from being limited by the default column length.
         */
        @Column(name = "v_key", length = Integer.MAX_VALUE) String key;
        @Column(name = "v_value") Long value;

        public static TaskSummaryVerdictsEntries of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryVerdictsEntries();
            var m = (java.util.Map<?, ?>) input;
            // Sorting makes the error message list unknown fields in a fixed order. Any key other
            // than "key" or "value" rejects the whole input.
            var unknown = new java.util.TreeSet<>((java.util.Set<String>) m.keySet());
            unknown.removeAll(java.util.Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            // The value must be a Number, or the cast throws. Fractions are truncated toward zero,
            // so 2.9 is stored as 2 and -2.9 as -2.
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // A key flagged present and non-null but with a null column comes back as "". An
            // absent key is left out of the map, and a flagged null comes back as null.
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Same layout as TaskSummaryVerdicts, except each entry's value is itself a map.
     */
    @Entity(name = "ind_TaskSummaryReasons")
    @Immutable
    @Table(name = "ind_v_task_summary_reasons")
    public static class TaskSummaryReasons extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryReasonsEntries> entries = new ArrayList<>();

        public static TaskSummaryReasons of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryReasons();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    var item = TaskSummaryReasonsEntries.of(element);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key of a TaskSummaryReasons map. Its value is a nested map held in its own row rather
     * than in a column.
     */
    @Entity(name = "ind_TaskSummaryReasonsEntries")
    @Immutable
    @Table(name = "ind_v_task_summary_reasons_entries")
    public static class TaskSummaryReasonsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        TaskSummaryReasons owner;
        @Column(name = "item_order") int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE) String key;
        /**
         * Cascade ALL persists and removes the nested map row together with this entry.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "value_id")
        TaskSummaryReasonsEntriesValue value;

        public static TaskSummaryReasonsEntries of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryReasonsEntries();
            var m = (java.util.Map<?, ?>) input;
            var unknown = new java.util.TreeSet<>((java.util.Set<String>) m.keySet());
            unknown.removeAll(java.util.Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            // A non-null value must be a Map, which is split into its own owner and child rows.
            if (m.get("value") != null) v.value = TaskSummaryReasonsEntriesValue.of(m.get("value"));
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            // A present, non-null value becomes the nested map again, or null if the linked row is
            // missing.
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value == null ? null : value.value());
            return m;
        }
    }

    /**
     * The nested map under one TaskSummaryReasons key, with numeric values. It is built and read
     * back like TaskSummaryVerdicts.
     */
    @Entity(name = "ind_TaskSummaryReasonsEntriesValue")
    @Immutable
    @Table(name = "ind_v_task_summary_reasons_entries_value")
    public static class TaskSummaryReasonsEntriesValue extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryReasonsEntriesValueEntries> entries = new ArrayList<>();

        public static TaskSummaryReasonsEntriesValue of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryReasonsEntriesValue();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    var item = TaskSummaryReasonsEntriesValueEntries.of(element);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/value pair of a nested reasons map, with the same rules as
     * TaskSummaryVerdictsEntries: only "key" and "value" are accepted, and values are truncated to
     * long.
     */
    @Entity(name = "ind_TaskSummaryReasonsEntriesValueEntries")
    @Immutable
    @Table(name = "ind_v_task_summary_reasons_entries_value_entries")
    public static class TaskSummaryReasonsEntriesValueEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        TaskSummaryReasonsEntriesValue owner;
        @Column(name = "item_order") int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE) String key;
        @Column(name = "v_value") Long value;

        public static TaskSummaryReasonsEntriesValueEntries of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryReasonsEntriesValueEntries();
            var m = (java.util.Map<?, ?>) input;
            var unknown = new java.util.TreeSet<>((java.util.Set<String>) m.keySet());
            unknown.removeAll(java.util.Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Same layout and rules as TaskSummaryVerdicts, for the checks map.
     */
    @Entity(name = "ind_TaskSummaryChecks")
    @Immutable
    @Table(name = "ind_v_task_summary_checks")
    public static class TaskSummaryChecks extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryChecksEntries> entries = new ArrayList<>();

        public static TaskSummaryChecks of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryChecks();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    var item = TaskSummaryChecksEntries.of(element);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/value pair of a TaskSummaryChecks map. Values must be numbers and are truncated to
     * long.
     */
    @Entity(name = "ind_TaskSummaryChecksEntries")
    @Immutable
    @Table(name = "ind_v_task_summary_checks_entries")
    public static class TaskSummaryChecksEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        TaskSummaryChecks owner;
        @Column(name = "item_order") int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE) String key;
        @Column(name = "v_value") Long value;

        public static TaskSummaryChecksEntries of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryChecksEntries();
            var m = (java.util.Map<?, ?>) input;
            var unknown = new java.util.TreeSet<>((java.util.Set<String>) m.keySet());
            unknown.removeAll(java.util.Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Same layout and rules as TaskSummaryVerdicts, for the coverage map. Its entries class is
     * referenced here and expected to accept only "key" and "value".
     */
    @Entity(name = "ind_TaskSummaryCoverage")
    @Immutable
    @Table(name = "ind_v_task_summary_coverage")
    public static class TaskSummaryCoverage extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryCoverageEntries> entries = new ArrayList<>();

        public static TaskSummaryCoverage of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryCoverage();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    // Each entry record has exactly the fields "key" and "value", so the entries
                    // class must not reject either of them.
                    var item = TaskSummaryCoverageEntries.of(element);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

}
