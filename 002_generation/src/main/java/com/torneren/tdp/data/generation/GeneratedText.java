/*
 * Pairs a generated text with its provenance; the constructor refuses null for either part.
 */
package com.torneren.tdp.data.generation;

import java.util.Objects;

/** A generated text value with its origin. */
public record GeneratedText(String value, Provenance provenance) implements Generated {
  public GeneratedText {
    Objects.requireNonNull(value, "value");
    Objects.requireNonNull(provenance, "provenance");
  }
}
