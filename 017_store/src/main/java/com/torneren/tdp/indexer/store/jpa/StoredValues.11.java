package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.Immutable;

/**
 * Persistent, read-only entities for structured values. Each stored instance
 * reads back as a Map through {@link Value#value()}.
 */
public final class StoredValues {

    /**
     * Shared base for every stored value. Each subclass maps its input keys to columns plus one
     * bit in each of the two masks below, and value() rebuilds a Map from them.
     */
    @MappedSuperclass
    public static abstract class Value {
        /**
         * The key is assigned when the object is built, so every instance, including each nested
         * entry, has its own id before it is persisted.
         */
        @Id UUID id = UUID.randomUUID();
        /**
         * Bit masks over the fields of the value: which input keys were
         * present and which of them were explicitly null, so that read-back
         * keeps absent keys absent and explicit nulls null.
         */
        @Column(name = "present_fields", nullable = false) long presentFields;
        /**
         * Field n owns bit 1L << n in both masks. The null bit only counts when the present bit is
         * also set. A long has 64 bits, so one type can map at most 64 fields; TaskSummary already
         * uses bits 0 to 52.
         */
        @Column(name = "null_fields", nullable = false) long nullFields;

        public UUID id() { return id; }
        public abstract Object value();
    }

    @Entity(name = "ind_TaskSummary") @Immutable @Table(name = "ind_v_task_summary")
    public static class TaskSummary extends Value {
        @Column(name = "v_added") Long added;
        @Column(name = "v_modified") Long modified;
        @Column(name = "v_removed") Long removed;
        @Column(name = "v_not_observed") Long notObserved;
        @Column(name = "v_out_of_scope") Long outOfScope;
        @Column(name = "v_readded") Long readded;
        @Column(name = "v_unchanged") Long unchanged;
        @Column(name = "v_schema", length = 1000) String schema;
        @Column(name = "v_table", length = 1000) String table;
        @Column(name = "v_method", length = 1000) String method;
        @Column(name = "v_listed_flag") Boolean listedFlag;
        @Column(name = "v_listed_count") Long listedCount;
        @Column(name = "v_schemas") Long schemas;
        @Column(name = "v_observed") Long observed;
        @Column(name = "v_writes") Long writes;
        @Column(name = "v_live_before") Long liveBefore;
        /**
         * Precision 38 with scale 18 leaves 20 digits before the point, so 0.25 is stored as
         * 0.250000000000000000.
         */
        @Column(name = "v_removal_ratio", precision = 38, scale = 18) BigDecimal removalRatio;
        @Column(name = "v_held") Boolean held;
        @Column(name = "v_hold_reason", length = 1000) String holdReason;
        @Column(name = "v_ignored") Long ignored;
        @Column(name = "v_tables") Long tables;
        @Column(name = "v_measurements") Long measurements;
        /**
         * Cascade ALL means that persisting or removing the summary also persists or removes this
         * nested row. The same holds for the other one-to-one links below.
         */
        @OneToOne(cascade = jakarta.persistence.CascadeType.ALL) @JoinColumn(name = "statuses_id") TaskSummaryStatuses statuses;
        @Column(name = "v_foreign_keys") Long foreignKeys;
        @Column(name = "v_sequences") Long sequences;
        @Column(name = "v_columns") Long columns;
        @Column(name = "v_values", length = 1000) String values;
        @Column(name = "v_value_rows") Long valueRows;
        @Column(name = "v_findings") Long findings;
        @Column(name = "v_stale_findings") Long staleFindings;
        @OneToOne(cascade = jakarta.persistence.CascadeType.ALL) @JoinColumn(name = "sample_id") TaskSummarySample sample;
        @OneToOne(cascade = jakarta.persistence.CascadeType.ALL) @JoinColumn(name = "skipped_id") AttributeValue skipped;
        @Column(name = "v_kind", length = 1000) String kind;
        @Column(name = "v_checked") Long checked;
        @Column(name = "v_rechecked") Long rechecked;
        @OneToOne(cascade = jakarta.persistence.CascadeType.ALL) @JoinColumn(name = "verdicts_id") TaskSummaryVerdicts verdicts;
        @OneToOne(cascade = jakarta.persistence.CascadeType.ALL) @JoinColumn(name = "reasons_id") TaskSummaryReasons reasons;
        @OneToOne(cascade = jakarta.persistence.CascadeType.ALL) @JoinColumn(name = "checks_id") TaskSummaryChecks checks;
        @Column(name = "v_key_candidates") Long keyCandidates;
        @Column(name = "v_link_candidates") Long linkCandidates;
        @Column(name = "v_counters") Long counters;
        @Column(name = "v_linked") Long linked;
        @Column(name = "v_stats_columns") Long statsColumns;
        @Column(name = "v_range_columns") Long rangeColumns;
        @Column(name = "v_type_value_columns") Long typeValueColumns;
        @Column(name = "v_parent_keys") Long parentKeys;
        @Column(name = "v_comparisons") Long comparisons;
        @Column(name = "v_dropped_by_cap") Long droppedByCap;
        @Column(name = "v_active_inferred_keys") Long activeInferredKeys;
        @Column(name = "v_active_inferred_links") Long activeInferredLinks;
        @Column(name = "v_key_tables") Long keyTables;
        @Column(name = "v_link_tables") Long linkTables;
        @Column(name = "v_elapsed_ms") Long elapsedMs;
        @OneToOne(cascade = jakarta.persistence.CascadeType.ALL) @JoinColumn(name = "coverage_id") TaskSummaryCoverage coverage;

