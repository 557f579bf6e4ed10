/*
 * Names the algorithm and version behind a value; only the catalog version may be null.
 */
package com.torneren.tdp.data.generation;

import java.util.Objects;

/** Origin of a generated value. */
public record Provenance(String algorithmId, String version, String catalogVersion) {
  public Provenance {
    Objects.requireNonNull(algorithmId, "algorithmId");
    Objects.requireNonNull(version, "version");
  }
}
