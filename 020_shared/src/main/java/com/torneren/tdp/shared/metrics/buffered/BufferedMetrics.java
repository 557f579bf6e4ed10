/*
 * Buffers metric runs in memory and writes them to a MetricStore from one daemon writer thread.
 * open and serve register runs under the registry lock, subject to caps, and wake the writer. Each
 * pass snapshots the runs, inserts new run rows, drains steps when due, rewrites changed facts,
 * finishes and removes ended runs, and marks the rest seen. Passes come from a fixed-delay
 * schedule, wake, flush and close. close runs a final pass and waits up to ten seconds. Store
 * failures are logged by type and never reach callers.
 */
package com.torneren.tdp.shared.metrics.buffered;

import com.torneren.tdp.shared.metrics.FactValue;
import com.torneren.tdp.shared.metrics.MetricCodes;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricRunStart;
import com.torneren.tdp.shared.metrics.MetricSettings;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.MetricStore;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.OpenStep;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.RunRow;
import com.torneren.tdp.shared.metrics.StepRow;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Metrics collector that buffers runs and writes them from one background thread.
 */
public final class BufferedMetrics implements Metrics {
    private static final System.Logger LOG = System.getLogger(BufferedMetrics.class.getName());
    /**
     * Cap on open runs that are not SERVE runs; served runs also sit in runs, so open subtracts
     * them before comparing.
     */
    private static final int MAX_RUNS = 1_000;
    private static final int MAX_SERVE_RUNS = 200;
    private static final String SERVE = "SERVE";

    private final String component;
    private final String version;
    private final MetricStore store;
    private final MetricSettings settings;
    private final Clock clock;
    private final ScheduledThreadPoolExecutor writer;
    /**
     * True while a wake task is queued and not yet started, so a burst of wake calls queues a
     * single pass.
     */
    private final AtomicBoolean wakePending = new AtomicBoolean();
    /**
     * Raised under the lock by open and consumed by the writer, so the limit warning is logged off
     * the caller's thread.
     */
    private final AtomicBoolean limitLogPending = new AtomicBoolean();
    /**
     * Guards runs, served, lastLimitLog and shutdown; store calls are made outside it.
     */
    private final Object registry = new Object();
    private final Map<UUID, BufferedRun> runs = new LinkedHashMap<>();
    private final Map<RunRef, BufferedRun> served = new HashMap<>();
    private Instant lastLimitLog;
    /**
     * Non-null once close has run; later flush and close calls wait on this final pass.
     */
    private Future<?> shutdown;

