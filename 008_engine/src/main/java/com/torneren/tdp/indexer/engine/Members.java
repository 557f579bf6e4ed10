/*
 * Holds the ordered column references of a constraint or the parts of an index; each factory fills
 * one list and leaves the other empty, and NONE has both empty.
 */
package com.torneren.tdp.indexer.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public record Members(
    List<ConstraintMember> constraintColumns, List<IndexMember> indexParts) {

  public static final Members NONE = new Members(List.of(), List.of());

  /**
   * Each list is copied into an unmodifiable list and null becomes empty, so later changes to the
   * caller's list never reach the record.
   */
  public Members {
    constraintColumns = copy(constraintColumns);
    indexParts = copy(indexParts);
  }

  private static <T> List<T> copy(List<T> list) {
    return list == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(list));
  }

  public static Members constraint(List<ConstraintMember> columns) {
    return new Members(columns, List.of());
  }

  public static Members index(List<IndexMember> parts) {
    return new Members(List.of(), parts);
  }

  public record ConstraintMember(
      int position,
      UUID columnId,
      String referencedColumnName,
      UUID referencedColumnId) {}

  public record IndexMember(
      int position,
      UUID columnId,
      String expression,
      String sortOrder,
      Integer prefixLength,
      boolean included) {}
}
