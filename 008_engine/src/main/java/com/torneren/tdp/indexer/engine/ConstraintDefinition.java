package com.torneren.tdp.indexer.engine;

import java.util.Objects;
import java.util.UUID;

/** The stored attributes of a key, foreign key or check constraint, declared or inferred. */
public record ConstraintDefinition(
    boolean systemNamed,
    boolean enforced,
    boolean validated,
    boolean deferrable,
    String onDelete,
    String onUpdate,
    String checkExpression,
    Boolean checkExpressionComplete,
    String referencedSchema,
    String referencedTable,
    UUID referencedKeyId,
    Origin origin)
    implements Definition {

  public ConstraintDefinition {
    Objects.requireNonNull(origin, "origin");
  }

  /** A constraint declared in the source. */
  public ConstraintDefinition(
      boolean systemNamed,
      boolean enforced,
      boolean validated,
      boolean deferrable,
      String onDelete,
      String onUpdate,
      String checkExpression,
      Boolean checkExpressionComplete,
      String referencedSchema,
      String referencedTable,
      UUID referencedKeyId) {
    this(systemNamed, enforced, validated, deferrable, onDelete, onUpdate, checkExpression,
        checkExpressionComplete, referencedSchema, referencedTable, referencedKeyId,
        Origin.DECLARED);
  }

  public boolean inferred() {
    return origin == Origin.INFERRED;
  }
}
