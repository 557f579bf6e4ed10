/*
 * Holds a summary of tested children per existing parent key; the constructor rejects negative
 * values and out-of-order percentiles.
 */
package com.torneren.tdp.indexer.spi.check;

/**
 * Distribution of tested children over observed existing parent keys.
 */
public record ChildrenPerParent(double average, long median, long p95, long max, Long parentsWithoutChildren) {
  public ChildrenPerParent {
    // parentsWithoutChildren may be null, and only a present value is checked.
    if (average < 0 || median < 0 || p95 < 0 || max < 0 || parentsWithoutChildren != null && parentsWithoutChildren < 0) {
      throw new IllegalArgumentException("Counts must not be negative");
    }
    // For example, median 2, p95 5 and max 9 pass, while median 6 with p95 5 throws.
    if (median > p95 || p95 > max) throw new IllegalArgumentException("Expected median <= p95 <= max");
  }
}
