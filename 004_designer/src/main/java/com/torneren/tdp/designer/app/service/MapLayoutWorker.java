/*
 * Polls on a fixed delay and hands a run to one background thread, starting at most one run at a
 * time through poll. Each run claims a map job, reads a catalog snapshot for the job's source and
 * revision while reporting load progress to the job store, builds a graph, suggests groups,
 * computes positions and publishes both. Positions start from the map's earlier layout unless the
 * job asks for a full relayout. Every claimed job opens a metric record that closes as DONE,
 * CANCELLED or FAILED, and a failure is also written to the job with an error code. The busy flag
 * is shared by the scheduler thread and the worker thread.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.indexer.CatalogMapClient;
import com.torneren.tdp.designer.app.store.MapJobStore;
import com.torneren.tdp.designer.app.store.MapPublicationStore;
import com.torneren.tdp.designer.app.store.MapReadStore;
import com.torneren.tdp.designer.core.map.MapGraph;
import com.torneren.tdp.designer.core.map.MapGroups;
import com.torneren.tdp.designer.core.map.MapPositions;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepTimer;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Single-thread in-process map worker. */
@Component
public class MapLayoutWorker {

    private static final Logger LOG = LoggerFactory.getLogger(MapLayoutWorker.class);
    private final MapJobStore jobs;
    private final MapReadStore reads;
    private final MapPublicationStore publication;
    private final CatalogMapClient indexer;
    private final MapGraphSource graphs;
    private final boolean enabled;
    private final DesignerTiming timing;
    /**
     * Set by the scheduler thread in poll and cleared by the worker thread when a run ends, so
     * overlapping polls skip instead of queueing tasks.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().name("tdp-map-layout").factory());

    /** Builds the single-thread worker orchestrating storage and layout. */
    public MapLayoutWorker(MapJobStore jobs,
                           MapReadStore reads,
                           MapPublicationStore publication,
                           CatalogMapClient indexer,
                           MapGraphSource graphs,
                           @Value("${tdp.maps.worker-enabled:true}") boolean enabled,
                           DesignerTiming timing) {
        this.timing = timing;
        this.jobs = jobs;
        this.reads = reads;
        this.publication = publication;
        this.indexer = indexer;
        this.graphs = graphs;
        this.enabled = enabled;
    }

    /** Schedules a run if one is not in flight. */
    @Scheduled(fixedDelayString = "${tdp.maps.poll-ms:1000}")
    public void poll() {
        // compareAndSet flips false to true atomically, so only one poll wins while a run is
        // pending or in flight; when the worker is disabled the flag is never touched.
        if (enabled && busy.compareAndSet(false, true)) {
            executor.execute(() -> {
                try {
                    runNext();
                } catch (Throwable failure) {
                    LOG.error("event=map_worker_failed type={}", failure.getClass().getName());
                } finally {
                    // Cleared in finally, so a failed run still lets the next poll schedule work.
                    busy.set(false);
                }
            });
        }
    }

    /** Claims and processes one job.
     *
     * @return whether a job was processed */
    public boolean runNext() {
        // Empty means no job is ready, and the method returns false without opening a metric.
        Optional<MapJobStore.Claim> candidate = jobs.claim();
        if (candidate.isEmpty()) {
            return false;
        }
        MapJobStore.Claim claim = candidate.get();
        MetricRun metric = timing.open("MAP_LAYOUT", claim.id(), claim.sourceId());
        MetricStatus status = MetricStatus.DONE;
        String error = null;
        // Resources close in reverse order, the total step timer first and then the scope, both
        // before the finally block closes the metric.
        try (var _scope = MetricScope.enter(metric);
             StepTimer total = metric.step(StepKey.of("MAP", "TOTAL"))) {
            try {
                MapGraph graph = DesignerTiming.step(metric, "MAP", "READ_GRAPH", () -> {
                    CatalogMapClient.Snapshot snapshot = indexer.read(
                            claim.sourceId(),
                            claim.revision(),
                            (revision, loaded, expected) -> jobs.progress(claim, revision, loaded, expected));
                    return graphs.graph(claim.sourceId(), snapshot);
                });
                metric.fact(MetricFact.TABLES, graph.tables().size());
                var groups = DesignerTiming.step(metric, "MAP", "LAYOUT",
                        () -> MapGroups.suggest(graph, claim.grouping()));
                // A full relayout ignores earlier positions; otherwise the map's previous
                // positions are read so the layout can build on them.
                List<MapPositions.Position> previous = claim.full() ? List.of() : reads.previous(claim.mapId());
                var layout = DesignerTiming.step(metric, "MAP", "LAYOUT",
                        () -> MapPositions.layout(graph, groups, previous, claim.full()));
                DesignerTiming.step(metric, "MAP", "PUBLISH",
                        () -> publication.publish(claim, groups, layout));
            } catch (CatalogMapClient.Cancelled cancelled) {
                status = MetricStatus.CANCELLED;
            } catch (Throwable failure) {
                // A DesignerException supplies its own code, an OutOfMemoryError becomes
                // "OUT_OF_MEMORY", and anything else, such as an IllegalStateException, becomes
                // "MAP_LAYOUT_FAILED".
                String code = switch (failure) {
                    case DesignerException known -> known.code();
                    case OutOfMemoryError _oom -> "OUT_OF_MEMORY";
                    default -> "MAP_LAYOUT_FAILED";
                };
                status = MetricStatus.FAILED;
                error = code;
                total.failed();
                LOG.warn("event=map_layout_failed job={} code={} error={}",
                        claim.id(),
                        code,
                        failure.getClass().getSimpleName());
                // The job is failed with the same code that goes into the metric record.
                jobs.failed(claim, code);
            }
        } finally {
            // Runs for every claimed job, so each metric record is closed, with DONE unless a
            // catch changed it.
            metric.close(status, error);
        }
        // True for any claimed job, whether it finished, was cancelled or failed.
        return true;
    }

    @PreDestroy
    void close() {
        // shutdownNow interrupts a running layout; the wait is capped at five seconds and its
        // result is not checked.
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
    }
}
