package com.torneren.tdp.indexer.spi.profile;

import java.math.BigDecimal;

/**
 * One sampled row. The values are the decoded text per column; a null
 * value is an SQL NULL or an unreadable column
 * ({@link TableSample#unsupported}). The values are capped at
 * {@link SampleRequest#inspectChars()}; {@link #cut} marks that fact.
 */
public final class SampleRow {

  private final String[] values;
  private final boolean[] cut;
  private final BigDecimal dataBytes;

  /**
   * Stores the arrays as given; callers must not change them afterwards. Both arrays have the same
   * length.
   */
  SampleRow(String[] values, boolean[] cut, BigDecimal dataBytes) {
    this.values = values;
    this.cut = cut;
    this.dataBytes = dataBytes;
  }

  public int size() {
    return values.length;
  }

  /**
   * An index outside 0..size()-1 throws.
   */
  public String value(int column) {
    return values[column];
  }

  /** True when the value was cut off at the column limit. */
  public boolean cut(int column) {
    return cut[column];
  }

  /**
   * Row payload in bytes as reported by the sample method, or null.
   */
  public BigDecimal dataBytes() {
    // Null when the sample method reported no size.
    return dataBytes;
  }
}
