package com.torneren.tdp.indexer.spi.check;

import com.torneren.tdp.indexer.spi.profile.SampleColumn;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Request a key quality measurement.
 *
 * @param sample prepared rows
 * @param columns key columns in order
 * @param timeout deadline for this measurement
 */
public record KeyCheckRequest(CheckSample sample, List<SampleColumn> columns, Duration timeout) {
  public KeyCheckRequest {
    Objects.requireNonNull(sample, "sample");
    Objects.requireNonNull(timeout, "timeout");
    // The copy is immutable and rejects a null list or null elements. Later changes to the
    // caller's list have no effect here.
    columns = List.copyOf(columns);
    if (columns.isEmpty()) throw new IllegalArgumentException("A key check needs columns");
    // Zero and negative durations are both rejected.
    if (timeout.isNegative() || timeout.isZero()) throw new IllegalArgumentException("timeout must be positive");
  }
}
