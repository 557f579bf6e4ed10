/*
 * Accumulates the measures of one step key: add folds in one Measure and merge folds in another
 * StepSum, both through the private add. row turns the totals into a StepRow with rounded
 * milliseconds. It has no locking of its own; BufferedRun mutates it inside
 * ConcurrentHashMap.compute.
 */
package com.torneren.tdp.shared.metrics.buffered;

import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepRow;

import java.time.Instant;
import java.util.UUID;

/** Mutable totals for one step key. */
final class StepSum {
  private int calls;
  private long totalNanos;
  private long maxNanos;
  private Long rows;
  private Long items;
  private int failures;
  private Instant firstStart;
  private Instant lastEnd;

  void add(Measure measure) {
    Instant start = measure.startedAt();
    add(1, measure.nanos(), measure.nanos(), measure.rows(), measure.items(),
        measure.failed() ? 1 : 0, start, start.plusNanos(measure.nanos()));
  }

  void merge(StepSum other) {
    add(other.calls, other.totalNanos, other.maxNanos, other.rows, other.items,
        other.failures, other.firstStart, other.lastEnd);
  }

  private void add(
      int calls, long total, long max, Long rows, Long items,
      int failures, Instant start, Instant end) {
    this.calls += calls;
    this.totalNanos += total;
    this.maxNanos = Math.max(this.maxNanos, max);
    // Null means not reported. A sum stays null only when both sides are null, so 5 plus null
    // gives 5.
    this.rows = sum(this.rows, rows);
    this.items = sum(this.items, items);
    this.failures += failures;
    // The two instants span all calls from the earliest start to the latest end, overlapping or
    // not.
    if (this.firstStart == null || start.isBefore(this.firstStart)) this.firstStart = start;
    if (this.lastEnd == null || end.isAfter(this.lastEnd)) this.lastEnd = end;
  }

  long totalNanos() {
    return totalNanos;
  }

  StepRow row(UUID runId, StepKey key) {
    return new StepRow(
        runId, key, calls, millis(totalNanos), millis(maxNanos),
        rows, items, failures, firstStart, lastEnd);
  }

  static long millis(long nanos) {
    // Rounds half up: 1_499_999 ns gives 1 and 1_500_000 ns gives 2.
    return nanos / 1_000_000 + (nanos % 1_000_000 >= 500_000 ? 1 : 0);
  }

  private static Long sum(Long left, Long right) {
    if (left == null) return right;
    if (right == null) return left;
    return left + right;
  }
}
