/*
 * Bounds how much one check reads and how long it may run; only method and timeout must be
 * non-null, and maxRows is stored as passed.
 */
package com.torneren.tdp.indexer.inference.check;

import java.time.Duration;
import java.util.Objects;

/**
 * What a check reads from a table.
 *
 * @param method  how rows are sampled
 * @param maxRows at most this many rows
 * @param timeout time limit of the check statement
 */
public record SampleSpec(SampleMethod method, long maxRows, Duration timeout) {
    public SampleSpec {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(timeout, "timeout");
    }
}
