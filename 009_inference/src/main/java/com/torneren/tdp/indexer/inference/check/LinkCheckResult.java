/*
 * Holds the outcome and counts of one link check, which an evidence evaluator turns into a
 * verdict. The constructor only requires a status, so the primitive counts and nullable Longs are
 * stored as given. A null Long marks a value that was not measured, which differs from zero: the
 * evaluator tests show a null parentDuplicateKeys leaving a full match undecided, where zero lets
 * it be accepted.
 */
package com.torneren.tdp.indexer.inference.check;

import com.torneren.tdp.indexer.spi.check.ChildrenPerParent;

import java.util.Objects;

/**
 * Counts of a link check.
 *
 * @param status              outcome
 * @param method              whether every child row was read; null when the check did not run
 * @param testedKeys          child rows without NULL in any link column
 * @param matchedKeys         tested rows that found a parent
 * @param unmatchedKeys       tested rows that found none
 * @param nullKeys            rows with NULL in every link column
 * @param partialNullKeys     rows with both NULL and non-NULL link columns
 * @param distinctTestedKeys  distinct tested key tuples, or null when unknown
 * @param distinctMatchedKeys distinct tested tuples that match, or null when unknown
 * @param parentRows          rows of the parent table, or null when unknown
 * @param parentDuplicateKeys surplus parent rows among the matches; null when not measured
 * @param parentFullyCovered  whether every parent row could be looked up
 * @param childrenPerParent   distribution of children over matched parents, or null
 */
public record LinkCheckResult(CheckStatus status, CheckMethod method, long testedKeys,
                              long matchedKeys, long unmatchedKeys, long nullKeys,
                              long partialNullKeys, Long distinctTestedKeys,
                              Long distinctMatchedKeys, Long parentRows,
                              Long parentDuplicateKeys, boolean parentFullyCovered,
                              ChildrenPerParent childrenPerParent) {
    public LinkCheckResult {
        Objects.requireNonNull(status, "status");
    }

    /** A check that produced no counts. */
    public static LinkCheckResult failed(CheckStatus status) {
        if (status.hasCounts()) throw new IllegalArgumentException("A " + status + " check has counts");
        // The no-count form: zero for every primitive count, null for the method, optional counts
        // and distribution, and parentFullyCovered false.
        return new LinkCheckResult(status, null, 0, 0, 0, 0, 0, null, null, null, null, false, null);
    }
}
