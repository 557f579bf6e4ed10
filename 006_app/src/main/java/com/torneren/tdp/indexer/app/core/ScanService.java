/*
 * Runs catalog scans of a source database: requests to start, confirm, resume, take over or cancel
 * a run are recorded in the run store, and execute then drives the run in the calling thread.
 * guarded reserves the run in the active map, claims its lease and hands it to a Pass. The Pass
 * opens a main source connection, probes the server and lists schemas. It harvests and reconciles
 * each schema into the catalog, measures estimates and links references, then runs the
 * exact-count, profile and relationship phases before finishing and optionally retaining values.
 * Every unit of work is a persisted task keyed by a work key, so a resumed or taken-over run skips
 * DONE tasks; parallel phases pull tasks from a DelayQueue shared by helper threads. A scheduled
 * heartbeat renews leases of queued and active runs and stops local runs that the store reports as
 * cancelled or owned by another worker.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.classifier.Classifier;
import com.torneren.tdp.indexer.engine.CatalogObject;
import com.torneren.tdp.indexer.engine.CounterTarget;
import com.torneren.tdp.indexer.engine.IdGenerator;
import com.torneren.tdp.indexer.engine.MeasureTarget;
import com.torneren.tdp.indexer.engine.Measurement;
import com.torneren.tdp.indexer.engine.Measurements;
import com.torneren.tdp.indexer.engine.ObservedSchema;
import com.torneren.tdp.indexer.engine.ReconcileOptions;
import com.torneren.tdp.indexer.engine.ReconcilePlan;
import com.torneren.tdp.indexer.engine.Reconciler;
import com.torneren.tdp.indexer.engine.ScanOptions;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.EnumerationStatus;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.spi.scan.SchemaInventory;
import com.torneren.tdp.indexer.spi.scan.ServerInfo;
import com.torneren.tdp.indexer.spi.scan.StructureStage;
import com.torneren.tdp.indexer.store.CatalogStore;
import com.torneren.tdp.indexer.store.Json;
import com.torneren.tdp.indexer.store.MeasurementStore;
import com.torneren.tdp.indexer.store.ProfileStore;
import com.torneren.tdp.indexer.store.RelationshipStore;
import com.torneren.tdp.indexer.store.RunRecord;
import com.torneren.tdp.indexer.store.RunStore;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.SourceStore;
import com.torneren.tdp.indexer.store.StoreException;
import com.torneren.tdp.indexer.store.TaskRecord;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricProbe;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricRunStart;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepTimer;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** Coordinates scan start, confirmation, cancellation, retry, and execution across workers and processes. */
@Service
public class ScanService {

    private static final Logger LOG = LoggerFactory.getLogger(ScanService.class);
    /**
     * Upper bound on how long stop() waits for active runs to leave the active map before it shuts
     * the executors down anyway.
     */
    private static final Duration STOP_WAIT = Duration.ofSeconds(20);
    /**
     * Capacity of the progress-write queue. When it is full, DiscardOldestPolicy drops the oldest
     * pending write, so stage progress is lossy but never blocks a scan thread.
     */
    private static final int PROGRESS_QUEUE_LIMIT = 64;

    private final SourceStore sources;
    private final RunStore runs;
    private final CatalogStore catalog;
    private final MeasurementStore measurements;
    private final Scanners scanners;
    private final SourceConnections connections;
    private final ScanSettings settings;
    private final Profiler profiler;
    private final ProfileSettings profileSettings;
    private final Relationships relationships;
    private final String version;
    private final Metrics metrics;
    /**
     * Used only to record the catalog store engine, lower-cased, as a metric fact.
     */
    private final com.torneren.tdp.indexer.store.CatalogDialect catalogDialect;
    /**
     * Identity this process presents to the run store for leases, claims, heartbeats and releases.
     * It joins HOSTNAME (or "local"), the process id and the first 8 hex characters of a random
     * UUID, so a restarted process on the same host gets a different id.
     */
    private final String workerId;
    /**
     * One reconciler, with ids from IdGenerator.uuidV7(), is shared by every run and thread in
     * this process; concurrent schema reconciliation within a run is serialized by
     * Pass.publishSchema.
     */
    private final Reconciler reconciler = new Reconciler(IdGenerator.uuidV7());
    /**
     * Runs executing in this process, keyed by run id. guarded adds the entry with putIfAbsent
     * before claiming the store lease and removes it only if it still maps to the same RunControl,
     * so a second concurrent execute of one run fails with RUN_LEASED.
     */
    private final Map<UUID, RunControl> active = new ConcurrentHashMap<>();
    /**
     * Runs accepted for later execution here. The Boolean tells beat whether to renew the run
     * lease while the run waits; once the run is also in active, the active loop renews it
     * instead.
     */
    private final Map<UUID, Boolean> queued = new ConcurrentHashMap<>();
    /**
     * Process-wide permits for extra source sessions. Each phase's calling thread uses no permit;
     * reserveSourceSlots takes extra permits without blocking and the phase releases sessions - 1
     * when it ends.
     */
    private final Semaphore globalWorkers;
    private final ExecutorService workerThreads;
    private final ExecutorService progressWrites;
    private final ScheduledExecutorService heartbeats;
    /**
     * Shared by all profile phases in this process; built from the analysis worker count and the
     * maximum worker count.
     */
    private final ProfilePipeline profilePipeline;

    public ScanService(SourceStore sources, RunStore runs, CatalogStore catalog, MeasurementStore measurements,
                       Scanners scanners, SourceConnections connections, ScanSettings settings,
                       Profiler profiler, ProfileSettings profileSettings, Relationships relationships, Metrics metrics,
                       com.torneren.tdp.indexer.store.CatalogDialect catalogDialect,
                       @Value("${spring.application.version:development}") String version) {
        this.metrics = metrics;
        this.catalogDialect = catalogDialect;
        this.sources = sources;
        this.runs = runs;
        this.catalog = catalog;
        this.measurements = measurements;
        this.scanners = scanners;
        this.connections = connections;
        this.settings = settings;
        this.profiler = profiler;
        this.profileSettings = profileSettings;
        // The pipeline needs both settings objects, so it is created in the constructor rather
        // than at the field.
        this.profilePipeline = new ProfilePipeline(profileSettings.analysisWorkers(), settings.maxWorkers());
        this.relationships = relationships;
        this.version = version;
        this.workerId = System.getenv().getOrDefault("HOSTNAME", "local")
                + ":" + ProcessHandle.current().pid() + ":" + UUID.randomUUID().toString().substring(0, 8);
        this.globalWorkers = new Semaphore(settings.globalWorkers());
        this.workerThreads = Executors.newCachedThreadPool(threads("tdp-worker-"));
        // One core and one maximum thread with zero keep-alive means progress writes run one at a
        // time in submission order on a single thread.
        this.progressWrites = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(PROGRESS_QUEUE_LIMIT), threads("tdp-progress-"),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        this.heartbeats = Executors.newSingleThreadScheduledExecutor(threads("tdp-heartbeat-"));
        // A heartbeat setting under one millisecond becomes a zero delay, which
        // scheduleWithFixedDelay rejects with IllegalArgumentException, so construction fails.
        long every = settings.heartbeat().toMillis();
        // The first beat runs one interval after construction; fixed delay means a slow store call
        // pushes the next beat back instead of letting beats overlap.
        heartbeats.scheduleWithFixedDelay(this::beat, every, every, TimeUnit.MILLISECONDS);
    }

