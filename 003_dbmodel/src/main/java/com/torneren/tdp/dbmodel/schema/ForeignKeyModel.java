/*
 * Describes a foreign key from this table's columns to a parent table. The compact constructor
 * requires a parent and copies both column lists to unmodifiable ones. It then rejects an empty
 * column list or one whose length differs from the parent column list.
 */
package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.List;
import java.util.Objects;

public record ForeignKeyModel(
    String name,
    boolean generatedName,
    List<String> columns,
    QualifiedName parent,
    List<String> parentColumns,
    String onDelete,
    String onUpdate,
    String match,
    boolean deferrable,
    boolean initiallyDeferred,
    boolean enabled,
    boolean validated) {

  public ForeignKeyModel {
    Objects.requireNonNull(parent, "parent");
    columns = List.copyOf(columns); parentColumns = List.copyOf(parentColumns);
    if (columns.isEmpty() || columns.size() != parentColumns.size()) {
      throw new IllegalArgumentException("Foreign key columns must match");
    }
  }
}
