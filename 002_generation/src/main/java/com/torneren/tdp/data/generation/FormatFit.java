/*
 * Records the fit an algorithm declares for a source main type and an optional subtype, and picks
 * the best declared fit for a given source format.
 */
package com.torneren.tdp.data.generation;

import java.util.List;
import java.util.Objects;

/**
 * How well an algorithm fills one source format. A null subtype stands for every subtype of the
 * main type.
 */
public record FormatFit(String mainType, String subtype, SourceFit fit) {
  public FormatFit {
    Objects.requireNonNull(fit, "fit");
  }

  /**
   * The fit declared for the source's main type and subtype, else the one declared for its whole
   * main type, else NONE.
   */
  public static SourceFit lookup(List<FormatFit> formats, SourceFormat source) {
    var sameType =
        formats.stream().filter(format -> source.mainType().equals(format.mainType())).toList();
    // With no declaration for the main type at all, the result comes from SourceFit.otherType.
    if (sameType.isEmpty()) return SourceFit.otherType(source);
    return sameType.stream()
        .filter(format -> Objects.equals(format.subtype(), source.subtype()))
        .findFirst()
        .or(() -> sameType.stream().filter(format -> format.subtype() == null).findFirst())
        .map(FormatFit::fit)
        .orElseGet(() -> SourceFit.none(
            "The format " + source.subtype() + " of " + source.mainType() + " is not declared"));
  }
}
