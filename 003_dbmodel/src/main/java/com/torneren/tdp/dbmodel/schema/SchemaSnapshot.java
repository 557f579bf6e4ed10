/*
 * Gathers the tables, sequences and column plan facts for one engine and release, along with
 * engine-wide flags. The constructor requires an engine and copies all three lists to unmodifiable
 * ones.
 */
package com.torneren.tdp.dbmodel.schema;

import java.util.List;
import java.util.Objects;

public record SchemaSnapshot(
    String engine,
    int release,
    List<TableModel> tables,
    List<SequenceModel> sequences,
    List<ColumnPlanFacts> columnFacts,
    boolean emptyTextIsNull,
    boolean floatSpecials,
    boolean keepsNegativeZero) {

  public SchemaSnapshot {
    Objects.requireNonNull(engine, "engine");
    tables = List.copyOf(tables); sequences = List.copyOf(sequences);
    columnFacts = List.copyOf(columnFacts);
  }
}
