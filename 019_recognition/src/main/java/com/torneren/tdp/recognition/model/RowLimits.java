/*
 * Caps row-role work by rows, fields, characters, candidates, groups, role candidates and
 * combinations.
 */
package com.torneren.tdp.recognition.model;

/** Bounds for row-role candidate generation and validation. */
public record RowLimits(int maxRows, int maxFields, int maxCharacters, int maxCandidates, int maxGroups,
    int maxRoleCandidates, int maxCombinations) {
  public static final RowLimits DEFAULT = new RowLimits(100_000, 4096, 200, 32, 128, 8, 2048);

  public RowLimits {
    // Each bound has a fixed range, e.g. maxCharacters 16 to 1000 and maxCombinations 1 to 65536.
    // DEFAULT lies inside all ranges and sets maxRows to its ceiling of 100000.
    if (maxRows < 1 || maxRows > 100_000 || maxFields < 1 || maxFields > 65_536 || maxCharacters < 16
        || maxCharacters > 1_000 || maxCandidates < 1 || maxCandidates > 256 || maxGroups < 1
        || maxGroups > 1_024 || maxRoleCandidates < 1 || maxRoleCandidates > 32
        || maxCombinations < 1 || maxCombinations > 65_536) {
      throw new IllegalArgumentException("Invalid row limits");
    }
  }
}
