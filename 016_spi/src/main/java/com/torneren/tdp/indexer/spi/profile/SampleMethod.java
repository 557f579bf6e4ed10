package com.torneren.tdp.indexer.spi.profile;

/**
 * Sampling method.
 */
public enum SampleMethod {
  /**
   * Declaration order fixes ordinal() and the natural order.
   */
  FIRST_ROWS,
  TABLESAMPLE_SYSTEM,
  SAMPLE_ROWS,
  SAMPLE_BLOCK,
  /** Ranges of an integer key. */
  KEY_RANGES
}
