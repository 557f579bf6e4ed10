/*
 * Describes one indexed column with its sort direction and an optional prefix length of at least
 * 1; the one-argument form is ascending with no prefix.
 */
package com.torneren.tdp.dbmodel.schema;

import java.util.Objects;

public record IndexPart(String column, boolean descending, Integer prefixLength) {
  public IndexPart {
    Objects.requireNonNull(column, "column");
    if (prefixLength != null && prefixLength < 1) {
      throw new IllegalArgumentException("An index prefix length must be positive");
    }
  }

  public IndexPart(String column) {
    this(column, false, null);
  }
}
