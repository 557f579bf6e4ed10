package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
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
 * Container for the persisted value entities. Each nested entity stores one structured object as
 * one row, and its nested objects and lists become child rows.
 */
public final class StoredValues {

    /**
     * Shared base for the value holders: carries the row id, the present/null bitmasks,
     * and the contract every holder must implement.
     */
    @MappedSuperclass
    public abstract static class Value {
        /** Own row id. */
        @Id
        UUID id = UUID.randomUUID();
        /** Bit i set when structured field i was present in the input. */
        @Column(name = "present_fields", nullable = false)
        long presentFields;
        /** Bit i set when structured field i was present with an explicit null. */
        @Column(name = "null_fields", nullable = false)
        long nullFields;

        /**
         * The id is assigned when the object is constructed, not by a generator, so a holder
         * returned by of() already carries the id it will be stored under.
         */
        public UUID id() {
            return id;
        }

        /**
         * The stored value as a map-shaped object. Presence - including null-ness -
         * follows the coverage bits.
         */
        public abstract Object value();
    }

    /** Summary owned value objects. */
    @Entity(name = "ind_RunSummary")
    @Immutable
    @Table(name = "ind_v_run_summary")
    public static class RunSummary extends Value {
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "options_id")
        RunSummaryOptions options;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "totals_id")
        RunSummaryTotals totals;
        @Column(name = "v_schemas")
        Long schemas;
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryHeld> held = new ArrayList<>();
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryFailedTasks> failedTasks = new ArrayList<>();
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryCoverageGaps> coverageGaps = new ArrayList<>();
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "measurements_id")
        RunSummaryMeasurements measurements;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "profiles_id")
        RunSummaryProfiles profiles;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "relationships_id")
        RunSummaryRelationships relationships;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "workers_id")
        RunSummaryWorkers workers;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "retries_id")
        RunSummaryRetries retries;
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryWarnings> warnings = new ArrayList<>();
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "progress_id")
        RunSummaryProgress progress;

        /** Builds the value object from the declared structured object, applying coverage bits. */
        public static RunSummary of(Object input) {
            // A null input yields null rather than an empty holder, so the caller decides whether
            // that field is absent or null.
            if (input == null) {
                return null;
            }
            RunSummary v = new RunSummary();
            // A non-map input fails here with ClassCastException.
            Map<String, ?> m = (Map<String, ?>) input;
            // Unknown keys are rejected before any field is read, so no partly built holder is
            // returned. The TreeSet lists the offending names alphabetically whatever the input
            // order.
            TreeSet<String> unknown = new TreeSet<>(m.keySet());
            unknown.removeAll(Set.of("options", "totals", "schemas", "held", "failedTasks", "coverageGaps", "measurements", "profiles", "relationships", "workers", "retries", "warnings", "progress"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            // Every field goes through the same three checks. An absent key sets neither bit, an
            // explicit null sets both bits, and a value sets only the present bit. For example,
            // {"options": null, "schemas": 3} gives presentFields 5 (1|4) and nullFields 1.
            if (m.containsKey("options")) {
                // Each field owns one bit, in declaration order, and the masks are stored in rows.
                // The bits must match value() and must never be renumbered once data exists. The
                // next free bit here is 8192, and a long limits a holder to 64 fields.
                v.presentFields |= 1L;
            }
            if (m.containsKey("options") && m.get("options") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("options") != null) {
                v.options = RunSummaryOptions.of(m.get("options"));
            }
            if (m.containsKey("totals")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("totals") && m.get("totals") == null) {
                v.nullFields |= 2L;
            }
            if (m.get("totals") != null) {
                v.totals = RunSummaryTotals.of(m.get("totals"));
            }
            if (m.containsKey("schemas")) {
                v.presentFields |= 4L;
            }
            if (m.containsKey("schemas") && m.get("schemas") == null) {
                v.nullFields |= 4L;
            }
            if (m.get("schemas") != null) {
                // longValue narrows without checking, so 3.9 is stored as 3 and an out-of-range
                // value is not rejected. A non-number fails with ClassCastException.
                v.schemas = ((Number) m.get("schemas")).longValue();
            }
            if (m.containsKey("held")) {
                v.presentFields |= 8L;
            }
            if (m.containsKey("held") && m.get("held") == null) {
                v.nullFields |= 8L;
            }
            if (m.get("held") != null) {
                // An empty collection still sets the present bit, so value() returns an empty list
                // rather than leaving the key out. A non-collection fails with ClassCastException.
                for (Object x : (Collection<?>) m.get("held")) {
                    RunSummaryHeld item = RunSummaryHeld.of(x);
                    // The child side holds the join column for mappedBy, so without owner the
                    // child row would not be linked to this summary.
                    item.owner = v;
                    // The size before add gives positions 0, 1, 2 and so on, and @OrderBy reads
                    // that back on load.
                    item.itemOrder = v.held.size();
                    v.held.add(item);
                }
            }
            if (m.containsKey("failedTasks")) {
                v.presentFields |= 16L;
            }
            if (m.containsKey("failedTasks") && m.get("failedTasks") == null) {
                v.nullFields |= 16L;
            }
            if (m.get("failedTasks") != null) {
                for (Object x : (Collection<?>) m.get("failedTasks")) {
                    RunSummaryFailedTasks item = RunSummaryFailedTasks.of(x);
                    item.owner = v;
                    item.itemOrder = v.failedTasks.size();
                    v.failedTasks.add(item);
                }
            }
            if (m.containsKey("coverageGaps")) {
                v.presentFields |= 32L;
            }
            if (m.containsKey("coverageGaps") && m.get("coverageGaps") == null) {
                v.nullFields |= 32L;
            }
            if (m.get("coverageGaps") != null) {
                for (Object x : (Collection<?>) m.get("coverageGaps")) {
                    RunSummaryCoverageGaps item = RunSummaryCoverageGaps.of(x);
                    item.owner = v;
                    item.itemOrder = v.coverageGaps.size();
                    v.coverageGaps.add(item);
                }
            }
            if (m.containsKey("measurements")) {
                v.presentFields |= 64L;
            }
            if (m.containsKey("measurements") && m.get("measurements") == null) {
                v.nullFields |= 64L;
            }
            if (m.get("measurements") != null) {
                v.measurements = RunSummaryMeasurements.of(m.get("measurements"));
            }
            if (m.containsKey("profiles")) {
                v.presentFields |= 128L;
            }
            if (m.containsKey("profiles") && m.get("profiles") == null) {
                v.nullFields |= 128L;
            }
            if (m.get("profiles") != null) {
                v.profiles = RunSummaryProfiles.of(m.get("profiles"));
            }
            if (m.containsKey("relationships")) {
                v.presentFields |= 256L;
            }
            if (m.containsKey("relationships") && m.get("relationships") == null) {
                v.nullFields |= 256L;
            }
            if (m.get("relationships") != null) {
                v.relationships = RunSummaryRelationships.of(m.get("relationships"));
            }
            if (m.containsKey("workers")) {
                v.presentFields |= 512L;
            }
            if (m.containsKey("workers") && m.get("workers") == null) {
                v.nullFields |= 512L;
            }
            if (m.get("workers") != null) {
                v.workers = RunSummaryWorkers.of(m.get("workers"));
            }
            if (m.containsKey("retries")) {
                v.presentFields |= 1024L;
            }
            if (m.containsKey("retries") && m.get("retries") == null) {
                v.nullFields |= 1024L;
            }
            if (m.get("retries") != null) {
                v.retries = RunSummaryRetries.of(m.get("retries"));
            }
            if (m.containsKey("warnings")) {
                v.presentFields |= 2048L;
            }
            if (m.containsKey("warnings") && m.get("warnings") == null) {
                v.nullFields |= 2048L;
            }
            if (m.get("warnings") != null) {
                for (Object x : (Collection<?>) m.get("warnings")) {
                    RunSummaryWarnings item = RunSummaryWarnings.of(x);
                    item.owner = v;
                    item.itemOrder = v.warnings.size();
                    v.warnings.add(item);
                }
            }
            if (m.containsKey("progress")) {
                v.presentFields |= 4096L;
            }
            if (m.containsKey("progress") && m.get("progress") == null) {
                v.nullFields |= 4096L;
            }
            if (m.get("progress") != null) {
                v.progress = RunSummaryProgress.of(m.get("progress"));
            }
            return v;
        }

        /** projects persisted columns, honoring explicit nulls; absent fields stay absent. */
        @Override
        public Object value() {
            // LinkedHashMap emits keys in declaration order, not in the order of the original
            // input.
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            // The null bit is tested before the stored field, so an explicit null comes back as
            // null. The inner null check covers a field marked present and non-null that has no
            // child row.
            if ((presentFields & 1L) != 0L) {
                m.put("options", (nullFields & 1L) != 0L ? null : (options == null ? null : options.value()));
            }
            if ((presentFields & 2L) != 0L) {
                m.put("totals", (nullFields & 2L) != 0L ? null : (totals == null ? null : totals.value()));
            }
            if ((presentFields & 4L) != 0L) {
                m.put("schemas", (nullFields & 4L) != 0L ? null : schemas);
            }
            if ((presentFields & 8L) != 0L) {
                // toList returns an unmodifiable list, so callers cannot add to the projected
                // items.
                m.put("held", (nullFields & 8L) != 0L ? null : held.stream().map(Value::value).toList());
            }
            if ((presentFields & 16L) != 0L) {
                m.put("failedTasks", (nullFields & 16L) != 0L ? null : failedTasks.stream().map(Value::value).toList());
            }
            if ((presentFields & 32L) != 0L) {
                m.put("coverageGaps", (nullFields & 32L) != 0L ? null : coverageGaps.stream().map(Value::value).toList());
            }
            if ((presentFields & 64L) != 0L) {
                m.put("measurements", (nullFields & 64L) != 0L ? null : (measurements == null ? null : measurements.value()));
            }
            if ((presentFields & 128L) != 0L) {
                m.put("profiles", (nullFields & 128L) != 0L ? null : (profiles == null ? null : profiles.value()));
            }
            if ((presentFields & 256L) != 0L) {
                m.put("relationships", (nullFields & 256L) != 0L ? null : (relationships == null ? null : relationships.value()));
            }
            if ((presentFields & 512L) != 0L) {
                m.put("workers", (nullFields & 512L) != 0L ? null : (workers == null ? null : workers.value()));
            }
            if ((presentFields & 1024L) != 0L) {
                m.put("retries", (nullFields & 1024L) != 0L ? null : (retries == null ? null : retries.value()));
            }
            if ((presentFields & 2048L) != 0L) {
                m.put("warnings", (nullFields & 2048L) != 0L ? null : warnings.stream().map(Value::value).toList());
            }
            if ((presentFields & 4096L) != 0L) {
                m.put("progress", (nullFields & 4096L) != 0L ? null : (progress == null ? null : progress.value()));
            }
            return m;
        }
    }

    /** Summary value objects. */
    @Entity(name = "ind_RunSummaryOptions")
    @Immutable
    @Table(name = "ind_v_run_summary_options")
    public static class RunSummaryOptions extends Value {
        @Column(name = "v_exact_counts")
        Boolean exactCounts;
        @Column(name = "v_count_timeout_seconds")
        Long countTimeoutSeconds;
        @Column(name = "v_sample_rows")
        Long sampleRows;
        @Column(name = "v_sample_timeout_seconds")
        Long sampleTimeoutSeconds;
        @Column(name = "v_sample_seed")
        Long sampleSeed;
        @Column(name = "v_check_rows")
        Long checkRows;
        @Column(name = "v_check_timeout_seconds")
        Long checkTimeoutSeconds;

        /** Builds the value object from the declared structured object, applying coverage bits. */
        public static RunSummaryOptions of(Object input) {
            // A null input yields null, the same as in RunSummary.of.
            if (input == null) {
                return null;
            }
            RunSummaryOptions v = new RunSummaryOptions();
            Map<String, ?> m = (Map<String, ?>) input;
            TreeSet<String> unknown = new TreeSet<>(m.keySet());
            // These seven fields use bits 1 to 64, and the next free bit is 128.
            unknown.removeAll(Set.of("exactCounts", "countTimeoutSeconds", "sampleRows", "sampleTimeoutSeconds", "sampleSeed", "checkRows", "checkTimeoutSeconds"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("exactCounts")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("exactCounts") && m.get("exactCounts") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("exactCounts") != null) {
                // The cast is strict: only a Boolean is accepted, and a string such as "true"
                // fails with ClassCastException.
                v.exactCounts = (Boolean) m.get("exactCounts");
            }
            if (m.containsKey("countTimeoutSeconds")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("countTimeoutSeconds") && m.get("countTimeoutSeconds") == null) {
                v.nullFields |= 2L;
            }
            if (m.get("countTimeoutSeconds") != null) {
                // Same narrowing as the other numeric fields: 30.5 is stored as 30 and
                // out-of-range values are not rejected.
                v.countTimeoutSeconds = ((Number) m.get("countTimeoutSeconds")).longValue();
            }
            if (m.containsKey("sampleRows")) {
                v.presentFields |= 4L;
            }
            if (m.containsKey("sampleRows") && m.get("sampleRows") == null) {
                v.nullFields |= 4L;
            }
            if (m.get("sampleRows") != null) {
                v.sampleRows = ((Number) m.get("sampleRows")).longValue();
            }
            if (m.containsKey("sampleTimeoutSeconds")) {
                v.presentFields |= 8L;
            }
            if (m.containsKey("sampleTimeoutSeconds") && m.get("sampleTimeoutSeconds") == null) {
                v.nullFields |= 8L;
            }
            if (m.get("sampleTimeoutSeconds") != null) {
                v.sampleTimeoutSeconds = ((Number) m.get("sampleTimeoutSeconds")).longValue();
            }
            if (m.containsKey("sampleSeed")) {
                v.presentFields |= 16L;
            }
            if (m.containsKey("sampleSeed") && m.get("sampleSeed") == null) {
                v.nullFields |= 16L;
            }
            if (m.get("sampleSeed") != null) {
                v.sampleSeed = ((Number) m.get("sampleSeed")).longValue();
            }
            if (m.containsKey("checkRows")) {
                v.presentFields |= 32L;
            }
            if (m.containsKey("checkRows") && m.get("checkRows") == null) {
                v.nullFields |= 32L;
            }
            if (m.get("checkRows") != null) {
                v.checkRows = ((Number) m.get("checkRows")).longValue();
            }
            if (m.containsKey("checkTimeoutSeconds")) {
                v.presentFields |= 64L;
            }
            if (m.containsKey("checkTimeoutSeconds") && m.get("checkTimeoutSeconds") == null) {
                v.nullFields |= 64L;
            }
            if (m.get("checkTimeoutSeconds") != null) {
                v.checkTimeoutSeconds = ((Number) m.get("checkTimeoutSeconds")).longValue();
            }
            return v;
        }

        /** projects persisted columns, honoring explicit nulls; absent fields stay absent. */
        @Override
        public Object value() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            // Each key reappears only if its present bit is set, so a field left out of the input
            // stays out here.
            if ((presentFields & 1L) != 0L) {
                m.put("exactCounts", (nullFields & 1L) != 0L ? null : exactCounts);
            }
            if ((presentFields & 2L) != 0L) {
                m.put("countTimeoutSeconds", (nullFields & 2L) != 0L ? null : countTimeoutSeconds);
            }
            if ((presentFields & 4L) != 0L) {
                m.put("sampleRows", (nullFields & 4L) != 0L ? null : sampleRows);
            }
            if ((presentFields & 8L) != 0L) {
                m.put("sampleTimeoutSeconds", (nullFields & 8L) != 0L ? null : sampleTimeoutSeconds);
            }
            if ((presentFields & 16L) != 0L) {
                m.put("sampleSeed", (nullFields & 16L) != 0L ? null : sampleSeed);
            }
            if ((presentFields & 32L) != 0L) {
                m.put("checkRows", (nullFields & 32L) != 0L ? null : checkRows);
            }
            if ((presentFields & 64L) != 0L) {
                m.put("checkTimeoutSeconds", (nullFields & 64L) != 0L ? null : checkTimeoutSeconds);
            }
            return m;
        }
    }

    /** Summary value objects. */
    @Entity(name = "ind_RunSummaryTotals")
    @Immutable
    @Table(name = "ind_v_run_summary_totals")
    public static class RunSummaryTotals extends Value {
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

        /** Builds the value object from the declared structured object, applying coverage bits. */
        public static RunSummaryTotals of(Object input) {
            if (input == null) {
                return null;
            }
            RunSummaryTotals v = new RunSummaryTotals();
            // A non-map input fails here with ClassCastException, before the unknown-key check.
            Map<String, ?> m = (Map<String, ?>) input;
            TreeSet<String> unknown = new TreeSet<>(m.keySet());
            // These seven counters use bits 1 to 64. For example, {"added": 2, "removed": null}
            // gives presentFields 5, nullFields 4, and value() returns {added=2, removed=null}.
            unknown.removeAll(Set.of("added", "modified", "removed", "notObserved", "outOfScope", "readded", "unchanged"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("added")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("added") && m.get("added") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("added") != null) {
                // Any Number is accepted and narrowed to long, so 2.0 and 2 are stored alike.
                v.added = ((Number) m.get("added")).longValue();
            }
            if (m.containsKey("modified")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("modified") && m.get("modified") == null) {
                v.nullFields |= 2L;
            }
            if (m.get("modified") != null) {
                v.modified = ((Number) m.get("modified")).longValue();
            }
            if (m.containsKey("removed")) {
                v.presentFields |= 4L;
            }
            if (m.containsKey("removed") && m.get("removed") == null) {
                v.nullFields |= 4L;
            }
            if (m.get("removed") != null) {
                v.removed = ((Number) m.get("removed")).longValue();
            }
            if (m.containsKey("notObserved")) {
                v.presentFields |= 8L;
            }
            if (m.containsKey("notObserved") && m.get("notObserved") == null) {
                v.nullFields |= 8L;
            }
            if (m.get("notObserved") != null) {
                v.notObserved = ((Number) m.get("notObserved")).longValue();
            }
            if (m.containsKey("outOfScope")) {
                v.presentFields |= 16L;
            }
            if (m.containsKey("outOfScope") && m.get("outOfScope") == null) {
                v.nullFields |= 16L;
            }
            if (m.get("outOfScope") != null) {
                v.outOfScope = ((Number) m.get("outOfScope")).longValue();
            }
            if (m.containsKey("readded")) {
                v.presentFields |= 32L;
            }
            if (m.containsKey("readded") && m.get("readded") == null) {
                v.nullFields |= 32L;
            }
            if (m.get("readded") != null) {
                v.readded = ((Number) m.get("readded")).longValue();
            }
            if (m.containsKey("unchanged")) {
                v.presentFields |= 64L;
            }
            if (m.containsKey("unchanged") && m.get("unchanged") == null) {
                v.nullFields |= 64L;
            }
            if (m.get("unchanged") != null) {
                v.unchanged = ((Number) m.get("unchanged")).longValue();
            }
            return v;
        }

        /** projects persisted columns, honoring explicit nulls; absent fields stay absent. */
        @Override
        public Object value() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            // Explicit nulls and absent keys stay distinct: a null bit yields a null entry, and a
            // missing present bit yields no entry at all.
            if ((presentFields & 1L) != 0L) {
                m.put("added", (nullFields & 1L) != 0L ? null : added);
            }
            if ((presentFields & 2L) != 0L) {
                m.put("modified", (nullFields & 2L) != 0L ? null : modified);
            }
            if ((presentFields & 4L) != 0L) {
                m.put("removed", (nullFields & 4L) != 0L ? null : removed);
            }
            if ((presentFields & 8L) != 0L) {
                m.put("notObserved", (nullFields & 8L) != 0L ? null : notObserved);
            }
            if ((presentFields & 16L) != 0L) {
                m.put("outOfScope", (nullFields & 16L) != 0L ? null : outOfScope);
            }
            if ((presentFields & 32L) != 0L) {
                m.put("readded", (nullFields & 32L) != 0L ? null : readded);
            }
            if ((presentFields & 64L) != 0L) {
                m.put("unchanged", (nullFields & 64L) != 0L ? null : unchanged);
            }
            return m;
        }
    }

}
