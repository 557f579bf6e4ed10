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
 * Holder for the persisted value types; each nested entity turns a loosely typed input (maps,
 * lists, numbers) into rows and rebuilds an equal structure through value().
 */
public final class StoredValues {

    /**
     * Common state of every stored value. Bit i of presentFields and nullFields belongs to the
     * i-th mapped field of the subclass, so bit positions must stay the same in of() and value()
     * and must not be renumbered once rows exist.
     */
    @MappedSuperclass
    public static abstract class Value {
        @Id
        UUID id = UUID.randomUUID();
        /**
         * A set bit means the key was in the input map, even with a null value; a clear bit means
         * value() leaves the key out.
         */
        @Column(name = "present_fields", nullable = false)
        long presentFields;
        /**
         * A set bit means the key was present with an explicit null. This keeps {"x": null} apart
         * from a missing "x" when the map is rebuilt.
         */
        @Column(name = "null_fields", nullable = false)
        long nullFields;

        public UUID id() {
            return id;
        }

        /**
         * Rebuilds the plain Java structure (maps, lists, Long, String) that of() was given.
         */
        public abstract Object value();
    }

    @Entity(name = "ind_RunSummaryRelationshipsKeysSkipped")
    @Table(name = "ind_v_run_summary_relationships_keys_skipped")
    @Immutable
    public static class RunSummaryRelationshipsKeysSkipped extends Value {
        /**
         * itemOrder keeps the entries in input iteration order after loading. SUBSELECT loads the
         * entries of all owners fetched together in one extra query.
         */
        @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "owner")
        @OrderBy("itemOrder ASC")
        @Fetch(FetchMode.SUBSELECT)
        List<RunSummaryRelationshipsKeysSkippedEntries> entries = new ArrayList<>();

