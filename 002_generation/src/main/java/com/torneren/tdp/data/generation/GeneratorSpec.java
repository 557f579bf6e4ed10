package com.torneren.tdp.data.generation;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Algorithm specification with its configuration in sorted, unmodifiable form. */
public record GeneratorSpec(
    String algorithmId,
    /** Version of the algorithm. */
    String version,
    Map<String, Object> config,
    /** Catalog version referenced by the configuration, if any. */
    String catalogVersion) {
  public GeneratorSpec {
    Objects.requireNonNull(algorithmId, "algorithmId");
    Objects.requireNonNull(version, "version");
    // The sorted copy makes equal configurations iterate and print alike whatever the input order.
    // Null keys are rejected.
    config = Collections.unmodifiableMap(new TreeMap<>(config));
  }
}