    public BufferedMetrics(String component, String version, MetricStore store,
                           MetricSettings settings, Clock clock) {
        this.component = MetricCodes.requireCode(component);
        this.version = version;
        this.store = Objects.requireNonNull(store);
        this.settings = Objects.requireNonNull(settings);
        this.clock = Objects.requireNonNull(clock);
        // One thread means every pass, and every change to a run's stored, insertFailures,
        // lastFlush and writtenFacts, happens on the writer thread.
        writer = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "metrics-writer-" + component);
            thread.setDaemon(true);
            return thread;
        });
        // Delayed tasks are dropped at shutdown; the final pass submitted by close has no delay
        // and still runs.
        writer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        long interval = TimeUnit.NANOSECONDS.convert(settings.flushInterval());
        writer.scheduleWithFixedDelay(() -> pass(true), interval, interval, TimeUnit.NANOSECONDS);
    }

    @Override
    public MetricRun open(MetricRunStart start) {
        synchronized (registry) {
            Instant now = clock.instant();
            if (start == null || shutdown != null || !settings.enabled()) {
                return MetricRun.NONE;
            }
            // Example: 1100 runs, of which 100 are served, count as 1000 and the run is refused;
            // the warning is raised at most once a minute.
            if (runs.size() - served.size() >= MAX_RUNS) {
                if (lastLimitLog == null || Duration.between(lastLimitLog, now).toMinutes() >= 1) {
                    lastLimitLog = now;
                    limitLogPending.set(true);
                    wake();
                }
                return MetricRun.NONE;
            }
            return register(start, now);
        }
    }

    @Override
    public MetricRun serve(RunRef root) {
        synchronized (registry) {
            if (root == null || shutdown != null || !settings.enabled()) {
                return MetricRun.NONE;
            }
            Instant now = clock.instant();
            BufferedRun current = served.get(root);
            if (current != null) {
                // A root maps to one served run; when touch rejects it, the caller gets NONE
                // rather than a new run.
                return current.touch(now) ? current : MetricRun.NONE;
            }
            if (served.size() >= MAX_SERVE_RUNS) {
                return MetricRun.NONE;
            }
            BufferedRun run = register(new MetricRunStart(SERVE, null, null, root, null), now);
            served.put(root, run);
            return run;
        }
    }

    private BufferedRun register(MetricRunStart start, Instant now) {
        UUID id = newId(now);
        RunRef root = start.root();
        if (root == null) {
            // Without a root the run becomes its own root, keyed by subjectId when given and
            // otherwise by the new run id.
            root = new RunRef(component, start.kind(), start.subjectId() == null ? id : start.subjectId());
        }
        RunRow row = new RunRow(id, start.kind(), start.subjectId(), start.sourceId(), root,
                MetricStatus.RUNNING, null, now, now, null, null);
        BufferedRun run = new BufferedRun(row, start.window(), clock, this::wake);
        Runtime runtime = Runtime.getRuntime();
        run.fact(MetricFact.COMPONENT_VERSION, version);
        run.fact(MetricFact.PROCESSORS, runtime.availableProcessors());
        // A 512 MiB maximum heap reports 512.
        run.fact(MetricFact.HEAP_MAX_MB, runtime.maxMemory() / (1024 * 1024));
        runs.put(id, run);
        wake();
        return run;
    }

    /** Time-ordered version 7 UUID: epoch millis in the high bits, random bits below. */
    private static UUID newId(Instant now) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The low 48 bits of epoch millis fill the top of high, followed by the version nibble 7
        // and 12 random bits.
        long high = ((now.toEpochMilli() & 0xffff_ffff_ffffL) << 16)
                | 0x7000L | random.nextInt(0x1000);
        // Clears the top two bits and sets the top one, giving variant bits 10 above 62 random
        // bits.
        long low = (random.nextLong() & 0x3fff_ffff_ffff_ffffL) | 0x8000_0000_0000_0000L;
        return new UUID(high, low);
    }

    @Override
    public List<OpenStep> openSteps(UUID runId) {
        BufferedRun run;
        synchronized (registry) {
            run = runs.get(runId);
        }
        // The lookup is locked but openSteps is read outside the lock; unknown or ended runs give
        // an empty list.
        return run == null || run.end() != null ? List.of() : run.openSteps();
    }

    private void wake() {
        if (!wakePending.compareAndSet(false, true)) {
            return;
        }
        try {
            // The flag clears as the task starts, so a wake during the pass queues another one;
            // pass(false) drains default-window runs only once their interval has elapsed.
            writer.execute(() -> {
                wakePending.set(false);
                pass(false);
            });
        } catch (RejectedExecutionException ignored) {
            wakePending.set(false);
        }
    }

    @Override
    public void flush() {
        boolean shuttingDown;
        Future<?> pass;
        synchronized (registry) {
            shuttingDown = shutdown != null;
            // Submitting under the lock keeps close from shutting the executor between the check
            // and the submit, which would make submit throw.
            pass = shuttingDown ? shutdown : writer.submit(() -> pass(true));
        }
        await(pass, shuttingDown);
    }

    @Override
    public void close() {
        Future<?> lastPass;
        synchronized (registry) {
            if (shutdown == null) {
                shutdown = writer.submit(() -> {
                    // A second pass runs only when the first saw a run whose first insert failed,
                    // giving that run its last attempt.
                    if (pass(true)) {
                        pass(true);
                    }
                });
                writer.shutdown();
            }
            lastPass = shutdown;
        }
        await(lastPass, true);
    }

    private void await(Future<?> pass, boolean bounded) {
        try {
            if (bounded) {
                pass.get(10, TimeUnit.SECONDS);
            } else {
                pass.get();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (TimeoutException ex) {
            LOG.log(System.Logger.Level.WARNING, "event=metrics_shutdown_timeout component=" + component);
            // The writer is interrupted and the pass cancelled, so a hanging store call cannot
            // hold close past ten seconds.
            writer.shutdownNow();
            pass.cancel(true);
        } catch (ExecutionException ex) {
            logFailure(ex.getCause());
        } catch (CancellationException ignored) {
        }
    }

    private boolean pass(boolean flushDefault) {
        // Catching here keeps the fixed-delay schedule alive, since a periodic task that throws is
        // not run again.
        try {
            return writePass(flushDefault);
        } catch (RuntimeException | Error failure) {
            logFailure(failure);
            return false;
        }
    }

    private boolean writePass(boolean flushDefault) {
        if (limitLogPending.getAndSet(false)) {
            LOG.log(System.Logger.Level.WARNING, "event=metrics_runs_exceeded component=" + component);
        }
        List<BufferedRun> snapshot;
        synchronized (registry) {
            // Copied under the lock so that store calls run without holding it.
            snapshot = List.copyOf(runs.values());
        }
        Instant now = clock.instant();
        ArrayList<UUID> open = new ArrayList<>();
        boolean retry = false;
        for (BufferedRun run : snapshot) {
            try {
                if (writeRun(run, now, flushDefault)) {
                    open.add(run.id());
                }
                // Counts runs still unstored after exactly one failed insert; close relies on this
                // flag.
                retry |= !run.stored && run.insertFailures == 1;
            } catch (RuntimeException | Error ex) {
                logFailure(ex);
            }
        }
        if (!open.isEmpty()) {
            write(() -> store.seen(open, now));
        }
        return retry;
    }

    private boolean writeRun(BufferedRun run, Instant now, boolean flushDefault) {
        if (!run.stored) {
            // Nothing else for a run is written until its row is inserted.
            run.stored = write(() -> store.insertRun(run.row));
            if (!run.stored) {
                // The second failed insert drops the run and its buffered data.
                if (++run.insertFailures == 2) {
                    remove(run);
                    LOG.log(System.Logger.Level.WARNING, "event=metrics_run_dropped component=" + component);
                }
                return false;
            }
        }
        if (run.row.kind().equals(SERVE)) {
            // Served runs are checked against serveIdle before end is read, so an idle one can
            // finish in this pass.
            run.closeIfIdle(now, settings.serveIdle());
        }
        BufferedRun.End end = run.end();
        Duration window = run.window == null ? settings.flushInterval() : run.window;
        // Steps drain when the run has ended, when a default-window run meets a flushDefault pass,
        // or when its window has passed since the last drain, e.g. a 30 s window drained at
        // 10:00:00 drains again from 10:00:30.
        if (end != null || flushDefault && run.window == null
                || Duration.between(run.lastFlush, now).compareTo(window) >= 0) {
            List<StepRow> steps = run.drain(settings.objectThreshold(), settings.maxObjectsPerStep());
            // Moves even when nothing drained or the insert fails, so the window restarts from
            // this pass.
            run.lastFlush = now;
            if (!steps.isEmpty()) {
                write(() -> store.insertSteps(steps));
            }
        }
        Map<MetricFact, FactValue> facts = run.facts();
        // The map is recorded before the write, so a failed putFacts is not repeated until the
        // facts change.
        if (!facts.equals(run.writtenFacts)) {
            run.writtenFacts = facts;
            write(() -> store.putFacts(run.id(), facts));
        }
        if (end == null) {
            return true;
        }
        write(() -> store.finishRun(run.id(), end.status(), end.errorCode(), end.at(), end.durationMs()));
        LOG.log(System.Logger.Level.INFO, () -> "event=metrics_run component=" + component
                + " kind=" + run.row.kind() + " status=" + end.status()
                + " duration_ms=" + end.durationMs()
                + " top=\"" + run.topSteps() + "\"");
        remove(run);
        // Ended runs are left out of the seen batch.
        return false;
    }

    private void remove(BufferedRun run) {
        run.discard();
        synchronized (registry) {
            runs.remove(run.id());
            // The two-argument remove drops the served entry only if it still maps to this run, so
            // a newer run for the same root stays.
            served.remove(run.row.root(), run);
        }
    }

    private boolean write(Runnable operation) {
        try {
            operation.run();
            return true;
        } catch (RuntimeException | Error ex) {
            logFailure(ex);
            return false;
        }
    }

    /**
     * Logs only the failure's class name.
     */
    private void logFailure(Throwable failure) {
        LOG.log(System.Logger.Level.WARNING, "event=metrics_flush_failed component=" + component
                + " type=" + failure.getClass().getName());
    }
}
