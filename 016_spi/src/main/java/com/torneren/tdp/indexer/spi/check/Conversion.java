package com.torneren.tdp.indexer.spi.check;

/**
 * Comparison conversion applied before two columns are joined.
 */
public enum Conversion {
  /**
   * The conversions in a LinkCheckRequest give one value per child/parent column pair.
   */
  NONE, TEXT_AS_NUMBER
}
