/*
 * Groups sub-type candidates under one lower-case main-type name, with that group's own score,
 * rates, counts and number of ambiguous values. The canonical constructor is written out in full.
 * It null-checks the name and counts, copies every list and validates everything before it assigns
 * any field.
 */
package com.torneren.tdp.recognition.model;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/** Main-type result grouping its sub-type candidates. */
public record MainTypeCandidate(String mainType, double score, double meanValueScore, double matchRate,
    SampleCounts counts, long ambiguousValues, List<Candidate> subTypes, List<String> reasonsFor,
    List<String> reasonsAgainst, List<RecognizerDefinition> recognizers,
    List<ProfileCount> profiles) {
  /**
   * A name starts with a lower-case letter followed by up to 99 lower-case letters, digits or
   * underscores, so 'phone_number' passes and 'Phone' or '1st' fail.
   */
  private static final Pattern MAINTYPE_FORMAT = Pattern.compile("[a-z][a-z0-9_]{0,99}");

  public MainTypeCandidate(String mainType, double score, double meanValueScore, double matchRate,
      SampleCounts counts, long ambiguousValues, List<Candidate> subTypes, List<String> reasonsFor,
      List<String> reasonsAgainst, List<RecognizerDefinition> recognizers, List<ProfileCount> profiles) {
    Objects.requireNonNull(mainType, "mainType");
    Objects.requireNonNull(counts, "counts");
    subTypes = List.copyOf(subTypes);
    reasonsFor = List.copyOf(reasonsFor);
    reasonsAgainst = List.copyOf(reasonsAgainst);
    recognizers = List.copyOf(recognizers);
    profiles = List.copyOf(profiles);
    // Ambiguous values cannot exceed the tested count: with 40 tested values, 0 to 40 is accepted
    // and 41 throws.
    if (!MAINTYPE_FORMAT.matcher(mainType).matches()
        || !Double.isFinite(score) || score < 0.0 || score > 1.0
        || !Double.isFinite(meanValueScore) || meanValueScore < 0.0 || meanValueScore > 1.0
        || !Double.isFinite(matchRate) || matchRate < 0.0 || matchRate > 1.0
        || ambiguousValues < 0 || ambiguousValues > counts.tested()) {
      throw new IllegalArgumentException("Invalid main-type candidate");
    }
    this.mainType = mainType;
    this.score = score;
    this.meanValueScore = meanValueScore;
    this.matchRate = matchRate;
    this.counts = counts;
    this.ambiguousValues = ambiguousValues;
    this.subTypes = subTypes;
    this.reasonsFor = reasonsFor;
    this.reasonsAgainst = reasonsAgainst;
    this.recognizers = recognizers;
    this.profiles = profiles;
  }
}
