/*
 * Holds the row-type alternatives for a sample, with the sampled and limited row totals.
 */
package com.torneren.tdp.recognition.model;

import java.util.List;

public record RowSampleRecognition(List<RowSampleCandidate> candidates, long sampledRows, long limitedRows) {
  public RowSampleRecognition(List<RowSampleCandidate> candidates, long sampledRows, long limitedRows) {
    candidates = List.copyOf(candidates);
    // Counts must be non-negative, and limitedRows must not exceed sampledRows: 5 limited of 4
    // sampled throws.
    if (sampledRows < 0 || limitedRows < 0 || limitedRows > sampledRows) {
      throw new IllegalArgumentException("Invalid row sample counts");
    }
    this.candidates = candidates;
    this.sampledRows = sampledRows;
    this.limitedRows = limitedRows;
  }
}
