package com.torneren.tdp.data.generation;

/** Derives entropy bytes for a label. */
@FunctionalInterface
public interface KeyedEntropy {
  /**
   * The label selects what is derived. The length of the result is up to the implementation.
   */
  byte[] derive(String label);
}
