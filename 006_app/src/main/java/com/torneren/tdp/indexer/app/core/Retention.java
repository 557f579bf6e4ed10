/*
 * Runs one retention pass and reports what it removed. It builds a plan from the stored runs and
 * the full-days setting, applies it to catalog history in batches until done or past a deadline,
 * then asks the profiler to prune stored values for each source. The combined result is written to
 * the audit log and a log line before being returned. A lock makes a second concurrent call fail
 * instead of waiting.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.store.AuditAction;
import com.torneren.tdp.indexer.store.AuditStore;
import com.torneren.tdp.indexer.store.RetentionPlan;
import com.torneren.tdp.indexer.store.RetentionSettings;
import com.torneren.tdp.indexer.store.RetentionStore;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.SourceStore;
import com.torneren.tdp.indexer.store.StoreException;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Retention {
    private static final Logger LOG = LoggerFactory.getLogger(Retention.class);

    private final RetentionStore store;
    private final RetentionSettings settings;
    private final SourceStore sources;
    private final Profiler profiler;
    private final AuditStore audit;
    /**
     * `tryLock` is used on it, so a caller that finds a pass in progress gets an error at once.
     */
    private final ReentrantLock running = new ReentrantLock();

    public Retention(RetentionStore store, RetentionSettings settings, SourceStore sources, Profiler profiler,
                     AuditStore audit) {
        this.store = store;
        this.settings = settings;
        this.sources = sources;
        this.profiler = profiler;
        this.audit = audit;
    }

    /// Outcome of a retention pass: catalog history first, then the profiler's
    /// stored values.
    public record Result(Instant startedAt, Instant finishedAt, boolean complete, int fullDays, int runs,
                         int retainedRuns, long measurements, long findings, long taskRows, String values,
                         long valueRuns, long valueRows) {

        /**
         * Leaves out both timestamps; keys keep insertion order.
         */
        Map<String, Object> toMap() {
            var map = new LinkedHashMap<String, Object>();
            map.put("complete", complete);
            map.put("fullDays", fullDays);
            map.put("runs", runs);
            map.put("retainedRuns", retainedRuns);
            map.put("measurements", measurements);
            map.put("findings", findings);
            map.put("taskRows", taskRows);
            map.put("values", values);
            map.put("valueRuns", valueRuns);
            map.put("valueRows", valueRows);
            return map;
        }
    }

    public Result apply(String actor) {
        // only one retention pass may run at a time
        if (!running.tryLock()) {
            throw new IndexerException("RETENTION_RUNNING", "Retention is already running");
        }
        try {
            Instant startedAt = Instant.now();
            // Example: a start at 10:00 with a 15-minute maximum gives a deadline of 10:15.
            Instant finishAt = startedAt.plus(settings.maxDuration());
            RetentionPlan plan = RetentionPlan.of(store.runs(), startedAt, settings.fullDays());
            // The catalog pass receives a check that reports true once the deadline has passed,
            // and its own complete flag is reported as is.
            RetentionStore.Result catalog = store.apply(plan, settings.batchSize(),
                    () -> Instant.now().isAfter(finishAt));

            // Ends as DONE, DISABLED or FAILED; value pruning is attempted only when the profiler
            // stores values.
            String values = profiler.storesValues() ? "DONE" : "DISABLED";
            long valueRuns = 0;
            long valueRows = 0;
            if (values.equals("DONE")) {
                for (SourceRecord source : sources.list()) {
                    try {
                        Map<String, Object> result = profiler.retain(source.id());
                        // A null result sets DISABLED and ends the loop, so later sources are not
                        // visited.
                        if (result == null) {
                            values = "DISABLED";
                            break;
                        }
                        // Deleted runs and rows are summed over all sources visited.
                        valueRuns += ((Number) result.get("deletedRuns")).longValue();
                        valueRows += ((Number) result.get("deletedRows")).longValue();
                    } catch (StoreException e) {
                        values = "FAILED";
                        LOG.warn("event=retention_values_failed code={}", e.code());
                    }
                }
            }

            // The finish time is taken after both passes, so it includes value pruning.
            Result result = new Result(startedAt, Instant.now(), catalog.complete(), settings.fullDays(),
                    catalog.runs(), catalog.retainedRuns(), catalog.measurements(), catalog.findings(),
                    catalog.tasks(), values, valueRuns, valueRows);
            audit.record(actor, AuditAction.RETENTION_APPLIED, null, null, null, result.toMap());
            LOG.info("event=retention_applied complete={} runs={} measurements={} findings={} task_rows={}"
                            + " values={} value_rows={}",
                    result.complete(), result.runs(), result.measurements(), result.findings(), result.taskRows(),
                    values, valueRows);
            return result;
        } finally {
            // Releasing in a finally means a failure in either pass still lets the next call run.
            running.unlock();
        }
    }
}
