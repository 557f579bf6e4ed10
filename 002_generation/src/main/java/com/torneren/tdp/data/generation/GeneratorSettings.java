/*
 * Wraps raw parameter values and reads them as typed values, falling back to a parameter's default
 * when a value is absent. The constructor runs GeneratorValidation with no capacity and a zero
 * minimum length, so only the parameter checks apply, and they run before any getter can be
 * called.
 */
package com.torneren.tdp.data.generation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** Raw parameter values, validated against their definitions, with defaults for missing ones. */
public final class GeneratorSettings {
  private final List<GeneratorParameter> definitions;
  private final Map<String, ?> values;

  public GeneratorSettings(List<GeneratorParameter> definitions, Map<String, ?> values) {
    this.definitions = List.copyOf(definitions);
    this.values = values == null ? Map.of() : values;
    GeneratorValidation.requireValid(definitions, 0, null, this.values);
  }

  /**
   * A missing key and a null stored value both fall back to the default, and names that are not
   * among the definitions throw.
   */
  private Object value(String name) {
    var value = values.get(name);
    if (value != null) return value;
    return definitions.stream()
        .filter(p -> p.name().equals(name))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("unknown parameter " + name))
        .defaultValue();
  }

  public String string(String name) {
    var value = value(name);
    if (value != null && !(value instanceof String))
      throw new IllegalArgumentException(name + " must be a string");
    return (String) value;
  }

  /** Parses the value as a boolean; anything other than "true" (ignoring case) is false. */
  public boolean bool(String name) {
    return Boolean.parseBoolean(value(name).toString());
  }

  public int integer(String name) {
    try {
      // Going through BigDecimal accepts "12", 12L and "12.0", but rejects "12.5" and any value
      // beyond int range.
      return new BigDecimal(value(name).toString()).intValueExact();
    } catch (ArithmeticException | IllegalArgumentException | NullPointerException e) {
      throw new IllegalArgumentException(name + " must be an integer");
    }
  }
}
