/*
 * Reports a sequence's next value together with a status. The constructor ties the number to DONE,
 * so a DONE value always has one and DENIED or UNSUPPORTED never do. The three factories stamp the
 * current time, and only unsupported carries a reason.
 */
package com.torneren.tdp.indexer.spi.profile;

import java.math.BigInteger;
import java.time.Instant;
import java.util.Objects;

/**
 * Next value of a sequence. Only a done value carries a number.
 */
public record SequenceValue(
  BigInteger nextValue, boolean cached, Status status,
  Instant measuredAt, String reason
) {

  public enum Status { DONE, DENIED, UNSUPPORTED }

  public SequenceValue {
    Objects.requireNonNull(status, "status");
    Objects.requireNonNull(measuredAt, "measuredAt");
    if (status == Status.DONE && nextValue == null) {
      throw new IllegalArgumentException("A done value needs a number");
    }
    if (status != Status.DONE && nextValue != null) {
      throw new IllegalArgumentException("Only a done value has a number");
    }
  }

  /**
   * cached is passed through unchanged, and a null nextValue throws in the constructor.
   */
  public static SequenceValue done(BigInteger nextValue, boolean cached) {
    return new SequenceValue(nextValue, cached, Status.DONE, Instant.now(), null);
  }

  public static SequenceValue denied() {
    return new SequenceValue(null, false, Status.DENIED, Instant.now(), null);
  }

  public static SequenceValue unsupported(String reason) {
    return new SequenceValue(null, false, Status.UNSUPPORTED, Instant.now(), reason);
  }
}
