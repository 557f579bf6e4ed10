/*
 * Plans relationship inference for a source and verifies the planned key and link candidates one
 * table at a time. Planning checks a heap estimate first, then reads catalog structure, profiles
 * and, when the value store is enabled, numeric ranges and type-column top values. It runs
 * inference on that snapshot and wraps the result in a RelationshipPlan. Verification sends each
 * planned check to the scanner and turns the counts into Evidence, which it tallies. It then
 * reconciles accepted constraints against the stored inferred ones, and inside the catalog apply
 * callback writes measurements under the final ids and versions. Stage progress goes through a
 * Stages wrapper that logs stage timing and heap use.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.engine.CatalogObject;
import com.torneren.tdp.indexer.engine.IdGenerator;
import com.torneren.tdp.indexer.engine.InferredConstraint;
import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.engine.Measurement;
import com.torneren.tdp.indexer.engine.ReconcileOptions;
import com.torneren.tdp.indexer.engine.ReconcilePlan;
import com.torneren.tdp.indexer.engine.Reconciler;
import com.torneren.tdp.indexer.inference.CheckPlanner;
import com.torneren.tdp.indexer.inference.Inference;
import com.torneren.tdp.indexer.inference.InferenceResult;
import com.torneren.tdp.indexer.inference.InferenceSettings;
import com.torneren.tdp.indexer.inference.KeySource;
import com.torneren.tdp.indexer.inference.Reason;
import com.torneren.tdp.indexer.inference.check.CheckStatus;
import com.torneren.tdp.indexer.inference.check.KeyCheckResult;
import com.torneren.tdp.indexer.inference.check.LinkCheckResult;
import com.torneren.tdp.indexer.inference.check.SampleMethod;
import com.torneren.tdp.indexer.inference.check.SampleSpec;
import com.torneren.tdp.indexer.inference.evidence.Evidence;
import com.torneren.tdp.indexer.inference.evidence.EvidenceEvaluator;
import com.torneren.tdp.indexer.inference.evidence.Verdict;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.check.KeyCheckCounts;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;
import com.torneren.tdp.indexer.spi.scan.NameRules;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.store.CatalogStore;
import com.torneren.tdp.indexer.store.MeasurementStore;
import com.torneren.tdp.indexer.store.RelationshipStore;
import com.torneren.tdp.indexer.store.StoreException;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.StepKey;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Infers and verifies table relationships using a fixed engine sample.
 *
 * <p>Planning reads catalog structure, profiles and value ranges, then runs inference,
 * reporting progress at every stage change and at most once per second within a stage.
 * Key and link verification check one table's candidates and write the accepted ones
 * together with their measurements.</p>
 */
@Component
public class Relationships {

    private static final Logger LOG = LoggerFactory.getLogger(Relationships.class);

    /**
     * Binary mebibyte, used for log sizes, the 8 MiB planning headroom and rounding the required
     * heap up.
     */
    private static final long MIB = 1024L * 1024L;

    /** Planning heap budget per selected column. */
    private static final long BYTES_PER_COLUMN = 4096;

    private final RelationshipStore store;
    private final CatalogStore catalog;
    private final MeasurementStore measurements;
    /**
     * Stored profile values; when not enabled, planning skips the range and top-value reads and
     * records the value state as DISABLED.
     */
    private final com.torneren.tdp.indexer.store.ValueStore values;
    private final RelationshipSettings settings;
    /**
     * Built once and reused for every table write; new object ids come from the uuidV7 generator
     * passed here.
     */
    private final Reconciler reconciler =
            new Reconciler(IdGenerator.uuidV7());
    /**
     * Turns key and link check results into Evidence with a verdict and reasons.
     */
    private final EvidenceEvaluator evaluator = EvidenceEvaluator.withDefaults();

    public Relationships(
            RelationshipStore store,
            CatalogStore catalog,
            MeasurementStore measurements,
            com.torneren.tdp.indexer.store.ValueStore values,
            RelationshipSettings settings) {
        this.store = store;
        this.catalog = catalog;
        this.measurements = measurements;
        this.values = values;
        this.settings = settings;
    }

