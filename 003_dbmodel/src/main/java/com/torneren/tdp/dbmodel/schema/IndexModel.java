/*
 * Describes an index as an ordered list of IndexPart entries plus included columns. The secondary
 * constructor takes plain column names and wraps each one as an ascending part with no prefix
 * length. columns() maps the parts back to their names in the same order.
 */
package com.torneren.tdp.dbmodel.schema;

import java.util.List;

public record IndexModel(
    String name,
    boolean unique,
    boolean expressions,
    String predicate,
    boolean constraintBacked,
    boolean generatedName,
    String accessMethod,
    List<IndexPart> parts,
    List<String> includedColumns) {

  public IndexModel(
      String name,
      boolean unique,
      List<String> columns,
      boolean expressions,
      String predicate,
      boolean constraintBacked,
      boolean generatedName,
      String accessMethod,
      List<String> includedColumns) {
    this(
        name,
        unique,
        expressions,
        predicate,
        constraintBacked,
        generatedName,
        accessMethod,
        columns.stream().map(IndexPart::new).toList(),
        includedColumns);
  }

  public IndexModel {
    parts = List.copyOf(parts);
    // A null included list becomes an empty list, while a null parts list makes List.copyOf throw.
    includedColumns = includedColumns == null ? List.of() : List.copyOf(includedColumns);
  }

  public List<String> columns() {
    return parts.stream().map(IndexPart::column).toList();
  }
}
