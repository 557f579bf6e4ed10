/*
 * Holds the copied row candidates and whether a limit was reached.
 */
package com.torneren.tdp.recognition.model;

import java.util.List;

public record RowRecognition(List<RowCandidate> candidates, boolean limitReached) {
  public RowRecognition {
    candidates = List.copyOf(candidates);
  }
}
