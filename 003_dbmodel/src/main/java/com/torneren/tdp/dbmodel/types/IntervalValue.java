/*
 * An interval is either finite months, days and elapsed time, or one of two infinities; both cases
 * are checked by IntervalLimits.
 */
package com.torneren.tdp.dbmodel.types;

import java.time.Duration;
import java.util.Objects;

/** Period quantity or representable infinite instant. */
public sealed interface IntervalValue permits IntervalValue.Finite, IntervalValue.Infinity {

  record Finite(long months, int days, Duration elapsed) implements IntervalValue {
    public Finite {
      Objects.requireNonNull(elapsed, "elapsed");
    }
  }

  enum Infinity implements IntervalValue {
    NEGATIVE,
    POSITIVE
  }
}
