/*
 * Names a table write rule and its kind; both must be non-null.
 */
package com.torneren.tdp.dbmodel.schema;

import java.util.Objects;

public record WriteRuleModel(String name, String kind) {
  public WriteRuleModel { Objects.requireNonNull(name, "name"); Objects.requireNonNull(kind, "kind"); }
}
