/*
 * Describes one configurable parameter with its value type, default and optional constraints,
 * which GeneratorValidation reads to check raw values and to work out the output length they need.
 * The factory methods build optional parameters without constraints, and constrained returns a
 * copy with constraints attached.
 */
package com.torneren.tdp.data.generation;

import java.util.List;
import java.util.Objects;

/** A parameter exposed by an algorithm. */
public record GeneratorParameter(
    String name, Type type, boolean required, String defaultValue, String description,
    Constraints constraints) {
  public enum Type {
    INTEGER,
    NUMBER,
    STRING,
    BOOLEAN
  }

  /**
   * A permitted value and the output length it needs; when this value is chosen, validation raises
   * its required length to at least minimumLength.
   */
  public record Choice(String value, int minimumLength) {
    public Choice {
      Objects.requireNonNull(value);
      if (minimumLength < 0) throw new IllegalArgumentException("Negative output capacity");
    }
  }

  /** Allowed choices, numeric bounds and length effects of a parameter. */
  public record Constraints(
      List<Choice> choices, Integer minimum, Integer maximum, boolean outputLength,
      boolean caseInsensitive, Integer valueLengthOffset, String differentSourceDefault) {
    public Constraints(
        List<Choice> choices, Integer minimum, Integer maximum, boolean outputLength,
        boolean caseInsensitive) {
      this(choices, minimum, maximum, outputLength, caseInsensitive, null, null);
    }

    public Constraints {
      // Copies the choices so that later changes to the caller's list do not reach the record;
      // List.copyOf also rejects a null list here.
      choices = List.copyOf(choices);
      if (minimum != null && maximum != null && minimum > maximum)
        throw new IllegalArgumentException("Minimum exceeds maximum");
      if (valueLengthOffset != null && valueLengthOffset < 0)
        throw new IllegalArgumentException("Negative length offset");
    }
  }

  public GeneratorParameter {
    Objects.requireNonNull(name);
    Objects.requireNonNull(type);
    Objects.requireNonNull(description);
  }

  public static GeneratorParameter string(String name, String defaultValue, String description) {
    return new GeneratorParameter(
        name, Type.STRING, false, defaultValue, description, null);
  }

  /**
   * The default is stored as text, so 8 becomes "8" and is parsed again like any configured value.
   */
  public static GeneratorParameter integer(String name, int defaultValue, String description) {
    return new GeneratorParameter(
        name, Type.INTEGER, false, Integer.toString(defaultValue), description, null);
  }

  public static GeneratorParameter bool(String name, boolean defaultValue, String description) {
    return new GeneratorParameter(
        name, Type.BOOLEAN, false, Boolean.toString(defaultValue), description, null);
  }

  public GeneratorParameter constrained(Constraints constraints) {
    return new GeneratorParameter(name, type, required, defaultValue, description, constraints);
  }
}
