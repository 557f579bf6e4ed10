/*
 * Holds one check constraint; the three-argument constructor marks it both enforced and validated.
 */
package com.torneren.tdp.dbmodel.schema;

public record CheckModel(String name, String expression, boolean complete, Boolean enforced, Boolean validated) {
  public CheckModel(String name, String expression, boolean complete) {
    this(name, expression, complete, true, true);
  }
}
