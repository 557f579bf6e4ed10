/*
 * Bounds which interval values a type admits: a month range around zero, the finest unit a value
 * may carry, and whether infinities are allowed. The two holds methods test a nested set of limits
 * or a single value against these.
 */
package com.torneren.tdp.dbmodel.types;

import java.util.Objects;

/**
 * Entire finite range and the smallest calendar unit that can appear exactly in any value.
 */
public record IntervalLimits(
    long minimumMonths, long maximumMonths, IntervalLimits.Unit smallestUnit, boolean infinity) {

  /** Smallest unit ordered by increasing precision. */
  public enum Unit {
    YEAR,
    MONTH,
    DAY,
    HOUR,
    MINUTE,
    SECOND
  }

  public IntervalLimits {
    Objects.requireNonNull(smallestUnit, "smallestUnit");
    // Ranges such as 1 to 12 months that leave out zero are rejected.
    if (minimumMonths > 0 || maximumMonths < 0) {
      throw new IllegalArgumentException("An interval month range must include zero");
    }
  }

  public boolean storesElapsed() {
    return smallestUnit.ordinal() >= Unit.HOUR.ordinal();
  }

  public boolean monthsOnly() {
    return smallestUnit.ordinal() < Unit.DAY.ordinal();
  }

  /**
   * Source fits only if its range lies inside, its unit is no finer, and it allows infinity only
   * when this does.
   */
  boolean holds(IntervalLimits source) {
    return source != null
        && minimumMonths <= source.minimumMonths
        && maximumMonths >= source.maximumMonths
        && smallestUnit.ordinal() >= source.smallestUnit.ordinal()
        && (infinity || !source.infinity);
  }

  boolean holds(IntervalValue value) {
    if (value instanceof IntervalValue.Infinity) return infinity;
    IntervalValue.Finite finite = (IntervalValue.Finite) value;
    if (finite.months() < minimumMonths
        || finite.months() > maximumMonths
        || (monthsOnly() && finite.days() != 0)) return false;
    return switch (smallestUnit) {
      case YEAR -> finite.months() % 12 == 0 && finite.elapsed().isZero();
      case MONTH, DAY -> finite.elapsed().isZero();
      // 7,200 elapsed seconds pass for HOUR; 5,400 fail.
      case HOUR -> finite.elapsed().getNano() == 0
          && finite.elapsed().getSeconds() % 3_600 == 0;
      case MINUTE -> finite.elapsed().getNano() == 0
          && finite.elapsed().getSeconds() % 60 == 0;
      case SECOND -> true;
    };
  }
}
