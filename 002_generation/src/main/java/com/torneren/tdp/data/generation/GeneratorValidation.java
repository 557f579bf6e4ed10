/*
 * Checks raw parameter values against parameter definitions and gathers every problem instead of
 * stopping at the first. problems first flags unknown keys, then checks each parameter's type,
 * bounds and choices while raising the required output length. Last, it tests that length and any
 * fixed texts against the capacity. requireValid turns the first problem into an
 * IllegalArgumentException and is called by both GeneratorSettings and
 * GeneratorAlgorithm.configure.
 */
package com.torneren.tdp.data.generation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Static validation of parameter values against their definitions and the output capacity. */
public final class GeneratorValidation {
  private GeneratorValidation() {}

  public enum Code {
    PARAMETER,
    CAPACITY
  }

  public record Problem(Code code, String message) {}

  /** An ASCII length together with fixed text that must fit the capacity. */
  private record Fixed(long ascii, String text) {}

  /** Collects all problems of the given values. */
  public static List<Problem> problems(
      List<GeneratorParameter> parameters,
      int minimumLength,
      Capacity capacity,
      Map<String, ?> values) {
    if (values == null) values = Map.of();
    var out = new ArrayList<Problem>();
    // Starts at the algorithm's minimum and only grows: an outputLength parameter set to 12 and a
    // choice needing 20 lift it to 20.
    int required = minimumLength;
    var texts = new ArrayList<Fixed>();
    for (var name : values.keySet()) {
      if (parameters.stream().noneMatch(p -> p.name().equals(name)))
        out.add(new Problem(Code.PARAMETER, "unknown parameter " + name));
    }
    for (var parameter : parameters) {
      var configured = values.get(parameter.name());
      // A required parameter with no value is reported, and its default is not used in its place.
      if (configured == null && parameter.required()) {
        out.add(new Problem(Code.PARAMETER, "missing parameter " + parameter.name()));
        continue;
      }
      if (configured == null) configured = parameter.defaultValue();
      if (configured == null) continue;
      var text = configured.toString().strip();
      var constraints = parameter.constraints();
      // Set for numeric parameters so that choices are compared by value.
      BigDecimal numeric = null;
      try {
        switch (parameter.type()) {
          case INTEGER, NUMBER -> {
            if (!(configured instanceof Number) && !(configured instanceof String)) {
              throw new IllegalArgumentException();
            }
            // Numbers and strings are parsed alike, so 5 and "5" both pass, while "abc" throws
            // NumberFormatException, an IllegalArgumentException, which is reported below.
            numeric = new BigDecimal(text);
            // Stripping trailing zeros lets "4.00" count as an integer, while "4.5" keeps a
            // positive scale and fails.
            if (parameter.type() == GeneratorParameter.Type.INTEGER
                && numeric.stripTrailingZeros().scale() > 0) {
              throw new ArithmeticException();
            }
            if (constraints != null) {
              if (constraints.minimum() != null
                      && numeric.compareTo(BigDecimal.valueOf(constraints.minimum())) < 0
                  || constraints.maximum() != null
                      && numeric.compareTo(BigDecimal.valueOf(constraints.maximum())) > 0)
                throw new ArithmeticException();
              if (constraints.outputLength()) {
                // intValueExact rejects lengths beyond int range, and that error becomes a
                // parameter problem.
                int length = numeric.intValueExact();
                if (length < 0) throw new ArithmeticException();
                required = Math.max(required, length);
              }
            }
          }
          case STRING -> {
            if (!(configured instanceof String)) throw new IllegalArgumentException();
            // Only strings with a length offset are collected, to be checked against the capacity
            // together with their offset.
            if (constraints != null && constraints.valueLengthOffset() != null)
              texts.add(new Fixed(constraints.valueLengthOffset(), (String) configured));
          }
          case BOOLEAN -> {
            if (!(configured instanceof Boolean)
                && !"true".equals(configured)
                && !"false".equals(configured))
              throw new IllegalArgumentException();
          }
        }
      } catch (IllegalArgumentException | ArithmeticException e) {
        out.add(new Problem(Code.PARAMETER, parameter.name() + " must satisfy its type and numeric bounds"));
        continue;
      }
      if (constraints != null && !constraints.choices().isEmpty()) {
        final var selected = text;
        final var selectedNumber = numeric;
        // Numeric parameters compare choices by value, so "10" matches choice "10.0"; other types
        // compare the stripped text, and ignore case only when the constraints ask for it.
        var choice =
            constraints.choices().stream()
                .filter(c ->
                    selectedNumber != null
                        ? new BigDecimal(c.value()).compareTo(selectedNumber) == 0
                        : constraints.caseInsensitive()
                            ? c.value().equalsIgnoreCase(selected)
                            : c.value().equals(selected))
                .findFirst();
        if (choice.isEmpty()) {
          out.add(new Problem(
              Code.PARAMETER, parameter.name() + " is not supported by this generator"));
          continue;
        }
        required = Math.max(required, choice.get().minimumLength());
      }
    }
    if (capacity != null) {
      // The minimum output length is checked even when no fixed texts were collected.
      texts.add(new Fixed(required, ""));
      texts.stream()
          .map(fixed -> capacity.shortfall(fixed.ascii(), fixed.text()))
          .flatMap(Optional::stream)
          .findFirst()
          .ifPresent(shortfall ->
              out.add(new Problem(
                  Code.CAPACITY, "The generated value does not fit: " + shortfall)));
    }
    // The returned list is unmodifiable, and an empty list means the values are valid.
    return List.copyOf(out);
  }

  public static void requireValid(
      List<GeneratorParameter> parameters,
      int minimumLength,
      Capacity capacity,
      Map<String, ?> values) {
    var problems = problems(parameters, minimumLength, capacity, values);
    if (!problems.isEmpty()) {
      throw new IllegalArgumentException(problems.getFirst().message());
    }
  }
}
