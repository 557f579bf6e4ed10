/*
 * Contract for turning a dialect's DEFAULT expression text into a DefaultValue, optionally coerced
 * toward a logical type.
 */
package com.torneren.tdp.dbmodel.engine;

import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

/** Dialect default-expression normalization. */
public interface DefaultRules {

  DefaultValue parse(String expr, LogicalType coerceTo, String schema);

  boolean numericLiteral(String expr);

  /**
   * Returning null means the expression is not read as a sequence call.
   */
  default QualifiedName nextvalSequence(String expr, String schema) {
    return null;
  }
}
