package com.torneren.tdp.indexer.inference.evidence;

import com.torneren.tdp.indexer.inference.Reason;

import java.util.List;
import java.util.Objects;

/**
 * Collects the final verdict with ratios and reasons.
 *
 * @param verdict verdict.
 * @param matchRatio match ratio, or null without a real check.
 * @param distinctMatchRatio ratio of distinct key values, or null.
 * @param reasons reasons in order.
 */
public record Evidence(Verdict verdict,
                       Double matchRatio,
                       Double distinctMatchRatio,
                       List<Reason> reasons) {

    /**
     * @throws NullPointerException if verdict is missing.
     */
    public Evidence {
        // The verdict is required, but both ratios may stay null when no ratio was computed.
        Objects.requireNonNull(verdict, "verdict");
        // List.copyOf fails on a null list or a null reason, and later changes to the caller's
        // list don't reach this record.
        reasons = List.copyOf(reasons);
    }
}
