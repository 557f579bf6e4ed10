package com.torneren.tdp.data.generation;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Recognized format of a source column, with its profiles sorted by weight. */
public record SourceFormat(
    String mainType, String subtype, List<ProfileShare> profiles) {
  /** Name of the parameter that switches source following on or off. */
  public static final String FOLLOW = "followSource";

  /** Smallest share a profile needs to appear in the dominant profiles. */
  public static final double MINIMUM_SHARE = 0.05;

  public SourceFormat {
    Objects.requireNonNull(mainType, "mainType");
    // Heaviest first, with ties ordered by profile name, so the result does not depend on input
    // order.
    profiles =
        profiles == null
            ? List.of()
            : profiles.stream()
                .sorted(Comparator.comparingLong(ProfileShare::weight)
                    .reversed()
                    .thenComparing(ProfileShare::profile))
                .toList();
  }

  public SourceFormat(String mainType, String subtype) {
    this(mainType, subtype, List.of());
  }

  /** Number of source values matching a profile, and of those matching only this profile. */
  public record ProfileShare(String profile, long matched, long exclusive) {
    public ProfileShare {
      Objects.requireNonNull(profile, "profile");
      // Accepts forms such as "en" or "sr_Latn". Exclusive matches can never exceed all matches.
      if (!profile.matches("[a-z]{2,3}(_[A-Z][a-z]{3})?") || matched < 0 || exclusive < 0
          || exclusive > matched)
        throw new IllegalArgumentException("Invalid profile share");
    }

    /** Orders by exclusive matches first, then by all matches. */
    long weight() {
      // Exclusive matches dominate while matched stays below one billion. Exclusive 1 with matched
      // 5 gives 1,000,000,005, which ranks above exclusive 0 with matched 900.
      return exclusive * 1_000_000_000L + matched;
    }
  }

  /**
   * Profiles reaching the minimum share, with their share in percent. Once any exclusive
   * matches are known, only exclusive matches are counted.
   */
  public List<Weighted> dominantProfiles() {
    // Once any exclusive match exists, profiles with none count as zero and drop out.
    boolean exclusive = profiles.stream().anyMatch(p -> p.exclusive() > 0);
    var total = profiles.stream()
        .mapToLong(p -> exclusive ? p.exclusive() : p.matched())
        .sum();
    // Empty or all-zero counts give no profiles, which also avoids dividing by zero.
    if (total == 0) return List.of();
    return profiles.stream()
        .map(p -> new Weighted(p.profile(), exclusive ? p.exclusive() : p.matched()))
        .filter(p -> p.count() > 0 && (double) p.count() / total >= MINIMUM_SHARE)
        .map(p -> new Weighted(
                p.profile(), Math.max(1, Math.round(100.0 * p.count() / total))))
        .toList();
  }

  /**
   * count is a raw match count while filtering and a percent in the result.
   */
  public record Weighted(String profile, long count) {}
}
