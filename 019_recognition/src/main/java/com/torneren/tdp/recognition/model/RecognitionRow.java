/*
 * Represents one input row as fields keyed by position, each with its value kind and sample value.
 */
package com.torneren.tdp.recognition.model;

import java.util.List;
import java.util.Objects;

public record RecognitionRow(List<Field> fields) {
  public RecognitionRow {
    fields = List.copyOf(fields);
    // Positions must be unique but need not be contiguous: fields at 0 and 5 pass, and two fields
    // at 3 throw.
    if (fields.stream().map(Field::position).distinct().count() != fields.size()) {
      throw new IllegalArgumentException("Duplicate row field position");
    }
  }

  public record Field(int position, ValueKind kind, SampleValue value) {
    public Field {
      if (position < 0) {
        throw new IllegalArgumentException("Invalid row field position");
      }
      Objects.requireNonNull(kind);
      Objects.requireNonNull(value);
    }
  }
}
