package com.torneren.tdp.indexer.spi.check;

import com.torneren.tdp.indexer.spi.profile.SampleMethod;

import java.time.Instant;
import java.util.Objects;

/**
 * NULL and duplicate counts over the tested rows.
 *
 * @param status status
 * @param method actual source of the tested rows
 * @param exact whether the tested population was the whole table
 * @param testedRows observed rows
 * @param nullKeys rows with NULL in any key column
 * @param duplicateKeys distinct non-NULL keys seen more than once
 * @param reason typed no-count reason
 * @param measuredAt time of measurement
 */
public record KeyCheckCounts(
    CheckStatus status,
    SampleMethod method,
    boolean exact,
    long testedRows,
    long nullKeys,
    long duplicateKeys,
    String reason,
    Instant measuredAt
) {
  public KeyCheckCounts {
    Objects.requireNonNull(status, "status");
    Objects.requireNonNull(measuredAt, "measuredAt");
    if (testedRows < 0 || nullKeys < 0 || duplicateKeys < 0) {
      throw new IllegalArgumentException("Counts must not be negative");
    }
    // nullKeys cannot exceed testedRows.
    if (nullKeys > testedRows || 2 * duplicateKeys > testedRows - nullKeys) {
      throw new IllegalArgumentException("Counts do not fit the tested rows");
    }
    // Without DONE, testedRows must be 0, which forces nullKeys and duplicateKeys to 0 through the
    // checks above.
    if (!status.hasCounts() && (testedRows > 0 || exact)) {
      throw new IllegalArgumentException("Only a done check has counts");
    }
  }

  /** @return counts of a measurement that could not run */
  public static KeyCheckCounts without(CheckStatus status, SampleMethod method, String reason) {
    if (status.hasCounts()) throw new IllegalArgumentException("A done check has counts");
    // measuredAt is when the record was built. The method may be null.
    return new KeyCheckCounts(status, method, false, 0, 0, 0, reason, Instant.now());
  }
}
