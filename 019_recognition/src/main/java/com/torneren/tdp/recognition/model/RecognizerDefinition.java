/*
 * Describes one recognizer: its id and version, the data type it recognizes, its accepted input
 * kinds, minimum match rate and distinct count, aliases, sources and an optional locale profile.
 * The nine-argument constructor delegates with a null profile.
 */
package com.torneren.tdp.recognition.model;

import com.torneren.tdp.data.types.DataType;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public record RecognizerDefinition(String id, String version, DataType type, Set<ValueKind> inputKinds,
    double minimumMatchRate, int minimumDistinct, boolean contextRequired,
    List<String> aliases, List<SourceReference> sources,
    /** Locale profile of this recognizer; null when it has none. */
    String profile) {
  private static final Pattern ID_FORMAT = Pattern.compile("[a-z][a-z0-9_.-]{0,99}");
  private static final Pattern VERSION_FORMAT = Pattern.compile("[A-Za-z0-9_.-]{1,50}");

  /** Recognizer without a locale profile. */
  public RecognizerDefinition(String id, String version, DataType type, Set<ValueKind> inputKinds,
      double minimumMatchRate, int minimumDistinct, boolean contextRequired,
      List<String> aliases, List<SourceReference> sources) {
    this(id, version, type, inputKinds, minimumMatchRate, minimumDistinct, contextRequired, aliases, sources, null);
  }

  public RecognizerDefinition {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(version, "version");
    Objects.requireNonNull(type, "type");
    inputKinds = Set.copyOf(inputKinds);
    aliases = List.copyOf(aliases);
    sources = List.copyOf(sources);
    // Requires at least one input kind and one source, minimumDistinct of 1 or more, and a match
    // rate in (0, 1]. A profile, if given, is two or three lower-case letters, optionally followed
    // by an underscore and four letters starting upper-case, e.g. 'de' or 'sr_Latn'.
    if (!ID_FORMAT.matcher(id).matches()
        || !VERSION_FORMAT.matcher(version).matches()
        || inputKinds.isEmpty()
        || sources.isEmpty()
        || minimumDistinct < 1
        || !Double.isFinite(minimumMatchRate) || minimumMatchRate <= 0.0 || minimumMatchRate > 1.0
        || (profile != null && !profile.matches("[a-z]{2,3}(_[A-Z][a-z]{3})?"))) {
      throw new IllegalArgumentException("Invalid recognizer definition");
    }
  }
}
