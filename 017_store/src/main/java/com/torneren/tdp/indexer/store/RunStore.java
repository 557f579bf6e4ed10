package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.engine.Hashes;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.store.jpa.ScanRun;
import com.torneren.tdp.indexer.store.jpa.ScanRunRepository;
import com.torneren.tdp.indexer.store.jpa.ScanTask;
import com.torneren.tdp.indexer.store.jpa.ScanTaskRepository;
import com.torneren.tdp.indexer.store.jpa.Source;
import com.torneren.tdp.indexer.store.jpa.SourceRepository;

import jakarta.persistence.EntityManager;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lifecycle of scan runs and their work ledger: runs start, are confirmed,
 * finish and publish; scheduler tasks are claimed, completed, failed and
 * re-claimed.
 */
@Service
@Transactional
public class RunStore {

    private final ScanRunRepository runs;
    private final ScanTaskRepository tasks;
    private final SourceRepository sources;
    private final AuditStore audit;
    private final SourceFactsPublications publications;
    private final EntityManager em;
    private final JdbcTemplate jdbc;
    private final CatalogDialect dialect;

    RunStore(ScanRunRepository runs, ScanTaskRepository tasks, SourceRepository sources, AuditStore audit,
             SourceFactsPublications publications, EntityManager em, JdbcTemplate jdbc,
             CatalogDialect dialect) {
        this.runs = runs;
        this.tasks = tasks;
        this.sources = sources;
        this.audit = audit;
        this.publications = publications;
        this.em = em;
        this.jdbc = jdbc;
        this.dialect = dialect;
    }

    /**
     * Outcome of an atomic task claim: the attempt number when claimed, or the
     * observed status and remaining lease when the task is leased elsewhere.
     */
    public record Claim(int attempt, String status, java.time.Instant leaseUntil) {
        public boolean claimed() {
            return attempt > 0;
        }
    }

    /** Result of a heartbeat: the run status, whether the worker owns the run, and the task attempts it lost. */
    public record Beat(String runStatus, boolean owner, java.util.Set<UUID> lost) {
    }

    /** Row lock serializing structure-scan admission per source. */
    private com.torneren.tdp.indexer.store.jpa.Source lockSource(UUID sourceId) {
        return sources.lock(sourceId)
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
    }

