package com.torneren.tdp.indexer.engine;

/** Where a catalog object stands after the last scan that reached it. */
public enum Lifecycle {
  ACTIVE,
  NOT_OBSERVED,
  OUT_OF_SCOPE,
  REMOVED;

  /** Still observed or merely not seen in the last scan: ACTIVE or NOT_OBSERVED. */
  public boolean isLive() {
    return this == ACTIVE || this == NOT_OBSERVED;
  }

  /** Anything but REMOVED. */
  public boolean isPresent() {
    return this != REMOVED;
  }
}
