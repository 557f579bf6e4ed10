/*
 * Holds one scored type alternative with its counts, reasons, recognizers and locale profiles;
 * construction copies each list, so a null list or element throws.
 */
package com.torneren.tdp.recognition.model;

import com.torneren.tdp.data.types.DataType;

import java.util.List;

public record Candidate(
    DataType type,
    double score,
    double meanValueScore,
    double matchRate,
    SampleCounts counts,
    List<String> reasonsFor,
    List<String> reasonsAgainst,
    List<RecognizerDefinition> recognizers,
    List<ProfileCount> profiles) {

  public Candidate {
    profiles = List.copyOf(profiles);
    reasonsFor = List.copyOf(reasonsFor);
    reasonsAgainst = List.copyOf(reasonsAgainst);
    recognizers = List.copyOf(recognizers);
    // Each rate must be finite and within 0.0 to 1.0 inclusive, and NaN fails isFinite; 1.0 passes
    // but 1.01 throws.
    if (!Double.isFinite(score) || score < 0.0 || score > 1.0
        || !Double.isFinite(meanValueScore) || meanValueScore < 0.0 || meanValueScore > 1.0
        || !Double.isFinite(matchRate) || matchRate < 0.0 || matchRate > 1.0) {
      throw new IllegalArgumentException("Invalid candidate score");
    }
  }
}
