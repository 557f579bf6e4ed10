package com.torneren.tdp.recognition.model;

import java.util.Objects;

/** Matched and exclusive value counts for one locale profile. */
public record ProfileCount(String profile, long matched, long exclusive) {
  public ProfileCount {
    Objects.requireNonNull(profile, "profile");
    // A profile needs at least one match, and its exclusive count can never exceed its matched
    // count.
    if (matched < 1 || exclusive < 0 || exclusive > matched) {
      throw new IllegalArgumentException("Invalid profile count");
    }
  }
}
