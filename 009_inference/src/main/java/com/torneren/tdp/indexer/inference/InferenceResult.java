/*
 * Bundles the key and link candidates, their planned checks and the run's counters into one value.
 */
package com.torneren.tdp.indexer.inference;

import com.torneren.tdp.indexer.inference.check.KeyCheckSpec;
import com.torneren.tdp.indexer.inference.check.LinkCheckSpec;

import java.util.List;
import java.util.Objects;

/** Everything a run produces. */
public record InferenceResult(
        List<KeyCandidate> keys,
        List<LinkCandidate> links,
        List<KeyCheckSpec> keyChecks,
        List<LinkCheckSpec> linkChecks,
        InferenceStats stats) {

    /**
     * List.copyOf throws on a null list or null element, and later changes to the caller's lists
     * don't reach this record.
     */
    public InferenceResult {
        keys = List.copyOf(keys);
        links = List.copyOf(links);
        keyChecks = List.copyOf(keyChecks);
        linkChecks = List.copyOf(linkChecks);
        Objects.requireNonNull(stats, "stats");
    }
}
