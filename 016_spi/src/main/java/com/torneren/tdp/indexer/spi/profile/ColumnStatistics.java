/*
 * Carries the outcome of reading one column's statistics: a status, timestamps, named numeric
 * metrics, free-form detail and snapshot maps, and a list of notable values. The constructors copy
 * every map into an insertion-ordered unmodifiable view, and null maps become empty. Metrics or
 * values are allowed only when the status is DONE or PARTIAL.
 */
package com.torneren.tdp.indexer.spi.profile;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// Generic result from a database-appropriate column statistics source.
public record ColumnStatistics(
  String column, Status status, Instant measuredAt,
  Instant statsAsOf, Map<String, BigDecimal> metrics,
  Map<String, Object> detail, Map<String, Object> snapshot,
  List<Value> values
) {
  public enum Status { DONE, PARTIAL, MISSING, DENIED, UNSUPPORTED, TIMEOUT }
  public enum Kind { TOP, MIN, MAX, BOUNDARY }

  /// Unit of a statistics frequency.
  public enum FrequencyBasis { COUNT, FRACTION, CUMULATIVE_FRACTION }

  public record Value(
    Kind kind, String text, BigDecimal frequency,
    FrequencyBasis frequencyBasis, Map<String, Object> detail
  ) {
    public Value {
      Objects.requireNonNull(kind);
      Objects.requireNonNull(text);
      if ((frequency == null) != (frequencyBasis == null)) {
        throw new IllegalArgumentException(
          "Frequency and basis must be supplied together");
      }
      // A frequency is never negative, and for FRACTION or CUMULATIVE_FRACTION it may not exceed
      // 1. A COUNT of 250 passes, while a FRACTION of 1.5 throws.
      if (frequency != null && (frequency.signum() < 0 ||
        frequencyBasis != FrequencyBasis.COUNT
                && frequency.compareTo(BigDecimal.ONE) > 0)) {
        throw new IllegalArgumentException("Invalid statistics frequency");
      }
      detail = copy(detail);
    }

    @Override
    public String toString() {
      return "StatisticsValue[" + kind + "]";
    }
  }

  public ColumnStatistics {
    Objects.requireNonNull(column);
    Objects.requireNonNull(status);
    Objects.requireNonNull(measuredAt);
    metrics = copy(metrics);
    detail = copy(detail);
    snapshot = copy(snapshot);
    // A null values list becomes empty, and List.copyOf rejects null elements.
    values = List.copyOf(values == null ? List.of() : values);
    // A MISSING status with even one metric entry throws, so unavailable results carry only detail
    // and snapshot data.
    if (status != Status.DONE && status != Status.PARTIAL
      && (!metrics.isEmpty() || !values.isEmpty())) {
      throw new IllegalArgumentException(
        "Unavailable statistics cannot contain measurements or values");
    }
  }

  /**
   * The LinkedHashMap copy keeps the caller's iteration order and is detached from later changes
   * to the source map.
   */
  private static <T> Map<String, T> copy(Map<String, T> map) {
    return Collections.unmodifiableMap(new LinkedHashMap<>(
      map == null ? Map.of() : map));
  }

  /**
   * Records the reason under the detail key reason, and Map.of rejects a null reason. DONE or
   * PARTIAL is also accepted here, because the metrics and values are empty.
   */
  public static ColumnStatistics unavailable(
    String column, Status status, String reason) {
    return new ColumnStatistics(column, status, Instant.now(),
      null, Map.of(), Map.of("reason", reason), Map.of(), List.of());
  }

  @Override
  public String toString() {
    return "ColumnStatistics[" + column + ", " + status + "]";
  }
}
