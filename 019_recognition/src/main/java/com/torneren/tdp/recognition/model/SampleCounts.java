/*
 * Tallies the outcome of each sampled value.
 */
package com.torneren.tdp.recognition.model;

public record SampleCounts(long sampled, long tested, long matched, long possible, long notMatched,
    long nulls, long blanks, long truncated, long unsupported) {
  public SampleCounts {
    // The counts must add up. Tested is matched + possible + notMatched. Sampled adds nulls,
    // blanks, truncated and unsupported to tested, e.g. 10 = 7 + 2 + 1 + 0 + 0.
    if (sampled < 0 || tested < 0 || matched < 0 || possible < 0 || notMatched < 0
        || nulls < 0 || blanks < 0 || truncated < 0 || unsupported < 0
        || tested != matched + possible + notMatched
        || sampled != tested + nulls + blanks + truncated + unsupported) {
      throw new IllegalArgumentException("Inconsistent sample counts");
    }
  }
}
