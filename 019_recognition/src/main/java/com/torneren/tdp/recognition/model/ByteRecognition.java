package com.torneren.tdp.recognition.model;

import java.util.List;

/** Byte-level result: no decoded text is exposed. */
public record ByteRecognition(List<String> encodings, boolean byteOrderMark, List<ValueAssessment> assessments) {
  /**
   * Both lists are copied, so a null list or element throws.
   */
  public ByteRecognition {
    encodings = List.copyOf(encodings);
    assessments = List.copyOf(assessments);
  }
}