    /**
     * Fixed statistical sample request: always the engine sample method, with the
     * configured row bound (at least one row) and timeout.
     */
    SampleSpec sample() {
        // A configured row bound of zero or below becomes 1, so the sample always requests at
        // least one row.
        return new SampleSpec(SampleMethod.ENGINE_SAMPLE, Math.max(1, settings.checkRows()),
                settings.checkTimeout());
    }

    /** The relationship-validation settings, by name. */
    public Map<String, Object> options() {
        // Insertion order is kept, so checkRows always comes before checkTimeoutSeconds in the
        // result.
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("checkRows", settings.checkRows());
        options.put("checkTimeoutSeconds", settings.checkTimeout().toSeconds());
        return options;
    }

    public RelationshipPlan plan(
            UUID sourceId, NameRules names) {
        // Whole-scope planning with the silent hooks of the overload below.
        return plan(sourceId, names, ScanScope.all());
    }

    public RelationshipPlan plan(
            UUID sourceId, NameRules names, ScanScope scope) {
        // Silent hooks: the run supplier returns null, so value reads are not limited to any runs;
        // reports are dropped; the memory-low callback does nothing.
        return plan(sourceId, names, scope, () -> null, (stage, done, total) -> {},
                () -> {});
    }

    /**
     * The stages that read the planning inputs, in order. Inference reports its own
     * stages once it starts.
     */
    private enum ReadStage { READING_STRUCTURE, READING_PROFILES, READING_VALUE_RANGES }

    /** A planning stage progress observer. */
    @FunctionalInterface
    interface Progress {
        /**
         * Every call made by this class passes a null total; done is a row or item count within
         * the stage.
         */
        void report(Enum<?> stage, long done, Long total);
    }

    /**
     * Steps run in a fixed order: first stage report, heap check, input read, inference, plan
     * build, final report, finish. The heap check can throw IndexerException before any snapshot
     * data is read.
     */
    RelationshipPlan plan(
            UUID sourceId, NameRules names, ScanScope scope, Supplier<Set<UUID>> valueRuns,
            Progress listener, Runnable memoryLow) {
        Stages progress = new Stages(listener, memoryLow);
        // Opening the structure stage before the heap check starts its timer, so the check's
        // column count query is included in that stage's logged time.
        progress.report(ReadStage.READING_STRUCTURE, 0, null);
        checkHeap(sourceId, scope);
        PreparedInputs inputs = readInputs(sourceId, scope, valueRuns, progress);
        RelationshipSnapshot snapshot = inputs.snapshot();
        SampleSpec spec = sample();
        // Inference is timed under RELATIONSHIPS/INFER, and its item count is key candidates plus
        // link candidates.
        InferenceResult result = MetricScope.step(StepKey.of("RELATIONSHIPS", "INFER")).measure(timer -> {
            InferenceResult inferred = new Inference(
                    InferenceSettings.defaults(), new CheckPlanner(spec, spec))
                    .run(snapshot.snapshot, progress::report);
            timer.items(inferred.keys().size() + inferred.links().size());
            return inferred;
        });
        RelationshipPlan plan = RelationshipPlan.of(snapshot, result, spec, names);
        // One of DISABLED, READ or FAILED, as set in readInputs.
        plan.valueState = inputs.valueState();
        // A last report under PLANNING_CHECKS carries the candidate total, and finish then logs
        // that stage, because otherwise a stage is only logged when the next one begins.
        progress.report(Inference.Stage.PLANNING_CHECKS, result.keys().size()
                + result.links().size(), null);
        progress.finish();
        LOG.info("event=relationships_planned tables={} columns={} key_candidates={}"
                        + " link_candidates={} key_tables={} link_tables={} values={}",
                result.stats().tables(), result.stats().columns(), result.keys().size(),
                result.links().size(), plan.keys.size(), plan.links.size(),
                plan.valueState);
        return plan;
    }

    private record PreparedInputs(RelationshipSnapshot snapshot, String valueState) {}

