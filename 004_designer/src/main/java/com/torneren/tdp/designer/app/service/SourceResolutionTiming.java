/*
 * Times the steps of one source-change resolution and logs a per-step breakdown when the
 * resolution was slow, failed or refused anything. It joins whatever metric run is current when it
 * is built, otherwise `MetricRun.NONE`. Each closed step timer or direct `record` call adds its
 * duration to a per-key total and is then passed on unchanged to that parent run. Ids, roots and
 * facts come from or go to the parent. `report` reads the totals afterwards and measures total
 * elapsed time from construction.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.api.SourceChangesApi;
import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepTimer;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Where one confirmation spends its time.
final class SourceResolutionTiming implements MetricRun {
    static final StepKey READ_FACTS = StepKey.of("RESOLUTION", "READ_FACTS");
    static final StepKey READ_CHANGES = StepKey.of("RESOLUTION", "READ_CHANGES");
    static final StepKey COLUMN_RULES = StepKey.of("RESOLUTION", "COLUMN_RULES");
    static final StepKey CHECK_SUBSETS = StepKey.of("RESOLUTION", "CHECK_SUBSETS");
    static final StepKey SAVE = StepKey.of("RESOLUTION", "SAVE");
    static final StepKey LOCK_CHANGE = StepKey.of("RESOLUTION", "LOCK_CHANGE");
    private static final StepKey INDEXER = StepKey.of("PEER", "INDEXER");
    private static final StepKey PROVISIONER = StepKey.of("PEER", "PROVISIONER");
    private static final Logger LOG = LoggerFactory.getLogger(SourceResolutionTiming.class);
    /**
     * The parent is fixed at construction, so the scope current when this object is created
     * decides where every measure is forwarded.
     */
    private final MetricRun parent = MetricScope.current().orElse(MetricRun.NONE);
    private final long started = System.nanoTime();
    /**
     * Summed nanoseconds per step key. The two PEER keys get values only if a `record` call
     * arrives with an equal key, and they read as 0 otherwise.
     */
    private final Map<StepKey, Long> nanos = new HashMap<>();

    @Override
    public StepTimer step(StepKey key) {
        // The wall-clock start is kept for the `Measure`, and the duration comes from `nanoTime`,
        // which is not affected by clock changes.
        var at = Instant.now();
        long start = System.nanoTime();
        return new StepTimer() {
            private boolean failed;
            private Long rows, items;

            public StepTimer rows(long count) {
                rows = count;
                return this;
            }

            public StepTimer items(long count) {
                items = count;
                return this;
            }

            @Override
            public StepTimer failed() {
                failed = true;
                return this;
            }

            @Override
            public void close() {
                // `rows` and `items` stay null unless set, and `failed` stays false unless
                // `failed()` was called before `close`.
                record(key, new Measure(at, System.nanoTime() - start, rows, items, failed));
            }
        };
    }

    @Override
    public void record(StepKey key, Measure measure) {
        // The key is rebuilt from domain and step so that totals group by those two parts alone. A
        // step measured twice, at 300 ms and 450 ms, totals 750 ms.
        nanos.merge(StepKey.of(key.domain(), key.step()), measure.nanos(), Long::sum);
        parent.record(key, measure);
    }

    @Override
    public UUID id() {
        return parent.id();
    }

    @Override
    public Optional<RunRef> root() {
        return parent.root();
    }

    @Override
    public void fact(MetricFact fact, long value) {
        parent.fact(fact, value);
    }

    @Override
    public void fact(MetricFact fact, String code) {
        parent.fact(fact, code);
    }

    /**
     * Closing does nothing here, so no status or error code is set on the parent through this
     * object.
     */
    @Override
    public void close(MetricStatus status, String errorCode) {
    }

    /// Logs the step breakdown only for slow, failed or partly refused resolutions.
    void report(UUID requestId, UUID sourceId,
                List<SourceChangesApi.ResolutionOutcome> results, String error) {
        // The whole resolution is measured from construction, not from the first step.
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        long refused = results.stream().filter(result -> "REFUSED".equals(result.status())).count();
        // With 850 ms, no error and no refusals, nothing is logged. With one REFUSED outcome out
        // of four, it logs confirmed=3 refused=1.
        if (elapsed < 1000 && error == null && refused == 0) return;
        LOG.info("event=source_change_resolution request_id={} source={} elapsed_ms={}"
                        + " confirmed={} refused={} error={} read_facts_ms={} read_changes_ms={}"
                        + " column_rules_ms={} check_subsets_ms={} save_ms={} lock_change_ms={}"
                        + " indexer_ms={} provisioner_ms={}",
                requestId, sourceId, elapsed, results.size() - refused, refused, error,
                millis(READ_FACTS), millis(READ_CHANGES), millis(COLUMN_RULES),
                millis(CHECK_SUBSETS), millis(SAVE), millis(LOCK_CHANGE),
                millis(INDEXER), millis(PROVISIONER));
    }

    /**
     * Truncates to whole milliseconds, so 1,999,999 ns reports as 1, and an unrecorded step
     * reports 0.
     */
    private long millis(StepKey step) {
        return TimeUnit.NANOSECONDS.toMillis(nanos.getOrDefault(step, 0L));
    }
}
