/*
 * Records planning facts for one column: its table and name, plus optional counter bounds and an
 * optional key table and key column, which must be given together or both left null.
 */
package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigInteger;
import java.util.Objects;

public record ColumnPlanFacts(
    QualifiedName table,
    String column,
    QualifiedName keyTable,
    String keyColumn,
    BigInteger counterMinimum,
    BigInteger counterMaximum) {

  public ColumnPlanFacts {
    Objects.requireNonNull(table, "table"); Objects.requireNonNull(column, "column");
    if ((keyTable == null) != (keyColumn == null)) {
      throw new IllegalArgumentException("The key table and column must be given together");
    }
  }
}