        /**
         * The input must be a Map, or a ClassCastException is thrown. Keys are stored through
         * toString(), so a null key throws NullPointerException.
         */
        public static RunSummaryRelationshipsKeysSkipped of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsKeysSkipped();
            {
                List<?> list_entries;
                {
                    // Turns each map pair into a {key, value} map, the shape the Entries entity
                    // accepts. For example, {"a": 3, "b": 5} becomes [{key=a, value=3}, {key=b,
                    // value=5}].
                    var entries = new ArrayList<Map<String, Object>>();
                    ((Map) input).forEach((k, x1) -> {
                        var e = new LinkedHashMap<String, Object>();
                        e.put("key", k.toString());
                        e.put("value", x1);
                        entries.add(e);
                    });
                    list_entries = entries;
                }


                // list_entries is never null here, so bit 0 is always set in presentFields and
                // never in nullFields.
                var m = Map.of("entries", list_entries);
                if (m.containsKey("entries")) v.presentFields |= 1L << 0;
                if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L << 0;
                if (m.get("entries") != null) {
                    for (var x : (List<?>) m.get("entries")) {
                        var item = RunSummaryRelationshipsKeysSkippedEntries.of(x);
                        item.owner = v;
                        // Position in the list, starting at 0. With {"a": 3, "b": 5} the orders
                        // are 0 and 1, and @OrderBy reads them back in that order.
                        item.itemOrder = v.entries.size();
                        v.entries.add(item);
                    }
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0)
                m.put("entries", (nullFields & 1L << 0) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            // If the entries bit is absent, the default is an empty list, so the result is an
            // empty map. Keys that share the same toString() text collapse, and the later one
            // wins.
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                // Values come back as Long whatever Number type went in, so {"a": 3} returns {"a":
                // 3L}.
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One map entry of its owner. owner_id and item_order tie it to the parent and fix its place
     * in the list.
     */
    @Entity(name = "ind_RunSummaryRelationshipsKeysSkippedEntries")
    @Table(name = "ind_v_run_summary_relationships_keys_skipped_entries")
    @Immutable
    public static class RunSummaryRelationshipsKeysSkippedEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsKeysSkipped owner;
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Unbounded length, so long map keys are not cut.
         */
        @Column(name = "v_key", length = Integer.MAX_VALUE)
        String key;
        @Column(name = "v_value")
        Long value;

        /**
         * Only the keys "key" and "value" are accepted. Anything else fails before any field is
         * set.
         */
        public static RunSummaryRelationshipsKeysSkippedEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsKeysSkippedEntries();
            {
                var m = (Map<String, ?>) input;
                // Sorted so that the error message lists the unknown names in a stable order.
                var unknown = new TreeSet<>(m.keySet());
                unknown.removeAll(Set.of("key", "value"));
                if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                // Bit 0 is key and bit 1 is value. A full entry has presentFields = 3 and
                // nullFields = 0.
                if (m.containsKey("key")) v.presentFields |= 1L << 0;
                if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L << 0;
                if (m.get("key") != null) v.key = m.get("key").toString();
                if (m.containsKey("value")) v.presentFields |= 1L << 1;
                if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 1L << 1;
                // Values must be Numbers, or a ClassCastException is thrown. longValue() drops any
                // fraction, so 2.7 is stored as 2.
                if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            // A key that is present and not flagged null but has no stored text comes back as "",
            // not null.
            if ((presentFields & 1L << 0) != 0)
                m.put("key", (nullFields & 1L << 0) != 0 ? null : key == null ? "" : key);
            if ((presentFields & 1L << 1) != 0) m.put("value", (nullFields & 1L << 1) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Same layout and rules as RunSummaryRelationshipsKeysSkipped, with its own tables.
     */
    @Entity(name = "ind_RunSummaryRelationshipsKeysChecks")
    @Table(name = "ind_v_run_summary_relationships_keys_checks")
    @Immutable
    public static class RunSummaryRelationshipsKeysChecks extends Value {
        @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "owner")
        @OrderBy("itemOrder ASC")
        @Fetch(FetchMode.SUBSELECT)
        List<RunSummaryRelationshipsKeysChecksEntries> entries = new ArrayList<>();

        public static RunSummaryRelationshipsKeysChecks of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsKeysChecks();
            {
                List<?> list_entries;
                {
                    var entries = new ArrayList<Map<String, Object>>();
                    ((Map) input).forEach((k, x1) -> {
                        var e = new LinkedHashMap<String, Object>();
                        e.put("key", k.toString());
                        e.put("value", x1);
                        entries.add(e);
                    });
                    list_entries = entries;
                }


                var m = Map.of("entries", list_entries);
                if (m.containsKey("entries")) v.presentFields |= 1L << 0;
                if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L << 0;
                if (m.get("entries") != null) {
                    for (var x : (List<?>) m.get("entries")) {
                        var item = RunSummaryRelationshipsKeysChecksEntries.of(x);
                        item.owner = v;
                        item.itemOrder = v.entries.size();
                        v.entries.add(item);
                    }
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0)
                m.put("entries", (nullFields & 1L << 0) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * Same layout and rules as RunSummaryRelationshipsKeysSkippedEntries.
     */
    @Entity(name = "ind_RunSummaryRelationshipsKeysChecksEntries")
    @Table(name = "ind_v_run_summary_relationships_keys_checks_entries")
    @Immutable
    public static class RunSummaryRelationshipsKeysChecksEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsKeysChecks owner;
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE)
        String key;
        @Column(name = "v_value")
        Long value;

        public static RunSummaryRelationshipsKeysChecksEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsKeysChecksEntries();
            {
                var m = (Map<String, ?>) input;
                var unknown = new TreeSet<>(m.keySet());
                unknown.removeAll(Set.of("key", "value"));
                if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                if (m.containsKey("key")) v.presentFields |= 1L << 0;
                if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L << 0;
                if (m.get("key") != null) v.key = m.get("key").toString();
                if (m.containsKey("value")) v.presentFields |= 1L << 1;
                if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 1L << 1;
                if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0)
                m.put("key", (nullFields & 1L << 0) != 0 ? null : key == null ? "" : key);
            if ((presentFields & 1L << 1) != 0) m.put("value", (nullFields & 1L << 1) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Flat record of six counters and four nested maps. Each field has its own bit, 0 to 9, in the
     * order of the of() checks.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinks")
    @Table(name = "ind_v_run_summary_relationships_links")
    @Immutable
    public static class RunSummaryRelationshipsLinks extends Value {
        @Column(name = "v_checked")
        Long checked;
        @Column(name = "v_rechecked")
        Long rechecked;
        @Column(name = "v_added")
        Long added;
        @Column(name = "v_readded")
        Long readded;
        @Column(name = "v_modified")
        Long modified;
        @Column(name = "v_unchanged")
        Long unchanged;
        /**
         * Each nested map is its own row, saved and removed together with this one through the
         * cascade.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "verdicts_id")
        RunSummaryRelationshipsLinksVerdicts verdicts;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "reasons_id")
        RunSummaryRelationshipsLinksReasons reasons;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "skipped_id")
        RunSummaryRelationshipsLinksSkipped skipped;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "checks_id")
        RunSummaryRelationshipsLinksChecks checks;

        /**
         * Rejects unknown keys. A present key with a null value sets both its bits and leaves the
         * field null. For example, {"checked": 4, "added": null} gives presentFields = 5 (bits 0
         * and 2) and nullFields = 4 (bit 2).
         */
        public static RunSummaryRelationshipsLinks of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinks();
            {
                var m = (Map<String, ?>) input;
                var unknown = new TreeSet<>(m.keySet());
                unknown.removeAll(Set.of("checked", "rechecked", "added", "readded", "modified", "unchanged", "verdicts", "reasons", "skipped", "checks"));
                if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                if (m.containsKey("checked")) v.presentFields |= 1L << 0;
                if (m.containsKey("checked") && m.get("checked") == null) v.nullFields |= 1L << 0;
                // Counters must be Numbers and are kept as Long. Fractions are dropped.
                if (m.get("checked") != null) v.checked = ((Number) m.get("checked")).longValue();
                if (m.containsKey("rechecked")) v.presentFields |= 1L << 1;
                if (m.containsKey("rechecked") && m.get("rechecked") == null) v.nullFields |= 1L << 1;
                if (m.get("rechecked") != null) v.rechecked = ((Number) m.get("rechecked")).longValue();
                if (m.containsKey("added")) v.presentFields |= 1L << 2;
                if (m.containsKey("added") && m.get("added") == null) v.nullFields |= 1L << 2;
                if (m.get("added") != null) v.added = ((Number) m.get("added")).longValue();
                if (m.containsKey("readded")) v.presentFields |= 1L << 3;
                if (m.containsKey("readded") && m.get("readded") == null) v.nullFields |= 1L << 3;
                if (m.get("readded") != null) v.readded = ((Number) m.get("readded")).longValue();
                if (m.containsKey("modified")) v.presentFields |= 1L << 4;
                if (m.containsKey("modified") && m.get("modified") == null) v.nullFields |= 1L << 4;
                if (m.get("modified") != null) v.modified = ((Number) m.get("modified")).longValue();
                if (m.containsKey("unchanged")) v.presentFields |= 1L << 5;
                if (m.containsKey("unchanged") && m.get("unchanged") == null) v.nullFields |= 1L << 5;
                if (m.get("unchanged") != null) v.unchanged = ((Number) m.get("unchanged")).longValue();
                if (m.containsKey("verdicts")) v.presentFields |= 1L << 6;
                if (m.containsKey("verdicts") && m.get("verdicts") == null) v.nullFields |= 1L << 6;
                // A nested value must be a Map, as the nested of() requires.
                if (m.get("verdicts") != null) v.verdicts = RunSummaryRelationshipsLinksVerdicts.of(m.get("verdicts"));
                if (m.containsKey("reasons")) v.presentFields |= 1L << 7;
                if (m.containsKey("reasons") && m.get("reasons") == null) v.nullFields |= 1L << 7;
                if (m.get("reasons") != null) v.reasons = RunSummaryRelationshipsLinksReasons.of(m.get("reasons"));
                if (m.containsKey("skipped")) v.presentFields |= 1L << 8;
                if (m.containsKey("skipped") && m.get("skipped") == null) v.nullFields |= 1L << 8;
                if (m.get("skipped") != null) v.skipped = RunSummaryRelationshipsLinksSkipped.of(m.get("skipped"));
                if (m.containsKey("checks")) v.presentFields |= 1L << 9;
                if (m.containsKey("checks") && m.get("checks") == null) v.nullFields |= 1L << 9;
                if (m.get("checks") != null) v.checks = RunSummaryRelationshipsLinksChecks.of(m.get("checks"));
            }
            return v;
        }

        /**
         * Puts back only the keys that were present, in fixed field order. The example above
         * rebuilds to {"checked": 4L, "added": null}.
         */
        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0) m.put("checked", (nullFields & 1L << 0) != 0 ? null : checked);
            if ((presentFields & 1L << 1) != 0) m.put("rechecked", (nullFields & 1L << 1) != 0 ? null : rechecked);
            if ((presentFields & 1L << 2) != 0) m.put("added", (nullFields & 1L << 2) != 0 ? null : added);
            if ((presentFields & 1L << 3) != 0) m.put("readded", (nullFields & 1L << 3) != 0 ? null : readded);
            if ((presentFields & 1L << 4) != 0) m.put("modified", (nullFields & 1L << 4) != 0 ? null : modified);
            if ((presentFields & 1L << 5) != 0) m.put("unchanged", (nullFields & 1L << 5) != 0 ? null : unchanged);
            // A nested row that is present, not flagged null and yet missing is returned as null.
            if ((presentFields & 1L << 6) != 0)
                m.put("verdicts", (nullFields & 1L << 6) != 0 ? null : verdicts == null ? null : verdicts.value());
            if ((presentFields & 1L << 7) != 0)
                m.put("reasons", (nullFields & 1L << 7) != 0 ? null : reasons == null ? null : reasons.value());
            if ((presentFields & 1L << 8) != 0)
                m.put("skipped", (nullFields & 1L << 8) != 0 ? null : skipped == null ? null : skipped.value());
            if ((presentFields & 1L << 9) != 0)
                m.put("checks", (nullFields & 1L << 9) != 0 ? null : checks == null ? null : checks.value());
            return m;
        }
    }

    /**
     * Same layout and rules as RunSummaryRelationshipsKeysSkipped, with its own tables.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksVerdicts")
    @Table(name = "ind_v_run_summary_relationships_links_verdicts")
    @Immutable
    public static class RunSummaryRelationshipsLinksVerdicts extends Value {
        @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "owner")
        @OrderBy("itemOrder ASC")
        @Fetch(FetchMode.SUBSELECT)
        List<RunSummaryRelationshipsLinksVerdictsEntries> entries = new ArrayList<>();

        public static RunSummaryRelationshipsLinksVerdicts of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksVerdicts();
            {
                List<?> list_entries;
                {
                    var entries = new ArrayList<Map<String, Object>>();
                    ((Map) input).forEach((k, x1) -> {
                        var e = new LinkedHashMap<String, Object>();
                        e.put("key", k.toString());
                        e.put("value", x1);
                        entries.add(e);
                    });
                    list_entries = entries;
                }


                var m = Map.of("entries", list_entries);
                if (m.containsKey("entries")) v.presentFields |= 1L << 0;
                if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L << 0;
                if (m.get("entries") != null) {
                    for (var x : (List<?>) m.get("entries")) {
                        var item = RunSummaryRelationshipsLinksVerdictsEntries.of(x);
                        item.owner = v;
                        item.itemOrder = v.entries.size();
                        v.entries.add(item);
                    }
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0)
                m.put("entries", (nullFields & 1L << 0) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * Same layout and rules as RunSummaryRelationshipsKeysSkippedEntries.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksVerdictsEntries")
    @Table(name = "ind_v_run_summary_relationships_links_verdicts_entries")
    @Immutable
    public static class RunSummaryRelationshipsLinksVerdictsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksVerdicts owner;
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE)
        String key;
        @Column(name = "v_value")
        Long value;

        public static RunSummaryRelationshipsLinksVerdictsEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksVerdictsEntries();
            {
                var m = (Map<String, ?>) input;
                var unknown = new TreeSet<>(m.keySet());
                unknown.removeAll(Set.of("key", "value"));
                if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                if (m.containsKey("key")) v.presentFields |= 1L << 0;
                if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L << 0;
                if (m.get("key") != null) v.key = m.get("key").toString();
                if (m.containsKey("value")) v.presentFields |= 1L << 1;
                if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 1L << 1;
                if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0)
                m.put("key", (nullFields & 1L << 0) != 0 ? null : key == null ? "" : key);
            if ((presentFields & 1L << 1) != 0) m.put("value", (nullFields & 1L << 1) != 0 ? null : value);
            return m;
        }
    }

}
