/*
 * Pairs main-type results with the flat candidate list, each copied unmodifiable.
 */
package com.torneren.tdp.recognition.model;

import java.util.List;

public record SampleRecognition(List<MainTypeCandidate> mainTypes, List<Candidate> candidates) {
  public SampleRecognition {
    mainTypes = List.copyOf(mainTypes);
    candidates = List.copyOf(candidates);
  }
}
