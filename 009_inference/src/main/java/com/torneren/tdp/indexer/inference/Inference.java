package com.torneren.tdp.indexer.inference;

import com.torneren.tdp.indexer.inference.model.SourceSnapshot;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Runs the whole pipeline: snapshot → keys → links → check plans.
 */
public final class Inference {

    /**
     * A phase an optional progress callback reports on, in execution order.
     */
    public enum Stage {
        /** Key inference: indexing the snapshot, proposing and scoring keys. */
        FINDING_KEYS,
        /** Link inference over the proposed keys. */
        FINDING_LINKS,
        /** Check planning. */
        PLANNING_CHECKS
    }

    /** Optional progress callback: stage, work done, work total. */
    @FunctionalInterface
    public interface Progress {
        /** Called from the running thread. */
        void report(Stage stage, long done, Long total);
    }

    private final InferenceSettings settings;
    private final CheckPlanner planner;

    public Inference(InferenceSettings settings, CheckPlanner planner) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.planner = Objects.requireNonNull(planner, "planner");
    }

    /** Default settings and default sampling windows. */
    public static Inference withDefaults() {
        return new Inference(InferenceSettings.defaults(), CheckPlanner.defaults());
    }

    public InferenceResult run(SourceSnapshot snapshot) {
        return run(snapshot, (stage, done, total) -> { });
    }

    /** Runs the pipeline, reporting per-phase progress. */
    public InferenceResult run(SourceSnapshot snapshot, Progress progress) {
        // The table count is the progress total for both the key and link stages.
        long tables = snapshot.tables().size();
        progress.report(Stage.FINDING_KEYS, 0, tables);
        long start = System.nanoTime();
        // Timing covers indexing, key and link inference only; check planning runs after elapsed
        // is taken.
        SnapshotIndex index = SnapshotIndex.of(snapshot, settings);
        Counters counters = new Counters();

        List<KeyCandidate> keys = new KeyInference(settings).propose(index, counters,
                done -> progress.report(Stage.FINDING_KEYS, done, tables));
        // Link inference consumes the proposed keys, so it must follow key inference.
        progress.report(Stage.FINDING_LINKS, 0, tables);
        List<LinkCandidate> links = new LinkInference(settings).propose(index, keys, counters,
                done -> progress.report(Stage.FINDING_LINKS, done, tables));
        // Planning has no known total, so Progress implementations must accept a null total.
        progress.report(Stage.PLANNING_CHECKS, 0, null);

        Duration elapsed = Duration.ofNanos(System.nanoTime() - start);
        // Table and column counts come from the snapshot, not from the index.
        InferenceStats stats = new InferenceStats(
                snapshot.tables().size(), snapshot.columns().size(), counters.parentKeys,
                counters.nameLookups, counters.comparisons, counters.fallbackScans,
                keys.size(), links.size(), counters.droppedByCap, elapsed);

        return new InferenceResult(keys, links,
                planner.keyChecks(keys), planner.linkChecks(links), stats);
    }
}
