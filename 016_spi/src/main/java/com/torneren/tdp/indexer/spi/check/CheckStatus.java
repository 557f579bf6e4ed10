package com.torneren.tdp.indexer.spi.check;

/**
 * Measurement status shared by the live relation checks.
 */
public enum CheckStatus {
  /**
   * Only DONE carries counts. Every other value means the check produced none.
   */
  DONE, TIMEOUT, DENIED, UNSUPPORTED, NOT_FOUND;

  /** @return whether counts came from the measurement */
  public boolean hasCounts() { return this == DONE; }
}
