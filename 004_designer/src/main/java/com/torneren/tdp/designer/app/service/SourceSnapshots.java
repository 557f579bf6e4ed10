/*
 * Keeps one in-memory SourceSnapshot per source, built from the indexer's published structure,
 * findings, measurements and column statistics, and keeps it matched to the indexer's current
 * publication. Callers reach snapshots through browse, fresh, status, observe and refreshChanges.
 * When a snapshot is missing or out of date, they hand the work to enqueue, which allows one
 * pending load per source; loads run one at a time on a single worker, and finish installs the
 * result. Snapshots handed out inside a web request or an active transaction are pinned by a
 * Lease, and reserve evicts only unpinned snapshots, in least-recently-used order, to stay within
 * a byte budget. Two more single-thread workers replay source changes onto installed snapshots and
 * periodically compare each snapshot's SHA-256 digest with the indexer's; on a mismatch the source
 * is reloaded or marked suspect. All shared maps are guarded by this object's monitor, which
 * reserve also waits on.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.service.SourceSnapshot.FindingValues;
import com.torneren.tdp.designer.app.service.SourceSnapshot.Structure;
import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.release.SourceStructureSize;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Service
public class SourceSnapshots {

    /**
     * Error code of the retryable "being prepared" exception; finish records no backoff for
     * failures that carry it.
     */
    static final String PREPARING = "FACTS_PREPARING";
    private static final Logger LOG = LoggerFactory.getLogger(SourceSnapshots.class);
    /**
     * Fresh reads wait this long both for a load in access and for change projection in fresh.
     */
    private static final long WAIT_SECONDS = 3;
    /**
     * 4 MiB. This is the reservation for a source's first load, before its size is known, and the
     * smallest budget the constructor accepts.
     */
    private static final long FIRST_LOAD_BYTES = 4_194_304;
    /**
     * Request-scope attribute key under which the current web request's RequestLeases is stored.
     */
    private static final String LEASES = SourceSnapshots.class.getName() + ".leases";
    /**
     * One shared instance, reported when a load crashes, leaves its future unfinished, or cannot
     * be queued because the worker has shut down.
     */
    private static final DesignerException LOAD_FAILED =
            new DesignerException("INDEXER_UNAVAILABLE", "Source facts could not be loaded");
    private final IndexerClient indexer; private final ObjectProvider<SourceChanges> changes;
    private final long budget; private final long browseWaitMs;
    /**
     * A single thread, so at most one facts load runs at a time. That is why one shared progress
     * field is enough to describe the running load.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            Thread.ofVirtual().name("designer-facts-loader").factory());
    /**
     * Runs change projections one at a time through SourceChanges.synchronize.
     */
    private final ExecutorService changeWorker = Executors.newSingleThreadExecutor(
            Thread.ofVirtual().name("designer-source-changes").factory());
    /**
     * Runs digest comparisons one at a time, off the scheduler and request threads.
     */
    private final ExecutorService diagnostics = Executors.newSingleThreadExecutor(
            Thread.ofVirtual().name("designer-facts-digest").factory());
    /**
     * Installed snapshot per source. Iteration order is the eviction order, and use() moves a
     * source to the end, so the front holds the least recently used.
     */
    private final java.util.LinkedHashMap<java.util.UUID, SourceSnapshot> installed = new java.util.LinkedHashMap<>();
    /**
     * In-flight load per source. finish, overtaken and drop act only on the future still
     * registered here, so a superseded load is recognised by identity and its result discarded.
     */
    private final java.util.Map<java.util.UUID, CompletableFuture<SourceSnapshot>> pending = new java.util.HashMap<>();
    /**
     * Lease counts keyed by snapshot identity. A snapshot with an entry here is never evicted by
     * reserve, and its size counts as unavailable memory.
     */
    private final java.util.Map<SourceSnapshot, Integer> holders = new java.util.IdentityHashMap<>();
    /**
     * Last load failure per source, which drives the exponential backoff and the lasting refusal
     * after a budget overflow.
     */
    private final java.util.Map<java.util.UUID, Retry> failures = new java.util.HashMap<>();
    /**
     * Latest digest diagnostic per installed source, filled only when SourceChanges is available.
     */
    private final java.util.Map<java.util.UUID, Diagnostic> digests = new java.util.HashMap<>();
    /**
     * System.nanoTime at which each diagnostic is next due for comparison.
     */
    private final java.util.Map<java.util.UUID, Long> digestDue = new java.util.HashMap<>();
    /**
     * Publication whose digest mismatch already caused a reload. drop leaves it in place, so a
     * second mismatch on the same publication marks the source suspect instead of reloading again;
     * reload clears it.
     */
    private final java.util.Map<java.util.UUID, IndexerClient.PublishedState> digestRepairs = new java.util.HashMap<>();
    /**
     * Sources whose digest mismatched again after a repair reload. Their snapshot is reported
     * UNAVAILABLE and refused for fresh reads and structure reuse.
     */
    private final java.util.Set<java.util.UUID> suspect = new java.util.HashSet<>();
    /**
     * Diagnostics queued or running on the digest worker, so the same one is never queued twice.
     */
    private final java.util.Set<Diagnostic> checkingDigests = new java.util.HashSet<>();
    /**
     * Latest change-projection task per source; a newer task replaces an older one, and the older
     * task's result is then ignored.
     */
    private final java.util.Map<java.util.UUID, Projection> projected = new java.util.HashMap<>();
    /**
     * Highest revision per source that SourceChanges reported as covered; a non-refresh projection
     * at or below it is skipped.
     */
    private final java.util.Map<java.util.UUID, Long> changesThrough = new java.util.HashMap<>();
    /**
     * Written only by the load worker and read by status on request threads; null between loads.
     */
    private volatile LoadProgress progress;

    /**
     * until is a System.nanoTime deadline, and count is capped at 5 by finish.
     */
    private record Retry(IndexerClient.PublishedState publication, long until, int count,
                         DesignerException failure) { }
    /**
     * structureGeneration is older than the publication's generation when the structure was reused
     * from the previous snapshot; sha256 is the hex form of the facts digest computed during the
     * load.
     */
    private record Diagnostic(java.util.UUID source, IndexerClient.PublishedState publication,
                              long structureGeneration, String sha256) { }
    /**
     * completed finishes normally once SourceChanges covers revision, and exceptionally otherwise.
     */
    private record Projection(long revision, CompletableFuture<Void> completed) { }

    public enum LoadState { PREPARING, CURRENT, REFRESHING, UNAVAILABLE, BUDGET_EXCEEDED }
    public enum LoadStage { QUEUED, STRUCTURE, FINDINGS, MEASUREMENTS, STATISTICS, INSTALLING }
    private record LoadProgress(java.util.UUID sourceId, LoadStage stage, int findingsRead) { }
    /**
     * generation and scanPublishedAt describe the installed snapshot and are null without one; the
     * scan flags come from the indexer's current state; stage and findingsRead are set only while
     * a load is being reported.
     */
    public record SourceFactsStatus(LoadState state, Long generation, Instant scanPublishedAt,
                                    boolean scanRunning, boolean confirmationPending,
                                    LoadStage stage, Integer findingsRead) { }

    /**
     * The budget is read from tdp.designer.facts-budget-bytes (0 means derive it); browseWaitMs
     * bounds how long browse waits for a first load.
     */
    SourceSnapshots(IndexerClient indexer, ObjectProvider<SourceChanges> changes,
                    @Value("${tdp.designer.facts-budget-bytes:0}") long budget,
                    @Value("${tdp.designer.facts-browse-wait-ms:200}") long browseWaitMs) {
        this.indexer = indexer; this.changes = changes;
        // Zero selects a quarter of the maximum heap; for example, a 2 GiB heap gives a 512 MiB
        // budget.
        this.budget = budget == 0 ? Runtime.getRuntime().maxMemory() / 4 : budget;
        this.browseWaitMs = browseWaitMs;
        // The budget must at least cover the first-load reservation, or reserve would refuse every
        // first load with FACTS_BUDGET_EXCEEDED.
        if (this.budget < FIRST_LOAD_BYTES) throw new IllegalArgumentException("Designer facts budget is too small");
    }

    /**
     * May return the previously installed snapshot while a newer one loads; when nothing is
     * installed it waits at most browseWaitMs before throwing PREPARING.
     */
    SourceSnapshot browse(java.util.UUID sourceId) { return requestSnapshot(sourceId, false); }
    /**
     * Needs the snapshot to match the indexer's confirmed publication, still be installed and not
     * be suspect, and its changes to be projected within WAIT_SECONDS; otherwise it throws
     * PREPARING.
     */
    SourceSnapshot fresh(java.util.UUID sourceId) {
        SourceSnapshot snapshot = requestSnapshot(sourceId, true);
        requireInstalled(snapshot);
        awaitChanges(snapshot, TimeUnit.SECONDS.toMillis(WAIT_SECONDS));
        return snapshot;
    }

    /**
     * Inside a web request, the first snapshot obtained for a source is remembered and returned on
     * every later call, so one request sees a single consistent version. The confirmed set makes
     * fresh calls check it against the indexer only once per request. Outside a request, every
     * call goes to access.
     */
    private SourceSnapshot requestSnapshot(java.util.UUID sourceId, boolean fresh) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        if (request == null) return access(sourceId, fresh);
        // Locks the request attributes so concurrent threads of one request share one
        // RequestLeases and don't race on its collections.
        synchronized (request) {
            RequestLeases leases = requestLeases(request);
            SourceSnapshot snapshot = leases.bySource.get(sourceId);
            // A snapshot obtained through a fresh access is already confirmed, so it is marked
            // right away.
            if (snapshot == null) { snapshot = access(sourceId, fresh); if (fresh) leases.confirmed.add(sourceId); }
            else if (fresh && !leases.confirmed.contains(sourceId)) {
                // A snapshot first taken by browse may be stale; requireCurrent queues a load and
                // throws PREPARING in that case.
                requireCurrent(snapshot); leases.confirmed.add(sourceId);
            }
            return snapshot;
        }
    }

    /**
     * Called only while this object's monitor is held, so the installed snapshot cannot be
     * replaced between the caller's check and the lease.
     */
    private SourceSnapshot use(SourceSnapshot snapshot) {
        retain(snapshot);
        // putLast moves an existing key to the end, which marks the source as most recently used
        // for eviction in reserve.
        installed.putLast(snapshot.facts().sourceId(), snapshot);
        return snapshot;
    }

    /**
     * Pins the snapshot until the request ends or the transaction completes. With neither active,
     * no lease is taken, and reserve may evict the snapshot at any time.
     */
    SourceSnapshot retain(SourceSnapshot snapshot) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        if (request != null) {
            synchronized (request) {
                RequestLeases leases = requestLeases(request);
                java.util.UUID source = snapshot.facts().sourceId();
                SourceSnapshot current = leases.bySource.get(source);
                // The request already holds a different version of this source. Handing out a
                // second version would mix views, so the caller gets PREPARING.
                if (current != null && current != snapshot) throw preparing();
                if (current == null) {
                    leases.open.add(hold(snapshot));
                    leases.bySource.put(source, snapshot);
                }
            }
        } else if (org.springframework.transaction.support.TransactionSynchronizationManager.isSynchronizationActive()) {
            // The lease is taken now and released in afterCompletion, whether the transaction
            // commits or rolls back.
            Lease lease = hold(snapshot);
            org.springframework.transaction.support.TransactionSynchronizationManager.registerSynchronization(
                    new org.springframework.transaction.support.TransactionSynchronization() {
                        @Override public void afterCompletion(int status) { lease.close(); }
                    });
        }
        return snapshot;
    }

    /**
     * Creates the per-request lease set on first use; the destruction callback closes every lease
     * when the request ends.
     */
    private static RequestLeases requestLeases(RequestAttributes request) {
        RequestLeases leases = (RequestLeases) request.getAttribute(LEASES, RequestAttributes.SCOPE_REQUEST);
        if (leases == null) {
            leases = new RequestLeases();
            request.setAttribute(LEASES, leases, RequestAttributes.SCOPE_REQUEST);
            request.registerDestructionCallback(LEASES, leases::close, RequestAttributes.SCOPE_REQUEST);
        }
        return leases;
    }

    /**
     * Leases and snapshot choices for one web request; callers access it only while holding the
     * request lock.
     */
    private static final class RequestLeases implements AutoCloseable {
        private final java.util.List<Lease> open = new java.util.ArrayList<>();
        private final java.util.Map<java.util.UUID, SourceSnapshot> bySource = new java.util.HashMap<>();
        private final java.util.Set<java.util.UUID> confirmed = new java.util.HashSet<>();
        /**
         * Releases every lease and forgets the chosen snapshots and confirmations.
         */
        @Override public void close() { open.forEach(Lease::close); open.clear(); bySource.clear(); confirmed.clear(); }
    }

    /**
     * A snapshot can gain its first lease only while it is still the installed one. A snapshot
     * that is already held can be leased again even after a newer one has replaced it.
     */
    synchronized Lease hold(SourceSnapshot snapshot) {
        if (!holders.containsKey(snapshot) && installed.get(snapshot.facts().sourceId()) != snapshot)
            throw preparing();
        holders.merge(snapshot, 1, Integer::sum); return new Lease(snapshot);
    }

    /** Keeps a snapshot from being evicted until the lease is closed. */
    final class Lease implements AutoCloseable {
        /**
         * Set to null on close, so repeated close calls decrement the count only once.
         */
        private SourceSnapshot snapshot;
        private Lease(SourceSnapshot snapshot) { this.snapshot = snapshot; }
        @Override public void close() {
            synchronized (SourceSnapshots.this) {
                if (snapshot != null) {
                    // The entry disappears when the count reaches zero, which makes the snapshot
                    // evictable again.
                    holders.computeIfPresent(snapshot, (k, count) -> count == 1 ? null : count - 1);
                    snapshot = null;
                    // Wakes reserve calls that wait for held memory to be released.
                    SourceSnapshots.this.notifyAll();
                }
            }
        }
    }

    /**
     * Reports state without waiting. When the installed snapshot matches the indexer, the result
     * is UNAVAILABLE if the source is suspect, REFRESHING until its change projection succeeds,
     * and CURRENT otherwise. Otherwise the result is BUDGET_EXCEEDED, PREPARING or REFRESHING,
     * together with the running load's stage.
     */
    public SourceFactsStatus status(java.util.UUID sourceId) {
        SourceSnapshot previous = installed(sourceId);
        try {
            IndexerClient.PublishedState current = indexer.publishedState(sourceId);
            if (previous != null && matches(previous.state(), current)) {
                if (isSuspect(sourceId)) return status(LoadState.UNAVAILABLE, previous, current, null);
                CompletableFuture<Void> coverage = project(previous, false);
                // A failed projection also counts as refreshing, because the next status call
                // starts a new one.
                if (!coverage.isDone() || coverage.isCompletedExceptionally())
                    return status(LoadState.REFRESHING, previous, current,
                            new LoadProgress(sourceId, LoadStage.INSTALLING, 0));
                return status(LoadState.CURRENT, previous, current, null);
            }
            // Only an existing snapshot triggers a refresh here; status never starts a first load.
            if (previous != null) enqueue(sourceId, current);
            if (overBudget(sourceId, current))
                return status(LoadState.BUDGET_EXCEEDED, previous, current, null);
            // A copy of the volatile field, so the source check and the reported stage come from
            // the same load.
            LoadProgress load = progress;
            return status(previous == null ? LoadState.PREPARING : LoadState.REFRESHING, previous, current,
                    load != null && load.sourceId().equals(sourceId) ? load
                            : new LoadProgress(sourceId, LoadStage.QUEUED, 0));
        } catch (DesignerException error) {
            // An unreachable indexer is reported as a state rather than an error, keeping any
            // installed generation visible.
            if ("INDEXER_UNAVAILABLE".equals(error.code())) return status(LoadState.UNAVAILABLE, previous, null, null);
            // A source the indexer no longer knows loses all cached state before the error is
            // rethrown.
            if ("SOURCE_NOT_FOUND".equals(error.code())) drop(sourceId);
            throw error;
        }
    }

    /**
     * Forces a full reload. Clearing the repair marker and dropping the source also clears backoff
     * and suspicion, so enqueue always starts a new load.
     */
    public void reload(java.util.UUID sourceId) {
        IndexerClient.PublishedState current = indexer.publishedState(sourceId);
        synchronized (this) { digestRepairs.remove(sourceId); drop(sourceId); enqueue(sourceId, current); }
    }

    /** Only the exact failed snapshot is discarded. */
    void contradicted(SourceSnapshot snapshot) {
        java.util.UUID source = snapshot.facts().sourceId();
        // A newer snapshot may already be installed; discarding it would throw away good facts.
        synchronized (this) { if (installed.get(source) != snapshot) return; drop(source); }
        try {
            enqueue(source, indexer.publishedState(source));
        } catch (DesignerException failure) {
            // The snapshot stays dropped; the next access queues its load.
            LOG.warn("event=source_facts_reload_unavailable source={} code={}", source, failure.code());
        }
    }

    /**
     * Builds the public status; the snapshot supplies generation and publish time, the marker
     * supplies the scan flags.
     */
    private static SourceFactsStatus status(LoadState state, SourceSnapshot snapshot,
                                            IndexerClient.PublishedState marker, LoadProgress load) {
        return new SourceFactsStatus(state, snapshot == null ? null : snapshot.state().generation(),
                snapshot == null ? null : snapshot.state().scanPublishedAt(),
                marker != null && marker.scanRunning(), marker != null && marker.confirmationPending(),
                load == null ? null : load.stage(), load == null ? null : load.findingsRead());
    }

    /**
     * True only when the last failure was a budget overflow for this same publication; a new
     * publication gets a fresh attempt.
     */
    private synchronized boolean overBudget(java.util.UUID sourceId, IndexerClient.PublishedState publication) {
        Retry retry = failures.get(sourceId);
        return retry != null && matches(retry.publication(), publication)
                && "FACTS_BUDGET_EXCEEDED".equals(retry.failure().code());
    }

    private synchronized boolean isSuspect(java.util.UUID sourceId) { return suspect.contains(sourceId); }

    /**
     * Returns a leased snapshot that matches the indexer's state. A stale snapshot is accepted
     * only when browsing. Waits for a load up to 3 s for fresh reads or browseWaitMs for browse,
     * and turns timeouts and interrupts into PREPARING.
     */
    private SourceSnapshot access(java.util.UUID sourceId, boolean fresh) {
        IndexerClient.PublishedState state;
        try {
            state = fresh ? confirmedState(sourceId) : indexer.publishedState(sourceId);
        } catch (DesignerException error) {
            // A browse may fall back to the installed snapshot when the error says cached facts
            // are acceptable.
            if (error.code().equals("SOURCE_NOT_FOUND")) drop(sourceId);
            else if (!fresh && error.allowsCachedFacts()) {
                synchronized (this) {
                    SourceSnapshot previous = installed.get(sourceId);
                    if (previous != null) return use(previous);
                }
            }
            throw error;
        }
        CompletableFuture<SourceSnapshot> result;
        synchronized (this) {
            SourceSnapshot previous = installed.get(sourceId);
            // The installed snapshot already matches the published state, so it is returned
            // without starting a load.
            if (previous != null && matches(previous.state(), state)) return use(previous);
            result = enqueue(sourceId, state);
            // A browse returns the stale snapshot at once and leaves the load queued in the
            // background.
            if (!fresh && previous != null) return use(previous);
        }
        try {
            // Example: with the default settings a browse of a never-loaded source waits 200 ms
            // and a fresh read waits 3000 ms.
            SourceSnapshot loaded = result.get(fresh ? TimeUnit.SECONDS.toMillis(WAIT_SECONDS) : browseWaitMs,
                    TimeUnit.MILLISECONDS);
            synchronized (this) {
                SourceSnapshot current = installed.get(sourceId);
                // The installed snapshot is used rather than the loaded value, because only it can
                // be leased. A fresh read also needs both to match the state it confirmed, or
                // another publication could slip in.
                if (current == null || (fresh && (!matches(loaded.state(), state) || !matches(current.state(), state))))
                    throw preparing();
                return use(current);
            }
        } catch (TimeoutException failure) {
            throw preparing();
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw preparing();
        } catch (java.util.concurrent.ExecutionException failure) {
            // Indexer errors such as SOURCE_NOT_FOUND or FACTS_BUDGET_EXCEEDED reach the caller
            // unchanged.
            if (failure.getCause() instanceof DesignerException rejected) throw rejected;
            if (failure.getCause() instanceof RuntimeException unchecked) throw unchecked;
            throw new IllegalStateException("Source facts load failed", failure.getCause());
        }
    }

    /**
     * Re-reads the confirmed state; a mismatch queues the newer publication and throws PREPARING.
     */
    void requireCurrent(SourceSnapshot snapshot) {
        java.util.UUID source = snapshot.facts().sourceId();
        IndexerClient.PublishedState state = confirmedState(source);
        if (!matches(snapshot.state(), state)) { enqueue(source, state); throw preparing(); }
        requireInstalled(snapshot);
    }

    private synchronized void requireInstalled(SourceSnapshot snapshot) {
        java.util.UUID source = snapshot.facts().sourceId();
        if (installed.get(source) != snapshot || suspect.contains(source)) throw preparing();
    }

    /**
     * Retries once when the indexer is unavailable; a second failure propagates.
     */
    private IndexerClient.PublishedState confirmedState(java.util.UUID sourceId) {
        try { return indexer.publishedState(sourceId); }
        catch (DesignerException e) {
            if (!"INDEXER_UNAVAILABLE".equals(e.code())) throw e;
            return indexer.publishedState(sourceId);
        }
    }

    /**
     * Returns the indexer's state and queues a refresh when the installed snapshot is for another
     * publication.
     */
    IndexerClient.PublishedState observe(java.util.UUID sourceId) {
        try {
            IndexerClient.PublishedState state = indexer.publishedState(sourceId);
            SourceSnapshot previous = installed(sourceId);
            if (previous != null && !matches(previous.state(), state)) enqueue(sourceId, state);
            return state;
        } catch (DesignerException failure) {
            if ("SOURCE_NOT_FOUND".equals(failure.code())) drop(sourceId);
            throw failure;
        }
    }

    /**
     * Most recently used source first, because installed keeps the least recently used at the
     * front.
     */
    synchronized java.util.List<java.util.UUID> loadedSources() {
        return java.util.List.copyOf(installed.reversed().keySet());
    }
    /**
     * Removes every per-source cache entry except the digest repair marker, and fails any pending
     * load with PREPARING so waiting callers retry. notifyAll wakes reserve waiters.
     */
    synchronized void drop(java.util.UUID sourceId) {
        installed.remove(sourceId); digests.remove(sourceId); digestDue.remove(sourceId); suspect.remove(sourceId);
        projected.remove(sourceId); changesThrough.remove(sourceId); notifyAll();
        CompletableFuture<SourceSnapshot> load = pending.remove(sourceId);
        if (load != null) load.completeExceptionally(preparing());
        failures.remove(sourceId);
    }
    synchronized SourceSnapshot installed(java.util.UUID sourceId) { return installed.get(sourceId); }
    /**
     * First-load reservation: 4 MiB for a new source, otherwise the size of the snapshot being
     * replaced, as a first estimate before reading.
     */
    private synchronized long startingBytes(java.util.UUID sourceId) {
        SourceSnapshot previous = installed.get(sourceId);
        return previous == null ? FIRST_LOAD_BYTES : previous.estimatedBytes();
    }
    /**
     * Returns the future of the load for this publication, starting at most one per source.
     * Earlier failures are replayed without a new attempt while backoff runs, or without end for a
     * budget overflow on the same publication.
     */
    private synchronized CompletableFuture<SourceSnapshot> enqueue(
            java.util.UUID sourceId, IndexerClient.PublishedState state) {
        SourceSnapshot current = installed.get(sourceId);
        // An already matching snapshot resolves immediately, so callers can wait on the result the
        // same way in every case.
        if (current != null && matches(current.state(), state)) return CompletableFuture.completedFuture(current);
        CompletableFuture<SourceSnapshot> existing = pending.get(sourceId);
        // A pending load for another publication is returned as it is; overtaken notices the
        // difference and requeues.
        if (existing != null) return existing;
        Retry retry = failures.get(sourceId);
        if (retry != null && matches(retry.publication(), state)
                && ("FACTS_BUDGET_EXCEEDED".equals(retry.failure().code()) || System.nanoTime() < retry.until()))
            return CompletableFuture.failedFuture(retry.failure());
        CompletableFuture<SourceSnapshot> future = new CompletableFuture<>();
        pending.put(sourceId, future);
        // A rejected task means the executors are shutting down, so the future fails with
        // LOAD_FAILED instead of waiting forever.
        try { worker.execute(() -> load(sourceId, state, future)); }
        catch (RejectedExecutionException shuttingDown) {
            pending.remove(sourceId); future.completeExceptionally(LOAD_FAILED);
        }
        return future;
    }

    /**
     * Worker body. The load gives up whenever its future completes early, which happens through
     * drop, overtaken or a newer finish. Every outcome is routed through finish so that backoff
     * and installation happen in one place.
     */
    private void load(java.util.UUID sourceId, IndexerClient.PublishedState state,
                      CompletableFuture<SourceSnapshot> future) {
        try {
            LoadReservation reservation = new LoadReservation();
            // Passes the budget, the future's isDone check and the reservation's add as the load
            // limits for the indexer reads done inside.
            IndexerClient.withFactsLoadLimits(budget, future::isDone, reservation::add, () -> {
                if (future.isDone()) return;
                IndexerClient.PublishedState current = indexer.publishedState(sourceId);
                // Rechecks the publication after queuing; if it moved on, this load is failed with
                // PREPARING and the newer one is queued.
                if (overtaken(sourceId, state, current, future)) return;
                Structure structure = reusableStructure(sourceId, current, future);
                if (future.isDone()) return;
                reservation.shared = structure;
                // With a reused structure, the digest continues from a clone of the structure's
                // saved prefix, so the result covers the same input as a full read.
                java.security.MessageDigest digest = structure == null
                        ? IndexerClient.newFactsDigest() : copyDigest(structure.digestPrefix());
                IndexerClient.captureFactsDigest(digest,
                        () -> read(sourceId, current, future, structure, digest, reservation));
            });
        } catch (DesignerException failure) {
            // Dropping happens only if this load is still the registered one, so a newer load is
            // not failed by a stale error.
            if ("SOURCE_NOT_FOUND".equals(failure.code())) synchronized (this) {
                if (pending.get(sourceId) == future) drop(sourceId);
            }
            // CATALOG_CHANGING becomes PREPARING, so it starts no backoff and callers simply
            // retry.
            finish(sourceId, state, future, null,
                    failure.code().equals("CATALOG_CHANGING") ? preparing() : failure);
        } catch (RuntimeException | Error failure) {
            finish(sourceId, state, future, null, LOAD_FAILED);
            LOG.warn("event=source_facts_worker_failed source={} generation={} error={}",
                    sourceId, state.generation(), failure.getClass().getSimpleName());
            // A JVM Error is rethrown after the future fails, so waiters are not left hanging.
            if (failure instanceof Error fatal) throw fatal;
        } finally {
            progress = null;
            // Covers any path that returned early without completing the future, for example an
            // overtaken load whose future was not the registered one.
            if (!future.isDone()) { synchronized (this) { pending.remove(sourceId, future); } future.completeExceptionally(LOAD_FAILED); }
        }
    }

    /**
     * True when this load should stop. That is the case when its future is no longer registered,
     * or when the publication changed, in which case the load is failed and the new publication is
     * queued instead.
     */
    private synchronized boolean overtaken(java.util.UUID source, IndexerClient.PublishedState expected,
                                          IndexerClient.PublishedState current,
                                          CompletableFuture<SourceSnapshot> future) {
        if (pending.get(source) != future) return true;
        if (matches(expected, current)) return false;
        finish(source, expected, future, null, preparing());
        enqueue(source, current);
        return true;
    }
    /**
     * Returns the installed structure when the new publication only adds a later generation at the
     * same revision and the indexer confirms the structure is unchanged; otherwise returns null
     * for a full read.
     */
    private Structure reusableStructure(java.util.UUID source, IndexerClient.PublishedState wanted,
                                        CompletableFuture<SourceSnapshot> future) {
        SourceSnapshot before = installed(source);
        // Reuse needs a digest prefix to resume hashing, a publication id to compare against, the
        // same revision, and a strictly older generation.
        if (before == null || isSuspect(source) || before.structure().digestPrefix() == null
                || before.state().publicationId() == null
                || before.state().revision() != wanted.revision()
                || before.state().generation() >= wanted.generation()) return null;
        IndexerClient.PublishedState marker;
        try {
            marker = indexer.publishedState(source, before.state());
        } catch (DesignerException failure) {
            // Errors that allow cached facts just fall back to a full structure read.
            if (failure.allowsCachedFacts()) return null;
            throw failure;
        }
        if (overtaken(source, wanted, marker, future) || !marker.sameStructure()) return null;
        return before.structure();
    }

    /**
     * Cloning keeps the source digest's running state untouched while the copy continues hashing;
     * the result is null when the provider does not support cloning.
     */
    private static java.security.MessageDigest copyDigest(java.security.MessageDigest digest) {
        try { return (java.security.MessageDigest) digest.clone(); }
        catch (CloneNotSupportedException unsupported) { return null; }
    }

    /**
     * Reads the structure (unless reused), the finding pages, measurements and statistics, and
     * reserves memory as the bytes arrive. It checks the future after each remote call, then
     * installs the result under the monitor only if the publication is still current.
     */
    private void read(java.util.UUID sourceId, IndexerClient.PublishedState state, CompletableFuture<SourceSnapshot> future,
                      Structure reused, java.security.MessageDigest digest,
                      LoadReservation reservation) {
        long started = System.nanoTime();
        // Reserves the estimate before any data arrives, evicting idle snapshots or waiting for
        // leases if needed.
        reserve(startingBytes(sourceId), reused);
        progress = new LoadProgress(sourceId, LoadStage.STRUCTURE, 0);
        Structure structure = reused;
        if (structure == null) {
            var raw = indexer.publishedStructure(sourceId, state);
            if (future.isDone()) return;
            // The raw size is reserved before the structure object is built, so an oversized
            // structure fails early.
            reservation.checkAtLeast(SourceStructureSize.bytes(raw));
            // Structure keeps its own copy of the digest state at this point, which later loads
            // can resume from.
            structure = Structure.of(raw, state.generation(), copyDigest(digest));
        }
        SourceFacts facts = structure.facts();
        long structureAt = System.nanoTime();
        reservation.checkAtLeast(structure.estimatedBytes());
        FindingValues findings = new FindingValues(facts);
        java.util.UUID column = null; String domain = null;
        // Finding pages are keyed by a column and domain cursor; a null next column ends the loop.
        do {
            progress = new LoadProgress(sourceId, LoadStage.FINDINGS, findings.count());
            IndexerClient.PublishedFindingPage page =
                    indexer.publishedFindings(sourceId, state.generation(), column, domain);
            if (future.isDone()) return;
            // Each page is counted before it is merged; LoadReservation rechecks the budget every
            // 1 MiB.
            reservation.add(SourceSnapshot.findingsBytes(page.findings()));
            page.findings().forEach(findings::add);
            column = page.nextColumnId(); domain = page.nextDomainCode();
        } while (column != null);
        long findingsAt = System.nanoTime();
        progress = new LoadProgress(sourceId, LoadStage.MEASUREMENTS, findings.count());
        var readings = indexer.subsetMeasurements(facts, state.generation());
        if (future.isDone()) return;
        long measurementsAt = System.nanoTime();
        progress = new LoadProgress(sourceId, LoadStage.STATISTICS, findings.count());
        var stats = indexer.publishedColumnStats(facts, state.generation());
        if (future.isDone()) return;
        // Forces a final budget check for bytes added since the last megabyte boundary.
        reservation.checkAtLeast(0);
        // The digest covers everything fed into it while read ran inside captureFactsDigest.
        Diagnostic diagnostic = new Diagnostic(sourceId, state, structure.generation(),
                HexFormat.of().formatHex(digest.digest()));
        long statisticsAt = System.nanoTime();
        progress = new LoadProgress(sourceId, LoadStage.INSTALLING, findings.count());
        SourceSnapshot loaded = SourceSnapshot.of(state, structure, readings, findings, stats);
        // The full estimate of the assembled snapshot replaces the running count before it is
        // installed.
        reserve(loaded.estimatedBytes(), reused);
        // Read outside the monitor so that the remote call does not block other threads.
        IndexerClient.PublishedState current = indexer.publishedState(sourceId);
        synchronized (this) {
            // Installation, digest recording and starting the projection happen atomically against
            // drop and eviction.
            if (overtaken(sourceId, state, current, future)) return;
            finish(sourceId, state, future, loaded, null);
            recordDigest(loaded, diagnostic);
            project(loaded, false);
        }
        // Per-stage timings in milliseconds, taken from the nanoTime marks.
        LOG.info("event=source_facts_loaded source={} generation={} estimated_bytes={} elapsed_ms={} structure_reused={} structure_ms={} findings_ms={} measurements_ms={} statistics_ms={}",
                sourceId, state.generation(), loaded.estimatedBytes(),
                (System.nanoTime() - started) / 1_000_000, reused != null,
                (structureAt - started) / 1_000_000, (findingsAt - structureAt) / 1_000_000,
                (measurementsAt - findingsAt) / 1_000_000, (statisticsAt - measurementsAt) / 1_000_000);
    }

    /**
     * Running byte count for one load; shared holds the reused structure so that reserve counts
     * its memory only once.
     */
    private final class LoadReservation {
        private long bytes, checked; private Structure shared;
        /**
         * Rechecks at once when over budget, otherwise every 1 MiB. For example, 300 KiB pages
         * trigger a check on the fourth page (1200 KiB added).
         */
        private void add(long next) {
            bytes += next;
            if (bytes > budget || bytes - checked >= 1_048_576) checkAtLeast(bytes);
        }
        /**
         * Raises the count to at least the given minimum and reserves it, which may evict, wait or
         * throw.
         */
        private void checkAtLeast(long minimum) {
            bytes = Math.max(bytes, minimum); reserve(bytes, shared); checked = bytes;
        }
    }

    /**
     * Browse-length wait for a snapshot's change projection; a timeout or failure throws
     * PREPARING.
     */
    void awaitChanges(SourceSnapshot snapshot) { awaitChanges(snapshot, browseWaitMs); }
    private void awaitChanges(SourceSnapshot snapshot, long waitMs) {
        try {
            project(snapshot, false).get(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw preparing();
        } catch (TimeoutException | java.util.concurrent.ExecutionException e) {
            throw preparing();
        }
    }
    /**
     * Returns a future that completes when SourceChanges covers the snapshot's revision. Without
     * refresh, already covered revisions or an unfailed task at least as new are reused. With
     * refresh, only a task that is still running is reused; otherwise a new synchronization runs.
     */
    private synchronized CompletableFuture<Void> project(SourceSnapshot snapshot, boolean refresh) {
        // Without SourceChanges or with revision 0 there is nothing to project.
        if (changes == null || snapshot.facts().revision() == 0) return CompletableFuture.completedFuture(null);
        java.util.UUID source = snapshot.facts().sourceId();
        long revision = snapshot.facts().revision();
        if (!refresh && changesThrough.getOrDefault(source, 0L) >= revision)
            return CompletableFuture.completedFuture(null);
        Projection before = projected.get(source);
        if (before != null && before.revision() >= revision && !before.completed().isCompletedExceptionally()
                && (!refresh || !before.completed().isDone())) return before.completed();
        // Only the installed snapshot may be projected; a replaced one fails with PREPARING.
        if (installed.get(source) != snapshot) return CompletableFuture.failedFuture(preparing());
        Projection task = new Projection(revision, new CompletableFuture<>());
        projected.put(source, task);
        changeWorker.execute(() -> project(source, task));
        return task.completed();
    }
    /**
     * Runs on the change worker. It checks again that the task is still current and leases the
     * snapshot, so eviction cannot remove it during synchronize.
     */
    private void project(java.util.UUID source, Projection task) {
        SourceSnapshot snapshot;
        Lease lease;
        synchronized (this) {
            snapshot = installed.get(source);
            if (projected.get(source) != task || snapshot == null || snapshot.facts().revision() != task.revision()) {
                task.completed().completeExceptionally(preparing()); return;
            }
            lease = hold(snapshot);
        }
        try (lease) {
            // Runs synchronize as the system actor; the returned value is the highest revision it
            // covered.
            long covered = Actor.as("system:catalog-review", () -> changes.getObject().synchronize(snapshot));
            // Only the current task may advance coverage, and merge with max never moves it
            // backwards.
            synchronized (this) { if (projected.get(source) == task) changesThrough.merge(source, covered, Math::max); }
            if (covered >= task.revision()) task.completed().complete(null);
            else task.completed().completeExceptionally(preparing());
        } catch (RuntimeException | Error failure) {
            task.completed().completeExceptionally(failure);
            LOG.warn("event=source_changes_failed source={} error={}", source, failure.getClass().getSimpleName());
        }
    }
    /**
     * Observes the indexer, which may queue a reload. It then reprojects a matching installed
     * snapshot, or starts a cold load when the source is not installed and its revision is past
     * the caller's cursor.
     */
    void refreshChanges(java.util.UUID sourceId, java.util.function.LongSupplier cursor) {
        IndexerClient.PublishedState state = observe(sourceId);
        SourceSnapshot snapshot = installed(sourceId);
        if (snapshot != null) {
            if (matches(snapshot.state(), state)) project(snapshot, true);
        } else if (state.revision() > cursor.getAsLong()) {
            enqueueColdProjection(sourceId, state);
        }
    }

    /** Starts a cold load only while no load and no change projection is still running. */
    private synchronized void enqueueColdProjection(java.util.UUID sourceId, IndexerClient.PublishedState state) {
        // Any pending load or unfinished projection blocks the cold load.
        if (pending.isEmpty() && projected.values().stream().noneMatch(task -> !task.completed().isDone()))
            enqueue(sourceId, state);
    }
    /**
     * Keeps the diagnostic only while the snapshot is still installed, and keeps a repair marker
     * only if it belongs to this publication.
     */
    private synchronized void recordDigest(SourceSnapshot snapshot, Diagnostic diagnostic) {
        if (changes == null || installed.get(diagnostic.source()) != snapshot) return;
        digests.put(diagnostic.source(), diagnostic);
        // The first check is due an hour after installation; putIfAbsent keeps an earlier due time
        // across reloads of the same source.
        digestDue.putIfAbsent(diagnostic.source(), System.nanoTime() + TimeUnit.HOURS.toNanos(1));
        digestRepairs.computeIfPresent(diagnostic.source(),
                (source, repaired) -> matches(repaired, diagnostic.publication()) ? repaired : null);
    }
    /**
     * Every minute, queues the diagnostics whose due time has passed; the nanoTime difference is
     * safe against wraparound.
     */
    @Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
    synchronized void verifyDueDigests() {
        long now = System.nanoTime();
        for (Diagnostic diagnostic : digests.values())
            if (now - digestDue.get(diagnostic.source()) >= 0) verifyDigest(diagnostic);
    }
    /**
     * Queues every recorded diagnostic, whatever its due time.
     */
    synchronized void verifyDigests() { digests.values().forEach(this::verifyDigest); }
    private void verifyDigest(Diagnostic diagnostic) {
        // Skips a diagnostic that is already queued or running.
        if (!checkingDigests.add(diagnostic)) return;
        diagnostics.execute(() -> compareDigest(diagnostic));
    }
    /**
     * Compares the local digest with the indexer's. A match clears suspicion. The first mismatch
     * for a publication drops and reloads the source; a mismatch after that repair marks the
     * source suspect instead of looping.
     */
    private void compareDigest(Diagnostic diagnostic) {
        try {
            synchronized (this) {
                if (!diagnostic.equals(digests.get(diagnostic.source()))) return;
                // Pushes the next check a day out before the remote call, so a failed call isn't
                // retried every minute.
                digestDue.put(diagnostic.source(), System.nanoTime() + TimeUnit.DAYS.toNanos(1));
            }
            long generation = diagnostic.publication().generation();
            // A reused structure comes from an older generation, so the indexer is asked for the
            // digest of that mix.
            String remote = diagnostic.structureGeneration() == generation
                    ? indexer.publishedDigest(diagnostic.source(), generation)
                    : indexer.publishedDigest(diagnostic.source(), generation,
                            diagnostic.structureGeneration());
            if (diagnostic.sha256().equals(remote)) {
                synchronized (this) {
                    if (diagnostic.equals(digests.get(diagnostic.source()))) suspect.remove(diagnostic.source());
                }
                return;
            }
            // Read outside the monitor; the diagnostic is checked again below, in case a reload
            // replaced it meanwhile.
            IndexerClient.PublishedState current = indexer.publishedState(diagnostic.source());
            synchronized (this) {
                if (!diagnostic.equals(digests.get(diagnostic.source()))) return;
                LOG.warn("event=source_facts_digest_mismatch source={} generation={}", diagnostic.source(),
                        diagnostic.publication().generation());
                // Example: the first mismatch finds no marker, records this publication, and
                // reloads. If the reload mismatches again on the same publication, put returns the
                // matching marker and the source becomes suspect.
                IndexerClient.PublishedState repaired =
                        digestRepairs.put(diagnostic.source(), diagnostic.publication());
                if (matches(current, diagnostic.publication()) && repaired != null
                        && matches(repaired, diagnostic.publication())) {
                    suspect.add(diagnostic.source());
                    return;
                }
                // Reloads from the indexer's current state; the repair marker survives drop.
                drop(diagnostic.source()); enqueue(diagnostic.source(), current);
            }
        } catch (DesignerException e) {
            // Indexer errors only log; the next check is already due in a day.
            LOG.warn("event=source_facts_digest_unavailable source={} code={}", diagnostic.source(), e.code());
        } finally {
            synchronized (this) { checkingDigests.remove(diagnostic); }
        }
    }
    /**
     * Settles a load only if its future is still the registered one. Success clears failures and
     * suspicion and installs the snapshot; a failure other than PREPARING starts a backoff.
     */
    private synchronized void finish(java.util.UUID sourceId, IndexerClient.PublishedState publication,
                                     CompletableFuture<SourceSnapshot> future, SourceSnapshot loaded,
                                     DesignerException failure) {
        if (!pending.remove(sourceId, future)) return;
        if (loaded != null) {
            // put keeps an existing source's place in the iteration order; only use() moves it to
            // the end.
            failures.remove(sourceId); suspect.remove(sourceId); installed.put(sourceId, loaded);
            future.complete(loaded);
            return;
        }
        if (!failure.code().equals(PREPARING)) {
            // Consecutive failures wait 2, 4, 8, 16 and then 32 seconds at most; for example, a
            // third failure in a row waits 8 s.
            int count = Math.min(5, failures.containsKey(sourceId) ? failures.get(sourceId).count() + 1 : 1);
            failures.put(sourceId, new Retry(publication, System.nanoTime() + TimeUnit.SECONDS.toNanos(1L << count),
                    count, failure));
            LOG.warn("event=source_facts_load_failed source={} error={}", sourceId, failure.code());
        }
        future.completeExceptionally(failure);
    }

    /**
     * Makes room for bytes within the budget. Held snapshots count as fixed. If they fit, idle
     * installed snapshots are evicted from the least recently used end until the total fits; if
     * held memory alone is too large, it waits up to 1.25 s for leases to close.
     */
    private synchronized void reserve(long bytes, Structure shared) {
        // A single load larger than the whole budget can never fit; finish records this as a
        // lasting refusal for the publication.
        if (bytes > budget) throw new DesignerException("FACTS_BUDGET_EXCEEDED",
                "Set a larger Designer facts memory budget for this source");
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1_250);
        while (true) {
            java.util.IdentityHashMap<Structure, Integer> structures = new java.util.IdentityHashMap<>();
            // The load's own reused structure is seeded as already counted, so snapshots sharing
            // it add only their remaining bytes.
            if (shared != null) structures.put(shared, 1);
            long used = bytes;
            for (SourceSnapshot held : holders.keySet()) used += countMemory(held, structures);
            // Held memory leaves room, so eviction among idle snapshots can always settle the
            // request.
            if (used <= budget) {
                for (SourceSnapshot candidate : installed.values())
                    if (!holders.containsKey(candidate)) used += countMemory(candidate, structures);
                java.util.Iterator<java.util.Map.Entry<java.util.UUID, SourceSnapshot>> candidates =
                        installed.entrySet().iterator();
                while (used > budget && candidates.hasNext()) {
                    var entry = candidates.next(); SourceSnapshot candidate = entry.getValue();
                    if (holders.containsKey(candidate)) continue;
                    Structure structure = candidate.structure();
                    // A structure still referenced by another counted snapshot, or by the load
                    // itself, stays in memory, so only the snapshot's own part is freed.
                    int left = structures.merge(structure, -1, Integer::sum);
                    used -= candidate.estimatedBytes() - (left > 0 ? structure.estimatedBytes() : 0L);
                    // Evicting removes all per-source side state except pending loads, failures
                    // and the repair marker.
                    digests.remove(entry.getKey()); digestDue.remove(entry.getKey());
                    digestRepairs.remove(entry.getKey()); suspect.remove(entry.getKey());
                    projected.remove(entry.getKey()); changesThrough.remove(entry.getKey());
                    LOG.info("event=source_facts_evicted source={} generation={} estimated_bytes={}",
                            entry.getKey(),
                            candidate.state().generation(), candidate.estimatedBytes());
                    candidates.remove();
                }
                return;
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) throw new DesignerException("FACTS_MEMORY_BUSY",
                    "Designer facts memory is busy; try again");
            // Woken by lease closes and drops; the loop then recounts from scratch.
            try { TimeUnit.NANOSECONDS.timedWait(this, remaining); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw preparing(); }
        }
    }

    /**
     * Adds a snapshot's size, minus its structure when that identical structure was already
     * counted. For example, two 30 MB snapshots sharing a 10 MB structure add 30 MB and then 20
     * MB.
     */
    private static long countMemory(SourceSnapshot snapshot,
                                    java.util.IdentityHashMap<Structure, Integer> structures) {
        Structure structure = snapshot.structure();
        boolean counted = structures.merge(structure, 1, Integer::sum) > 1;
        return snapshot.estimatedBytes() - (counted ? structure.estimatedBytes() : 0L);
    }
    private static boolean matches(IndexerClient.PublishedState a, IndexerClient.PublishedState b) {
        return a.samePublication(b);
    }
    /**
     * A new exception on each call, so every throw site gets its own stack trace.
     */
    private static DesignerException preparing() {
        return new DesignerException(PREPARING, "Source facts are being prepared; try again");
    }
    /**
     * Stops all three workers; later enqueue calls are rejected and fail with LOAD_FAILED.
     */
    @PreDestroy void close() { worker.shutdownNow(); changeWorker.shutdownNow(); diagnostics.shutdownNow(); }
}
