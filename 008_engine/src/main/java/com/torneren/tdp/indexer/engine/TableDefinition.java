/*
 * Holds a table's kind, storage engine, trigger and row-security flags and view text as a
 * Definition, copied from a model Table by of; only tableKind must be non-null.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.Table;

import java.util.Objects;

public record TableDefinition(
    String tableKind,
    String storageEngine,
    boolean hasTriggers,
    boolean rowSecurity,
    String viewDefinition)
    implements Definition {

  public TableDefinition {
    Objects.requireNonNull(tableKind, "tableKind");
  }

  public static TableDefinition of(Table object) {
    return new TableDefinition(
        object.tableKind(),
        object.storageEngine(),
        object.hasTriggers(),
        object.rowSecurity(),
        object.viewDefinition());
  }
}
