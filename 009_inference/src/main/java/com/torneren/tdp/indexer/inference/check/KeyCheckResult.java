/*
 * Holds the outcome and counts of one key check. The constructor requires only a status, so method
 * and tableRows may be null and the counts are stored as passed. failed() builds the no-count
 * form, with zero counts and a null method and row total, and refuses DONE or PARTIAL.
 */
package com.torneren.tdp.indexer.inference.check;

import java.util.Objects;

/**
 * Counts of a key check.
 *
 * @param status        outcome
 * @param method        whether the whole table was read; null when the check did not run
 * @param testedRows    rows read
 * @param nullKeys      rows with NULL in a key column
 * @param duplicateKeys distinct non-NULL keys seen more than once
 * @param tableRows     rows of the table, or null when unknown
 */
public record KeyCheckResult(CheckStatus status, CheckMethod method, long testedRows,
                             long nullKeys, long duplicateKeys, Long tableRows) {
    public KeyCheckResult {
        Objects.requireNonNull(status, "status");
    }

    /** A check that produced no counts. */
    public static KeyCheckResult failed(CheckStatus status) {
        if (status.hasCounts()) throw new IllegalArgumentException("A " + status + " check has counts");
        return new KeyCheckResult(status, null, 0, 0, 0, null);
    }
}
