package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import org.hibernate.annotations.Immutable;

/**
 * Holds the persisted forms of structured values, one nested entity class per value shape, all
 * sharing the key and bitmask columns of Value.
 */
public final class StoredValues {

    /**
     * Shared key plus explicit field-presence bitmasks.
     */
    @MappedSuperclass
    public abstract static class Value {
        /** Storage identity. */
        @Id
        UUID id = UUID.randomUUID();
        /** Bitmask of mapped fields present in the source payload. */
        @Column(name = "present_fields", nullable = false)
        long presentFields;
        /** Bitmask of mapped fields explicitly carried as null. */
        @Column(name = "null_fields", nullable = false)
        long nullFields;

        /** Returns the storage id. */
        public UUID id(){
            return id;
        }

        /** Returns the original runtime value represented by this row. */
        public abstract Object value();
    }

    /**
     * Rows are written once through of() and then only read, so Hibernate does not track changes
     * to this entity or issue updates for it.
     */
    @Entity(name = "ind_TaskSummary")
    @Immutable
    @Table(name = "ind_v_task_summary")
    public static class TaskSummary extends Value {
        /**
         * Builds a row from a structured map, rejecting unknown keys and recording
         * which keys were present and which were explicitly null. Null input gives null.
         */
        public static TaskSummary of(Object input){
            // A null input yields no row at all. This keeps an absent nested value apart from an
            // empty map, which still yields a row with both bitmasks zero.
            if(input == null){
                return null;
            }
            TaskSummary v = new TaskSummary();
            // Input that is not a Map fails here with ClassCastException. Keys are then treated as
            // strings, so any other key type fails when the key set is copied or compared.
            Map<String, ?> m = (Map) input;
            // Copying into a sorted set puts the unknown keys in the error message in a fixed
            // order. A null key throws NullPointerException here.
            TreeSet<String> unknown = new TreeSet<>(m.keySet());
            // This list must match the keys read below. A new key also needs its own bit, column
            // and read step, or it is rejected here or silently dropped.
            unknown.removeAll(Set.of("added", "modified", "removed",
                    "notObserved", "outOfScope", "readded", "unchanged",
                    "schema", "table", "method", "listed", "schemas",
                    "observed", "writes", "liveBefore", "removalRatio",
                    "held", "holdReason", "ignored", "tables",
                    "measurements", "statuses", "foreignKeys",
                    "sequences", "columns", "values", "valueRows",
                    "findings", "staleFindings", "sample", "skipped",
                    "kind", "checked", "rechecked", "verdicts", "reasons",
                    "checks", "keyCandidates", "linkCandidates",
                    "counters", "linked", "statsColumns", "rangeColumns",
                    "typeValueColumns", "parentKeys", "comparisons",
                    "droppedByCap", "activeInferredKeys", "activeInferredLinks",
                    "keyTables", "linkTables", "elapsedMs", "coverage"));
            // Unknown keys are rejected before any field is read, so a malformed map never yields
            // a partially filled row.
            if(!unknown.isEmpty()){
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            // Each key is read in three steps. A present key sets its bit in presentFields, a key
            // mapped to null also sets the same bit in nullFields, and only a non-null value fills
            // the column. For example {"added": null} gives bit 0 set in both masks with added
            // left null, while a map without "added" leaves both bits clear. Bit numbers are
            // stored in the masks, so renumbering an existing key changes the meaning of rows
            // already saved.
            if(m.containsKey("added")) v.presentFields |= 1L << 0;
            if(m.containsKey("added") && m.get("added") == null) v.nullFields |= 1L << 0;
            // A value that is not a Number throws ClassCastException. longValue() drops any
            // fraction, so 2.7 is stored as 2.
            if(m.get("added") != null) v.added = ((Number) m.get("added")).longValue();
            if(m.containsKey("modified")) v.presentFields |= 1L << 1;
            if(m.containsKey("modified") && m.get("modified") == null) v.nullFields |= 1L << 1;
            if(m.get("modified") != null) v.modified = ((Number) m.get("modified")).longValue();
            if(m.containsKey("removed")) v.presentFields |= 1L << 2;
            if(m.containsKey("removed") && m.get("removed") == null) v.nullFields |= 1L << 2;
            if(m.get("removed") != null) v.removed = ((Number) m.get("removed")).longValue();
            if(m.containsKey("notObserved")) v.presentFields |= 1L << 3;
            if(m.containsKey("notObserved") && m.get("notObserved") == null) v.nullFields |= 1L << 3;
            if(m.get("notObserved") != null) v.notObserved = ((Number) m.get("notObserved")).longValue();
            if(m.containsKey("outOfScope")) v.presentFields |= 1L << 4;
            if(m.containsKey("outOfScope") && m.get("outOfScope") == null) v.nullFields |= 1L << 4;
            if(m.get("outOfScope") != null) v.outOfScope = ((Number) m.get("outOfScope")).longValue();
            if(m.containsKey("readded")) v.presentFields |= 1L << 5;
            if(m.containsKey("readded") && m.get("readded") == null) v.nullFields |= 1L << 5;
            if(m.get("readded") != null) v.readded = ((Number) m.get("readded")).longValue();
            if(m.containsKey("unchanged")) v.presentFields |= 1L << 6;
            if(m.containsKey("unchanged") && m.get("unchanged") == null) v.nullFields |= 1L << 6;
            if(m.get("unchanged") != null) v.unchanged = ((Number) m.get("unchanged")).longValue();
            if(m.containsKey("schema")) v.presentFields |= 1L << 7;
            if(m.containsKey("schema") && m.get("schema") == null) v.nullFields |= 1L << 7;
            // Any non-null object is stored through toString(), not only strings.
            if(m.get("schema") != null) v.schema = m.get("schema").toString();
            if(m.containsKey("table")) v.presentFields |= 1L << 8;
            if(m.containsKey("table") && m.get("table") == null) v.nullFields |= 1L << 8;
            if(m.get("table") != null) v.table = m.get("table").toString();
            if(m.containsKey("method")) v.presentFields |= 1L << 9;
            if(m.containsKey("method") && m.get("method") == null) v.nullFields |= 1L << 9;
            if(m.get("method") != null) v.method = m.get("method").toString();
            if(m.containsKey("listed")) v.presentFields |= 1L << 10;
            if(m.containsKey("listed") && m.get("listed") == null) v.nullFields |= 1L << 10;
            // "listed" may be a Boolean or a Number, so it maps to two columns. A Boolean fills
            // listedFlag and any other non-null value must be a Number and fills listedCount. At
            // most one of the two is set, while the bits record the key once.
            if(m.get("listed") instanceof Boolean b) v.listedFlag = b;
            else if(m.get("listed") != null) v.listedCount = ((Number) m.get("listed")).longValue();
            if(m.containsKey("schemas")) v.presentFields |= 1L << 11;
            if(m.containsKey("schemas") && m.get("schemas") == null) v.nullFields |= 1L << 11;
            if(m.get("schemas") != null) v.schemas = ((Number) m.get("schemas")).longValue();
            if(m.containsKey("observed")) v.presentFields |= 1L << 12;
            if(m.containsKey("observed") && m.get("observed") == null) v.nullFields |= 1L << 12;
            if(m.get("observed") != null) v.observed = ((Number) m.get("observed")).longValue();
            if(m.containsKey("writes")) v.presentFields |= 1L << 13;
            if(m.containsKey("writes") && m.get("writes") == null) v.nullFields |= 1L << 13;
            if(m.get("writes") != null) v.writes = ((Number) m.get("writes")).longValue();
            if(m.containsKey("liveBefore")) v.presentFields |= 1L << 14;
            if(m.containsKey("liveBefore") && m.get("liveBefore") == null) v.nullFields |= 1L << 14;
            if(m.get("liveBefore") != null) v.liveBefore = ((Number) m.get("liveBefore")).longValue();
            if(m.containsKey("removalRatio")) v.presentFields |= 1L << 15;
            if(m.containsKey("removalRatio") && m.get("removalRatio") == null) v.nullFields |= 1L << 15;
            // Parsing the text form keeps the decimal digits as written, so a double 0.1 becomes
            // exactly 0.1 rather than its full binary expansion. Text that is not a valid number
            // throws NumberFormatException.
            if(m.get("removalRatio") != null) v.removalRatio = new BigDecimal(m.get("removalRatio").toString());
            if(m.containsKey("held")) v.presentFields |= 1L << 16;
            if(m.containsKey("held") && m.get("held") == null) v.nullFields |= 1L << 16;
            // Only a Boolean is accepted here. A string such as "true" throws ClassCastException.
            if(m.get("held") != null) v.held = (Boolean) m.get("held");
            if(m.containsKey("holdReason")) v.presentFields |= 1L << 17;
            if(m.containsKey("holdReason") && m.get("holdReason") == null) v.nullFields |= 1L << 17;
            if(m.get("holdReason") != null) v.holdReason = m.get("holdReason").toString();
            if(m.containsKey("ignored")) v.presentFields |= 1L << 18;
            if(m.containsKey("ignored") && m.get("ignored") == null) v.nullFields |= 1L << 18;
            if(m.get("ignored") != null) v.ignored = ((Number) m.get("ignored")).longValue();
            if(m.containsKey("tables")) v.presentFields |= 1L << 19;
            if(m.containsKey("tables") && m.get("tables") == null) v.nullFields |= 1L << 19;
            if(m.get("tables") != null) v.tables = ((Number) m.get("tables")).longValue();
            if(m.containsKey("measurements")) v.presentFields |= 1L << 20;
            if(m.containsKey("measurements") && m.get("measurements") == null) v.nullFields |= 1L << 20;
            if(m.get("measurements") != null) v.measurements = ((Number) m.get("measurements")).longValue();
            if(m.containsKey("statuses")) v.presentFields |= 1L << 21;
            if(m.containsKey("statuses") && m.get("statuses") == null) v.nullFields |= 1L << 21;
            // Nested structured values are built by their own of(), which applies the same
            // unknown-key and bitmask rules one level down.
            if(m.get("statuses") != null) v.statuses = TaskSummaryStatuses.of(m.get("statuses"));
            if(m.containsKey("foreignKeys")) v.presentFields |= 1L << 22;
            if(m.containsKey("foreignKeys") && m.get("foreignKeys") == null) v.nullFields |= 1L << 22;
            if(m.get("foreignKeys") != null) v.foreignKeys = ((Number) m.get("foreignKeys")).longValue();
            if(m.containsKey("sequences")) v.presentFields |= 1L << 23;
            if(m.containsKey("sequences") && m.get("sequences") == null) v.nullFields |= 1L << 23;
            if(m.get("sequences") != null) v.sequences = ((Number) m.get("sequences")).longValue();
            if(m.containsKey("columns")) v.presentFields |= 1L << 24;
            if(m.containsKey("columns") && m.get("columns") == null) v.nullFields |= 1L << 24;
            if(m.get("columns") != null) v.columns = ((Number) m.get("columns")).longValue();
            if(m.containsKey("values")) v.presentFields |= 1L << 25;
            if(m.containsKey("values") && m.get("values") == null) v.nullFields |= 1L << 25;
            if(m.get("values") != null) v.values = m.get("values").toString();
            if(m.containsKey("valueRows")) v.presentFields |= 1L << 26;
            if(m.containsKey("valueRows") && m.get("valueRows") == null) v.nullFields |= 1L << 26;
            if(m.get("valueRows") != null) v.valueRows = ((Number) m.get("valueRows")).longValue();
            if(m.containsKey("findings")) v.presentFields |= 1L << 27;
            if(m.containsKey("findings") && m.get("findings") == null) v.nullFields |= 1L << 27;
            if(m.get("findings") != null) v.findings = ((Number) m.get("findings")).longValue();
            if(m.containsKey("staleFindings")) v.presentFields |= 1L << 28;
            if(m.containsKey("staleFindings") && m.get("staleFindings") == null) v.nullFields |= 1L << 28;
            if(m.get("staleFindings") != null) v.staleFindings = ((Number) m.get("staleFindings")).longValue();
            if(m.containsKey("sample")) v.presentFields |= 1L << 29;
            if(m.containsKey("sample") && m.get("sample") == null) v.nullFields |= 1L << 29;
            if(m.get("sample") != null) v.sample = TaskSummarySample.of(m.get("sample"));
            if(m.containsKey("skipped")) v.presentFields |= 1L << 30;
            if(m.containsKey("skipped") && m.get("skipped") == null) v.nullFields |= 1L << 30;
            if(m.get("skipped") != null) v.skipped = AttributeValue.of(m.get("skipped"));
            if(m.containsKey("kind")) v.presentFields |= 1L << 31;
            if(m.containsKey("kind") && m.get("kind") == null) v.nullFields |= 1L << 31;
            if(m.get("kind") != null) v.kind = m.get("kind").toString();
            // Bits 32 and above fit only because the shifted literal is 1L. An int 1 << 32 would
            // wrap back to bit 0. Bits 0 to 52 are used, which leaves 11 free bits before the
            // masks are full.
            if(m.containsKey("checked")) v.presentFields |= 1L << 32;
            if(m.containsKey("checked") && m.get("checked") == null) v.nullFields |= 1L << 32;
            if(m.get("checked") != null) v.checked = ((Number) m.get("checked")).longValue();
            if(m.containsKey("rechecked")) v.presentFields |= 1L << 33;
            if(m.containsKey("rechecked") && m.get("rechecked") == null) v.nullFields |= 1L << 33;
            if(m.get("rechecked") != null) v.rechecked = ((Number) m.get("rechecked")).longValue();
            if(m.containsKey("verdicts")) v.presentFields |= 1L << 34;
            if(m.containsKey("verdicts") && m.get("verdicts") == null) v.nullFields |= 1L << 34;
            if(m.get("verdicts") != null) v.verdicts = TaskSummaryVerdicts.of(m.get("verdicts"));
            if(m.containsKey("reasons")) v.presentFields |= 1L << 35;
            if(m.containsKey("reasons") && m.get("reasons") == null) v.nullFields |= 1L << 35;
            if(m.get("reasons") != null) v.reasons = TaskSummaryReasons.of(m.get("reasons"));
            if(m.containsKey("checks")) v.presentFields |= 1L << 36;
            if(m.containsKey("checks") && m.get("checks") == null) v.nullFields |= 1L << 36;
            if(m.get("checks") != null) v.checks = TaskSummaryChecks.of(m.get("checks"));
            if(m.containsKey("keyCandidates")) v.presentFields |= 1L << 37;
            if(m.containsKey("keyCandidates") && m.get("keyCandidates") == null) v.nullFields |= 1L << 37;
            if(m.get("keyCandidates") != null) v.keyCandidates = ((Number) m.get("keyCandidates")).longValue();
            if(m.containsKey("linkCandidates")) v.presentFields |= 1L << 38;
            if(m.containsKey("linkCandidates") && m.get("linkCandidates") == null) v.nullFields |= 1L << 38;
            if(m.get("linkCandidates") != null) v.linkCandidates = ((Number) m.get("linkCandidates")).longValue();
            if(m.containsKey("counters")) v.presentFields |= 1L << 39;
            if(m.containsKey("counters") && m.get("counters") == null) v.nullFields |= 1L << 39;
            if(m.get("counters") != null) v.counters = ((Number) m.get("counters")).longValue();
            if(m.containsKey("linked")) v.presentFields |= 1L << 40;
            if(m.containsKey("linked") && m.get("linked") == null) v.nullFields |= 1L << 40;
            if(m.get("linked") != null) v.linked = ((Number) m.get("linked")).longValue();
            if(m.containsKey("statsColumns")) v.presentFields |= 1L << 41;
            if(m.containsKey("statsColumns") && m.get("statsColumns") == null) v.nullFields |= 1L << 41;
            if(m.get("statsColumns") != null) v.statsColumns = ((Number) m.get("statsColumns")).longValue();
            if(m.containsKey("rangeColumns")) v.presentFields |= 1L << 42;
            if(m.containsKey("rangeColumns") && m.get("rangeColumns") == null) v.nullFields |= 1L << 42;
            if(m.get("rangeColumns") != null) v.rangeColumns = ((Number) m.get("rangeColumns")).longValue();
            if(m.containsKey("typeValueColumns")) v.presentFields |= 1L << 43;
            if(m.containsKey("typeValueColumns") && m.get("typeValueColumns") == null) v.nullFields |= 1L << 43;
            if(m.get("typeValueColumns") != null) v.typeValueColumns = ((Number) m.get("typeValueColumns")).longValue();
            if(m.containsKey("parentKeys")) v.presentFields |= 1L << 44;
            if(m.containsKey("parentKeys") && m.get("parentKeys") == null) v.nullFields |= 1L << 44;
            if(m.get("parentKeys") != null) v.parentKeys = ((Number) m.get("parentKeys")).longValue();
            if(m.containsKey("comparisons")) v.presentFields |= 1L << 45;
            if(m.containsKey("comparisons") && m.get("comparisons") == null) v.nullFields |= 1L << 45;
            if(m.get("comparisons") != null) v.comparisons = ((Number) m.get("comparisons")).longValue();
            if(m.containsKey("droppedByCap")) v.presentFields |= 1L << 46;
            if(m.containsKey("droppedByCap") && m.get("droppedByCap") == null) v.nullFields |= 1L << 46;
            if(m.get("droppedByCap") != null) v.droppedByCap = ((Number) m.get("droppedByCap")).longValue();
            if(m.containsKey("activeInferredKeys")) v.presentFields |= 1L << 47;
            if(m.containsKey("activeInferredKeys") && m.get("activeInferredKeys") == null) v.nullFields |= 1L << 47;
            if(m.get("activeInferredKeys") != null) v.activeInferredKeys = ((Number) m.get("activeInferredKeys")).longValue();
            if(m.containsKey("activeInferredLinks")) v.presentFields |= 1L << 48;
            if(m.containsKey("activeInferredLinks") && m.get("activeInferredLinks") == null) v.nullFields |= 1L << 48;
            if(m.get("activeInferredLinks") != null) v.activeInferredLinks = ((Number) m.get("activeInferredLinks")).longValue();
            if(m.containsKey("keyTables")) v.presentFields |= 1L << 49;
            if(m.containsKey("keyTables") && m.get("keyTables") == null) v.nullFields |= 1L << 49;
            if(m.get("keyTables") != null) v.keyTables = ((Number) m.get("keyTables")).longValue();
            if(m.containsKey("linkTables")) v.presentFields |= 1L << 50;
            if(m.containsKey("linkTables") && m.get("linkTables") == null) v.nullFields |= 1L << 50;
            if(m.get("linkTables") != null) v.linkTables = ((Number) m.get("linkTables")).longValue();
            if(m.containsKey("elapsedMs")) v.presentFields |= 1L << 51;
            if(m.containsKey("elapsedMs") && m.get("elapsedMs") == null) v.nullFields |= 1L << 51;
            if(m.get("elapsedMs") != null) v.elapsedMs = ((Number) m.get("elapsedMs")).longValue();
            if(m.containsKey("coverage")) v.presentFields |= 1L << 52;
            if(m.containsKey("coverage") && m.get("coverage") == null) v.nullFields |= 1L << 52;
            if(m.get("coverage") != null) v.coverage = TaskSummaryCoverage.of(m.get("coverage"));
            // Keys that were never given keep both bits clear and their columns null, so a stored
            // row can tell absent, explicit null and set values apart.
            return v;
        }
        /**
         * Wrapper types let an absent or null key stay null in the column instead of turning into
         * 0 or false.
         */
        @Column(name = "v_added")
        Long added;
        @Column(name = "v_modified")
        Long modified;
        @Column(name = "v_removed")
        Long removed;
        @Column(name = "v_not_observed")
        Long notObserved;
        @Column(name = "v_out_of_scope")
        Long outOfScope;
        @Column(name = "v_readded")
        Long readded;
        @Column(name = "v_unchanged")
        Long unchanged;
        /**
         * Text longer than 1000 characters does not fit the declared column. of() itself does not
         * check the length.
         */
        @Column(name = "v_schema", length = 1000)
        String schema;
        @Column(name = "v_table", length = 1000)
        String table;
        @Column(name = "v_method", length = 1000)
        String method;
        /**
         * Only one of v_listed_flag and v_listed_count is set for a row, depending on the type
         * "listed" had in the source map.
         */
        @Column(name = "v_listed_flag")
        Boolean listedFlag;
        @Column(name = "v_listed_count")
        Long listedCount;
        @Column(name = "v_schemas")
        Long schemas;
        @Column(name = "v_observed")
        Long observed;
        @Column(name = "v_writes")
        Long writes;
        @Column(name = "v_live_before")
        Long liveBefore;
        /**
         * A scale of 18 keeps up to 18 fractional digits of the ratio, and a precision of 38
         * limits the total number of digits.
         */
        @Column(name = "v_removal_ratio", precision = 38, scale = 18)
        BigDecimal removalRatio;
        @Column(name = "v_held")
        Boolean held;
        @Column(name = "v_hold_reason", length = 1000)
        String holdReason;
        @Column(name = "v_ignored")
        Long ignored;
        @Column(name = "v_tables")
        Long tables;
        @Column(name = "v_measurements")
        Long measurements;
        /**
         * With CascadeType.ALL, persisting the summary also persists the nested row, and the
         * nested row's lifecycle follows this summary.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "statuses_id")
        TaskSummaryStatuses statuses;
        @Column(name = "v_foreign_keys")
        Long foreignKeys;
        @Column(name = "v_sequences")
        Long sequences;
        @Column(name = "v_columns")
        Long columns;
        @Column(name = "v_values", length = 1000)
        String values;
        @Column(name = "v_value_rows")
        Long valueRows;
        @Column(name = "v_findings")
        Long findings;
        @Column(name = "v_stale_findings")
        Long staleFindings;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "sample_id")
        TaskSummarySample sample;
        /**
         * "skipped" is stored as a generic AttributeValue rather than a dedicated nested class, so
         * its shape is decided by AttributeValue.of().
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "skipped_id")
        AttributeValue skipped;
        @Column(name = "v_kind", length = 1000)
        String kind;
        @Column(name = "v_checked")
        Long checked;
        @Column(name = "v_rechecked")
        Long rechecked;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "verdicts_id")
        TaskSummaryVerdicts verdicts;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "reasons_id")
        TaskSummaryReasons reasons;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "checks_id")
        TaskSummaryChecks checks;
        @Column(name = "v_key_candidates")
        Long keyCandidates;
        @Column(name = "v_link_candidates")
        Long linkCandidates;
        @Column(name = "v_counters")
        Long counters;
        @Column(name = "v_linked")
        Long linked;
        @Column(name = "v_stats_columns")
        Long statsColumns;
        @Column(name = "v_range_columns")
        Long rangeColumns;
        @Column(name = "v_type_value_columns")
        Long typeValueColumns;
        @Column(name = "v_parent_keys")
        Long parentKeys;
        @Column(name = "v_comparisons")
        Long comparisons;
        @Column(name = "v_dropped_by_cap")
        Long droppedByCap;
        @Column(name = "v_active_inferred_keys")
        Long activeInferredKeys;
        @Column(name = "v_active_inferred_links")
        Long activeInferredLinks;
        @Column(name = "v_key_tables")
        Long keyTables;
        @Column(name = "v_link_tables")
        Long linkTables;
        @Column(name = "v_elapsed_ms")
        Long elapsedMs;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "coverage_id")
        TaskSummaryCoverage coverage;
    }

}
