/*
 * Maps each evidence class to a fixed base score, falling from checksum at 0.95 to shape at 0.35.
 */
package com.torneren.tdp.recognition.model;

/** Evidence classes with their base scores. */
public enum EvidenceStrength {
  CHECKSUM(0.95),
  FORMAT(0.85),
  DICTIONARY(0.70),
  SHAPE(0.35);

  private final double score;

  EvidenceStrength(double score) {
    this.score = score;
  }

  public double score() {
    return score;
  }
}
