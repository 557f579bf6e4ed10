/*
 * Names one row type by id and version, with its data type and at least one source; a null id or
 * version throws IllegalArgumentException.
 */
package com.torneren.tdp.recognition.model;

import com.torneren.tdp.data.types.DataType;

import java.util.List;
import java.util.Objects;

/** One row type with its provenance. */
public record RowDefinition(String id, String version, DataType type, List<SourceReference> sources) {
  public RowDefinition {
    Objects.requireNonNull(type);
    sources = List.copyOf(sources);
    if (id == null || !id.matches("[a-z][a-z0-9_.-]{0,99}")
        || version == null || !version.matches("[A-Za-z0-9_.-]{1,50}")
        || sources.isEmpty()) {
      throw new IllegalArgumentException("Invalid row definition");
    }
  }
}