    /**
     * Names threads prefix plus a counter starting at 1, for example tdp-worker-1, and marks them
     * daemon so they never keep the JVM alive on their own.
     */
    private static ThreadFactory threads(String prefix) {
        AtomicInteger next = new AtomicInteger();
        return work -> {
            Thread thread = new Thread(work, prefix + next.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    public String workerId() {
        return workerId;
    }

    public int defaultWorkers() {
        return settings.defaultWorkers();
    }

    public int maxWorkers() {
        return settings.maxWorkers();
    }

    /**
     * Lease expiry for run-level claims: now plus the task lease, used by start, confirm, resume,
     * takeover, claimRun and each heartbeat.
     */
    private Instant leaseUntil() {
        return Instant.now().plus(settings.taskLease());
    }

    /**
     * Turns a missing source into StoreException NOT_FOUND; run does the same for runs.
     */
    private SourceRecord source(UUID id) {
        return sources.get(id).orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
    }

    private RunRecord run(UUID id) {
        return runs.get(id).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
    }

    /**
     * Shorter form; null sample rows and timeout fall back to the profile settings.
     */
    public ScanOptions options(String kind, Boolean exactCounts, Duration countTimeout) {
        return options(kind, exactCounts, countTimeout, null, null);
    }

    /**
     * A null kind means PROFILE, and valueOf is case-sensitive, so "profile" is rejected. A null
     * exactCounts counts as false, and null timeouts or sample rows take configured defaults. Each
     * call draws a fresh sample seed in [0, 2^53), a range that stays exactly representable as a
     * double.
     */
    public ScanOptions options(String kind, Boolean exactCounts, Duration countTimeout, Integer sampleRows,
                               Duration sampleTimeout) {
        try {
            return new ScanOptions(ScanOptions.Kind.valueOf(kind == null ? "PROFILE" : kind),
                    Boolean.TRUE.equals(exactCounts),
                    countTimeout == null ? settings.countTimeout() : countTimeout,
                    sampleRows == null ? profileSettings.sampleRows() : sampleRows,
                    sampleTimeout == null ? profileSettings.sampleTimeout() : sampleTimeout,
                    ThreadLocalRandom.current().nextLong(1L << 53));
        } catch (IllegalArgumentException invalid) {
            // Any IllegalArgumentException raised while building the options becomes
            // INVALID_REQUEST; the message does not say which option was wrong.
            throw new IndexerException("INVALID_REQUEST", "Unknown scan kind or invalid scan option");
        }
    }

    /**
     * Default options: PROFILE kind, no exact counts, default timeouts, with actor "system".
     */
    public RunRecord start(UUID sourceId, ScanScope requested) {
        return start(sourceId, requested, options(null, false, null));
    }

    public RunRecord start(UUID sourceId, ScanScope requested, ScanOptions options) {
        return start(sourceId, requested, options, "system");
    }

    /**
     * A null worker count means defaultWorkers() in the full overload.
     */
    public RunRecord start(UUID sourceId, ScanScope requested, ScanOptions options, String actor) {
        return start(sourceId, requested, options, null, actor);
    }

    public RunRecord start(UUID sourceId, ScanScope requested, ScanOptions options, Integer requestedWorkers,
                           String actor) {
        // Validates the worker count before any lookup; with maxWorkers 8, requests of 0 or 9 are
        // rejected and 1 to 8 pass.
        int configured = requestedWorkers == null ? defaultWorkers() : requestedWorkers;
        if (configured < 1 || configured > maxWorkers()) {
            throw new IndexerException("INVALID_REQUEST",
                    "Parallel scan workers must be between 1 and " + maxWorkers());
        }
        SourceRecord source = source(sourceId);
        // The scanner returned here is discarded; the lookup happens before the run record is
        // created, so anything it raises for the source's engine prevents the start.
        scanners.forEngine(source.engine());
        // A null request takes the source's default scope; otherwise the request is narrowed by
        // that default scope.
        ScanScope scope = requested == null ? source.defaultScope() : requested.restrictedBy(source.defaultScope());
        // The run is recorded already leased to this worker, with the configured worker count, the
        // options map and the classifier ruleset version only for kinds that profile.
        return runs.start(sourceId, options.kind().name(), scope, version, options.toMap(), configured,
                options.kind().profiles() ? Classifier.RULESET_VERSION : null, workerId, leaseUntil(), actor);
    }

    /**
     * Starts and then executes synchronously in the calling thread; the result is the run's final
     * or interrupted record.
     */
    public RunRecord scan(UUID sourceId, ScanScope scope) {
        return execute(start(sourceId, scope).id());
    }

    public RunRecord scan(UUID sourceId, ScanScope scope, ScanOptions options) {
        return execute(start(sourceId, scope, options).id());
    }

    public RunRecord scan(UUID sourceId, ScanScope scope, ScanOptions options, String actor) {
        return execute(start(sourceId, scope, options, actor).id());
    }

    /**
     * Normal, non-confirmation execution of a run that already exists; the run is claimed again
     * for this worker inside guarded.
     */
    public RunRecord execute(UUID runId) {
        return guarded(runId, false);
    }

    /**
     * Records the confirmation and takes the run lease for this worker, but does not execute;
     * executeConfirmed or execute must follow.
     */
    public RunRecord markConfirmed(UUID runId, String confirmedBy) {
        return markConfirmed(runId, confirmedBy, "system");
    }

    public RunRecord markConfirmed(UUID runId, String confirmedBy, String actor) {
        RunRecord confirmed = runs.confirm(runId, confirmedBy, workerId, leaseUntil(), actor);
        LOG.info("event=scan_confirmed seq={}", confirmed.seq());
        return confirmed;
    }

    /**
     * A confirmation pass reharvests only schemas whose HARVEST task is HELD, using the confirmed
     * reconcile options.
     */
    public RunRecord executeConfirmed(UUID runId) {
        return guarded(runId, true);
    }

    public RunRecord confirm(UUID runId, String confirmedBy) {
        return confirm(runId, confirmedBy, "system");
    }

    /**
     * Two separate steps: if execution fails, the confirmation stays recorded.
     */
    public RunRecord confirm(UUID runId, String confirmedBy, String actor) {
        markConfirmed(runId, confirmedBy, actor);
        return executeConfirmed(runId);
    }

    /**
     * Rejects only runs active in this process; a run that is merely queued here is not checked
     * before the store accepts the resume.
     */
    public RunRecord markResumed(UUID runId, String actor) {
        if (active.containsKey(runId)) {
            throw new StoreException("RUN_NOT_RESUMABLE", "The run is executing in this process");
        }
        RunRecord resumable = runs.resume(runId, workerId, leaseUntil(), actor);
        LOG.info("event=scan_resume_accepted seq={}", resumable.seq());
        return resumable;
    }

    /**
     * The resume is recorded first, and then the run is executed in the calling thread.
     */
    public RunRecord resume(UUID runId, String actor) {
        markResumed(runId, actor);
        return execute(runId);
    }

    public List<RunRecord> running() {
        return runs.running();
    }

    /** Reports whether this process is already executing or will execute the run. */
    public boolean executes(UUID runId) {
        // Both maps are read separately, so a run moving from queued to active between the two
        // reads can still be reported as not executed here.
        return active.containsKey(runId) || queued.containsKey(runId);
    }

    /** Marks the run as queued in this process; returns false if it already was. */
    public boolean queue(UUID runId, boolean renewLease) {
        // The flag becomes the map value that beat reads to decide whether to renew the lease of
        // the waiting run.
        return queued.putIfAbsent(runId, renewLease) == null;
    }

    /**
     * replace only acts on a present key, so this has no effect on a run that was never queued or
     * has been dequeued.
     */
    public void renewQueuedLease(UUID runId) {
        queued.replace(runId, true);
    }

    public void dequeue(UUID runId) {
        queued.remove(runId);
    }

    /** Takes over the run for this process unless it already executes here. */
    public Optional<RunRecord> takeOver(UUID runId) {
        if (active.containsKey(runId)) {
            return Optional.empty();
        }
        try {
            return runs.takeOver(runId, workerId, leaseUntil());
        } catch (StoreException unavailable) {
            LOG.warn("event=scan_takeover_failed code={}", unavailable.code());
            return Optional.empty();
        }
    }

    /**
     * The store is updated first; a run executing here is stopped at once, while a run executing
     * in another process sees CANCELLED on its next heartbeat.
     */
    public RunRecord cancel(UUID runId, String cancelledBy) {
        RunRecord cancelled = runs.cancel(runId, cancelledBy);
        RunControl local = active.get(runId);
        if (local != null) {
            local.stop(RunControl.Stop.CANCELLED);
        }
        LOG.info("event=scan_cancel_accepted seq={} local={}", cancelled.seq(), local != null);
        return cancelled;
    }

    @PreDestroy
    public void stop() {
        for (RunControl local : active.values()) {
            local.stop(RunControl.Stop.STOPPED);
        }
        Instant limit = Instant.now().plus(STOP_WAIT);
        while (!active.isEmpty() && Instant.now().isBefore(limit)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Heartbeats are stopped only after the wait, so runs still finishing keep their leases
        // while they wind down; worker threads get shutdown rather than shutdownNow, so running
        // helpers are not interrupted.
        heartbeats.shutdownNow();
        progressWrites.shutdownNow();
        workerThreads.shutdown();
    }

    /** Renews leases of queued and active runs and stops runs that were cancelled or taken over. */
    private void beat() {
        for (Map.Entry<UUID, Boolean> job : queued.entrySet()) {
            UUID runId = job.getKey();
            // Runs already active are skipped here because the active loop below renews them with
            // their held tasks.
            if (job.getValue() && !active.containsKey(runId)) {
                try {
                    runs.heartbeat(runId, workerId, leaseUntil(), Map.of());
                } catch (RuntimeException | Error failed) {
                    LOG.warn("event=heartbeat_failed run={} type={}", runId, failed.getClass().getName());
                }
            }
        }
        for (RunControl local : active.values()) {
            // A RunControl is in active before claimRun succeeds; it is only renewed after guarded
            // calls leased(), so no heartbeat is sent for a run this worker has not claimed.
            if (!local.isLeased()) {
                continue;
            }
            try {
                RunStore.Beat beat = runs.heartbeat(local.runId, workerId, leaseUntil(), local.held());
                // CANCELLED stops the run as cancelled; a RUNNING run whose owner is no longer
                // this worker was taken over, so it stops as LOST and does not write its state
                // back.
                if (beat.runStatus().equals("CANCELLED")) {
                    local.stop(RunControl.Stop.CANCELLED);
                } else if (beat.runStatus().equals("RUNNING") && !beat.owner()) {
                    local.stop(RunControl.Stop.LOST);
                }
                if (!beat.lost().isEmpty()) {
                    LOG.warn("event=tasks_lost run={} tasks={}", local.runId, beat.lost().size());
                    // The lost tasks are handed to the control; a worker still running one of them
                    // sees RunControl.TaskLost at its next checkpoint for that task, which guarded
                    // logs and skips.
                    local.lose(beat.lost());
                }
            } catch (RuntimeException | Error failed) {
                LOG.warn("event=heartbeat_failed run={} type={}", local.runId, failed.getClass().getName());
            }
        }
    }

    /**
     * Stage progress is written asynchronously on the single progress thread. STALE_ATTEMPT
     * rejections are dropped silently, other failures are logged and swallowed. After shutdown,
     * DiscardOldestPolicy discards new writes without error.
     */
    private void recordProgress(UUID runId, Runnable write) {
        progressWrites.execute(() -> {
            try {
                write.run();
            } catch (StoreException rejected) {
                if (!rejected.code().equals("STALE_ATTEMPT")) {
                    LOG.warn("event=scan_progress_failed run={} code={}", runId, rejected.code());
                }
            } catch (RuntimeException | Error failed) {
                LOG.warn("event=scan_progress_failed run={} type={}", runId, failed.getClass().getName());
            }
        });
    }

    /**
     * Executes one run and maps every way out to a run status. The metric outcome starts as FAILED
     * with code INTERNAL, so any exit path that does not set them closes the metric as a failure.
     */
    private RunRecord guarded(UUID runId, boolean confirmation) {
        RunControl local = null;
        long started = System.nanoTime();
        Pass pass = null;
        MetricRun measured = MetricRun.NONE;
        MetricStatus outcome = MetricStatus.FAILED;
        String failure = "INTERNAL";
        try {
            RunRecord current = run(runId);
            SourceRecord source = source(current.sourceId());
            // The worker count is read back from the stored summary, for example
            // {"workers":{"configured":4}} gives 4; a missing or non-numeric value falls back to
            // defaultWorkers().
            Object requested = Json.map(current.summaryJson()).get("workers");
            int configured = requested instanceof Map<?, ?> values && values.get("configured") instanceof Number number
                    ? number.intValue() : defaultWorkers();
            RunControl candidate = new RunControl(runId, configured);
            // Reserves the run locally before the store claim, so two threads of this process
            // cannot both claim and execute it.
            if (active.putIfAbsent(runId, candidate) != null) {
                throw new StoreException("RUN_LEASED", "The run is executing in this process");
            }
            local = candidate;
            MDC.put("run", runId.toString());
            MDC.put("source", source.name());
            // The store claim happens after the local reservation; leased() then lets beat start
            // renewing the lease.
            current = runs.claimRun(runId, workerId, leaseUntil());
            local.leased();
            // A scan started from inside another measured run is recorded as its child.
            RunRef parent = MetricScope.current().flatMap(MetricRun::root).orElse(null);
            measured = metrics.open(new MetricRunStart("SCAN", current.id(), source.id(), parent, null));
            pass = new Pass(source, current, confirmation, local, measured);
            // A non-confirmation run whose progress already shows tasks is logged as resumed,
            // otherwise as started.
            LOG.info("event={} engine={} seq={} workers={}",
                    confirmation ? "confirmation_started"
                            : current.progress().tasks() > 0 ? "scan_resumed" : "scan_started",
                    source.engine(), current.seq(), local.configured);
            RunRecord completed;
            try (MetricScope.Scope ignored = MetricScope.enter(measured)) {
                completed = pass.run();
            }
            outcome = MetricStatus.DONE;
            failure = null;
            LOG.info("event=scan_finished status={} duration_ms={}", completed.status(),
                    (System.nanoTime() - started) / 1_000_000);
            return completed;
        } catch (RunControl.Interrupted stop) {
            if (stop.reason != RunControl.Stop.FAILED) {
                outcome = MetricStatus.CANCELLED;
                failure = null;
                return interrupted(runId, stop.reason, pass);
            }
            failRun(runId, "INTERNAL");
            LOG.error("event=scan_failed code=INTERNAL type={}", stop.getClass().getName());
            throw stop;
        } catch (StoreException | ScannerException | IndexerException thrown) {
            // A RUN_LEASED raised before the Pass exists, from the local reservation or from the
            // store claim, is rethrown without failing the run, because another execution holds
            // it.
            if (pass == null && "RUN_LEASED".equals(code(thrown))) {
                throw thrown;
            }
            // Once a Pass exists, a store, scanner or indexer error may only be the symptom of a
            // stop or cancellation; stopReason decides whether to return the run as interrupted
            // instead of failing it.
            RunControl.Stop stop = pass == null ? null : stopReason(runId, local);
            if (stop != null) {
                outcome = MetricStatus.CANCELLED;
                failure = null;
                return interrupted(runId, stop, pass);
            }
            String code = code(thrown);
            failure = code;
            // The run is marked failed by this worker with the exception's own code, for example a
            // ScannerException's code, and the exception is rethrown to the caller.
            failRun(runId, code);
            LOG.warn("event=scan_failed code={}", code);
            throw thrown;
        } catch (RuntimeException thrown) {
            RunControl.Stop stop = pass == null ? null : stopReason(runId, local);
            if (stop != null) {
                outcome = MetricStatus.CANCELLED;
                failure = null;
                return interrupted(runId, stop, pass);
            }
            failRun(runId, "INTERNAL");
            LOG.error("event=scan_failed code=INTERNAL type={}", thrown.getClass().getName());
            throw thrown;
        } catch (Error thrown) {
            // An OutOfMemoryError is recorded as OUT_OF_MEMORY, any other Error as INTERNAL.
            String code = code(thrown);
            failure = code;
            // The run is failed only if this call reserved it or no other execution in this
            // process holds it, so an Error raised after losing the reservation race cannot fail
            // another thread's run.
            if (local != null || !active.containsKey(runId)) {
                failRun(runId, code);
            }
            LOG.error("event=scan_failed run={} code={} type={}", runId, code,
                    thrown.getClass().getName());
            throw thrown;
        } finally {
            // Two-argument remove drops only this call's own RunControl, leaving a concurrent
            // execution's entry in place.
            measured.close(outcome, failure);
            if (local != null) {
                active.remove(runId, local);
            }
            MDC.clear();
        }
    }

    /**
     * A local stop reason other than FAILED wins; otherwise the stored status decides, and only
     * CANCELLED counts. A failing lookup returns null so the original error is reported instead.
     */
    private RunControl.Stop stopReason(UUID runId, RunControl local) {
        if (local.stopped() && local.reason() != RunControl.Stop.FAILED) {
            return local.reason();
        }
        try {
            return runs.get(runId).map(RunRecord::status).orElse("").equals("CANCELLED")
                    ? RunControl.Stop.CANCELLED : null;
        } catch (RuntimeException diagnostic) {
            return null;
        }
    }

    /**
     * Best-effort: a failure to record the failure is logged and swallowed so it never hides the
     * exception being handled.
     */
    private void failRun(UUID runId, String code) {
        try {
            runs.failedByWorker(runId, workerId, code);
        } catch (RuntimeException | Error diagnostic) {
            LOG.warn("event=scan_fail_record_failed type={}", diagnostic.getClass().getName());
        }
    }

    /**
     * Records what a stop means: a cancellation stores a task summary when a Pass exists, a
     * shutdown releases this worker's tasks so another worker can claim them, and loss to a
     * takeover only logs.
     */
    private RunRecord interrupted(UUID runId, RunControl.Stop stop, Pass pass) {
        try {
            switch (stop) {
                case CANCELLED -> {
                    if (pass != null) {
                        // The summary is built from the tasks now in the store, so a cancelled run
                        // still reports the work finished before the cancel.
                        runs.summarizeCancelled(runId, Json.write(pass.summary(runs.tasks(runId))));
                    }
                    LOG.info("event=scan_cancelled");
                }
                case STOPPED -> {
                    int released = runs.release(runId, workerId);
                    LOG.info("event=scan_stopped released_tasks={}", released);
                }
                case LOST -> LOG.warn("event=scan_taken_over");
                case FAILED -> LOG.warn("event=scan_stopped_after_failure");
                default -> {
                }
            }
        } catch (RuntimeException diagnostic) {
            LOG.warn("event=scan_stop_record_failed type={}", diagnostic.getClass().getName());
        }
        // Returns the freshly read record; this read can still throw NOT_FOUND if the run no
        // longer exists.
        return run(runId);
    }

    /**
     * Maps an exception to the code stored on runs and tasks. The three coded exception types
     * report their own code, OutOfMemoryError gives OUT_OF_MEMORY, and anything else, for example
     * a NullPointerException, gives INTERNAL.
     */
    static String code(Throwable failure) {
        return switch (failure) {
            case StoreException store -> store.code();
            case ScannerException scanner -> scanner.code();
            case IndexerException indexer -> indexer.code();
            case OutOfMemoryError resource -> "OUT_OF_MEMORY";
            default -> "INTERNAL";
        };
    }

    /** One unit of task work; returns true when it timed out. */
    @FunctionalInterface
    private interface Job {
        /**
         * A true result feeds timedOut, which lowers the number of allowed workers for the rest of
         * the run.
         */
        boolean run(ScanSession session, Completion done);
    }

    /** A schedulable task; profile work carries its target table instead of a job. */
    private record Work(String workKey, String type, Map<String, String> target, boolean again, Job job,
                        MeasureTarget profileTarget) {
        Work(String workKey, String type, Map<String, String> target, boolean again, Job job) {
            this(workKey, type, target, again, job, null);
        }
    }

    /**
     * DelayQueue element: notBefore is the epoch millisecond when it becomes available, 0 meaning
     * at once, and order keeps planning order among items that are due at the same moment.
     */
    private record Item(TaskRecord task, Work work, long order, long notBefore) implements Delayed {
        Item later(Instant when) {
            // A null lease end makes the item due now. Otherwise it is due 10 ms after the other
            // worker's lease expires, for example a lease ending at second 30.000 makes it due at
            // 30.010.
            long next = when == null ? System.currentTimeMillis() : when.toEpochMilli() + 10;
            return new Item(task, work, order, next);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // A negative delay means the item is already due, so poll returns it.
            return unit.convert(notBefore - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            // The cast holds because the queues built here contain only Items.
            Item item = (Item) other;
            int byTime = Long.compare(notBefore, item.notBefore);
            return byTime != 0 ? byTime : Long.compare(order, item.order);
        }
    }

    /** Durable completion operation bound to the claimed task and attempt. */
    private final class Completion {
        final RunControl control;
        final UUID taskId;
        final int attempt;

        Completion(RunControl control, UUID taskId, int attempt) {
            this.control = control;
            this.taskId = taskId;
            this.attempt = attempt;
        }

        void check() {
            control.checkpoint(taskId);
        }

        void complete(Map<String, Object> summary) {
            check();
            // The attempt number goes with the write; a StoreException with code STALE_ATTEMPT is
            // what guarded treats as a task lost to another attempt.
            runs.complete(taskId, attempt, Json.write(summary));
        }

        void fail(String code) {
            check();
            runs.fail(taskId, attempt, code, null);
        }

        void structureProgress(StructureStage stage, int objects, Long expected) {
            check();
            // Progress goes through the lossy asynchronous queue, so intermediate stage counts may
            // be dropped while the checkpoint still runs synchronously.
            recordProgress(control.runId, () -> runs.stageProgress(taskId, attempt, stage, objects, expected));
        }
    }

    /**
     * Milliseconds since a System.nanoTime() start, truncated; nanoTime is used because it is
     * monotonic.
     */
    private static long elapsedMs(long startedAt) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt);
    }

    /** One process's execution of one coordinator lease. */
    private final class Pass {
        private final SourceRecord source;
        private final RunRecord run;
        private final boolean confirmation;
        private final RunControl control;
        private final ScanOptions scanOptions;
        private final MetricRun metric;
        /**
         * Filled by measureSchema during the structure step and drained later: exact by the phase
         * at the end of structure, profile by profilePhase.
         */
        private final List<Work> exact = new ArrayList<>();
        private final List<Work> profile = new ArrayList<>();
        /**
         * Loaded only when a profile phase has work, from the row counts stored for this run so
         * far.
         */
        private Map<UUID, Long> rowCounts = Map.of();
        private Scanner scanner;
        /**
         * Replaced by each openMainConnection and cleared by closeMainConnection; worker 0 of each
         * phase reuses this connection and session.
         */
        private TrackedConnection mainConnection;
        private ScanSession session;
        private ServerInfo info;
        /**
         * Stays empty unless schema listing found at least one schema.
         */
        private Optional<Map<String, SchemaInventory>> inventory = Optional.empty();
        private ReconcileOptions options;
        /**
         * Differs from options only by passing true where options passes the source's testDatabase
         * flag; it is used when a held harvest is reapplied after confirmation.
         */
        private ReconcileOptions confirmedOptions;
        /**
         * Set by any harvest or scope update. It makes again() true, so LINK, INFER and
         * verification tasks rerun even when DONE; it is volatile because harvests can run on
         * helper threads.
         */
        private volatile boolean structureChanged;
        /**
         * The task last claimed through claim(TaskRecord); the next successful claim releases it
         * from the control first.
         */
        private UUID mainTask;
        private final com.torneren.tdp.indexer.spi.scan.ScanScope observedScope;
        /**
         * Concurrent set because the observing scope adds matched exclusion rules from parallel
         * harvest threads.
         */
        private final Set<com.torneren.tdp.indexer.spi.scan.ScopeRule> matchedExclusions =
                ConcurrentHashMap.newKeySet();

        Pass(SourceRecord source, RunRecord run, boolean confirmation, RunControl control, MetricRun metric) {
            this.metric = metric;
            this.source = source;
            this.run = run;
            this.confirmation = confirmation;
            this.control = control;
            // Every exclusion the scope matches during listing and harvesting is added to
            // matchedExclusions.
            this.observedScope = run.scope().observingExclusions(matchedExclusions::add);
            // Options come from the run's recorded summary, not from current settings, so a
            // resumed or taken-over run keeps the options it started with.
            Object recordedOptions = Json.map(run.summaryJson()).get("options");
            this.scanOptions = ScanOptions.of(run.kind(),
                    recordedOptions instanceof Map<?, ?> values ? ScanService.stringKeys(values) : null);
        }

        /**
         * Order: structure on one main connection; relationships at once when there is no profile
         * work, otherwise after the profile phase on a fresh main connection; then finish, and
         * value retention only for a PUBLISHED run.
         */
        RunRecord run() {
            scanner = scanners.forEngine(source.engine());
            try (TrackedConnection connection = openMainConnection()) {
                structure(connection);
                if (profile.isEmpty() && scanOptions.kind().relates()) {
                    relationships();
                }
            } catch (SQLException sql) {
                // JDBC failures in the metadata steps become SOURCE_SQL; the SQLException itself
                // is not attached.
                throw new IndexerException("SOURCE_SQL", "Source metadata call failed");
            } finally {
                // Runs before the try-with-resources closes the connection, which only unregisters
                // it from the control.
                closeMainConnection();
            }
            if (!profile.isEmpty()) {
                profilePhase();
                if (scanOptions.kind().relates()) {
                    try (TrackedConnection connection = openMainConnection()) {
                        relationships();
                    } finally {
                        closeMainConnection();
                    }
                }
            }
            RunRecord published = finish();
            if ("PUBLISHED".equals(published.status()) && retainsValues()) {
                return retain(published);
            }
            return published;
        }

        private TrackedConnection openMainConnection() {
            // Checks for a stop before opening, so a stopped run does not open a new source
            // connection.
            control.checkpoint();
            TrackedConnection connection = openConnection();
            mainConnection = connection;
            control.add(connection);
            session = scanSession(connection);
            return connection;
        }

        private void closeMainConnection() {
            // Only unregisters and clears the fields; closing the connection is left to the
            // caller's try-with-resources.
            if (mainConnection != null) {
                control.remove(mainConnection);
            }
            mainConnection = null;
            session = null;
        }

        /**
         * Probes the server, lists schemas, plans and runs HARVEST tasks, measures each schema
         * that was published, reconciles missing and out-of-scope schemas, links references and
         * finally runs the exact-count phase.
         */
        private void structure(TrackedConnection connection) throws SQLException {
            // Verifies that the scanner supports the connected server before anything is read.
            check(connection.connection());
            info = metric.step(StepKey.of("CONNECT", "PROBE")).measure(timing -> scanner.probe(session));
            recordFacts(connection.connection());
            runs.recordProbe(run.id(), info);
            info.warnings().forEach(warning -> LOG.warn("event=probe_warning detail=\"{}\"", warning));
            // Both reconcile option sets depend on the probe's name rules, so they can only be
            // built after the probe.
            options = new ReconcileOptions(info.nameRules(), settings.holdRatio(), source.testDatabase());
            confirmedOptions = new ReconcileOptions(info.nameRules(), settings.holdRatio(), true);
            Map<String, Schema> listed = listSchemas();
            boolean parallel = scanner.supportsParallelSchemaHarvest();
            Map<String, TaskRecord> tasks = byWorkKey();
            ArrayList<String> absent = new ArrayList<>();
            ArrayList<String> outsideScope = new ArrayList<>();
            if (!confirmation) {
                // Stored schemas that have a lifecycle but were not listed are split: those still
                // inside the scope are harvested as missing, and live ones now outside the scope
                // get SCOPE tasks.
                for (CatalogStore.StoredSchema stored : catalog.schemas(source.id())) {
                    if (stored.lifecycle().isPresent() && !listed.containsKey(stored.naturalKey())) {
                        if (run.scope().includes(stored.name())) {
                            absent.add(stored.name());
                        } else if (stored.lifecycle().isLive()) {
                            outsideScope.add(stored.name());
                        }
                    }
                }
                // Sequential scanners get their HARVEST tasks created here; parallel harvests
                // create theirs through phaseQueue. Missing in-scope schemas are always planned so
                // their removal is reconciled.
                if (!parallel) {
                    listed.values().forEach(schema -> planHarvest(tasks, schema.name()));
                }
                absent.forEach(name -> planHarvest(tasks, name));
            }
            // Three paths: parallel harvest, a confirmation pass over HELD tasks only, or a
            // sequential pass over listed schemas in sorted key order.
            if (parallel) {
                harvestInParallel(listed, tasks);
            } else if (confirmation) {
                // Confirmation only reharvests schemas whose harvest was held.
                for (TaskRecord task : tasks.values()) {
                    if (task.type().equals("HARVEST") && task.status().equals("HELD")) {
                        String name = task.target().get("schema");
                        // A held schema that is no longer listed gives null, and schema then
                        // harvests it as missing and does not measure it.
                        Schema schema = listed.get(key(name));
                        if (schema(task, name, schema, true)) {
                            measure(schema.name());
                        }
                    }
                }
            } else {
                for (Schema schema : listed.values()) {
                    // The task always exists here because every listed schema was planned above on
                    // this path.
                    TaskRecord task = tasks.get("HARVEST:" + schema.name());
                    String status = task.status();
                    // DONE harvests are not repeated but are still measured, so a resumed run
                    // rebuilds its count and profile work.
                    if (status.equals("DONE")) {
                        measure(schema.name());
                    } else if (status.equals("HELD")) {
                        // A HELD harvest is retried with the confirmed options only when the run
                        // has been confirmed; otherwise it stays held and unmeasured.
                        if (run.confirmedAt() != null && schema(task, schema.name(), schema, true)) {
                            measure(schema.name());
                        }
                    } else if (schema(task, schema.name(), schema, false)) {
                        measure(schema.name());
                    }
                }
            }
            if (!confirmation) {
                // When no HARVEST task ended DONE, each exclusion rule that matched nothing is
                // logged by its 1-based position.
                boolean unexpectedlyEmpty = tasks.values().stream().noneMatch(
                        task -> "HARVEST".equals(task.type()) && done(task));
                if (unexpectedlyEmpty) {
                    warnUnmatchedExclusions();
                }
                for (String name : absent) {
                    TaskRecord task = tasks.get("HARVEST:" + name);
                    if (!done(task)) {
                        // A missing schema is harvested with no listing, which reconciles it
                        // against an empty observation.
                        schema(task, name, null, false);
                    }
                }
                for (String name : outsideScope) {
                    if (!done(tasks.get("SCOPE:" + name))) {
                        outOfScope(name);
                    }
                }
            }
            // Linking comes after all schemas are published so references across schemas can
            // resolve; the exact counts run last, using the work queued by measure.
            link();
            phase(exact);
        }

        private ScanSession scanSession(TrackedConnection connection) {
            // Every session of this pass uses the configured statement timeout and fetch size.
            return new ScanSession(connection.connection(), settings.statementTimeout(), settings.fetchSize());
        }

        private TrackedConnection openConnection() {
            return metric.step(StepKey.of("CONNECT", "OPEN"))
                    .measure(timing -> TrackedConnection.of(connections.open(source)));
        }

        private void recordFacts(Connection connection) {
            // Facts are only computed when the metric run records them.
            if (!metric.recording()) {
                return;
            }
            metric.fact(MetricFact.WORK_KIND, run.kind());
            metric.fact(MetricFact.SOURCE_ENGINE, info.engine());
            // The engine version starts as major.minor from the probe and is replaced by a longer
            // token from the product version when one extends it. With major 19 and minor 3,
            // "release 19.3.0.0.0" gives 19.3.0.0.0. A token such as 8.0.36 does not start with
            // "19.3." and is ignored.
            String engineVersion = info.majorVersion() + "." + info.minorVersion();
            String productVersion = info.productVersion();
            if (productVersion != null) {
                // The pattern takes the first run of three to five dot-separated numbers not
                // touching other digits, with at most 4 digits in the first part and 5 in each
                // later part.
                java.util.regex.Matcher match = java.util.regex.Pattern
                        .compile("(?<![0-9])[0-9]{1,4}(?:\\.[0-9]{1,5}){2,4}(?![0-9])")
                        .matcher(productVersion);
                if (match.find() && match.group().startsWith(engineVersion + ".")) {
                    engineVersion = match.group();
                }
            }
            metric.fact(MetricFact.SOURCE_ENGINE_VERSION, engineVersion);
            metric.fact(MetricFact.SOURCE_DRIVER_VERSION, info.driverVersion());
            metric.fact(MetricFact.WORKERS, control.configured);
            metric.fact(MetricFact.STORE_ENGINE, catalogDialect.name().toLowerCase(Locale.ROOT));
            MetricProbe.roundTripMicros(connection)
                    .ifPresent(value -> metric.fact(MetricFact.SOURCE_ROUND_TRIP_MICROS, value));
        }

        private void warnUnmatchedExclusions() {
            // Rules are reported by position rather than content.
            List<com.torneren.tdp.indexer.spi.scan.ScopeRule> rules = observedScope.exclusions();
            for (int index = 0; index < rules.size(); index++) {
                if (!matchedExclusions.contains(rules.get(index))) {
                    LOG.warn("event=scan_exclusion_unmatched run={} rule={}", run.id(), index + 1);
                }
            }
        }

        /**
         * Insertion-ordered by the store's task order; if two tasks shared a work key the later
         * one would overwrite the earlier.
         */
        private Map<String, TaskRecord> byWorkKey() {
            LinkedHashMap<String, TaskRecord> tasks = new LinkedHashMap<>();
            for (TaskRecord task : runs.tasks(run.id())) {
                tasks.put(task.workKey(), task);
            }
            return tasks;
        }

        private void planHarvest(Map<String, TaskRecord> tasks, String schema) {
            // Creates the task in the store only when the map has no entry, so an existing task
            // keeps its status.
            control.checkpoint();
            tasks.computeIfAbsent("HARVEST:" + schema,
                    key -> runs.task(run.id(), key, "HARVEST", Map.of("schema", schema)));
        }

        /**
         * Null-safe: a task that was never created counts as not done.
         */
        private static boolean done(TaskRecord task) {
            return task != null && task.status().equals("DONE");
        }

        /**
         * Runs HARVEST tasks concurrently with at most oracleHarvestWorkers threads, then measures
         * each schema whose harvest ended DONE.
         */
        private void harvestInParallel(Map<String, Schema> listed, Map<String, TaskRecord> tasks) {
            ArrayList<Work> work = new ArrayList<>();
            ArrayList<Schema> measureAfter = new ArrayList<>();
            if (confirmation) {
                for (TaskRecord task : tasks.values()) {
                    if (task.type().equals("HARVEST") && task.status().equals("HELD")) {
                        String name = task.target().get("schema");
                        Schema schema = listed.get(key(name));
                        // During confirmation a held schema that is no longer listed is still
                        // harvested, as missing, but is not measured afterwards.
                        Work harvest = harvestWork(name, schema, true);
                        work.add(harvest);
                        if (schema != null) {
                            measureAfter.add(schema);
                        }
                    }
                }
            } else {
                for (Schema schema : listed.values()) {
                    TaskRecord task = tasks.get("HARVEST:" + schema.name());
                    boolean held = task != null && task.status().equals("HELD");
                    // A held harvest in an unconfirmed run is skipped entirely: neither rerun nor
                    // measured.
                    if (held && run.confirmedAt() == null) {
                        continue;
                    }
                    // A harvest that is already DONE is not repeated, but the schema is still
                    // measured afterwards.
                    if (!done(task)) {
                        work.add(harvestWork(schema.name(), schema, held));
                    }
                    measureAfter.add(schema);
                }
            }
            phase(work, settings.oracleHarvestWorkers());
            // Statuses are read again after the phase because harvests changed them; when nothing
            // ran, the earlier map is still accurate.
            Map<String, TaskRecord> harvested = work.isEmpty() ? tasks : byWorkKey();
            for (Schema schema : measureAfter) {
                if (done(harvested.get("HARVEST:" + schema.name()))) {
                    measure(schema.name());
                }
            }
        }

        private Work harvestWork(String name, Schema schema, boolean confirmed) {
            // again is false, so phaseQueue skips the task when it is already DONE.
            return new Work("HARVEST:" + name, "HARVEST", Map.of("schema", name), false,
                    (session, done) -> {
                        harvest(name, schema, confirmed, session, done);
                        // A harvest never reports a timeout, so it never lowers the worker count.
                        return false;
                    });
        }

        private void check(Connection connection) throws SQLException {
            Scanners.requireSupported(scanner, connection);
        }

        private String key(String schema) {
            // Keys follow the engine's name rules from the probe; listed schemas are keyed the
            // same way, so task targets can be looked up with this key.
            return info.nameRules().key(ObjectKind.SCHEMA, schema);
        }

        /**
         * && binds tighter than ||: true during confirmation, after any structural change in this
         * pass, or for a task finished before the run was confirmed. For example a task finished
         * before confirmedAt reruns, while one finished after it does not.
         */
        private boolean again(TaskRecord task) {
            return confirmation || structureChanged || run.confirmedAt() != null
                    && task.finishedAt() != null && task.finishedAt().isBefore(run.confirmedAt());
        }

        /**
         * Claims a task for the main thread. It returns the attempt on success, 0 when the task is
         * not claimable and not RUNNING (for example DONE without again), and otherwise waits for
         * the other holder's lease to end and tries again.
         */
        private int claim(TaskRecord task, boolean again) {
            while (true) {
                control.checkpoint();
                RunStore.Claim claim = runs.tryClaim(task.id(), workerId, settings.taskLease(), again);
                if (claim.claimed()) {
                    // The main thread holds one task at a time; claiming the next task releases
                    // the previous one from the control.
                    if (mainTask != null) {
                        control.release(mainTask);
                    }
                    mainTask = task.id();
                    control.hold(task.id(), claim.attempt(), mainConnection);
                    return claim.attempt();
                }
                if (!claim.status().equals("RUNNING")) {
                    return 0;
                }
                LOG.info("event=task_waiting task={} lease_until={}", task.workKey(), claim.leaseUntil());
                sleepUntil(claim.leaseUntil());
            }
        }

        private void sleepUntil(Instant until) {
            // A null lease end waits 100 ms; otherwise the remaining time plus 10 ms, at least 10
            // ms, capped at one second. A lease ending in 3.5 s therefore waits 1000 ms and then
            // retries the claim.
            long wait = until == null ? 100 : Math.max(10, Duration.between(Instant.now(), until).toMillis() + 10);
            try {
                Thread.sleep(Math.min(wait, 1_000));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                // An interrupt during the wait becomes a STOPPED interruption, with the flag
                // restored.
                throw new RunControl.Interrupted(RunControl.Stop.STOPPED);
            }
        }

        private Map<String, Schema> listSchemas() {
            return metric.step(StepKey.of("SCHEMAS", "TOTAL")).measure(timing -> scanSchemas());
        }

        private Map<String, Schema> scanSchemas() {
            // Sorted by normalized key, so the sequential harvest visits schemas in key order; two
            // schemas with the same key keep the later one.
            TreeMap<String, Schema> listed = new TreeMap<>();
            // A confirmation pass lists schemas without a SCHEMAS task; when the task cannot be
            // claimed the listing still happens but nothing is recorded on the task.
            TaskRecord discovery = confirmation ? null : metric.step(StepKey.of("SCHEMAS", "READ_TASK"))
                    .measure(timing -> runs.task(run.id(), "SCHEMAS", "SCHEMAS", Map.of()));
            int attempt = discovery == null ? 0 : metric.step(StepKey.of("SCHEMAS", "CLAIM_TASK"))
                    .measure(timing -> claim(discovery, false));
            try {
                List<Schema> schemas = metric.step(StepKey.of("SCHEMAS", "LIST_SCHEMAS")).measure(timing -> {
                    List<Schema> results = scanner.listSchemas(session, observedScope);
                    timing.items(results.size());
                    return results;
                });
                for (Schema schema : schemas) {
                    listed.put(key(schema.name()), schema);
                }
                if (!listed.isEmpty()) {
                    inventory = metric.step(StepKey.of("SCHEMAS", "READ_INVENTORY"))
                            .measure(timing -> scanner.inventory(session, observedScope));
                }
            } catch (ScannerException failure) {
                // The checkpoint comes first, so a stop takes precedence over recording the
                // listing failure.
                control.checkpoint();
                if (attempt > 0) {
                    runs.fail(discovery.id(), attempt, failure.code(), null);
                }
                throw failure;
            }
            if (attempt > 0) {
                // The task summary records the count and a complete SCHEMA enumeration with an
                // empty name; the store completion is followed by releasing the task from the
                // control.
                ScanTimings.measure(StepKey.of("SCHEMAS", "STORE_SCHEMAS"), () -> {
                    LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
                    summary.put("listed", listed.size());
                    summary.put("coverage", coverage(List.of(
                            Enumeration.complete("", ObjectKind.SCHEMA, listed.size()))));
                    control.checkpoint();
                    runs.complete(discovery.id(), attempt, Json.write(summary));
                    control.release(discovery.id());
                    LOG.info("event=schemas_listed count={}", listed.size());
                });
            }
            return listed;
        }

        /**
         * Claims and runs one HARVEST task on the main session; a true result tells the caller to
         * measure the schema.
         */
        private boolean schema(TaskRecord task, String name, Schema listed, boolean confirmed) {
            int attempt = claim(task, false);
            if (attempt == 0) {
                // Not claimed: measuring is still worth it only for a listed schema whose task
                // record, as read earlier, was DONE.
                return listed != null && task.status().equals("DONE");
            }
            try {
                return harvest(name, listed, confirmed, session, new Completion(control, task.id(), attempt));
            } catch (RuntimeException | Error failure) {
                // The task is marked failed with the failure's code unless the run is stopping,
                // then the failure is rethrown; the task is released from the control either way.
                failQuietly(task.id(), attempt, code(failure));
                throw failure;
            } finally {
                control.release(task.id());
            }
        }

        private boolean harvest(String name, Schema listed, boolean confirmed, ScanSession workerSession,
                                Completion done) {
            // The step key carries the schema name, so the timing is recorded per schema.
            StepKey total = ScanTimings.schema(StepKey.of("STRUCTURE", "TOTAL"), name);
            return metric.step(total).measure(timing -> harvest(name, listed, confirmed, workerSession, done, timing));
        }

        private boolean harvest(String name, Schema listed, boolean confirmed, ScanSession workerSession,
                                Completion done, StepTimer total) {
            // Set before any read, so the LINK and relationship tasks rerun even if this harvest
            // fails.
            structureChanged = true;
            // Expected tables come from the inventory only for listed schemas: a schema missing
            // from the inventory expects 0, and without an inventory or listing the expected count
            // is null.
            Long expected = listed != null && !inventory.isEmpty()
                    ? Optional.ofNullable(inventory.get().get(name)).map(SchemaInventory::tables).orElse(0L)
                    : null;
            StageClock timing = new StageClock(metric, name,
                    (stage, objects) -> done.structureProgress(stage, objects, expected));
            // A null builder means the schema was not listed, and it is observed as missing with a
            // COMPLETE enumeration status.
            ObservedSchema.Collector builder = listed == null ? null
                    : ObservedSchema.collect(listed, observedScope, timing, timing::statement);
            ObservedSchema observed;
            try {
                if (builder == null) {
                    observed = ObservedSchema.missing(name, EnumerationStatus.COMPLETE);
                } else {
                    scanner.scanListedSchema(workerSession, listed, observedScope, inventory, builder);
                    observed = builder.build();
                }
            } catch (ScannerException failure) {
                int read = builder == null ? 0 : builder.count();
                timing.finish(read, true);
                // Source errors fail only this task and return false, so the schema is not
                // measured and the run continues with other schemas.
                total.items(read).failed();
                done.fail(failure.code());
                LOG.warn("event=schema_failed schema={} code={}", name, failure.code());
                return false;
            } catch (RuntimeException | Error failure) {
                // Other failures still close the stage clock as failed before propagating.
                timing.finish(builder == null ? 0 : builder.count(), true);
                throw failure;
            }
            int objects = builder == null ? 0 : builder.count();
            total.items(objects);
            // Read time is taken before finish so it covers reading only, not catalog writes.
            long readMs = timing.readMs();
            timing.finish(objects, false);
            StepKey waitKey = ScanTimings.schema(StepKey.of("STRUCTURE", "WAIT_PUBLISH"), name);
            // The wait timer spans the time spent blocking on publishSchema's lock; publishSchema
            // closes it as soon as it gets the lock.
            try (StepTimer waited = metric.step(waitKey)) {
                return publishSchema(name, listed != null, confirmed, done, observed, objects, readMs, timing, waited);
            }
        }

        /**
         * Synchronized on the Pass, so parallel harvests reconcile and write the catalog one
         * schema at a time against a consistent stored state.
         */
        private synchronized boolean publishSchema(String name, boolean listed, boolean confirmed, Completion done,
                                                   ObservedSchema observed, int objects, long readMs,
                                                   StageClock timing, StepTimer waited) {
            waited.close();
            boolean failed = true;
            try {
                timing.accept(StructureStage.UPDATING_CATALOG, objects);
                // failed stays true unless applySchema returns normally, so any exception closes
                // the stage clock as failed.
                boolean result = applySchema(name, listed, confirmed, done, observed, objects, readMs, timing.slowestStatement());
                failed = false;
                return result;
            } finally {
                timing.finish(objects, failed);
            }
        }

        private boolean applySchema(String name, boolean listed, boolean confirmed, Completion done,
                                    ObservedSchema observed, int objects, long readMs, String slowestStatement) {
            // Checks that the task is still held before the potentially long reconcile.
            done.check();
            long reconcileStarted = System.nanoTime();
            // Reconciles the stored schema and the source's references against what was observed,
            // with confirmed options for a confirmed reharvest.
            ReconcilePlan plan = reconciler.reconcileSchema(
                    catalog.loadSchema(source.id(), key(name)), observed,
                    catalog.references(source.id()), confirmed ? confirmedOptions : options);
            long reconcileMs = elapsedMs(reconcileStarted);
            Map<String, Object> summary = taskSummary(name, listed, objects, plan);
            // An unlisted schema records a complete SCHEMA enumeration of 0; a listed one records
            // what the collector enumerated.
            summary.put("coverage", !listed
                    ? coverage(List.of(Enumeration.complete(name, ObjectKind.SCHEMA, 0)))
                    : coverage(observed.enumerations()));
            ReconcilePlan.Summary changes = plan.summary();
            // When the plan is held, nothing is written to the catalog: the task is marked HELD
            // with its summary and false is returned so the schema is not measured.
            if (changes.held()) {
                done.check();
                runs.hold(done.taskId, done.attempt, Json.write(summary));
                LOG.warn("event=schema_held schema={} removed={} live={}",
                        name, changes.removed(), changes.liveBefore());
                return false;
            }
            long writeStarted = System.nanoTime();
            // The task completion is passed to catalog.apply as a callback rather than written
            // after it.
            catalog.apply(source.id(), run.id(), plan, () -> done.complete(summary));
            long writeMs = elapsedMs(writeStarted);
            LOG.info("event=schema_published schema={} objects={} writes={} added={} modified={} "
                            + "removed={} not_observed={} readded={} unchanged={} read_ms={} reconcile_ms={} "
                            + "write_ms={} slowest={}",
                    name, objects, plan.writes().size(), changes.added(), changes.modified(), changes.removed(),
                    changes.notObserved(), changes.readded(), changes.unchanged(), readMs,
                    reconcileMs, writeMs, slowestStatement);
            // A missing schema publishes its removal but returns false, so no measurement is
            // queued for it.
            return listed;
        }

        private void outOfScope(String name) {
            ScanTimings.measure(ScanTimings.schema(StepKey.of("SCOPE", "TOTAL"), name),
                    () -> updateScope(name));
        }

        private void updateScope(String name) {
            // The SCOPE task is created or loaded here rather than planned up front.
            TaskRecord task = runs.task(run.id(), "SCOPE:" + name, "SCOPE", Map.of("schema", name));
            int attempt = claim(task, false);
            // Attempt 0 means the task is not claimable now, for example already DONE, so nothing
            // is written.
            if (attempt == 0) {
                return;
            }
            structureChanged = true;
            try {
                // Reconciles the stored schema against an out-of-scope observation with the normal
                // options; the catalog writes and task completion go through one apply call.
                ReconcilePlan plan = reconciler.reconcileSchema(catalog.loadSchema(source.id(), key(name)),
                        ObservedSchema.outOfScope(name), catalog.references(source.id()), options);
                String summary = Json.write(taskSummary(name, false, 0, plan));
                catalog.apply(source.id(), run.id(), plan, () -> {
                    control.checkpoint(task.id());
                    runs.complete(task.id(), attempt, summary);
                });
                control.release(task.id());
                LOG.info("event=schema_out_of_scope schema={} objects={}", name, plan.summary().outOfScope());
            } catch (RuntimeException | Error failure) {
                failQuietly(task.id(), attempt, code(failure));
                throw failure;
            }
        }

        private void measure(String name) {
            ScanTimings.measure(ScanTimings.schema(StepKey.of("MEASURE", "TOTAL"), name),
                    () -> measureSchema(name));
        }

        /**
         * Queues exact-count and profile work for the schema's inspectable tables, then claims the
         * COUNT task that records estimates, sizes and counter values.
         */
        private void measureSchema(String name) {
            // Targets are limited to tables the run scope includes, and data work is limited
            // further to tables the store reports as inspectable.
            List<MeasureTarget> relations = measurements.targets(source.id(), key(name)).stream()
                    .filter(target -> run.scope().includesTable(name, target.name())).toList();
            Set<UUID> inspectable = measurements.inspectableTables(relations, name, run.scope());
            List<MeasureTarget> dataRelations = relations.stream()
                    .filter(target -> inspectable.contains(target.objectId())).toList();
            // Work is queued before the COUNT task is claimed, so even when that task is already
            // DONE the per-table counts and profiles are still planned.
            for (MeasureTarget relation : scanOptions.exactTargets(dataRelations)) {
                exact.add(exactWork(name, relation));
            }
            for (MeasureTarget relation : scanOptions.profileTargets(dataRelations)) {
                profile.add(profileWork(name, relation));
            }
            TaskRecord task = runs.task(run.id(), "COUNT:" + name, "COUNT", Map.of("schema", name));
            // The COUNT task reruns when DONE only during a confirmation pass.
            int attempt = claim(task, confirmation);
            if (attempt == 0) {
                return;
            }
            try {
                List<MeasureTarget> catalogued = scanOptions.catalogTargets(relations);
                List<String> tables = catalogued.stream().map(MeasureTarget::name).toList();
                // Counters are filtered to columns the run scope includes.
                List<CounterTarget> counters = measurements.counterTargets(source.id(), key(name),
                        (table, column) -> run.scope().includesColumn(name, table, column));
                List<String> sequences = counterNames(counters, ObjectKind.SEQUENCE);
                List<String> identityTables = counterNames(counters, ObjectKind.COLUMN);
                Map<String, RowCount> estimates;
                Map<String, TableSize> sizes;
                Map<String, SequenceValue> sequenceValues;
                Map<String, SequenceValue> identityCounters;
                StepKey estimateKey = ScanTimings.schema(StepKey.of("MEASURE", "ESTIMATE"), name);
                try (StepTimer estimated = metric.step(estimateKey)) {
                    try {
                        // Each of the four scanner calls is skipped when its name list is empty.
                        estimates = tables.isEmpty() ? Map.of() : scanner.estimatedRowCounts(session, name, tables);
                        sizes = tables.isEmpty() ? Map.of() : scanner.tableSizes(session, name, tables);
                        sequenceValues = sequences.isEmpty() ? Map.of() : scanner.sequenceValues(session, name, sequences);
                        identityCounters = identityTables.isEmpty() ? Map.of() : scanner.autoIncrementValues(session, name, identityTables);
                    } catch (ScannerException failure) {
                        estimated.failed();
                        control.checkpoint();
                        runs.fail(task.id(), attempt, failure.code(), null);
                        control.release(task.id());
                        LOG.warn("event=count_failed schema={} code={}", name, failure.code());
                        return;
                    } catch (RuntimeException | Error failure) {
                        estimated.failed();
                        throw failure;
                    }
                }
                ArrayList<Measurement> estimateRows = new ArrayList<>();
                for (MeasureTarget relation : catalogued) {
                    // A table the scanner returned no estimate or size for passes null to the
                    // Measurements helpers.
                    estimateRows.add(Measurements.estimate(relation, estimates.get(relation.name())));
                    estimateRows.addAll(Measurements.sizes(relation, sizes.get(relation.name())));
                }
                for (CounterTarget counter : counters) {
                    // Sequences look up sequence values and identity columns look up
                    // auto-increment values, both by counter name.
                    SequenceValue value = counter.kind() == ObjectKind.SEQUENCE
                            ? sequenceValues.get(counter.name())
                            : identityCounters.get(counter.name());
                    estimateRows.add(Measurements.nextValue(counter, value));
                }
                // The task completion is passed as the write callback and receives the rows
                // actually stored, so its summary counts stored rows.
                measurements.write(run.id(), estimateRows, stored -> {
                    control.checkpoint(task.id());
                    Map<String, Object> summary = countSummary(name, catalogued.size(), stored);
                    summary.put("counters", counters.size());
                    runs.complete(task.id(), attempt, Json.write(summary));
                });
                control.release(task.id());
                LOG.info("event=schema_measured schema={} tables={} counters={} measurements={}",
                        name, catalogued.size(), counters.size(), estimateRows.size());
            } catch (RuntimeException | Error failure) {
                // Unexpected failures mark the COUNT task failed unless the run is stopping, and
                // are rethrown.
                failQuietly(task.id(), attempt, code(failure));
                throw failure;
            }
        }

        /**
         * One task per table, keyed by the object id; again follows confirmation, so a
         * confirmation pass recounts DONE tables.
         */
        private Work exactWork(String schema, MeasureTarget relation) {
            return new Work("COUNT:" + schema + ":" + relation.objectId(), "COUNT",
                    Map.of("schema", schema, "table", relation.name(), "method", "EXACT"), confirmation,
                    (workerSession, done) -> metric.step(
                            ScanTimings.table(StepKey.of("MEASURE", "COUNT"), relation.objectId(), schema, relation.name()))
                            .measure(timing -> {
                                RowCount count;
                                try {
                                    count = scanner.exactRowCount(workerSession,
                                            new TableRef(schema, relation.name()), scanOptions.countTimeout());
                                    // A count can have no row number, for example when it timed
                                    // out.
                                    if (count.rows() != null) {
                                        timing.rows(count.rows());
                                    }
                                    if (count.status() == RowCount.Status.TIMEOUT) {
                                        timing.failed();
                                    }
                                } catch (ScannerException failure) {
                                    timing.failed();
                                    // A source error fails only this table's task and returns
                                    // false, so it does not lower the worker count.
                                    done.fail(failure.code());
                                    LOG.warn("event=count_failed schema={} table={} code={}",
                                            schema, relation.name(), failure.code());
                                    return false;
                                }
                                Measurement row = Measurements.exactCount(relation, count);
                                // The stored row is written even for a timed-out count, after
                                // checking that the task is still held.
                                done.check();
                                measurements.write(run.id(), List.of(row), stored -> done.complete(
                                        countSummary(schema, 1, stored)));
                                LOG.info("event=table_counted schema={} table={} status={}",
                                        schema, relation.name(), row.status());
                                // A timed-out count makes the job report a timeout, which lowers
                                // the allowed workers.
                                return row.status() == Measurement.Status.TIMEOUT;
                            }));
        }

        private Work profileWork(String schema, MeasureTarget relation) {
            return new Work("PROFILE:" + schema + ":" + relation.objectId(), "PROFILE",
                    Map.of("schema", schema, "table", relation.name()), confirmation, null, relation);
        }

        /**
         * Profiles the queued tables with a dedicated connection pool, allowing more threads than
         * source sessions so some analyze while others read.
         */
        private void profilePhase() {
            DelayQueue<Item> work = phaseQueue(profile);
            if (work.isEmpty()) {
                return;
            }
            rowCounts = measurements.rowCounts(run.id());
            // Sessions are capped by allowed workers and by the number of tables;
            // reserveSourceSlots may grant fewer when global permits are short.
            int cap = Math.min(control.allowed(), work.size());
            int sessions = reserveSourceSlots(cap);
            ProfilePipeline.Limit reads = new ProfilePipeline.Limit(sessions);
            try (ProfilePipeline.Scan scan = profilePipeline.scan(control.configured);
                 HikariDataSource profileConnections = connections.profilePool(source, sessions)) {
                control.started(sessions);
                // Threads are the tables or the sessions plus analysis slots, whichever is
                // smaller; with 10 tables, 3 sessions and 2 analysis slots, 5 threads run while
                // the read limit keeps source reads at 3.
                int sourceWorkers = (int) Math.min(work.size(),
                        (long) sessions + profilePipeline.analysis.size());
                runWorkers(sourceWorkers, worker -> profileWork(work, profileConnections, reads));
            } finally {
                // The calling thread used no global permit, so only sessions - 1 are returned.
                globalWorkers.release(sessions - 1);
            }
        }

        private void profileWork(DelayQueue<Item> work, HikariDataSource profileConnections,
                                 ProfilePipeline.Limit reads) {
            // The loop ends when the queue is empty; a null poll just rechecks the stop and the
            // queue.
            while (!work.isEmpty()) {
                control.checkpoint();
                Item item = next(work);
                if (item == null) {
                    continue;
                }
                // The sample slot is taken before claiming, so a thread does not hold a claimed
                // task while waiting for a sample slot.
                try (ProfilePipeline.Slot token = profilePipeline.samples.enter(control::checkpoint)) {
                    RunStore.Claim claim = claim(item, work);
                    // A task not claimed is dropped, or requeued after the other worker's lease
                    // when it is RUNNING.
                    if (!claim.claimed()) {
                        continue;
                    }
                    Completion done = new Completion(control, item.task().id(), claim.attempt());
                    // Profile tasks are held without a connection; the borrowed connection is
                    // reported separately through reading.
                    control.hold(done.taskId, done.attempt);
                    try {
                        guarded(item, done.attempt, () -> {
                            profileTable(item, done, profileConnections, reads);
                            return null;
                        });
                    } finally {
                        control.release(done.taskId);
                    }
                }
            }
        }

        /**
         * Reads a sample under the read limit on a pooled connection, then classifies it under an
         * analysis slot and stores the result for this attempt.
         */
        private void profileTable(Item item, Completion done, HikariDataSource profileConnections,
                                  ProfilePipeline.Limit reads) {
            MeasureTarget relation = item.work().profileTarget();
            String schema = item.work().target().get("schema");
            metric.step(ScanTimings.table(
                    StepKey.of("PROFILE", "TOTAL"), relation.objectId(), schema, relation.name())).measure(total -> {
                Profiler.Input input;
                try (ProfilePipeline.Slot reading = reads.enter(done::check);
                     TrackedConnection connection = SourceConnections.borrowProfile(profileConnections, done::check)) {
                    control.add(connection);
                    control.reading(done.taskId, connection);
                    try {
                        done.check();
                        input = profiler.read(scanner, scanSession(connection), relation.objectId(),
                                rowCounts.get(relation.objectId()), scanOptions, source.storeValues(),
                                run.scope(), done::check);
                    } finally {
                        // Runs whether or not the read succeeded, so the control stops tracking
                        // the connection as reading for this task.
                        control.sampled(done.taskId);
                        control.remove(connection);
                    }
                    TableSample sample = input.sample();
                    // A sample that timed out, by status or by reason, lowers the allowed workers
                    // and caps concurrent reads to the new allowed count.
                    if (sample != null && (sample.status() == TableSample.Status.TIMEOUT
                            || "TIMEOUT".equals(sample.reason()))) {
                        timedOut(item.work().workKey());
                        reads.cap(control.allowed());
                    }
                } catch (ScannerException failure) {
                    // A source error fails the task and skips analysis, so nothing is stored for
                    // this table.
                    total.failed();
                    done.fail(failure.code());
                    LOG.warn("event=profile_failed schema={} table={} code={}",
                            schema, relation.name(), failure.code());
                    return null;
                }
                Profiler.Classified classified = profiler.analyze(input, done::check,
                        analyze -> {
                            // Analysis holds an analysis slot only while running, so CPU work is
                            // bounded separately from source reads.
                            try (ProfilePipeline.Slot cpu = profilePipeline.analysis.enter(done::check)) {
                                return control.analyze(done.taskId, analyze);
                            }
                        });
                // The attempt travels with the result, so the store can tie it to the claimed
                // attempt.
                profiler.finish(input, classified, source, new ProfileStore.TableAttempt(
                        run.id(), done.taskId, done.attempt, relation.objectId()), done::check);
                return null;
            });
        }

        private int reserveSourceSlots(int desired) {
            // Starts at 1 for the calling thread and adds only currently free permits. With
            // desired 4 and one free permit the result is 2, and the caller must release result -
            // 1 permits.
            int granted = 1;
            // The calling thread needs no permit; extra sessions take only currently free global permits.
            while (granted < desired && globalWorkers.tryAcquire()) {
                granted++;
            }
            if (granted < desired) {
                LOG.info("event=workers_limited started={} wanted={}", granted, desired);
            }
            return granted;
        }

        /**
         * Creates or loads each work item's task. Tasks that are CANCELLED, or DONE without again,
         * are left out; the rest are due at once in planning order.
         */
        private DelayQueue<Item> phaseQueue(List<Work> work) {
            DelayQueue<Item> pending = new DelayQueue<>();
            long order = 0;
            for (Work item : work) {
                control.checkpoint();
                TaskRecord task = runs.task(run.id(), item.workKey(), item.type(), item.target());
                if (!task.status().equals("CANCELLED") && (!task.status().equals("DONE") || item.again())) {
                    pending.add(new Item(task, item, order++, 0));
                }
            }
            return pending;
        }

        private void phase(List<Work> work) {
            phase(work, control.allowed());
        }

        /**
         * Worker count is the smallest of the allowed workers, the phase limit and the pending
         * items; with allowed 4, limit 8 and 2 pending tasks, 2 workers run.
         */
        private void phase(List<Work> work, int phaseWorkers) {
            DelayQueue<Item> pending = phaseQueue(work);
            if (pending.isEmpty()) {
                return;
            }
            int target = Math.min(Math.min(control.allowed(), phaseWorkers), pending.size());
            int sessions = reserveSourceSlots(target);
            try {
                control.started(sessions);
                // Worker 0 is the calling thread and reuses the main connection and session; the
                // others open their own.
                runWorkers(sessions, worker -> work(worker, pending, worker == 0 ? mainConnection : null));
            } finally {
                globalWorkers.release(sessions - 1);
            }
        }

        /**
         * Runs the body on the calling thread as worker 0 and on helpers 1 to workers - 1. The
         * first failure is kept, stops the run, and is rethrown once every helper has been joined.
         */
        private void runWorkers(int workers, IntConsumer body) {
            AtomicReference<Throwable> abort = new AtomicReference<>();
            ArrayList<java.util.concurrent.Future<?>> helpers = new ArrayList<>();
            // Logging context is copied into helpers so their log lines carry the run and source.
            Map<String, String> context = MDC.getCopyOfContextMap();
            int sourceWorker = 1;
            while (sourceWorker < workers) {
                int worker = sourceWorker++;
                try {
                    helpers.add(workerThreads.submit(() -> {
                        if (context != null) {
                            MDC.setContextMap(context);
                        }
                        try (MetricScope.Scope ignored = MetricScope.enter(metric)) {
                            runWorker(worker, body, abort);
                        } finally {
                            MDC.clear();
                        }
                    }));
                } catch (RejectedExecutionException shuttingDown) {
                    // A pool already shut down rejects submissions, so the phase continues with
                    // the helpers already started.
                    break;
                }
            }
            runWorker(0, body, abort);
            // Clears and remembers the interrupt status so the joins below do not fail at once; an
            // interrupt counts as a STOPPED failure.
            boolean interrupted = Thread.interrupted();
            if (interrupted) {
                workerFailed(abort, new RunControl.Interrupted(RunControl.Stop.STOPPED));
            }
            for (java.util.concurrent.Future<?> helper : helpers) {
                while (true) {
                    try {
                        helper.get();
                        break;
                    } catch (ExecutionException failure) {
                        workerFailed(abort, failure.getCause());
                        break;
                    } catch (InterruptedException waiting) {
                        // Keep joining the helpers; the interrupt flag is restored afterwards.
                        interrupted = true;
                        workerFailed(abort, new RunControl.Interrupted(RunControl.Stop.STOPPED));
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            Throwable failure = abort.get();
            // Unchecked failures are rethrown as they are; anything else is wrapped in
            // IllegalStateException.
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure instanceof Error error) {
                throw error;
            }
            if (failure != null) {
                throw new IllegalStateException(failure);
            }
            // A final checkpoint raises any stop that happened while the last items finished.
            control.checkpoint();
        }

        /**
         * Only unchecked throwables can leave an IntConsumer, so catching them records every
         * worker failure.
         */
        private void runWorker(int worker, IntConsumer body, AtomicReference<Throwable> abort) {
            try {
                body.accept(worker);
            } catch (RuntimeException | Error failure) {
                workerFailed(abort, failure);
            }
        }

        private Item next(DelayQueue<Item> work) {
            try {
                // The 200 ms timeout lets the loop recheck for a stop and for an empty queue while
                // no item is due yet.
                return work.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
                throw new RunControl.Interrupted(RunControl.Stop.STOPPED);
            }
        }

        private RunStore.Claim claim(Item item, DelayQueue<Item> work) {
            RunStore.Claim claim = runs.tryClaim(item.task().id(), workerId, settings.taskLease(), item.work().again());
            // A task RUNNING under another worker is requeued to become due just after that
            // worker's lease ends; other unclaimable statuses drop the item.
            if (!claim.claimed() && claim.status().equals("RUNNING")) {
                work.add(item.later(claim.leaseUntil()));
            }
            return claim;
        }

        private void work(int worker, DelayQueue<Item> work, TrackedConnection main) {
            TrackedConnection opened = null;
            ScanSession workerSession = null;
            try {
                while (!work.isEmpty()) {
                    control.checkpoint();
                    // Allowed workers shrink after timeouts; a worker whose index is now too high
                    // exits, for example worker 3 once allowed drops from 4 to 3.
                    if (worker >= control.allowed()) {
                        return;
                    }
                    if (main != null) {
                        opened = main;
                        workerSession = session;
                    } else if (opened == null) {
                        try {
                            opened = openConnection();
                        } catch (IndexerException failure) {
                            // A helper that cannot connect stops quietly; the remaining workers
                            // drain the queue.
                            LOG.warn("event=worker_connect_failed worker={} code={}", worker, failure.code());
                            return;
                        }
                        control.add(opened);
                        workerSession = scanSession(opened);
                    }
                    Item item = next(work);
                    if (item == null) {
                        continue;
                    }
                    RunStore.Claim claim = claim(item, work);
                    if (!claim.claimed()) {
                        continue;
                    }
                    control.hold(item.task().id(), claim.attempt(), opened);
                    try {
                        execute(item, claim.attempt(), workerSession);
                    } finally {
                        control.release(item.task().id());
                    }
                }
            } finally {
                // Only a connection this worker opened is closed here; the main connection belongs
                // to the Pass.
                if (main == null && opened != null) {
                    control.remove(opened);
                    opened.close();
                }
            }
        }

        private void workerFailed(AtomicReference<Throwable> abort, Throwable failure) {
            // Only the first failure is kept and stops the run; an Interrupted carries its own
            // reason, anything else stops it as FAILED.
            if (abort.compareAndSet(null, failure)) {
                control.stop(failure instanceof RunControl.Interrupted interrupted
                        ? interrupted.reason : RunControl.Stop.FAILED);
            }
        }

        private void execute(Item item, int attempt, ScanSession workerSession) {
            // Each execution gets a Completion bound to this claim's attempt.
            execute(item, attempt,
                    () -> item.work().job().run(workerSession, new Completion(control, item.task().id(), attempt)));
        }

        private void execute(Item item, int attempt, BooleanSupplier work) {
            guarded(item, attempt, () -> {
                if (work.getAsBoolean()) {
                    timedOut(item.task().workKey());
                }
                return null;
            });
        }

        private void timedOut(String task) {
            int before = control.allowed();
            // timedOut returns the new allowed count, and a reduction is logged only when it
            // actually happened.
            int after = control.timedOut();
            if (after < before) {
                LOG.warn("event=workers_reduced workers={} task={}", after, task);
            }
        }

        /**
         * Runs one claimed task and decides whether a failure fails the task, is treated as task
         * loss, or becomes a stop of the whole run.
         */
        private <T> T guarded(Item item, int attempt, Supplier<T> work) {
            TaskRecord task = item.task();
            try {
                control.checkpoint(task.id());
                return work.get();
            } catch (RunControl.TaskLost lost) {
                LOG.warn("event=task_lost task={} attempt={}", task.workKey(), attempt);
            } catch (StoreException rejected) {
                // Other store rejections mark the task failed with their code unless the run is
                // stopping, and are rethrown.
                if (!rejected.code().equals("STALE_ATTEMPT")) {
                    failQuietly(task.id(), attempt, rejected.code());
                    throw rejected;
                }
                // A stale attempt in a cancelled run becomes a cancellation of the whole run;
                // otherwise a pending stop is raised by the checkpoint, and failing that the task
                // is treated as lost.
                if (ScanService.this.run(run.id()).status().equals("CANCELLED")) {
                    control.stop(RunControl.Stop.CANCELLED);
                    throw new RunControl.Interrupted(RunControl.Stop.CANCELLED);
                }
                control.checkpoint();
                LOG.warn("event=task_lost task={} attempt={}", task.workKey(), attempt);
            } catch (RunControl.Interrupted stopped) {
                // Interruptions pass through unchanged so the task is not marked failed.
                throw stopped;
            } catch (RuntimeException | Error failure) {
                // The checkpoint comes first, so a stop takes precedence over marking the task
                // failed.
                control.checkpoint();
                failQuietly(task.id(), attempt, code(failure));
                throw failure;
            }
            return null;
        }

        /** Plans relationship candidates and verifies them. */
        private void relationships() {
            ScanTimings.measure(StepKey.of("RELATIONSHIPS", "TOTAL"), this::relate);
        }

        private void relate() {
            // Computes relationship candidates under the INFER task, then verifies key candidates
            // and link candidates in two separate phases.
            TaskRecord inference = runs.task(run.id(), "INFER", "INFER", Map.of());
            boolean again = again(inference);
            RelationshipPlan plan;
            // A DONE inference that need not rerun still recomputes the plan, since verification
            // needs it, but without claiming or writing the task.
            if (inference.status().equals("DONE") && !again) {
                plan = planRelationships((stage, done, total) -> control.checkpoint());
            } else {
                int attempt = claim(inference, again);
                try {
                    plan = planRelationships((stage, done, total) -> {
                        control.checkpoint();
                        // With attempt 0 the plan is still built but nothing is written to the
                        // task.
                        if (attempt > 0) {
                            recordProgress(run.id(),
                                    () -> runs.stageProgress(inference.id(), attempt, stage, done, total));
                        }
                    });
                    if (attempt > 0) {
                        control.checkpoint();
                        runs.complete(inference.id(), attempt, Json.write(plan.summary()));
                        control.release(inference.id());
                    }
                } catch (RuntimeException | Error failure) {
                    if (attempt > 0) {
                        failQuietly(inference.id(), attempt, code(failure));
                    }
                    throw failure;
                }
            }
            verifyPhase("VERIFY_KEY", plan, plan.keys);
            verifyPhase("VERIFY_LINK", plan, plan.links);
        }

        private RelationshipPlan planRelationships(Relationships.Progress progress) {
            // Retained value runs are passed only for kinds that profile; the low-memory callback
            // is recorded through the progress queue.
            return relationships.plan(source.id(), options.nameRules(), run.scope(),
                    () -> scanOptions.kind().profiles() ? profiler.retainedValueRuns(source) : null,
                    progress, () -> recordProgress(run.id(), () -> runs.memoryLow(run.id(), workerId)));
        }

        /**
         * Creates all verification tasks of one type in a single store call, runs them as a phase,
         * then clears the candidates.
         */
        private void verifyPhase(String type, RelationshipPlan plan, Map<UUID, ?> candidates) {
            ArrayList<Work> work = metric.step(StepKey.of("RELATIONSHIPS", "CREATE_TASKS")).measure(timing -> {
                List<UUID> ids = List.copyOf(candidates.keySet());
                List<RunStore.TaskRequest> requests = ids.stream().map(id -> {
                    RelationshipStore.TableRow table = plan.checks.tables().get(id);
                    // Work keys combine the type, the schema and the table id, for example
                    // VERIFY_KEY:sales:<id>.
                    return new RunStore.TaskRequest(type + ":" + table.schema() + ":" + id, type,
                            Map.of("schema", table.schema(), "table", table.name()));
                }).toList();
                Map<String, TaskRecord> tasks = runs.createTasks(run.id(), requests);
                ArrayList<Work> checks = new ArrayList<>(ids.size());
                for (int index = 0; index < ids.size(); index++) {
                    UUID id = ids.get(index);
                    // Each work item removes its table from the candidates once verification ends,
                    // successfully or not.
                    checks.add(verifyWork(type, plan, id, tasks.get(requests.get(index).workKey()),
                            () -> candidates.remove(id)));
                }
                timing.items(checks.size());
                return checks;
            });
            phase(work);
            candidates.clear();
        }

        private Work verifyWork(String type, RelationshipPlan plan, UUID tableId, TaskRecord task,
                                Runnable discard) {
            RelationshipStore.TableRow table = plan.checks.tables().get(tableId);
            // again is computed when the work is built, so a table verified before confirmation or
            // after a structural change reruns.
            return new Work(task.workKey(), type, task.target(), again(task),
                    (session, done) -> metric.step(ScanTimings.table(
                            StepKey.of("RELATIONSHIPS", type), tableId, table.schema(), table.name())).measure(timing -> {
                Map<String, Object> results;
                try {
                    // Passed into the relationship verification as the completion callback rather
                    // than written here.
                    Consumer<Map<String, Object>> record = done::complete;
                    results = type.equals("VERIFY_KEY")
                            ? relationships.verifyKeys(scanner, session, source.id(), run.id(),
                            plan, tableId, scanOptions.sampleSeed(), options, record)
                            : relationships.verifyLinks(scanner, session, source.id(), run.id(),
                            plan, tableId, scanOptions.sampleSeed(), options, record);
                } catch (ScannerException failure) {
                    timing.failed();
                    done.fail(failure.code());
                    discard.run();
                    LOG.warn("event=verify_failed schema={} table={} code={}",
                            table.schema(), table.name(), failure.code());
                    return false;
                }
                discard.run();
                // A timeout is reported when the results carry a positive TIMEOUT check count, for
                // example {"checks":{"TIMEOUT":2}}, which lowers the allowed workers.
                boolean timedOut = results.get("checks") instanceof Map<?, ?> checks
                        && checks.get("TIMEOUT") instanceof Number count
                        && count.longValue() > 0;
                return timedOut;
            }));
        }

        private boolean retainsValues() {
            return scanOptions.kind().profiles() && profiler.storesValues();
        }

        /**
         * A retention failure is stored as an error code on the run rather than thrown; if storing
         * the retention outcome fails too, the already published record is returned.
         */
        private RunRecord retain(RunRecord published) {
            try (StepTimer total = metric.step(StepKey.of("RETAIN_VALUES", "TOTAL"))) {
                Map<String, Object> removed = Map.of();
                String error = null;
                try {
                    removed = metric.step(StepKey.of("RETAIN_VALUES", "APPLY_RETENTION"))
                            .measure(timing -> profiler.retain(source.id()));
                } catch (RuntimeException | Error failure) {
                    total.failed();
                    error = code(failure);
                    LOG.warn("event=values_retention_failed code={}", error);
                }
                try {
                    Map<String, Object> retained = removed;
                    String retentionError = error;
                    return metric.step(StepKey.of("RETAIN_VALUES", "STORE_RETENTION"))
                            .measure(timing -> runs.finishRetention(run.id(), workerId, retained, retentionError));
                } catch (RuntimeException | Error failure) {
                    total.failed();
                    LOG.warn("event=values_retention_record_failed type={}", failure.getClass().getName());
                    return published;
                }
            }
        }

        /**
         * Skipped while the run is stopping, so failures caused by a stop do not mark tasks
         * FAILED.
         */
        private void failQuietly(UUID task, int attempt, String code) {
            if (control.stopped()) {
                return;
            }
            try {
                runs.fail(task, attempt, code, null);
            } catch (RuntimeException | Error preserve) {
                // Best effort; the caller rethrows the original failure.
            }
        }

        /** Resolves unresolved foreign keys and sequence columns. */
        private void link() {
            ScanTimings.measure(StepKey.of("LINK", "TOTAL"), this::linkReferences);
        }

        private void linkReferences() {
            // Resolves foreign keys and sequence columns left unresolved after harvesting, under
            // one LINK task.
            TaskRecord task = metric.step(StepKey.of("LINK", "READ_TASK"))
                    .measure(timing -> runs.task(run.id(), "LINK", "LINK", Map.of()));
            int attempt = metric.step(StepKey.of("LINK", "CLAIM_TASK"))
                    .measure(timing -> claim(task, again(task)));
            if (attempt == 0) {
                return;
            }
            try {
                ArrayList<CatalogObject> unresolved = metric.step(StepKey.of("LINK", "READ_UNRESOLVED")).measure(timing -> {
                    ArrayList<CatalogObject> items = new ArrayList<>(catalog.unresolvedForeignKeys(source.id()));
                    items.addAll(catalog.unresolvedSequenceColumns(source.id()));
                    timing.items(items.size());
                    return items;
                });
                com.torneren.tdp.indexer.engine.ReconcilePlan plan = metric.step(
                        StepKey.of("LINK", "RESOLVE"))
                        .measure(timing -> reconciler.link(unresolved, catalog.references(source.id()), options));
                // COLUMN writes are counted as sequence links and the rest as foreign keys; 7
                // writes including 2 column writes log 5 foreign keys and 2 sequences.
                long sequenceCount = plan.writes().stream()
                        .filter(change -> change.kind() == ObjectKind.COLUMN).count();
                String summary = Json.write(Map.of("linked", plan.writes().size(),
                        "sequences", sequenceCount));
                metric.step(StepKey.of("LINK", "APPLY")).measure(timing -> {
                    catalog.apply(source.id(), run.id(), plan, () -> {
                        // The task completion is passed to catalog.apply as a callback, and checks
                        // the task is still held before writing.
                        control.checkpoint(task.id());
                        runs.complete(task.id(), attempt, summary);
                    });
                    timing.items(plan.writes().size());
                    return null;
                });
                control.release(task.id());
                LOG.info("event=references_linked foreign_keys={} sequences={}",
                        plan.writes().size() - sequenceCount, sequenceCount);
            } catch (RuntimeException | Error failure) {
                failQuietly(task.id(), attempt, code(failure));
                throw failure;
            }
        }

        private RunRecord finish() {
            return metric.step(StepKey.of("FINISH", "TOTAL")).measure(timing -> finishScan());
        }

        /**
         * A run with any HELD harvest finishes as HELD, otherwise as PUBLISHED; a new lease is
         * requested only when it is published and value retention follows.
         */
        private RunRecord finishScan() {
            control.checkpoint();
            Map<String, Object> summary = metric.step(StepKey.of("FINISH", "SUMMARIZE"))
                    .measure(timing -> summary(runs.tasks(run.id()), metric.recording()));
            boolean held = !((List<?>) summary.get("held")).isEmpty();
            if (held) {
                LOG.warn("event=scan_held schemas={}", ((List<?>) summary.get("held")).size());
            }
            return metric.step(StepKey.of("FINISH", "STORE_RUN"))
                    .measure(timing -> runs.finish(run.id(), workerId, held ? "HELD" : "PUBLISHED",
                            Json.write(summary),
                            held || !retainsValues() ? null : leaseUntil()));
        }

        /**
         * Reads coverage[kind].count as a long, giving 0 when it is absent or not a number.
         */
        private static long counted(Map<?, ?> coverage, String kind) {
            return coverage.get(kind) instanceof Map<?, ?> result
                    && result.get("count") instanceof Number count ? count.longValue() : 0;
        }

        /**
         * Form without metric facts, used when a cancelled run is summarized.
         */
        Map<String, Object> summary(List<TaskRecord> tasks) {
            return summary(tasks, false);
        }

        /**
         * Builds the run summary from the stored tasks: change totals from DONE harvests and scope
         * updates, held and failed tasks, coverage gaps, measurement statuses, profile statistics,
         * relationship totals and retries.
         */
        private Map<String, Object> summary(List<TaskRecord> tasks, boolean metrics) {
            LinkedHashMap<String, Long> totals = new LinkedHashMap<>();
            for (String field : List.of("added", "modified", "removed", "notObserved",
                    "outOfScope", "readded", "unchanged")) {
                totals.put(field, 0L);
            }
            ArrayList<Map<String, Object>> held = new ArrayList<>();
            ArrayList<Map<String, Object>> failed = new ArrayList<>();
            ArrayList<Map<String, Object>> coverageGaps = new ArrayList<>();
            TreeMap<String, Long> measurements = new TreeMap<>();
            LinkedHashMap<String, Object> profiles = new LinkedHashMap<>();
            TreeMap<String, Long> sampleStatuses = new TreeMap<>();
            TreeMap<String, Long> valueStatuses = new TreeMap<>();
            TreeMap<String, Long> retries = new TreeMap<>();
            long profiledTables = 0;
            long findings = 0;
            long retainedValues = 0;
            int schemas = 0;
            long tableCount = 0;
            long columnCount = 0;
            RelationshipTotals relationships = new RelationshipTotals();
            for (TaskRecord task : tasks) {
                relationships.add(task);
                // Retries count attempts beyond the first per task type; a task on attempt 3 adds
                // 2.
                if (task.attempt() > 1) {
                    retries.merge(task.type(), task.attempt() - 1L, Long::sum);
                }
                if (task.status().equals("FAILED")) {
                    failed.add(Map.of("task", task.workKey(), "code", String.valueOf(task.errorCode())));
                }
                Map<String, Object> result = Json.map(task.summaryJson());
                Object requested = result.get("statuses");
                // Only DONE COUNT and PROFILE tasks contribute their statuses maps to the
                // measurement totals.
                if ((task.type().equals("COUNT") || task.type().equals("PROFILE")) && task.status().equals("DONE")
                        && requested instanceof Map<?, ?> statuses) {
                    statuses.forEach((status, count) -> measurements.merge(status.toString(), ((Number) count).longValue(), Long::sum));
                }
                if (task.type().equals("PROFILE") && task.status().equals("DONE")) {
                    profiledTables++;
                    if (result.get("sample") instanceof Map<?, ?> sample) {
                        sampleStatuses.merge(String.valueOf(sample.get("status")), 1L, Long::sum);
                    }
                    if (result.get("values") != null) {
                        valueStatuses.merge(result.get("values").toString(), 1L, Long::sum);
                    }
                    if (result.get("findings") instanceof Number observed) {
                        findings += observed.longValue();
                    }
                    if (result.get("valueRows") instanceof Number retained) {
                        retainedValues += retained.longValue();
                    }
                }
                if (task.type().equals("SCOPE") && task.status().equals("DONE")) {
                    // Out-of-scope counts come from DONE SCOPE tasks, and DONE harvests also add
                    // their own outOfScope field below.
                    totals.merge("outOfScope", ((Number) result.getOrDefault("outOfScope", 0)).longValue(), Long::sum);
                }
                if (!task.type().equals("HARVEST")) {
                    continue;
                }
                // Every HARVEST task counts as a schema whatever its status.
                schemas++;
                if (task.status().equals("HELD")) {
                    LinkedHashMap<String, Object> item = new LinkedHashMap<>();
                    item.put("schema", task.target().get("schema"));
                    item.put("reason", result.get("holdReason"));
                    held.add(item);
                    continue;
                }
                if (task.status().equals("DONE")) {
                    // A DONE harvest adds each total field from its summary, treating a missing
                    // field as 0.
                    for (String field : totals.keySet()) {
                        totals.merge(field, ((Number) result.getOrDefault(field, 0)).longValue(), Long::sum);
                    }
                    Object coverage = result.get("coverage");
                    coverageGaps.addAll(coverageGaps(task.target().get("schema"), coverage));
                    // Table and column counts are gathered only when metric facts are recorded.
                    if (metrics && coverage instanceof Map<?, ?> coverageKinds) {
                        tableCount += counted(coverageKinds, "TABLE");
                        columnCount += counted(coverageKinds, "COLUMN");
                    }
                }
            }
            LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
            if (metrics) {
                metric.fact(MetricFact.SCHEMAS, schemas);
                metric.fact(MetricFact.TABLES, tableCount);
                metric.fact(MetricFact.COLUMNS, columnCount);
            }
            summary.put("options", scanOptions.toMap());
            summary.put("totals", totals);
            summary.put("schemas", schemas);
            summary.put("held", held);
            summary.put("failedTasks", failed);
            summary.put("coverageGaps", coverageGaps);
            summary.put("measurements", measurements);
            if (scanOptions.kind().profiles()) {
                profiles.put("tables", profiledTables);
                profiles.put("samples", sampleStatuses);
                profiles.put("findings", findings);
                profiles.put("values", valueStatuses);
                profiles.put("valueRows", retainedValues);
                summary.put("profiles", profiles);
            }
            if (scanOptions.kind().relates()) {
                summary.put("relationships", relationships.summary(ScanService.this.relationships.options()));
            }
            summary.put("workers", control.summary());
            summary.put("retries", retries);
            // Probe warnings are included only once a probe has run.
            summary.put("warnings", info == null ? List.of() : info.warnings());
            return summary;
        }
    }

    @SuppressWarnings("unchecked")
    static final class RelationshipTotals {
        private final Map<String, Object> candidates = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> kinds = new LinkedHashMap<>();

        /**
         * Both kinds start with zeroed counters and empty maps, so the summary has a fixed shape
         * even with no verification tasks.
         */
        RelationshipTotals() {
            candidates.put("keys", 0L);
            candidates.put("links", 0L);
            kinds.put("keys", empty());
            kinds.put("links", empty());
        }

        private static Map<String, Object> empty() {
            LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
            for (String field : List.of("checked", "rechecked", "added", "readded", "modified", "unchanged")) {
                summary.put(field, 0L);
            }
            summary.put("verdicts", new TreeMap<String, Long>());
            summary.put("reasons", new TreeMap<String, Map<String, Long>>());
            summary.put("skipped", new TreeMap<String, Long>());
            summary.put("checks", new TreeMap<String, Long>());
            return summary;
        }

        void add(TaskRecord task) {
            if (!task.status().equals("DONE")) {
                return;
            }
            Map<String, Object> result = Json.map(task.summaryJson());
            if (task.type().equals("INFER")) {
                // Candidate counts are replaced, not added, so the last DONE INFER task in the
                // list wins.
                candidates.put("keys", number(result.get("keyCandidates")));
                candidates.put("links", number(result.get("linkCandidates")));
                return;
            }
            if (!task.type().equals("VERIFY_KEY") && !task.type().equals("VERIFY_LINK")) {
                return;
            }
            Map<String, Object> summary = kinds.get(task.type().equals("VERIFY_KEY") ? "keys" : "links");
            for (String field : List.of("checked", "rechecked", "added", "readded", "modified", "unchanged")) {
                // number returns a boxed Long, so both merge operands are Longs.
                summary.merge(field, number(result.get(field)), (left, right) -> (Long) left + (Long) right);
            }
            for (String field : List.of("verdicts", "skipped", "checks")) {
                if (result.get(field) instanceof Map<?, ?> values) {
                    values.forEach((name, count) -> ((Map<String, Long>) summary.get(field))
                            .merge(name.toString(), number(count), Long::sum));
                }
            }
            // Reasons nest by verdict and then by reason, each count summed across tasks.
            if (result.get("reasons") instanceof Map<?, ?> verdicts) {
                verdicts.forEach((verdict, reasons) -> {
                    if (reasons instanceof Map<?, ?> values) {
                        Map<String, Long> byReason = ((Map<String, Map<String, Long>>) summary.get("reasons"))
                                .computeIfAbsent(verdict.toString(), ignored -> new TreeMap<>());
                        values.forEach((name, count) -> byReason.merge(name.toString(), number(count), Long::sum));
                    }
                });
            }
        }

        /**
         * Anything that is not a number counts as 0.
         */
        private static long number(Object value) {
            return value instanceof Number count ? count.longValue() : 0;
        }

        /**
         * Returns the live maps rather than copies, so later add calls would change an earlier
         * result.
         */
        Map<String, Object> summary(Map<String, Object> options) {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("options", options);
            result.put("candidates", candidates);
            result.putAll(kinds);
            return result;
        }
    }

    /**
     * Turns each key into a string with String.valueOf, so a null key becomes "null".
     */
    private static Map<String, Object> stringKeys(Map<?, ?> source) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(String.valueOf(key), value));
        return result;
    }

    /**
     * Keys the entries by enumeration kind in sorted order; if two enumerations share a kind, the
     * later one wins. The detail is included only when present.
     */
    static Map<String, Object> coverage(Collection<Enumeration> enumerations) {
        TreeMap<String, Object> result = new TreeMap<>();
        for (Enumeration enumeration : enumerations) {
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            entry.put("status", enumeration.status().name());
            entry.put("count", enumeration.count());
            if (enumeration.detail() != null) {
                entry.put("detail", enumeration.detail());
            }
            result.put(enumeration.kind().name(), entry);
        }
        return result;
    }

    /**
     * Reports only kinds whose status is DENIED or FAILED; anything that is not a map yields no
     * gaps.
     */
    static List<Map<String, Object>> coverageGaps(String schema, Object rawCoverage) {
        ArrayList<Map<String, Object>> gaps = new ArrayList<>();
        if (rawCoverage instanceof Map<?, ?> coverage) {
            coverage.forEach((kind, raw) -> {
                if (raw instanceof Map<?, ?> result) {
                    String status = String.valueOf(result.get("status"));
                    if (status.equals("DENIED") || status.equals("FAILED")) {
                        LinkedHashMap<String, Object> gap = new LinkedHashMap<>();
                        gap.put("schema", schema);
                        gap.put("kind", kind.toString());
                        gap.put("status", status);
                        gaps.add(gap);
                    }
                }
            });
        }
        return gaps;
    }

    /**
     * Keeps the distinct names of one counter kind in their first-seen order.
     */
    private static List<String> counterNames(List<CounterTarget> targets, ObjectKind kind) {
        return targets.stream().filter(target -> target.kind() == kind)
                .map(CounterTarget::name).distinct().toList();
    }

    /**
     * Counts the stored rows by status; two TIMEOUT rows and one row of another status give
     * TIMEOUT 2 and that status 1.
     */
    private static Map<String, Object> countSummary(String schema, int tables, List<Measurement> stored) {
        TreeMap<String, Long> statuses = new TreeMap<>();
        for (Measurement row : stored) {
            statuses.merge(row.status().name(), 1L, Long::sum);
        }
        LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
        summary.put("schema", schema);
        summary.put("tables", tables);
        summary.put("measurements", stored.size());
        summary.put("statuses", statuses);
        return summary;
    }

    /**
     * The field names written here are the ones summary() and the held-schema report read back,
     * such as added, outOfScope and holdReason.
     */
    private static Map<String, Object> taskSummary(String schema, boolean listed, int observed,
                                                   ReconcilePlan plan) {
        ReconcilePlan.Summary changes = plan.summary();
        LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
        summary.put("schema", schema);
        summary.put("listed", listed);
        summary.put("observed", observed);
        summary.put("writes", plan.writes().size());
        summary.put("added", changes.added());
        summary.put("modified", changes.modified());
        summary.put("removed", changes.removed());
        summary.put("notObserved", changes.notObserved());
        summary.put("outOfScope", changes.outOfScope());
        summary.put("readded", changes.readded());
        summary.put("unchanged", changes.unchanged());
        summary.put("liveBefore", changes.liveBefore());
        summary.put("removalRatio", changes.removalRatio());
        summary.put("held", changes.held());
        summary.put("holdReason", changes.holdReason());
        summary.put("ignored", changes.ignoredObservations());
        return summary;
    }

}
