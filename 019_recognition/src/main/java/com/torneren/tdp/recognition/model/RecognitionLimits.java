/*
 * Bounds the value count, the characters per value and a minimum score. It needs at least 1 value,
 * at least 16 characters and a score in [0, 1), so 1.0 is rejected.
 */
package com.torneren.tdp.recognition.model;

/** Resource bounds for value recognition. */
public record RecognitionLimits(int maxValues, int maxCharacters, double minimumScore) {
  public static final RecognitionLimits DEFAULT = new RecognitionLimits(5000, 1000, 0.10);

  public RecognitionLimits {
    if (maxValues < 1
        || maxCharacters < 16
        || !Double.isFinite(minimumScore) || minimumScore < 0.0 || minimumScore >= 1.0) {
      throw new IllegalArgumentException("Invalid recognition limits");
    }
  }
}
