package com.torneren.tdp.indexer.spi.check;

import com.torneren.tdp.indexer.spi.profile.SampleMethod;

import java.time.Instant;
import java.util.Objects;

/**
 * Correspondence counts of a live relation check.
 *
 * @param status status
 * @param method actual source of the tested rows
 * @param exact whether the child population was complete
 * @param sampledRows prepared child rows
 * @param testedKeys rows without NULL in any mapped key column
 * @param matchedKeys tested rows that found a parent
 * @param nullKeys rows with NULL in every mapped key column
 * @param partialNullKeys rows with both NULL and non-NULL mapped columns
 * @param distinctTestedKeys distinct tested key tuples
 * @param distinctMatchedKeys distinct tested key tuples that match
 * @param parentDuplicateKeys excess physical rows among matching parents
 * @param parentRows parent rows: null when unavailable
 * @param childrenPerParent descriptive statistics for existing parents
 * @param reason typed no-count reason
 * @param measuredAt time of measurement
 */
public record LinkCheckCounts(
    CheckStatus status,
    SampleMethod method,
    boolean exact,
    long sampledRows,
    long testedKeys,
    long matchedKeys,
    long nullKeys,
    long partialNullKeys,
    long distinctTestedKeys,
    long distinctMatchedKeys,
    long parentDuplicateKeys,
    Long parentRows,
    ChildrenPerParent childrenPerParent,
    String reason,
    Instant measuredAt
) {
  public LinkCheckCounts {
    Objects.requireNonNull(status, "status");
    Objects.requireNonNull(measuredAt, "measuredAt");
    if (sampledRows < 0 || testedKeys < 0 || matchedKeys < 0 || nullKeys < 0
        || partialNullKeys < 0 || distinctTestedKeys < 0
        || distinctMatchedKeys < 0 || parentDuplicateKeys < 0
        || parentRows != null && parentRows < 0) {
      throw new IllegalArgumentException("Counts must not be negative");
    }
    // Every sampled row falls in exactly one class. Example: 100 sampled = 90 tested + 7 all NULL
    // + 3 partly NULL.
    if (testedKeys + nullKeys + partialNullKeys != sampledRows) {
      throw new IllegalArgumentException(
          "Tested, null and partly null keys must add up to the sampled rows");
    }
    // Bounds chain: matched ≤ tested, distinct matched ≤ distinct tested ≤ tested, and parent
    // duplicates ≤ distinct matched. Example: tested 90, matched 80, distinct tested 60, distinct
    // matched 50, parent duplicates 4. Because matched ≤ tested, unmatchedKeys() is never
    // negative.
    if (matchedKeys > testedKeys || distinctTestedKeys > testedKeys
        || distinctMatchedKeys > distinctTestedKeys
        || distinctMatchedKeys > matchedKeys
        || parentDuplicateKeys > distinctMatchedKeys) {
      throw new IllegalArgumentException("Counts do not fit the tested keys");
    }
    // Without DONE, sampledRows 0 drives every count to 0 through the sum and bounds above. Only
    // exact, parentRows and childrenPerParent need this separate test.
    if (!status.hasCounts() && (sampledRows > 0 || exact || parentRows != null
        || childrenPerParent != null)) {
      throw new IllegalArgumentException("Only a done check has counts");
    }
  }

  /** @return tested rows that found no parent */
  public long unmatchedKeys() { return testedKeys - matchedKeys; }

  /** @return counts of a measurement that could not run */
  public static LinkCheckCounts without(CheckStatus status, SampleMethod method, String reason) {
    if (status.hasCounts()) throw new IllegalArgumentException("A done check has counts");
    // Zero counts, exact false and null parent facts meet every check above. measuredAt is the
    // time of creation.
    return new LinkCheckCounts(status, method, false, 0, 0, 0, 0, 0, 0, 0, 0, null, null, reason, Instant.now());
  }
}
