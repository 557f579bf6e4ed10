/*
 * hasCounts splits these outcomes in two. The failed() factories of key and link results accept
 * only the statuses without counts, filling every count with zero or null.
 */
package com.torneren.tdp.indexer.inference.check;

/** Outcome of a key or link check. */
public enum CheckStatus {
    DONE,
    /** The check ran but stopped early; its counts cover what it reached. */
    PARTIAL,
    /** The checked object changed or disappeared. */
    STALE,
    TIMEOUT,
    DENIED,
    UNSUPPORTED,
    /** The check could not be run or its result could not be read. */
    FAILED;

    /** Only DONE and PARTIAL carry counts. */
    public boolean hasCounts() {
        return this == DONE || this == PARTIAL;
    }
}
