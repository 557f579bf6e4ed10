/*
 * Rates how closely a generator can follow a source format and carries the settings that reproduce
 * it. The factory methods build each rating, otherType covers a source of another main type, and
 * parameter defines the boolean that switches following on by default.
 */
package com.torneren.tdp.data.generation;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Result of following a source format, with the settings that reproduce it. */
public record SourceFit(Fit fit, Map<String, Object> settings, String note) {
  public enum Fit {
    EXACT,
    NEAREST,
    NONE
  }

  public SourceFit {
    Objects.requireNonNull(fit, "fit");
    Objects.requireNonNull(note, "note");
    // Copying into a TreeMap sorts the keys and rejects a null map.
    settings = Collections.unmodifiableMap(new TreeMap<>(settings));
    // A NONE rating cannot carry settings, so none always passes an empty map.
    if (fit == Fit.NONE && !settings.isEmpty())
      throw new IllegalArgumentException("NONE has no settings");
  }

  public static SourceFit exact(Map<String, Object> settings, String note) {
    return new SourceFit(Fit.EXACT, settings, note);
  }

  public static SourceFit nearest(Map<String, Object> settings, String note) {
    return new SourceFit(Fit.NEAREST, settings, note);
  }

  public static SourceFit none(String note) {
    return new SourceFit(Fit.NONE, Map.of(), note);
  }

  /** Rating for a source whose type this generator does not produce. */
  public static SourceFit otherType(SourceFormat source) {
    return none("The source is " + source.mainType()
        + ", not a type of this generator");
  }

  public static GeneratorParameter parameter() {
    return GeneratorParameter.bool(
        SourceFormat.FOLLOW,
        true,
        "Use the recognized format and regional profiles of the source column for settings that the rule does not set itself");
  }
}
