/*
 * Holds one run's counts and elapsed time as a plain value.
 */
package com.torneren.tdp.indexer.inference;

import java.time.Duration;
import java.util.Objects;

/**
 * Work counters and elapsed time of one inference run.
 */
public record InferenceStats(
        int tables,
        int columns,
        int parentKeys,
        long nameLookups,
        long comparisons,
        long fallbackScans,
        int keyCandidates,
        int linkCandidates,
        int droppedByCap,
        Duration elapsed) {

    /**
     * Only elapsed is checked; the counts take any value, including negative ones.
     */
    public InferenceStats {
        Objects.requireNonNull(elapsed, "elapsed");
    }
}
