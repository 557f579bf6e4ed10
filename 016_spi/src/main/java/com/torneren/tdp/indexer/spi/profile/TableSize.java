/*
 * Describes a table's size as three optional byte counts plus a status. The constructor requires
 * DONE to have at least one count and requires DENIED and UNSUPPORTED to have none. The factories
 * stamp the current time.
 */
package com.torneren.tdp.indexer.spi.profile;

import java.time.Instant;
import java.util.Objects;

/**
 * Physical size of a table in bytes; every database may split it
 * differently. Success carries at least one part, every non-measurement
 * none.
 */
public record TableSize(
  Long tableBytes, Long indexBytes, Long lobBytes,
  Status status, Instant measuredAt, String reason
) {

  public enum Status { DONE, DENIED, UNSUPPORTED }

  public TableSize {
    Objects.requireNonNull(status, "status");
    Objects.requireNonNull(measuredAt, "measuredAt");
    // One part suffices: tableBytes of 8192 with null index and lob bytes counts as a done size.
    var any = tableBytes != null || indexBytes != null || lobBytes != null;
    if (status == Status.DONE && !any) {
      throw new IllegalArgumentException("A done size needs bytes");
    }
    if (status != Status.DONE && any) {
      throw new IllegalArgumentException("Only a done size has bytes");
    }
    // Zero is allowed, and only negative parts are rejected, whatever the status.
    for (var bytes : new Long[]{tableBytes, indexBytes, lobBytes}) {
      if (bytes != null && bytes < 0) {
        throw new IllegalArgumentException("Bytes must not be negative");
      }
    }
  }

  /**
   * Any of the three may be null, but all three null throws through the constructor.
   */
  public static TableSize done(Long tableBytes, Long indexBytes, Long lobBytes) {
    return new TableSize(tableBytes, indexBytes, lobBytes, Status.DONE, Instant.now(), null);
  }
  public static TableSize denied() {
    return new TableSize(null, null, null, Status.DENIED, Instant.now(), null);
  }
  public static TableSize unsupported(String reason) {
    return new TableSize(null, null, null, Status.UNSUPPORTED, Instant.now(), reason);
  }
}
