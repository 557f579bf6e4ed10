/*
 * Runs a periodic check on one daemon thread that cleans up scan runs left behind. Runs past their
 * retention are failed. Runs whose lease has expired are either handed to a recovery job, which
 * takes them over and executes them again, or failed, depending on the settings. Runs that this
 * instance is already executing are skipped. Checking starts only once watch is called, and stop
 * ends the timer.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.ScanService;
import com.torneren.tdp.indexer.app.core.ScanSettings;
import com.torneren.tdp.indexer.store.RunStore;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.stereotype.Component;

/** Fails or resumes runs whose lease expired, and fails runs past their retention. */
@Component
@ConditionalOnWebApplication
class InterruptedRuns {

    private static final Logger LOG = LoggerFactory.getLogger(InterruptedRuns.class);

    private final ScanService scans;
    private final RunStore runs;
    private final ScanJobs jobs;
    private final ScanSettings settings;
    /**
     * A daemon thread, so a check that is still scheduled does not keep the JVM alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        var thread = new Thread(task, "tdp-interrupted-runs");
        thread.setDaemon(true);
        return thread;
    });

    InterruptedRuns(ScanService scans, RunStore runs, ScanJobs jobs, ScanSettings settings) {
        this.scans = scans;
        this.runs = runs;
        this.jobs = jobs;
        this.settings = settings;
    }

    void watch() {
        // No initial delay, so the first check runs at once. Each later check starts one heartbeat
        // after the previous one ends, so checks never overlap.
        timer.scheduleWithFixedDelay(this::checkExpired, 0, settings.heartbeat().toMillis(),
                TimeUnit.MILLISECONDS);
    }

    void checkExpired() {
        try {
            var now = Instant.now();
            runs.failExpiredRetention(now);
            for (var runId : runs.expired(now)) {
                // A lease can look expired while this process still runs the run; skipping those
                // runs keeps live work from being failed or taken over.
                if (scans.executes(runId)) continue;
                try {
                    if (settings.resumeInterrupted()) jobs.submitRecovery(runId, () -> recover(runId));
                    else fail(runId);
                } catch (RejectedExecutionException e) {
                    // A full recovery queue is only logged; the run is not failed.
                    LOG.warn("event=run_resume_queue_full run={}", runId);
                } catch (RuntimeException | Error e) {
                    // Catching per run means one failing run does not stop the loop over the
                    // others.
                    LOG.warn("event=run_check_failed run={} type={}", runId, e.getClass().getName());
                }
            }
        } catch (RuntimeException | Error e) {
            // Nothing may escape the task, because a scheduled task that throws is never run
            // again.
            LOG.warn("event=run_check_failed type={}", e.getClass().getName());
        }
    }

    private void recover(UUID runId) {
        try {
            // When takeOver yields nothing, the run is failed instead of executed.
            if (scans.takeOver(runId).isEmpty()) {
                fail(runId);
                return;
            }
            LOG.info("event=run_resumed_automatically run={}", runId);
        } catch (RuntimeException | Error e) {
            LOG.warn("event=run_check_failed run={} type={}", runId, e.getClass().getName());
            return;
        }
        // execute is outside the try, so its exceptions are not logged here and propagate to the
        // recovery job's executor instead.
        scans.execute(runId);
    }

    private void fail(UUID runId) {
        // Logs only when failInterrupted reports that it failed the run.
        if (runs.failInterrupted(runId)) LOG.info("event=run_interrupted run={}", runId);
    }

    @PreDestroy
    void stop() {
        // shutdownNow also tries to interrupt a check that is in progress.
        timer.shutdownNow();
    }
}
