package com.torneren.tdp.indexer.inference;

/** Mutable counters threaded through an inference run -> {@link InferenceStats}. */
final class Counters {
    /**
     * Plain fields with no synchronization; Inference creates one instance per run.
     */
    long nameLookups;
    long comparisons;
    long fallbackScans;
    int droppedByCap;
    int parentKeys;
}
