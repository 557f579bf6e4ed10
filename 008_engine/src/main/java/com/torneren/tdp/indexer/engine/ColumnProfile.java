package com.torneren.tdp.indexer.engine;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Descriptive profile of one sampled column. Lengths are in code points; bucket maps keep their
 * label order.
 */
public record ColumnProfile(
    long inspectedRows,
    long nullCount,
    long distinctCount,
    long cutValues,
    Integer minLength,
    Integer maxLength,
    BigDecimal avgLength,
    Map<String, Long> lengthBuckets,
    Map<String, Long> shapeBuckets,
    long otherShapes,
    boolean numeric,
    Value min,
    Value max,
    List<Frequent> frequent) {

  /** A sampled value; cut means the sample truncated it. */
  public record Value(String text, boolean cut) {}

  /** A value seen at least twice, with its count in the sample. */
  public record Frequent(String text, boolean cut, long count) {}

  public long nonNullRows() {
    return inspectedRows - nullCount;
  }

  /** Every non-null sampled value occurred once; false when the sample held no values. */
  public boolean uniqueInSample() {
    return nonNullRows() > 0 && distinctCount == nonNullRows();
  }
}
