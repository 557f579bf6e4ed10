/*
 * Summarizes one row type over a sample of rows: its members, counts, scores, and the ambiguous
 * and limited row totals.
 */
package com.torneren.tdp.recognition.model;

import java.util.List;
import java.util.Objects;

/** Aggregate row-type alternative over a sample of rows. */
public record RowSampleCandidate(RowDefinition definition, List<RowCandidate.Member> members,
    SampleCounts counts, double score, double meanValueScore, long ambiguousRows, long limitedRows,
    List<String> reasons, List<RecognizerDefinition> validators) {
  public RowSampleCandidate {
    Objects.requireNonNull(definition);
    Objects.requireNonNull(counts);
    members = List.copyOf(members);
    reasons = List.copyOf(reasons);
    validators = List.copyOf(validators);
    // Ambiguous rows are bounded by matched plus possible rows, and limited rows by sampled rows.
    // With 10 matched and 3 possible, ambiguousRows 14 throws.
    if (!Double.isFinite(score) || score < 0.0 || score > 1.0
        || !Double.isFinite(meanValueScore) || meanValueScore < 0.0 || meanValueScore > 1.0
        || ambiguousRows < 0 || ambiguousRows > counts.matched() + counts.possible()
        || limitedRows < 0 || limitedRows > counts.sampled()) {
      throw new IllegalArgumentException("Invalid row sample evidence");
    }
  }
}