    /**
     * Reads catalog inputs with per-row progress for the structure and profile stages, then reads
     * value data. A StoreException during the value read is logged and sets the state to FAILED,
     * but planning goes on. The range and type maps may already hold entries read before the
     * failure, and they are still passed into the snapshot.
     */
    private PreparedInputs readInputs(UUID sourceId, ScanScope scope,
                                      Supplier<Set<UUID>> valueRuns, Stages progress) {
        RelationshipStore.Inputs inputs = MetricScope.step(StepKey.of(
                "RELATIONSHIPS", "READ_CATALOG")).measure(timer -> {
            RelationshipStore.Inputs read = store.inputs(sourceId, scope,
                    rows -> progress.report(ReadStage.READING_STRUCTURE, rows, null),
                    rows -> progress.report(ReadStage.READING_PROFILES, rows, null));
            timer.items(read.tables().size());
            return read;
        });
        progress.report(ReadStage.READING_VALUE_RANGES, 0, null);
        HashMap<UUID, RelationshipSnapshot.Range> ranges = new HashMap<>();
        HashMap<UUID, List<String>> typeValues = new HashMap<>();
        String valueState = "DISABLED";
        if (values.enabled()) {
            try {
                MetricScope.step(StepKey.of("RELATIONSHIPS", "READ_VALUES")).measure(timer -> {
                    // The run supplier is only called when values are enabled; a null set means
                    // every profile's run is read.
                    readValues(inputs, ranges, typeValues, valueRuns.get(),
                            rows -> progress.report(ReadStage.READING_VALUE_RANGES, rows, null));
                    return null;
                });
                valueState = "READ";
            } catch (StoreException e) {
                valueState = "FAILED";
                LOG.warn("event=relationship_values_failed code={}", e.code());
            }
        }
        return new PreparedInputs(RelationshipSnapshot.of(inputs, ranges, typeValues), valueState);
    }

