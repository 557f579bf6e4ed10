package com.torneren.tdp.recognition.model;

import com.torneren.tdp.data.types.DataType;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/** One span recognizer with its types and provenance. */
public record SpanDefinition(String id, String version, Set<DataType> types, List<SourceReference> sources,
    Stage stage) {
  /** When span evidence may participate relative to complete-value algorithms. */
  public enum Stage {
    ATOMIC,
    EARLY,
    REGULAR,
    AFTER_ATOMIC;

    /**
     * Only EARLY and ATOMIC supply evidence. REGULAR and AFTER_ATOMIC return false.
     */
    public boolean suppliesEvidence() {
      return this == EARLY || this == ATOMIC;
    }
  }

  /** Definition at the regular stage. */
  public SpanDefinition(String id, String version, Set<DataType> types, List<SourceReference> sources) {
    // REGULAR is the default stage, and it does not supply evidence.
    this(id, version, types, sources, Stage.REGULAR);
  }

  public SpanDefinition {
    Objects.requireNonNull(stage);
    types = Set.copyOf(types);
    sources = List.copyOf(sources);
    // The same id and version formats as the other definitions apply. At least one type and one
    // source are required.
    if (id == null || !id.matches("[a-z][a-z0-9_.-]{0,99}")
        || version == null || !version.matches("[A-Za-z0-9_.-]{1,50}")
        || types.isEmpty()
        || sources.isEmpty()) {
      throw new IllegalArgumentException("Invalid span definition");
    }
  }
}
