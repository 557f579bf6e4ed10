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
 * Holds the JPA entities that store map-shaped run-summary values as rows and rebuild them. Each
 * store type pairs a static of(Object) that builds rows with a value() that rebuilds the plain
 * Java object.
 */
public final class StoredValues {

    /**
     * Bit i of presentFields marks that field i was a key in the input, and the same bit of
     * nullFields marks that it was present with a null value. Example: {"key":"a","value":null}
     * gives presentFields 0b11 and nullFields 0b10, while {"key":"a"} gives 0b01 and 0. value()
     * uses both masks so absent keys stay absent and explicit nulls come back as null.
     */
    @MappedSuperclass
    public static abstract class Value {
        /**
         * A random id is assigned when the object is built, so child rows can be linked before
         * anything is persisted.
         */
        @Id
        UUID id = UUID.randomUUID();

        @Column(name = "present_fields", nullable = false)
        long presentFields;
        @Column(name = "null_fields", nullable = false)
        long nullFields;

        public UUID id() {
            return id;
        }

        public abstract Object value();
    }

    /**
     * Stores a Map as ordered key/value child rows. Keys are kept as strings, and each value is
     * itself a nested map.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksReasons")
    @Table(name = "ind_v_run_summary_relationships_links_reasons")
    @Immutable
    public static class RunSummaryRelationshipsLinksReasons extends Value {
        /**
         * mappedBy makes the child's owner field write owner_id, and itemOrder keeps the rebuilt
         * map in insertion order after loading.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryRelationshipsLinksReasonsEntries> entries = new ArrayList<>();

        /**
         * Returns null for null input. Any other non-Map input fails with ClassCastException, and
         * a null map key fails at k.toString().
         */
        public static RunSummaryRelationshipsLinksReasons of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksReasons();
            var entries = new ArrayList<Map<String, Object>>();
            ((Map<?, ?>) input).forEach((k, raw) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", raw);
                entries.add(e);
            });
            // The list is never null, so bit 0 is always present and never null-flagged for these
            // map types.
            var m = Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (var x : (Collection<?>) m.get("entries")) {
                    var item = RunSummaryRelationshipsLinksReasonsEntries.of(x);
                    // The owner must be set on the child, because the child side writes the
                    // foreign key. Without it owner_id stays empty.
                    item.owner = v;
                    // Uses the size before add, so positions run 0, 1, 2… in the input map's
                    // iteration order.
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0)
                m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            // Folds the ordered entry maps back into one map. If two stored keys are equal, the
            // later itemOrder wins.
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }
    /**
     * One entry of a Reasons map. Field bit 0 is key and bit 1 is value.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksReasonsEntries")
    @Table(name = "ind_v_run_summary_relationships_links_reasons_entries")
    @Immutable
    public static class RunSummaryRelationshipsLinksReasonsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksReasons owner;
        @Column(name = "item_order")
        int itemOrder;

        /**
         * The length is Integer.MAX_VALUE, so the key column is not limited to the default string
         * length.
         */
        @Column(name = "v_key", length = 2147483647)
        String key;
        /**
         * The nested value map is saved and removed together with its entry through the cascade.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "value_id")
        RunSummaryRelationshipsLinksReasonsEntriesValue value;

        public static RunSummaryRelationshipsLinksReasonsEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksReasonsEntries();
            Map<String, ?> m = (Map) input;
            // Sorted so the error lists unexpected field names in a stable order, e.g. [a, z].
            var unknown = new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            // Only key and value are accepted; anything else rejects the whole input rather than
            // being dropped.
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            // A null value sets only the null bit and creates no child row, so value() returns
            // null for it.
            if (m.get("value") != null)
                v.value = RunSummaryRelationshipsLinksReasonsEntriesValue.of(m.get("value"));
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            // of() fills key whenever the bit is set and not null-flagged, so "" appears only for
            // a stored row whose v_key is empty in the database.
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value == null ? null : value.value());
            return m;
        }
    }
    /**
     * Same map-to-rows scheme as Reasons, one level down. Its values must be numbers.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksReasonsEntriesValue")
    @Table(name = "ind_v_run_summary_relationships_links_reasons_entries_value")
    @Immutable
    public static class RunSummaryRelationshipsLinksReasonsEntriesValue extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryRelationshipsLinksReasonsEntriesValueEntries> entries = new ArrayList<>();

        public static RunSummaryRelationshipsLinksReasonsEntriesValue of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksReasonsEntriesValue();
            var entries = new ArrayList<Map<String, Object>>();
            ((Map<?, ?>) input).forEach((k, raw) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", raw);
                entries.add(e);
            });
            var m = Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (var x : (Collection<?>) m.get("entries")) {
                    var item = RunSummaryRelationshipsLinksReasonsEntriesValueEntries.of(x);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0)
                m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }
    /**
     * The table name is kept as written, and the mapping depends on it matching the schema.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksReasonsEntriesValueEntries")
    @Table(name = "ind_v_run_summary_relationships_links_reasons_ent_fdd6069837")
    @Immutable
    public static class RunSummaryRelationshipsLinksReasonsEntriesValueEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksReasonsEntriesValue owner;
        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_key", length = 2147483647)
        String key;
        /**
         * Values are stored as Long, so value() returns Long even when the input held Integer.
         */
        @Column(name = "v_value")
        Long value;

        public static RunSummaryRelationshipsLinksReasonsEntriesValueEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksReasonsEntriesValueEntries();
            Map<String, ?> m = (Map) input;
            var unknown = new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            // A non-Number value fails with ClassCastException. Fractions are truncated: 2.9 is
            // stored as 2.
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Same scheme as Reasons, but its entries hold numeric values directly. Example: {"x":3,"y":5}
     * becomes rows (0,"x",3L) and (1,"y",5L) and comes back as {"x":3L,"y":5L}.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksSkipped")
    @Table(name = "ind_v_run_summary_relationships_links_skipped")
    @Immutable
    public static class RunSummaryRelationshipsLinksSkipped extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryRelationshipsLinksSkippedEntries> entries = new ArrayList<>();

        public static RunSummaryRelationshipsLinksSkipped of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksSkipped();
            var entries = new ArrayList<Map<String, Object>>();
            ((Map<?, ?>) input).forEach((k, raw) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", raw);
                entries.add(e);
            });
            var m = Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (var x : (Collection<?>) m.get("entries")) {
                    var item = RunSummaryRelationshipsLinksSkippedEntries.of(x);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0)
                m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }
    @Entity(name = "ind_RunSummaryRelationshipsLinksSkippedEntries")
    @Table(name = "ind_v_run_summary_relationships_links_skipped_entries")
    @Immutable
    public static class RunSummaryRelationshipsLinksSkippedEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksSkipped owner;
        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_key", length = 2147483647)
        String key;
        @Column(name = "v_value")
        Long value;

        /**
         * Same field rules as the Reasons value entries: only key and value, with value converted
         * through longValue().
         */
        public static RunSummaryRelationshipsLinksSkippedEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksSkippedEntries();
            Map<String, ?> m = (Map) input;
            var unknown = new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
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
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Same layout and round-trip rules as Skipped, stored in the checks tables.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksChecks")
    @Table(name = "ind_v_run_summary_relationships_links_checks")
    @Immutable
    public static class RunSummaryRelationshipsLinksChecks extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryRelationshipsLinksChecksEntries> entries = new ArrayList<>();

        public static RunSummaryRelationshipsLinksChecks of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksChecks();
            var entries = new ArrayList<Map<String, Object>>();
            ((Map<?, ?>) input).forEach((k, raw) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", raw);
                entries.add(e);
            });
            var m = Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (var x : (Collection<?>) m.get("entries")) {
                    var item = RunSummaryRelationshipsLinksChecksEntries.of(x);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0)
                m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }
    @Entity(name = "ind_RunSummaryRelationshipsLinksChecksEntries")
    @Table(name = "ind_v_run_summary_relationships_links_checks_entries")
    @Immutable
    public static class RunSummaryRelationshipsLinksChecksEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksChecks owner;
        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_key", length = 2147483647)
        String key;
        @Column(name = "v_value")
        Long value;

        public static RunSummaryRelationshipsLinksChecksEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksChecksEntries();
            Map<String, ?> m = (Map) input;
            var unknown = new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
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
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

}