    /**
     * Refuses planning before the snapshot is read when the estimated heap need (heap
     * used after the last collection, fixed headroom and a per-column budget) exceeds
     * the maximum heap, reporting the required size.
     */
    private void checkHeap(UUID sourceId, ScanScope scope) {
        // Columns counted here come from the same source and scope as the later read; with zero
        // columns no budget is checked.
        long columns = store.activeColumns(sourceId, scope);
        if (columns == 0) return;
        long used = 0;
        // Only heap pools are summed. For each pool, usage after its last collection is preferred,
        // and current usage is used when the pool reports none.
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP) continue;
            MemoryUsage collected = pool.getCollectionUsage();
            used += (collected == null ? pool.getUsage() : collected).getUsed();
        }
        // Example: 100 MiB used and 10,000 columns give 100 MiB + 8 MiB + 40,960,000 bytes (about
        // 39.06 MiB), so about 147.06 MiB. Against a 128 MiB max heap this throws, with 148 MiB
        // reported.
        long estimate = used + 8 * MIB + columns * BYTES_PER_COLUMN;
        long max = Runtime.getRuntime().maxMemory();
        if (estimate <= max) return;
        // Rounds up to whole MiB, so 147.06 MiB is reported as 148.
        long requiredMiB = (estimate + MIB - 1) / MIB;
        LOG.error("event=relationship_heap_budget columns={} needed_mb={} heap_max_mb={}",
                columns, requiredMiB, max / MIB);
        throw new IndexerException("OUT_OF_MEMORY",
                "Relationship planning needs about " + requiredMiB
                        + " MiB of Indexer heap");
    }

    /** Stage boundaries and sampled memory use, visible in the log. */
    private static final class Stages {

        /**
         * Receives forwarded reports; a stage's first report always reaches it, later reports at
         * most once per second.
         */
        private final Progress listener;
        private final Runnable memoryLow;
        /**
         * Current stage, null until the first report; finish does nothing while it is null.
         */
        private Enum<?> stage;
        private long started;
        /**
         * Time of the last report forwarded to the listener, used for the one-second throttle.
         */
        private long written;
        /**
         * Last done value seen, forwarded or not, so finish logs the latest count.
         */
        private long rows;
        /**
         * Set once the memory warning fires, so the warning and memoryLow run at most once per
         * Stages instance.
         */
        private boolean warned;

        Stages(Progress listener, Runnable memoryLow) {
            this.listener = listener;
            this.memoryLow = memoryLow;
        }

        /**
         * A new stage finishes the previous one and is forwarded at once. Within a stage, a report
         * is forwarded only when a second or more has passed since the last forwarded one.
         * Example: reports at 0.2 s, 0.7 s and 1.1 s after the stage began forward only the 1.1 s
         * one. rows is updated on every call.
         */
        void report(Enum<?> next, long done, Long total) {
            long now = System.nanoTime();
            if (stage != next) {
                finish();
                stage = next;
                started = now;
                written = now;
                listener.report(next, done, total);
            } else if (now - written >= 1_000_000_000L) {
                written = now;
                listener.report(next, done, total);
            }
            rows = done;
        }

        /**
         * Logs the current stage's elapsed milliseconds and last row count. Heap is sampled only
         * here, at stage ends: used memory above 85% of max (about 870.4 MiB of a 1024 MiB heap)
         * triggers the one-time warning and callback.
         */
        void finish() {
            if (stage == null) {
                return;
            }
            LOG.info("event=relationships_stage stage={} ms={} rows={}", stage,
                    (System.nanoTime() - started) / 1_000_000, rows);
            Runtime runtime = Runtime.getRuntime();
            long used = runtime.totalMemory() - runtime.freeMemory();
            if (!warned && used > runtime.maxMemory() * 0.85) {
                warned = true;
                LOG.warn("event=memory_low stage={} used_mb={} heap_max_mb={}", stage,
                        used / MIB, runtime.maxMemory() / MIB);
                memoryLow.run();
            }
        }
    }

    /**
     * Reads numeric min/max ranges and the top values of type-like columns. A non-null
     * run set limits both reads to the profiles of those runs.
     */
    private void readValues(RelationshipStore.Inputs inputs,
                            Map<UUID, RelationshipSnapshot.Range> ranges,
                            Map<UUID, List<String>> typeValues, Set<UUID> valueRuns,
                            LongConsumer progress) {
        // One counter spans both read loops, so progress rises steadily: every 256th value is
        // reported, plus a final report with the total.
        long rows = 0;
        // Column names by id, needed for the type-column test on each profile.
        HashMap<UUID, String> names = new HashMap<>();
        inputs.columns().forEach(c -> names.put(c.id(), c.name()));
        HashMap<UUID, List<UUID>> numericByRun = new HashMap<>();
        HashMap<UUID, List<UUID>> typesByRun = new HashMap<>();
        for (RelationshipStore.ColumnProfileRow profile : inputs.profiles().values()) {
            // With a run set given, profiles of other runs contribute neither ranges nor top
            // values.
            if (valueRuns != null && !valueRuns.contains(profile.runId())) {
                continue;
            }
            // A null numeric flag counts as not numeric.
            if (Boolean.TRUE.equals(profile.numeric())) {
                numericByRun.computeIfAbsent(profile.runId(), r -> new ArrayList<>())
                        .add(profile.columnId());
            }
            String name = names.get(profile.columnId());
            if (name != null && RelationshipSnapshot.typeColumn(name)) {
                typesByRun.computeIfAbsent(profile.runId(), r -> new ArrayList<>())
                        .add(profile.columnId());
            }
        }
        // One read per run fetches both MIN and MAX values for all of that run's numeric columns.
        for (Map.Entry<UUID, List<UUID>> entry : numericByRun.entrySet()) {
            HashMap<UUID, BigDecimal> min = new HashMap<>();
            HashMap<UUID, BigDecimal> max = new HashMap<>();
            for (com.torneren.tdp.indexer.store.ValueStore.StoredValue value
                    : values.read(entry.getKey(), entry.getValue(), List.of("MIN", "MAX"))) {
                if (++rows % 256 == 0) progress.accept(rows);
                BigDecimal number = number(value.text());
                // Null or unparsable text is dropped, which leaves that side of the range missing.
                if (number == null) continue;
                (value.kind().equals("MIN") ? min : max).put(value.columnId(), number);
            }
            // A range is stored only when both ends parsed; MIN "5" with MAX "abc" gives no range
            // for that column.
            for (UUID column : entry.getValue()) {
                if (min.containsKey(column) && max.containsKey(column)) {
                    ranges.put(column, new RelationshipSnapshot.Range(min.get(column),
                            max.get(column)));
                }
            }
        }
        for (Map.Entry<UUID, List<UUID>> entry : typesByRun.entrySet()) {
            for (com.torneren.tdp.indexer.store.ValueStore.StoredValue value
                    : values.read(entry.getKey(), entry.getValue(), List.of("TOP"))) {
                if (++rows % 256 == 0) progress.accept(rows);
                // Null and truncated values are left out; values from several runs for the same
                // column go into one list.
                if (value.text() != null && !value.truncated()) {
                    typeValues.computeIfAbsent(value.columnId(), c -> new ArrayList<>())
                            .add(value.text());
                }
            }
        }
        progress.accept(rows);
    }

    /**
     * Parses after stripping whitespace, so " 42 " yields 42 and "1e3" yields 1E+3; null or
     * unparsable text yields null.
     */
    private static BigDecimal number(String text) {
        if (text == null) return null;
        try {
            return new BigDecimal(text.strip());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One verified relationship ready to write: the identity and its measurements. */
    private record Outcome(InferredConstraint constraint, List<Measurement> rows) {}

    /** The per-table result counters the summary reports. */
    private static final class Tally {
        /**
         * KEY or LINK, copied into the summary and the verification log.
         */
        final String kind;
        /**
         * Candidates sent to a check, failed checks included; skipped candidates are not counted
         * here.
         */
        int checked;
        /**
         * Checked candidates that already had an existing catalog constraint.
         */
        int rechecked;
        /**
         * TreeMaps keep keys sorted, so summary maps list verdicts, reasons and statuses in a
         * stable order.
         */
        final Map<String, Long> verdicts = new TreeMap<>();
        /**
         * Verdict name to reason name to count; accepted checks add no reasons.
         */
        final Map<String, Map<String, Long>> reasons = new TreeMap<>();
        final Map<String, Long> skipped = new TreeMap<>();
        final Map<String, Long> checks = new TreeMap<>();

        Tally(String kind) {
            this.kind = kind;
        }

        /** A candidate that was never checked, and why it never entered the check. */
        void skip(String reason) {
            // A skip counts as an UNDECIDED verdict with the skip reason as its reason, so verdict
            // totals cover skipped and checked candidates alike.
            skipped.merge(reason, 1L, Long::sum);
            verdicts.merge(Verdict.UNDECIDED.name(), 1L, Long::sum);
            reasons.computeIfAbsent(Verdict.UNDECIDED.name(), v -> new TreeMap<>())
                    .merge(reason, 1L, Long::sum);
        }

        /**
         * Counts the check status and verdict. Reasons are recorded only for verdicts other than
         * ACCEPT.
         */
        void check(String status, Evidence evidence, boolean existing) {
            checked++;
            if (existing) rechecked++;
            checks.merge(status, 1L, Long::sum);
            verdicts.merge(evidence.verdict().name(), 1L, Long::sum);
            if (evidence.verdict() != Verdict.ACCEPT) {
                for (Reason reason : evidence.reasons()) {
                    reasons.computeIfAbsent(evidence.verdict().name(), v -> new TreeMap<>())
                            .merge(reason.name(), 1L, Long::sum);
                }
            }
        }

        /**
         * Combines the tally with the reconcile write counts and the number of measurement rows
         * actually written for the table.
         */
        Map<String, Object> summary(String schema, String table, ReconcilePlan.Summary written,
                                    int measured) {
            LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
            summary.put("schema", schema);
            summary.put("table", table);
            summary.put("kind", kind);
            summary.put("checked", checked);
            summary.put("rechecked", rechecked);
            summary.put("verdicts", verdicts);
            summary.put("reasons", reasons);
            summary.put("skipped", skipped);
            summary.put("checks", checks);
            summary.put("added", written.added());
            summary.put("readded", written.readded());
            summary.put("modified", written.modified());
            summary.put("unchanged", written.unchanged());
            summary.put("measurements", measured);
            return summary;
        }
    }

    /** Verifies one table's key candidates, then writes the result. */
    public Map<String, Object> verifyKeys(
            Scanner scanner,
            ScanSession session,
            UUID sourceId,
            UUID runId,
            RelationshipPlan plan,
            UUID tableId,
            long seed,
            ReconcileOptions options,
            Consumer<Map<String, Object>> complete) {
        // Each key work of the table is checked in plan order; a table with no work gives an empty
        // tally and still reconciles. A scanner failure becomes a FAILED result that is still
        // evaluated and tallied, but it produces no measurements.
        RelationshipSnapshot.Checks snapshot = plan.checks;
        Tally tally = new Tally("KEY");
        ArrayList<InferredConstraint> accepted = new ArrayList<>();
        ArrayList<Outcome> outcomes = new ArrayList<>();
        for (RelationshipPlan.KeyWork work : plan.keys.getOrDefault(tableId, List.of())) {
            KeyCheckCounts counts;
            try {
                counts = scanner.checkKey(session, RelationshipChecks.keyRequest(
                        snapshot, work.spec(), seed));
            } catch (ScannerException e) {
                LOG.warn("event=check_failed kind=KEY table={} code={}",
                        snapshot.tables().get(tableId).name(), e.code());
                counts = null;
            }
            KeyCheckResult result = counts == null
                    ? KeyCheckResult.failed(CheckStatus.FAILED)
                    : RelationshipChecks.keyResult(counts, snapshot.rowCounts().get(tableId));
            Evidence evidence = evaluator.evaluateKey(result);
            tally.check(result.status().name(), evidence, work.existing() != null);
            if (evidence.verdict() == Verdict.ACCEPT) {
                accepted.add(work.constraint());
            }
            // Measurements are kept for accepted candidates and for candidates the
            // catalog already holds; other rejected candidates only count in the tally.
            if (counts != null && (evidence.verdict() == Verdict.ACCEPT
                    || work.existing() != null)) {
                // Works without a candidate record a null score.
                Double score = work.candidate() == null ? null : work.candidate().score();
                // The identity and version here are replaced in write by the stored id and version
                // found by natural key.
                outcomes.add(new Outcome(work.constraint(),
                        RelationshipChecks.keyMeasurements(
                                new UUID(0, 0), 0, counts, result, evidence, seed, score)));
            }
        }
        // Keys have no declared-constraint measurements, hence the empty list.
        return write(sourceId, runId, snapshot, tableId, tally, accepted, outcomes,
                List.of(), options, complete);
    }

    /** Verifies one table's link candidates, then writes the result. */
    public Map<String, Object> verifyLinks(
            Scanner scanner,
            ScanSession session,
            UUID sourceId,
            UUID runId,
            RelationshipPlan plan,
            UUID tableId,
            long seed,
            ReconcileOptions options,
            Consumer<Map<String, Object>> complete) {
        RelationshipSnapshot.Checks snapshot = plan.checks;
        Tally tally = new Tally("LINK");
        ArrayList<InferredConstraint> accepted = new ArrayList<>();
        ArrayList<Outcome> outcomes = new ArrayList<>();
        ArrayList<Measurement> declaredMeasurements = new ArrayList<>();
        // Groups already claimed by an accepted link in this call; order of the planned works
        // decides which link claims first.
        HashSet<String> acceptedGroups = new HashSet<>();
        // Stored inferred objects per parent table, so each parent table is read from the catalog
        // at most once per call.
        HashMap<UUID, List<CatalogObject>> parentKeys = new HashMap<>();
        for (RelationshipPlan.LinkWork work : plan.links.getOrDefault(tableId, List.of())) {
            // Works the plan marked as skipped are counted with the plan's reason and never
            // checked.
            if (work.skip() != null) {
                tally.skip(work.skip());
                continue;
            }
            // Only new candidates are skipped for a claimed group; works with an existing
            // constraint are still checked.
            if (work.existing() == null && acceptedGroups.contains(work.group())) {
                tally.skip("LOWER_RANK");
                continue;
            }
            UUID keyId;
            // The referenced key comes from the existing constraint, from an accepted inferred
            // parent key, or from the declared key id in the candidate.
            if (work.candidate() == null) {
                // An existing constraint keeps its referenced key.
                keyId = work.existing().referencedKeyId();
            } else if (work.candidate().parent().source() == KeySource.CANDIDATE) {
                RelationshipPlan.ParentKey key = plan.parents.get(work.candidate().parent().keyId());
                // An inferred parent key counts only when the catalog holds it as an active
                // inferred object. Otherwise a new candidate is skipped, while an existing one is
                // checked with a null key id.
                keyId = key == null ? null : inferredKey(parentKeys, key);
                if (keyId == null && work.existing() == null) {
                    tally.skip("PARENT_KEY_NOT_ACCEPTED");
                    continue;
                }
            } else {
                keyId = UUID.fromString(work.candidate().parent().keyId());
            }
            LinkCheckCounts counts;
            try {
                counts = scanner.checkLink(session, RelationshipChecks.linkRequest(
                        snapshot, work.spec(), seed));
            } catch (ScannerException e) {
                LOG.warn("event=check_failed kind=LINK table={} code={}",
                        snapshot.tables().get(tableId).name(), e.code());
                counts = null;
            }
            // Link results are judged against the parent table's row count, not the child's.
            UUID parentTable = UUID.fromString(work.spec().parentTableId());
            LinkCheckResult result = counts == null
                    ? LinkCheckResult.failed(CheckStatus.FAILED)
                    : RelationshipChecks.linkResult(counts, snapshot.rowCounts().get(parentTable));
            // Works without a candidate are judged from the check result alone.
            Evidence evidence = work.candidate() == null
                    ? evaluator.evaluateLink(result)
                    : evaluator.evaluateLink(work.candidate(), result);
            tally.check(result.status().name(), evidence, work.existing() != null);
            // Declared constraints never enter the accepted list, so they neither claim a group
            // nor reach reconciliation.
            if (work.existing() != null && !work.existing().inferred()) {
                // A declared constraint is not reconciled: its check is only recorded
                // as measurements under its own identity.
                if (counts == null) {
                    // A failed check still yields measurement rows, built from UNSUPPORTED counts
                    // with CHECK_FAILED.
                    counts = LinkCheckCounts.without(
                            com.torneren.tdp.indexer.spi.check.CheckStatus.UNSUPPORTED,
                            null, "CHECK_FAILED");
                }
                declaredMeasurements.addAll(RelationshipChecks.linkMeasurements(
                        work.existing().id(), work.existing().version(), counts, result,
                        evidence, seed, null));
                continue;
            }
            // The planned constraint is copied with the resolved key id, which may be null for an
            // existing link whose parent key was not found.
            InferredConstraint constraint = withKey(work.constraint(), keyId);
            // An accepted link claims its group; later new candidates of the group are skipped.
            if (evidence.verdict() == Verdict.ACCEPT) {
                accepted.add(constraint);
                acceptedGroups.add(work.group());
            }
            if (counts != null && (evidence.verdict() == Verdict.ACCEPT
                    || work.existing() != null)) {
                Double score = work.candidate() == null ? null : work.candidate().score();
                outcomes.add(new Outcome(constraint,
                        RelationshipChecks.linkMeasurements(
                                new UUID(0, 0), 0, counts, result, evidence, seed, score)));
            }
        }
        // Declared measurements already carry their own ids and versions and are written alongside
        // the reconciled ones.
        return write(sourceId, runId, snapshot, tableId, tally, accepted, outcomes,
                declaredMeasurements, options, complete);
    }

    private UUID inferredKey(Map<UUID, List<CatalogObject>> cache,
                             RelationshipPlan.ParentKey key) {
        // Returns the first active inferred object of the parent table whose natural key matches,
        // or null when none matches.
        return cache.computeIfAbsent(key.tableId(), t -> catalog.inferred(List.of(t))).stream()
                .filter(o -> o.naturalKey().equals(key.naturalKey())
                        && o.lifecycle() == Lifecycle.ACTIVE)
                .map(CatalogObject::id)
                .findFirst().orElse(null);
    }

    private static InferredConstraint withKey(InferredConstraint c, UUID keyId) {
        // Only the referenced key id changes; all other fields are copied as they are.
        return new InferredConstraint(c.kind(), c.tableId(), c.columnIds(), c.columnNames(),
                c.referencedSchema(), c.referencedTable(), c.referencedColumnIds(),
                c.referencedColumnNames(), keyId);
    }

    private Map<String, Object> write(
            UUID sourceId,
            UUID runId,
            RelationshipSnapshot.Checks snapshot,
            UUID tableId,
            Tally tally,
            List<InferredConstraint> accepted,
            List<Outcome> outcomes,
            List<Measurement> declaredMeasurements,
            ReconcileOptions options,
            Consumer<Map<String, Object>> complete) {
        // The same name rules give the natural keys used to match outcomes to written ids.
        NameRules names = options.nameRules();
        // Only stored relationships whose columns all lie in the checked scope take
        // part in reconciliation.
        List<CatalogObject> stored = catalog.inferred(List.of(tableId)).stream()
                .filter(o -> o.members().constraintColumns().stream()
                        .allMatch(m -> m.columnId() != null
                                && snapshot.scopeColumns().contains(m.columnId())
                                && (m.referencedColumnId() == null
                                || snapshot.scopeColumns().contains(m.referencedColumnId()))))
                .toList();
        // Stored objects outside the scope are left out, so reconciliation cannot alter
        // constraints the checks never covered.
        ReconcilePlan plan = reconciler.reconcileInferred(stored, accepted, options);
        RelationshipStore.TableRow table = snapshot.tables().get(tableId);
        LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
        // Measurements are matched and written inside the apply callback, after the plan's writes
        // are known, and complete receives the summary from there.
        catalog.apply(sourceId, runId, plan, () -> {
            HashMap<String, UUID> ids = new HashMap<>();
            for (CatalogObject object : stored) {
                // An object whose lifecycle isPresent() is false does not replace an id already
                // mapped to the same natural key.
                if (!object.lifecycle().isPresent() && ids.containsKey(object.naturalKey())) {
                    continue;
                }
                ids.put(object.naturalKey(), object.id());
            }
            // Reconcile writes take precedence, so a natural key written in this plan maps to its
            // written id.
            for (ReconcilePlan.ObjectWrite w : plan.writes()) {
                ids.put(w.naturalKey(), w.id());
            }
            // Versions are read for every mapped id; an outcome whose id or version is missing is
            // dropped.
            Map<UUID, Long> versions = store.versions(ids.values());
            ArrayList<Measurement> rows = new ArrayList<>(declaredMeasurements);
            for (Outcome outcome : outcomes) {
                UUID id = ids.get(outcome.constraint().naturalKey(names));
                if (id == null || versions.get(id) == null) continue;
                for (Measurement m : outcome.rows()) {
                    // Each measurement is rebuilt under the stored id and version with all its
                    // other fields kept.
                    rows.add(new Measurement(id, versions.get(id), m.metric(), m.method(),
                            m.status(), m.value(), m.denominator(), m.unit(), m.measuredAt(),
                            m.statsAsOf(), m.detail()));
                }
            }
            summary.putAll(tally.summary(table.schema(), table.name(), plan.summary(),
                    rows.size()));
            // With no rows the summary is completed at once; otherwise only after the measurement
            // write calls back.
            if (rows.isEmpty()) {
                complete.accept(summary);
            } else {
                measurements.write(runId, rows, written -> complete.accept(summary));
            }
        });
        // Logged after apply returns; accepted counts only inferred constraints, not declared
        // ones.
        LOG.info("event=table_verified kind={} schema={} table={} checked={} accepted={}"
                        + " added={} readded={}",
                tally.kind, table.schema(), table.name(), tally.checked, accepted.size(),
                plan.summary().added(), plan.summary().readded());
        return summary;
    }
}
