/*
 * Holds a primary or unique key whose column list is copied to an unmodifiable list.
 */
package com.torneren.tdp.dbmodel.schema;

import java.util.List;

public record KeyModel(String name, boolean generatedName, List<String> columns, Boolean nullsNotDistinct) {
  public KeyModel { columns = List.copyOf(columns); }
}
