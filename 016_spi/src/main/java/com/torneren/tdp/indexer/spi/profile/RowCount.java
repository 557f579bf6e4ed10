package com.torneren.tdp.indexer.spi.profile;

import java.time.Instant;

/// Success distinguishes a real zero from every non-measurement.
public record RowCount(
  Long rows, Method method, Status status, Instant measuredAt,
  Instant statsAsOf, Boolean statsStale, boolean visibleRowsOnly
) {
  /// How the number was obtained.
  public enum Method { OPTIMIZER, EXACT }
  public enum Status { DONE, TIMEOUT, DENIED, UNSUPPORTED, UNKNOWN }

  /**
   * Rows are present exactly when the status is DONE, so DONE with zero is a real empty table. A
   * null status passes only with null rows.
   */
  public RowCount {
    if (status == Status.DONE && rows == null) {
      throw new IllegalArgumentException("A done count needs rows");
    }
    if (status != Status.DONE && rows != null) {
      throw new IllegalArgumentException("Only a done count has rows");
    }
  }
}