        /**
         * Keys come back in bit order, not in the original input order. A key whose present bit is
         * clear is left out of the map, not put in as null.
         */
        @Override public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) m.put("added", (nullFields & 1L) != 0 ? null : added);
            if ((presentFields & 2L) != 0) m.put("modified", (nullFields & 2L) != 0 ? null : modified);
            if ((presentFields & 4L) != 0) m.put("removed", (nullFields & 4L) != 0 ? null : removed);
            if ((presentFields & 8L) != 0) m.put("notObserved", (nullFields & 8L) != 0 ? null : notObserved);
            if ((presentFields & 16L) != 0) m.put("outOfScope", (nullFields & 16L) != 0 ? null : outOfScope);
            if ((presentFields & 32L) != 0) m.put("readded", (nullFields & 32L) != 0 ? null : readded);
            if ((presentFields & 64L) != 0) m.put("unchanged", (nullFields & 64L) != 0 ? null : unchanged);
            // A present, non-null string whose column reads back as null is returned as "". Real
            // nulls are already recorded in the null mask. The same rule applies to every string
            // field.
            if ((presentFields & 128L) != 0) m.put("schema", (nullFields & 128L) != 0 ? null : schema == null ? "" : schema);
            if ((presentFields & 256L) != 0) m.put("table", (nullFields & 256L) != 0 ? null : table == null ? "" : table);
            if ((presentFields & 512L) != 0) m.put("method", (nullFields & 512L) != 0 ? null : method == null ? "" : method);
            // The single key "listed" has two columns: a Boolean in listedFlag or a number in
            // listedCount. If the flag is non-null it wins, otherwise the count is returned.
            if ((presentFields & 1024L) != 0) m.put("listed", (nullFields & 1024L) != 0 ? null : listedFlag != null ? (Object) listedFlag : listedCount);
            if ((presentFields & 2048L) != 0) m.put("schemas", (nullFields & 2048L) != 0 ? null : schemas);
            if ((presentFields & 4096L) != 0) m.put("observed", (nullFields & 4096L) != 0 ? null : observed);
            if ((presentFields & 8192L) != 0) m.put("writes", (nullFields & 8192L) != 0 ? null : writes);
            if ((presentFields & 16384L) != 0) m.put("liveBefore", (nullFields & 16384L) != 0 ? null : liveBefore);
            if ((presentFields & 32768L) != 0) m.put("removalRatio", (nullFields & 32768L) != 0 ? null : removalRatio);
            if ((presentFields & 65536L) != 0) m.put("held", (nullFields & 65536L) != 0 ? null : held);
            if ((presentFields & 131072L) != 0) m.put("holdReason", (nullFields & 131072L) != 0 ? null : holdReason == null ? "" : holdReason);
            if ((presentFields & 262144L) != 0) m.put("ignored", (nullFields & 262144L) != 0 ? null : ignored);
            if ((presentFields & 524288L) != 0) m.put("tables", (nullFields & 524288L) != 0 ? null : tables);
            if ((presentFields & 1048576L) != 0) m.put("measurements", (nullFields & 1048576L) != 0 ? null : measurements);
            // The nested row may be missing even when the null bit is clear. In that case the key
            // maps to null, not to an empty map.
            if ((presentFields & 2097152L) != 0) m.put("statuses", (nullFields & 2097152L) != 0 ? null : statuses == null ? null : statuses.value());
            if ((presentFields & 4194304L) != 0) m.put("foreignKeys", (nullFields & 4194304L) != 0 ? null : foreignKeys);
            if ((presentFields & 8388608L) != 0) m.put("sequences", (nullFields & 8388608L) != 0 ? null : sequences);
            if ((presentFields & 16777216L) != 0) m.put("columns", (nullFields & 16777216L) != 0 ? null : columns);
            if ((presentFields & 33554432L) != 0) m.put("values", (nullFields & 33554432L) != 0 ? null : values == null ? "" : values);
            if ((presentFields & 67108864L) != 0) m.put("valueRows", (nullFields & 67108864L) != 0 ? null : valueRows);
            if ((presentFields & 134217728L) != 0) m.put("findings", (nullFields & 134217728L) != 0 ? null : findings);
            if ((presentFields & 268435456L) != 0) m.put("staleFindings", (nullFields & 268435456L) != 0 ? null : staleFindings);
            if ((presentFields & 536870912L) != 0) m.put("sample", (nullFields & 536870912L) != 0 ? null : sample == null ? null : sample.value());
            if ((presentFields & 1073741824L) != 0) m.put("skipped", (nullFields & 1073741824L) != 0 ? null : skipped == null ? null : skipped.value());
            if ((presentFields & 2147483648L) != 0) m.put("kind", (nullFields & 2147483648L) != 0 ? null : kind == null ? "" : kind);
            if ((presentFields & 4294967296L) != 0) m.put("checked", (nullFields & 4294967296L) != 0 ? null : checked);
            if ((presentFields & 8589934592L) != 0) m.put("rechecked", (nullFields & 8589934592L) != 0 ? null : rechecked);
            if ((presentFields & 17179869184L) != 0) m.put("verdicts", (nullFields & 17179869184L) != 0 ? null : verdicts == null ? null : verdicts.value());
            if ((presentFields & 34359738368L) != 0) m.put("reasons", (nullFields & 34359738368L) != 0 ? null : reasons == null ? null : reasons.value());
            if ((presentFields & 68719476736L) != 0) m.put("checks", (nullFields & 68719476736L) != 0 ? null : checks == null ? null : checks.value());
            if ((presentFields & 137438953472L) != 0) m.put("keyCandidates", (nullFields & 137438953472L) != 0 ? null : keyCandidates);
            if ((presentFields & 274877906944L) != 0) m.put("linkCandidates", (nullFields & 274877906944L) != 0 ? null : linkCandidates);
            if ((presentFields & 549755813888L) != 0) m.put("counters", (nullFields & 549755813888L) != 0 ? null : counters);
            if ((presentFields & 1099511627776L) != 0) m.put("linked", (nullFields & 1099511627776L) != 0 ? null : linked);
            if ((presentFields & 2199023255552L) != 0) m.put("statsColumns", (nullFields & 2199023255552L) != 0 ? null : statsColumns);
            if ((presentFields & 4398046511104L) != 0) m.put("rangeColumns", (nullFields & 4398046511104L) != 0 ? null : rangeColumns);
            if ((presentFields & 8796093022208L) != 0) m.put("typeValueColumns", (nullFields & 8796093022208L) != 0 ? null : typeValueColumns);
            if ((presentFields & 17592186044416L) != 0) m.put("parentKeys", (nullFields & 17592186044416L) != 0 ? null : parentKeys);
            if ((presentFields & 35184372088832L) != 0) m.put("comparisons", (nullFields & 35184372088832L) != 0 ? null : comparisons);
            if ((presentFields & 70368744177664L) != 0) m.put("droppedByCap", (nullFields & 70368744177664L) != 0 ? null : droppedByCap);
            if ((presentFields & 140737488355328L) != 0) m.put("activeInferredKeys", (nullFields & 140737488355328L) != 0 ? null : activeInferredKeys);
            if ((presentFields & 281474976710656L) != 0) m.put("activeInferredLinks", (nullFields & 281474976710656L) != 0 ? null : activeInferredLinks);
            if ((presentFields & 562949953421312L) != 0) m.put("keyTables", (nullFields & 562949953421312L) != 0 ? null : keyTables);
            if ((presentFields & 1125899906842624L) != 0) m.put("linkTables", (nullFields & 1125899906842624L) != 0 ? null : linkTables);
            if ((presentFields & 2251799813685248L) != 0) m.put("elapsedMs", (nullFields & 2251799813685248L) != 0 ? null : elapsedMs);
            // Bit 52 (4503599627370496) is the highest bit in use here. Any new field must take a
            // bit from 53 to 63.
            if ((presentFields & 4503599627370496L) != 0) m.put("coverage", (nullFields & 4503599627370496L) != 0 ? null : coverage == null ? null : coverage.value());
            return m;
        }
    }

    @Entity(name = "ind_TaskSummaryStatuses") @Immutable @Table(name = "ind_v_task_summary_statuses")
    public static class TaskSummaryStatuses extends Value {
        /**
         * With EAGER and SUBSELECT, the entries of all loaded parents are fetched in one extra
         * query. The list is ordered by itemOrder, which restores the input order.
         */
        @OneToMany(mappedBy = "owner", cascade = jakarta.persistence.CascadeType.ALL, fetch = jakarta.persistence.FetchType.EAGER) @org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SUBSELECT) @OrderBy("itemOrder ASC") List<TaskSummaryStatusesEntries> entries = new ArrayList<>();

        /**
         * The input must be a Map, or the cast fails. Each value must be a Number or null, because
         * the entry check in TaskSummaryStatusesEntries.of casts it to Number.
         */
        public static TaskSummaryStatuses of(Object input) {
            if (input == null) return null;
            var v = new TaskSummaryStatuses();
            // The input map is stored as an ordered list of key/value entries.
            var pairs = new ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map) input).forEach((k, x1) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                // Keys are stored as text. So the Integer 1 and the String "1" become two entries
                // that share the key "1".
                e.put("key", k.toString());
                e.put("value", x1);
                pairs.add(e);
            });
            // This map always holds a non-null list. So bit 1 is always set in presentFields and
            // never in nullFields, even for an empty input map.
            var m = java.util.Map.<String, Object>of("entries", pairs);
            if (m.containsKey("entries")) v.presentFields |= 1L;
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L;
            if (m.get("entries") != null) {
                for (Object x : (Collection) m.get("entries")) {
                    var item = TaskSummaryStatusesEntries.of(x);
                    item.owner = v;
                    // The order is the list size before adding, giving 0, 1, 2 and so on in the
                    // iteration order of the input map.
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // Entries come back already sorted by itemOrder, so the rebuilt map keeps the stored
            // order.
            if ((presentFields & 1L) != 0) m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
            // Rebuild the map from the stored entries; keys come back as Strings.
            var result = new java.util.LinkedHashMap<String, Object>();
            // If the entries list is absent from m, this falls back to an empty list and the
            // result is an empty map.
            for (Object entry : (java.util.List) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                // When two entries share a key, the later one by itemOrder overwrites the earlier
                // one. One map with a key collision therefore reads back with fewer keys.
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }
    @Entity(name = "ind_TaskSummaryStatusesEntries") @Immutable @Table(name = "ind_v_task_summary_statuses_entries")
    public static class TaskSummaryStatusesEntries extends Value {
        @ManyToOne(fetch = jakarta.persistence.FetchType.LAZY) @JoinColumn(name = "owner_id") TaskSummaryStatuses owner;
        @Column(name = "item_order") int itemOrder;
        /**
         * A length of Integer.MAX_VALUE lets keys run past the 1000-character limit used for the
         * other string columns.
         */
        @Column(name = "v_key", length = 2147483647) String key;
        @Column(name = "v_value") Long value;

        public static TaskSummaryStatusesEntries of(Object input) {
            if (input == null) return null;
            var v = new TaskSummaryStatusesEntries();
            var m = (java.util.Map<String, Object>) input;
            {
                // Input keys the store does not map must fail the write, not vanish.
                var unknown = new java.util.TreeSet<String>(m.keySet());
                // The TreeSet sorts the leftover keys, so the error message lists them in a stable
                // order.
                unknown.removeAll(java.util.Set.of("key", "value"));
                if (!unknown.isEmpty()) {
                    throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                }
            }
            if (m.containsKey("key")) v.presentFields |= 1L;
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L;
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= 2L;
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L;
            // longValue() truncates fractions, so 2.7 is stored as 2. A non-Number value throws
            // ClassCastException.
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // Keys written by TaskSummaryStatuses.of are never null. A null key column therefore
            // reads back as "", which keeps toString() in the rebuild from failing.
            if ((presentFields & 1L) != 0) m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
            if ((presentFields & 2L) != 0) m.put("value", (nullFields & 2L) != 0 ? null : value);
            return m;
        }
    }
    @Entity(name = "ind_TaskSummarySample") @Immutable @Table(name = "ind_v_task_summary_sample")
    public static class TaskSummarySample extends Value {
        @Column(name = "v_status", length = 1000) String status;
        @Column(name = "v_method", length = 1000) String method;
        @Column(name = "v_rows") Long rows;
        @Column(name = "v_seed") Long seed;
        @Column(name = "v_reason", length = 1000) String reason;

        public static TaskSummarySample of(Object input) {
            if (input == null) return null;
            var v = new TaskSummarySample();
            var m = (java.util.Map<String, Object>) input;
            {
                // Input keys the store does not map must fail the write, not vanish.
                var unknown = new java.util.TreeSet<String>(m.keySet());
                unknown.removeAll(java.util.Set.of("status", "method", "rows", "seed", "reason"));
                if (!unknown.isEmpty()) {
                    throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                }
            }
            if (m.containsKey("status")) v.presentFields |= 1L;
            if (m.containsKey("status") && m.get("status") == null) v.nullFields |= 1L;
            // Any non-null object is accepted here and stored as its toString() text.
            if (m.get("status") != null) v.status = m.get("status").toString();
            if (m.containsKey("method")) v.presentFields |= 2L;
            if (m.containsKey("method") && m.get("method") == null) v.nullFields |= 2L;
            if (m.get("method") != null) v.method = m.get("method").toString();
            if (m.containsKey("rows")) v.presentFields |= 4L;
            if (m.containsKey("rows") && m.get("rows") == null) v.nullFields |= 4L;
            // Both rows and seed are truncated to long in the same way, so 10.9 is stored as 10.
            if (m.get("rows") != null) v.rows = ((Number) m.get("rows")).longValue();
            if (m.containsKey("seed")) v.presentFields |= 8L;
            if (m.containsKey("seed") && m.get("seed") == null) v.nullFields |= 8L;
            if (m.get("seed") != null) v.seed = ((Number) m.get("seed")).longValue();
            if (m.containsKey("reason")) v.presentFields |= 16L;
            if (m.containsKey("reason") && m.get("reason") == null) v.nullFields |= 16L;
            if (m.get("reason") != null) v.reason = m.get("reason").toString();
            return v;
        }

        @Override public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) m.put("status", (nullFields & 1L) != 0 ? null : status == null ? "" : status);
            if ((presentFields & 2L) != 0) m.put("method", (nullFields & 2L) != 0 ? null : method == null ? "" : method);
            if ((presentFields & 4L) != 0) m.put("rows", (nullFields & 4L) != 0 ? null : rows);
            if ((presentFields & 8L) != 0) m.put("seed", (nullFields & 8L) != 0 ? null : seed);
            if ((presentFields & 16L) != 0) m.put("reason", (nullFields & 16L) != 0 ? null : reason == null ? "" : reason);
            return m;
        }
    }

}
