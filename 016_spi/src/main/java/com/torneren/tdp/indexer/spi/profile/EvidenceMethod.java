package com.torneren.tdp.indexer.spi.profile;

/// Source that produced evidence.
public enum EvidenceMethod {
  /**
   * Declaration order fixes ordinal() and the natural order.
   */
  RANDOM, FIRST_ROWS, COLUMN_STATISTICS, MOST_COMMON_VALUES, HISTOGRAM
}