    private ScanRun run(UUID runId) {
        return runs.findById(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
    }

    /**
     * Run lock taken with its source's lock, the same order structure-scan
     * admission takes both.
     */
    private ScanRun lockRun(UUID runId) {
        lockSource(runs.sourceId(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found")));
        return runs.lock(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
    }

    /** Row lock on a task, taken before its lease is read or re-written. */
    private ScanTask lockTask(UUID taskId) {
        return tasks.lock(taskId).orElseThrow(() -> new StoreException("NOT_FOUND", "Task not found"));
    }

    public RunRecord start(UUID sourceId, String kind, ScanScope scope, String indexerVersion) {
        return start(sourceId, kind, scope, indexerVersion, null);
    }

    public RunRecord start(UUID sourceId, String kind, ScanScope scope, String indexerVersion, java.util.Map<String, Object> options) {
        return start(sourceId, kind, scope, indexerVersion, options, null);
    }

    public RunRecord start(UUID sourceId, String kind, ScanScope scope, String indexerVersion,
                           java.util.Map<String, Object> options, Integer rulesetVersion) {
        return start(sourceId, kind, scope, indexerVersion, options, null, rulesetVersion, null, null, "system");
    }

    public RunRecord start(UUID sourceId, String kind, ScanScope scope, String indexerVersion,
                           java.util.Map<String, Object> options, Integer workers, Integer rulesetVersion,
                           String worker, Instant leaseUntil, String actor) {
        var source = lockSource(sourceId);
        // This check runs while the source row is locked, so two concurrent admissions for one
        // source cannot both pass it.
        if (runs.activeStructureRun(sourceId, new UUID(0, 0))) {
            throw new StoreException("SCAN_ALREADY_RUNNING", "A structure scan is already running");
        }
        String scopeJson = Json.write(scope);
        // The sequence is read under the same source lock, so two runs of one source never get the
        // same seq. For example, a maximum of 7 gives 8.
        long seq = runs.maxSeq(sourceId) + 1L;
        // The previous run is the source's published run at start time, not simply the newest run.
        // The scope hash is taken over the same JSON that is audited.
        var run = new ScanRun(sourceId, seq, source.getPublishedRunId(), kind, scope, Hashes.sha256(scopeJson), indexerVersion);
        var summary = new LinkedHashMap<String, Object>();
        if (options != null) summary.put("options", options);
        if (workers != null) summary.put("workers", java.util.Map.of("configured", workers));
        // The summary is written only when options or workers were given.
        if (!summary.isEmpty()) run.setSummary(Json.write(summary));
        run.setRulesetVersion(rulesetVersion);
        run.lease(worker, leaseUntil);
        // The run is flushed before it is audited, so its id and seq are available for the audit
        // entry.
        run = runs.saveAndFlush(run);
        var audited = new LinkedHashMap<String, Object>();
        audited.put("source", source.getName());
        audited.put("seq", run.getSeq());
        audited.put("kind", kind);
        audited.put("scope", Json.map(scopeJson));
        if (options != null) audited.put("options", options);
        audit.record(actor, AuditAction.SCAN_STARTED, "RUN", run.getId(), run.getId(), audited);
        return map(run, null, RunProgress.NONE);
    }

    public RunRecord confirm(UUID runId, String user) {
        return confirm(runId, user, null, null, "system");
    }

    public RunRecord confirm(UUID runId, String user, String worker, Instant leaseUntil, String actor) {
        // Lock order source → run, like start().
        var run = lockRun(runId);
        if (!run.getStatus().equals("HELD")) {
            throw new StoreException("RUN_NOT_HELD", "Only a held run can be confirmed");
        }
        if (runs.activeStructureRun(run.getSourceId(), runId)) {
            throw new StoreException("SCAN_ALREADY_RUNNING", "A structure scan is already running");
        }
        run.confirmed(user, audit.issuer(user));
        run.setStatus("RUNNING");
        // This clears the finish time that finishing the run as HELD had set.
        run.setFinishedAt(null);
        run.lease(worker, leaseUntil);
        audit.record(actor, AuditAction.RUN_CONFIRMED, "RUN", runId, runId, java.util.Map.of("seq", run.getSeq()));
        return record(runs.saveAndFlush(run));
    }

    /** Explicitly resumes a failed or interrupted run under the given lease. */
    public RunRecord resume(UUID runId, String worker, Instant leaseUntil, String actor) {
        return resume(lockRun(runId), worker, leaseUntil, actor, false);
    }

    /**
     * Orchestrator takeover of an interrupted run: only a run whose lease
     * expired is resumed, under the new orchestrator's lease.
     */
    public java.util.Optional<RunRecord> takeOver(UUID runId, String worker, Instant leaseUntil) {
        var run = lockRun(runId);
        // Only once per run, and never after a task ran out of memory.
        if (!TaskLease.interrupted(run.getStatus(), run.getLeaseUntil(), Instant.now())
                || run.getResumedAt() != null
                || tasks.existsByRunIdAndStatusAndErrorCode(runId, "FAILED", "OUT_OF_MEMORY")) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(resume(run, worker, leaseUntil, "system", true));
    }

    private RunRecord resume(ScanRun run, String worker, Instant leaseUntil, String actor, boolean automatic) {
        UUID runId = run.getId();
        Instant now = Instant.now();
        boolean failed = run.getStatus().equals("FAILED");
        // A FAILED run can be resumed at any time. Any other status needs an interrupted lease.
        if (!failed && !TaskLease.interrupted(run.getStatus(), run.getLeaseUntil(), now)) {
            throw new StoreException("RUN_NOT_RESUMABLE",
                    run.getStatus().equals("RUNNING")
                            ? "The run is running and its lease has not expired"
                            : "Only a failed or interrupted run can be resumed");
        }
        if (run.getRetainedAt() != null) {
            throw new StoreException("RUN_NOT_RESUMABLE",
                    "Retention removed the tasks of the run");
        }
        // Only the newest run of a source can be resumed. For example, a run with seq 5 is
        // rejected when the source's highest seq is 6.
        if (runs.maxSeq(run.getSourceId()) != run.getSeq()) {
            throw new StoreException("RUN_NOT_RESUMABLE", "A newer run of the source exists");
        }
        if (runs.activeStructureRun(run.getSourceId(), runId)) {
            throw new StoreException("SCAN_ALREADY_RUNNING", "A structure scan is already running");
        }
        var details = new LinkedHashMap<String, Object>();
        details.put("seq", run.getSeq());
        details.put("previousStatus", run.getStatus());
        // The previous error code is captured here, before it is cleared below.
        details.put("errorCode", failed ? run.getErrorCode() : "INTERRUPTED");
        run.setStatus("RUNNING");
        run.setErrorCode(null);
        run.setFinishedAt(null);
        run.lease(worker, leaseUntil);
        // Marks an automatic takeover, so takeOver() resumes a run only once.
        if (automatic) run.setResumedAt(now);
        audit.record(actor, AuditAction.RUN_RESUMED, "RUN", runId, runId, details);
        return record(runs.saveAndFlush(run));
    }

    /**
     * Confirms that a scheduler worker owns the orchestration lease. The row
     * lock prevents two workers from running one run.
     */
    public RunRecord claimRun(UUID runId, String worker, Instant leaseUntil) {
        // Only the run row is locked here, without its source.
        var run = runs.lock(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
        if (!run.getStatus().equals("RUNNING")) {
            throw new StoreException("RUN_NOT_RUNNING", "The run is not running");
        }
        if (!TaskLease.runClaimable(run.getStatus(), run.getWorkerId(), run.getLeaseUntil(), worker, Instant.now())) {
            throw new StoreException("RUN_LEASED", "Another process executes the run");
        }
        run.lease(worker, leaseUntil);
        // The new lease is not saved explicitly. The managed entity is written when the
        // transaction commits.
        return record(run);
    }

    /** Stops a running or held run and cancels its unfinished tasks. */
    public RunRecord cancel(UUID runId, String actor) {
        var run = lockRun(runId);
        if (!run.getStatus().equals("RUNNING") && !run.getStatus().equals("HELD")) {
            throw new StoreException("RUN_NOT_CANCELLABLE", "Only a running or held run can be cancelled");
        }
        var now = Instant.now();
        var details = new LinkedHashMap<String, Object>();
        details.put("seq", run.getSeq());
        details.put("previousStatus", run.getStatus());
        run.setStatus("CANCELLED");
        run.setFinishedAt(now);
        // Keeps the owner but ends the lease.
        run.lease(run.getWorkerId(), null);
        // The run's new status is flushed before the bulk task update and before em.clear().
        // Otherwise the clear would discard the unflushed CANCELLED status.
        runs.saveAndFlush(run);
        details.put("cancelledTasks", tasks.cancel(runId, now));
        audit.record(actor, AuditAction.RUN_CANCELLED, "RUN", runId, runId, details);
        // The bulk task update bypassed the persistence context; reload the run.
        em.clear();
        return record(run(runId));
    }

    /**
     * Renews both the run and its claimed attempts, and reports the held
     * attempts that are no longer current, so stale workers stop writing.
     */
    public Beat heartbeat(UUID runId, String worker, Instant leaseUntil, java.util.Map<UUID, Integer> held) {
        // The run row is locked without waiting, so a busy run does not stall
        // the heartbeat.
        boolean runLocked = !jdbc.queryForList(
                "select 1 from ind_scan_run where id = ? and worker_id = ? and status = 'RUNNING'"
                        + dialect.lockLeaseWithoutWaiting(),
                Integer.class, dialect.id(runId), worker).isEmpty();
        // The lease counts as renewed only when the lock was taken and exactly one row was
        // updated. A failed lock means no renewal in this beat.
        boolean renewed = runLocked && runs.renew(runId, worker, leaseUntil, Instant.now()) == 1;
        var run = runs.findById(runId).orElse(null);
        var status = run == null ? "NOT_FOUND" : run.getStatus();
        // Task leases are renewed only through an owned running run; a
        // published run still renews its retention cleanup.
        if (renewed || "PUBLISHED".equals(status)) {
            renewUnlockedTasks(runId, worker, leaseUntil, renewed);
        }
        var lost = new java.util.HashSet<UUID>();
        // An empty held map skips the query, so no empty IN list is sent.
        if (!held.isEmpty()) {
            for (var row : tasks.attempts(held.keySet())) {
                // Each row holds the task id, its current attempt and its status. It is compared
                // with the attempt the worker holds for that id.
                if (TaskLease.lost((Integer) row[1], (String) row[2], held.get((UUID) row[0]))) {
                    lost.add((UUID) row[0]);
                }
            }
        }
        // The null check is not needed for run itself. A missing run gives status NOT_FOUND, so
        // the equals check fails first and getWorkerId() is never reached on null.
        boolean owner = worker != null && "RUNNING".equals(status)
                && worker.equals(run.getWorkerId());
        return new Beat(status, owner, lost);
    }

    /**
     * Renews the worker's running task leases, skipping rows locked elsewhere;
     * without the run lease only the retention cleanup is renewed.
     */
    private void renewUnlockedTasks(UUID runId, String worker, Instant until, boolean ownedRun) {
        var ids = jdbc.query(
                "select id from ind_scan_task where run_id = ? and worker_id = ? and status = 'RUNNING'"
                        + (ownedRun ? "" : " and task_type = 'RETAIN_VALUES'")
                        + dialect.lockLeaseWithoutWaiting(),
                (row, i) -> CatalogDialect.uuid(row, 1), dialect.id(runId), worker);
        // Renewed in chunks to keep each IN list within parameter limits.
        for (int from = 0; from < ids.size(); from += 1000) {
            tasks.renew(ids.subList(from, Math.min(ids.size(), from + 1000)), worker, until);
        }
    }

    /**
     * Releases the run's orchestration lease if the worker holds it, together
     * with the worker's task claims; returns the count the task release reports.
     */
    public int release(UUID runId, String worker) {
        var run = runs.lock(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
        // The orchestration lease is ended only for its own holder. The worker's task claims are
        // released in either case.
        if (worker.equals(run.getWorkerId())) {
            run.lease(worker, null);
        }
        return tasks.release(runId, worker);
    }

    @Transactional(readOnly = true)
    public java.util.Optional<RunRecord> get(UUID id) {
        return runs.findById(id).map(this::record);
    }

    @Transactional(readOnly = true)
    public List<RunRecord> list(UUID sourceId, int limit) {
        var found = runs.findBySourceIdOrderBySeqDesc(sourceId, org.springframework.data.domain.Limit.of(limit));
        var ids = found.stream().map(ScanRun::getId).toList();
        // Revisions and progress are read once for the whole page instead of once per run.
        var last = lastRevisions(ids);
        var progress = progress(ids);
        return found.stream()
                .map(r -> map(r, last.get(r.getId()), progress(r, progress))).toList();
    }

    /**
     * Identity of a source, taken from the newest runs that carry server info.
     */
    @Transactional(readOnly = true)
    public java.util.Optional<IdentityRecord> identity(UUID sourceId) {
        // At most IDENTITY_RUNS runs are examined, newest first. The result is empty when none of
        // them gives an identity.
        for (var run : runs.findBySourceIdAndServerInfoIsNotNullOrderBySeqDesc(
                sourceId, org.springframework.data.domain.Limit.of(IDENTITY_RUNS))) {
            var identity = IdentityRecord.of(map(run, null, RunProgress.NONE));
            if (identity != null) return java.util.Optional.of(identity);
        }
        return java.util.Optional.empty();
    }

    private static final int IDENTITY_RUNS = 50;

    @Transactional(readOnly = true)
    public List<RunRecord> running() {
        return runs.running().stream().map(this::record).toList();
    }

    /** Runs whose lease has expired. */
    @Transactional(readOnly = true)
    public List<UUID> expired(Instant now) {
        return runs.expired(now);
    }

    /**
     * Catalog revision of a run: its own last revision, or else the newest
     * revision of an earlier run of the same source (0 when there is none).
     */
    @Transactional(readOnly = true)
    public long catalogRevision(RunRecord run) {
        if (run.lastRevision() != null) return run.lastRevision();
        var previous = em.createQuery("""
                select max(v.id) from Revision v
                where v.runId in (select s.id from ScanRun s where s.sourceId = :source
                and s.seq < :seq)""", Long.class)
                .setParameter("source", run.sourceId())
                .setParameter("seq", run.seq())
                .getSingleResult();
        // No earlier run with a revision gives 0.
        return previous == null ? 0L : previous;
    }

    /** Latest revision per run, in one query. */
    private Map<UUID, Long> lastRevisions(java.util.Collection<UUID> runIds) {
        var result = new java.util.HashMap<UUID, Long>();
        // An empty id list returns at once, so no empty IN list is sent.
        if (runIds.isEmpty()) return result;
        for (var row : em.createQuery("select v.runId, max(v.id) from Revision v where v.runId in :runs "
                        + "group by v.runId", Object[].class).setParameter("runs", runIds).getResultList()) {
            result.put((UUID) row[0], (Long) row[1]);
        }
        return result;
    }

    /** Scheduler progress per run, read once for a whole page of runs. */
    private Map<UUID, java.util.Map<String, Long>> progress(java.util.Collection<UUID> runIds) {
        var result = new java.util.HashMap<UUID, java.util.Map<String, Long>>();
        if (runIds.isEmpty()) return result;
        for (var row : tasks.progress(runIds)) {
            result.computeIfAbsent((UUID) row[0], r -> new java.util.HashMap<>()).put((String) row[1], (Long) row[2]);
        }
        return result;
    }

    private static RunProgress progress(ScanRun run, java.util.Map<UUID, java.util.Map<String, Long>> counts) {
        var byStatus = counts.get(run.getId());
        // Live task counts take precedence over the stored progress.
        if (byStatus != null) return RunProgress.of(byStatus);
        // Without task counts, the progress stored in the summary is used.
        var stored = RunProgress.of(Json.map(run.getSummary()).get("progress"));
        return stored == null ? RunProgress.NONE : stored;
    }

    private RunRecord record(ScanRun run) {
        var ids = List.of(run.getId());
        return map(run, lastRevisions(ids).get(run.getId()), progress(run, progress(ids)));
    }

    /** Records the server info returned by the probe on the run. */
    public void recordProbe(UUID runId, com.torneren.tdp.indexer.spi.scan.ServerInfo info) {
        // The entity is not saved explicitly. The change is written when the transaction commits.
        run(runId).probed(info);
    }

    public RunRecord finish(UUID runId, String status, String summaryJson) {
        return finish(runId, null, status, summaryJson);
    }

    public RunRecord finish(UUID runId, String worker, String status, String summaryJson) {
        return finish(runId, worker, status, summaryJson, null);
    }

    /**
     * Finishes a running run as held or published; publishing with a retention
     * deadline also creates a claimed value-retention task.
     */
    public RunRecord finish(UUID runId, String worker, String status, String summaryJson, Instant retainUntil) {
        // The status is validated before any lock is taken.
        if (!status.equals("HELD") && !status.equals("PUBLISHED")) {
            throw new IllegalArgumentException("status must be HELD or PUBLISHED");
        }
        var run = lockRun(runId);
        if (!run.getStatus().equals("RUNNING")) {
            throw new StoreException("RUN_NOT_RUNNING", "The run is not running");
        }
        // A null worker, or a run without an owner, skips the ownership check.
        if (worker != null && run.getWorkerId() != null && !worker.equals(run.getWorkerId())) {
            throw new StoreException("RUN_LEASED", "Another process executes the run");
        }
        run.setStatus(status);
        run.setSummary(summaryJson);
        var now = Instant.now();
        run.setFinishedAt(now);
        // The owner is kept but the lease ends. fail() clears both.
        run.lease(run.getWorkerId(), null);

        // Publishing makes the run the source's published run when it is newer
        // than the current one. A held run waits for confirmation.
        if (status.equals("PUBLISHED")) {
            if (retainUntil != null) {
                ScanTask retention = new ScanTask(runId, "RETAIN_VALUES", "RETAIN_VALUES", java.util.Map.of());
                // The retention task is claimed by the finishing worker until retainUntil. Its
                // lease is renewed by heartbeats while the run is PUBLISHED.
                retention.claim(worker, retainUntil);
                tasks.saveAndFlush(retention);
            }
            // The source is already locked by lockRun, so it exists here.
            var source = sources.findById(run.getSourceId()).orElseThrow();
            var previousId = source.getPublishedRunId();
            // The published pointer only moves forward. For example, if the published run has seq
            // 9, finishing seq 8 leaves it unchanged. publish() and the audit still run, with
            // publishedRun false.
            boolean published = previousId == null || run(previousId).getSeq() < run.getSeq();
            if (published) {
                source.setPublishedRunId(runId);
            }
            publications.publish(source, run, now);
            var details = new LinkedHashMap<String, Object>();
            details.put("source", source.getName());
            details.put("seq", run.getSeq());
            details.put("kind", run.getKind());
            details.put("publishedRun", published);
            audit.record("system", AuditAction.RUN_PUBLISHED, "RUN", runId, runId, details);
        }
        return record(run);
    }

    public RunRecord finishRetention(UUID runId, String worker, java.util.Map<String, Object> counts, String errorCode) {
        var run = lockRun(runId);
        // A run without a RETAIN_VALUES task makes orElseThrow fail.
        var retentionId = tasks.findByRunIdAndWorkKey(runId, "RETAIN_VALUES").orElseThrow().getId();
        var task = lockTask(retentionId);
        // A stale or finished attempt leaves the task and the run summary untouched.
        if (!"RUNNING".equals(task.getStatus()) || !worker.equals(task.getWorkerId())) {
            return record(run); // another attempt owns the cleanup
        }
        var summary = errorCode == null ? counts : java.util.Map.<String, Object>of("failed", errorCode);
        // Map.of rejects null values, so a successful finish needs both deletedRuns and
        // deletedRows in counts.
        task.finish(errorCode == null ? "DONE" : "FAILED",
                errorCode == null ? Json.write(java.util.Map.of("removed", counts.get("deletedRuns"),
                        "valueRows", counts.get("deletedRows"))) : null, errorCode);
        var merged = new java.util.LinkedHashMap<String, Object>(Json.map(run.getSummary()));
        // The retention result is added only when the summary already holds a profiles map.
        // Otherwise the summary is rewritten unchanged.
        if (merged.get("profiles") instanceof java.util.Map<?, ?> existing) {
            var profiles = new java.util.LinkedHashMap<Object, Object>(existing);
            profiles.put("valueRetention", summary);
            merged.put("profiles", profiles);
        }
        run.setSummary(Json.write(merged));
        return record(runs.saveAndFlush(run));
    }

    public void failExpiredRetention(Instant now) {
        tasks.failExpiredRetention(now);
    }

    /** Stores the summary of a run that has been cancelled. */
    public void summarizeCancelled(UUID runId, String summaryJson) {
        var run = lockRun(runId);
        // A run in any other status keeps its summary.
        if (run.getStatus().equals("CANCELLED")) run.setSummary(summaryJson);
    }

    /**
     * Puts a confirmed run that is still running back into its held state,
     * exactly as the given record had it.
     */
    public void restoreHeld(RunRecord held) {
        var run = lockRun(held.id());
        // A run that is no longer running keeps its state.
        if (!run.getStatus().equals("RUNNING")) return; // no longer running
        run.setStatus("HELD");
        // The confirmation, finish time and owner are copied from the given record, and the lease
        // stays ended.
        run.restoreConfirmation(held.confirmedBy(), held.confirmedByIssuer(), held.confirmedAt());
        run.setFinishedAt(held.finishedAt());
        run.lease(held.workerId(), null);
    }

    public void failed(UUID runId, String errorCode, String summaryJson) {
        var run = lockRun(runId);
        // A run that is no longer running is left as it is.
        if (run.getStatus().equals("RUNNING")) {
            fail(run, errorCode, summaryJson);
        }
    }

    public void failedByWorker(UUID runId, String worker, String errorCode) {
        var run = lockRun(runId);
        // Only the owning worker can fail a running run this way.
        if (run.getStatus().equals("RUNNING") && worker.equals(run.getWorkerId())) {
            fail(run, errorCode, null);
        }
    }

    /** Fails the run, ends its lease and fails its unfinished tasks. */
    private void fail(ScanRun run, String errorCode, String summaryJson) {
        var now = Instant.now();
        run.setStatus("FAILED");
        run.setErrorCode(errorCode);
        if (summaryJson != null) run.setSummary(summaryJson);
        run.setFinishedAt(now);
        // Unlike cancel and finish, this also clears the owner.
        run.lease(null, null);
        // Unfinished tasks take the run's error code.
        tasks.failUnfinished(run.getId(), errorCode, now);
    }

    /**
     * Fails an interrupted run, as OUT_OF_MEMORY when a task failed that way
     * and as INTERRUPTED otherwise.
     */
    public boolean failInterrupted(UUID runId) {
        var run = lockRun(runId);
        if (!TaskLease.interrupted(run.getStatus(), run.getLeaseUntil(), Instant.now())) {
            return false;
        }
        // OUT_OF_MEMORY takes precedence, so takeOver() never resumes such a run.
        var code = tasks.existsByRunIdAndStatusAndErrorCode(
                runId, "FAILED", "OUT_OF_MEMORY") ? "OUT_OF_MEMORY" : "INTERRUPTED";
        fail(run, code, null);
        return true;
    }

    /** Idempotently fetches or creates the ledger task with this key. */
    public TaskRecord task(UUID runId, String workKey, String type, java.util.Map<String, String> target) {
        // The lookup is by work key, so a repeated call returns the existing task and ignores the
        // given type and target.
        return map(tasks.findByRunIdAndWorkKey(runId, workKey)
                .orElseGet(() -> tasks.saveAndFlush(new ScanTask(runId, workKey, type, target))));
    }

    public record TaskRequest(String workKey, String type, java.util.Map<String, String> target) {
    }

    /** Bulk form of task(): creates the missing tasks, all of the first request's type. */
    public java.util.Map<String, TaskRecord> createTasks(UUID runId, List<TaskRequest> requests) {
        if (requests.isEmpty()) {
            return java.util.Map.of();
        }
        // Holding the run lock keeps two concurrent calls from both seeing a key as missing and
        // inserting it twice.
        lockRun(runId); // the source is locked before the run
        var result = new java.util.HashMap<String, TaskRecord>();
        var missing = new java.util.ArrayList<ScanTask>();
        // Existing tasks are looked up by this type only, and every missing task is created with
        // it, whatever type its own request names.
        var type = requests.getFirst().type();
        for (var existing : tasks.findByRunIdAndTaskType(runId, type)) {
            result.put(existing.getWorkKey(), map(existing));
        }
        for (var request : requests) {
            if (!result.containsKey(request.workKey())) {
                missing.add(new ScanTask(runId, request.workKey(), type, request.target()));
            }
        }
        for (var task : tasks.saveAllAndFlush(missing)) {
            result.put(task.getWorkKey(), map(task));
        }
        return result;
    }

    /** Atomically moves a claimable task to running. */
    public int claim(UUID taskId, String worker, Duration lease) {
        return claim(taskId, worker, lease, false);
    }

    public int claim(UUID taskId, String worker, Duration lease, boolean again) {
        var claim = tryClaim(taskId, worker, lease, again);
        if (!claim.claimed()) {
            throw new StoreException("TASK_NOT_CLAIMABLE", "Task is done or leased by another worker");
        }
        return claim.attempt();
    }

    /** When the task is not claimable, the attempt number is 0 and the caller skips the task. */
    public Claim tryClaim(UUID taskId, String worker, Duration lease, boolean again) {
        var task = lockTask(taskId);
        // Only a running run hands out work.
        if (!runs.findById(task.getRunId()).map(ScanRun::getStatus).orElse("").equals("RUNNING")) {
            throw new StoreException("RUN_NOT_RUNNING", "The run is not running");
        }
        var now = Instant.now();
        if (!TaskLease.claimable(task.getStatus(), task.getLeaseUntil(), now, again)) {
            // The observed status and lease are returned so the caller can tell done from leased
            // elsewhere.
            return new Claim(0, task.getStatus(), task.getLeaseUntil());
        }
        // The lease runs from the claim time, not from the previous lease end.
        var until = now.plus(lease);
        return new Claim(task.claim(worker, until), "RUNNING", until);
    }

    @Transactional(readOnly = true)
    public boolean current(UUID taskId, int attempt) {
        return tasks.findById(taskId)
                .map(t -> TaskLease.current(t.getAttempt(), t.getStatus(), attempt))
                .orElse(false);
    }

    /**
     * Locks a profile task of the run and checks that the attempt is current.
     *
     * @throws StoreException when the task is not a profile task of the run or the attempt is not current
     */
    @Transactional(propagation = org.springframework.transaction.annotation.Propagation.MANDATORY)
    public ScanTask fenceProfile(UUID runId, UUID taskId, int attempt) {
        // A missing task, a task of another run and a non-profile task all give the same
        // STALE_ATTEMPT error as an outdated attempt.
        var task = tasks.lock(taskId).orElseThrow(RunStore::staleAttempt);
        if (!task.getRunId().equals(runId) || !"PROFILE".equals(task.getTaskType())) {
            throw staleAttempt();
        }
        checkAttempt(task, attempt);
        return task;
    }

    private static void checkAttempt(ScanTask task, int attempt) {
        if (!TaskLease.current(task.getAttempt(), task.getStatus(), attempt)) {
            throw staleAttempt();
        }
    }

    private static StoreException staleAttempt() {
        return new StoreException("STALE_ATTEMPT", "Task attempt is no longer current");
    }

    /** A stale worker whose attempt was reclaimed gets STALE_ATTEMPT. */
    public void complete(UUID taskId, int attempt, String summaryJson) {
        finish(taskId, attempt, "DONE", summaryJson, null);
    }

    /** Finishes the current attempt as held. */
    public void hold(UUID taskId, int attempt, String summaryJson) {
        finish(taskId, attempt, "HELD", summaryJson, null);
    }

    public void fail(UUID taskId, int attempt, String errorCode, String summaryJson) {
        finish(taskId, attempt, "FAILED", summaryJson, errorCode);
    }

    /** Records stage progress for the current attempt. */
    public void stageProgress(UUID taskId, int attempt, Enum<?> stage, long done, Long total) {
        // Zero updated rows means the attempt is no longer current.
        if (tasks.stageProgress(taskId, attempt, stage.name(), done, total) == 0) {
            throw new StoreException("STALE_ATTEMPT", "Task attempt is no longer current");
        }
    }

    /** Marks the run as low on memory for the worker. */
    public void memoryLow(UUID runId, String worker) {
        runs.memoryLow(runId, worker);
    }

    private void finish(UUID taskId, int attempt, String status, String summaryJson, String errorCode) {
        var task = lockTask(taskId);
        // The attempt is checked only after the row lock is held, so no reclaim can slip in
        // between the check and the write below. A stale worker gets STALE_ATTEMPT and its status,
        // summary and error code are not written.
        checkAttempt(task, attempt);
        task.finish(status, summaryJson, errorCode);
    }

    @Transactional(readOnly = true)
    public ScanActivity activity(UUID runId) {
        var run = run(runId);
        // A TreeMap lists the steps sorted by task type.
        var counts = new java.util.TreeMap<String, java.util.Map<String, Long>>();
        Instant lastProgress = null;
        for (var row : tasks.activity(runId)) {
            counts.computeIfAbsent((String) row[0], k -> new java.util.HashMap<>())
                    .put((String) row[1], (Long) row[2]);
            var finished = (Instant) row[3];
            // The last progress is the latest finish time over all rows, and stays null when no
            // task has finished.
            if (finished != null && (lastProgress == null || finished.isAfter(lastProgress))) {
                lastProgress = finished;
            }
        }
        // At most 16 active tasks are listed.
        var active = tasks.active(runId, org.springframework.data.domain.Limit.of(16)).stream()
                .map(row -> new ScanActivity.Active(
                        (UUID) row[0], (String) row[1], (String) row[2], (String) row[3],
                        (Instant) row[4], (String) row[5], (Long) row[6], (Long) row[7]))
                .toList();
        var summaries = new java.util.HashMap<String, java.util.Map<String, Object>>();
        for (var task : tasks.stepResults(runId)) {
            // A later result of the same task type replaces an earlier one.
            summaries.put(task.getTaskType(), Json.map(task.getSummary()));
        }
        // The step whose task failed with the run's error code.
        String failedStep = run.getErrorCode() == null ? null : tasks.failedSteps(
                runId, run.getErrorCode(), org.springframework.data.domain.Limit.of(1)).stream()
                .findFirst().orElse(null);
        return new ScanActivity(
                counts.entrySet().stream()
                        .map(e -> new ScanActivity.Step(e.getKey(), RunProgress.of(e.getValue()),
                                summaries.get(e.getKey())))
                        .toList(),
                active, lastProgress, run.getLastHeartbeatAt(), run.getResumedAt(),
                run.isMemoryLow(), failedStep,
                tasks.sampleAccessDenied(runId, org.springframework.data.domain.Limit.of(16)).stream()
                        .map(row -> new ScanActivity.SampleAccessDenied((String) row[0], (String) row[1]))
                        .toList());
    }

    @Transactional(readOnly = true)
    public List<TaskRecord> tasks(UUID runId) {
        return tasks.findByRunIdOrderByWorkKey(runId).stream().map(RunStore::map).toList();
    }

    static TaskRecord map(ScanTask t) {
        return new TaskRecord(t.getId(), t.getRunId(), t.getWorkKey(), t.getTaskType(),
                java.util.Map.copyOf(t.getTarget()), t.getStatus(), t.getAttempt(), t.getErrorCode(),
                t.getSummary(), t.getWorkerId(), t.getLeaseUntil(), t.getStartedAt(), t.getFinishedAt());
    }

    static RunRecord map(ScanRun r, Long lastRevision, RunProgress progress) {
        return new RunRecord(r.getId(), r.getSourceId(), r.getSeq(), r.getKind(), r.getStatus(),
                r.getScope(), r.getPreviousRunId(), r.getServerVersion(), r.getDriverVersion(),
                r.getConnectedUser(), r.getServerInfo(), r.getIndexerVersion(), r.getSummary(),
                r.getErrorCode(), r.getConfirmedBy(), r.getConfirmedByIssuer(), r.getConfirmedAt(),
                r.getStartedAt(), r.getFinishedAt(), lastRevision, r.getRulesetVersion(),
                r.getWorkerId(), r.getLeaseUntil(), r.getLastHeartbeatAt(), r.getResumedAt(),
                r.isMemoryLow(), r.getRetainedAt(), progress);
    }
}
