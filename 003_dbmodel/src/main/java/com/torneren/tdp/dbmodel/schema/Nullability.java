/*
 * Whether a column accepts nulls; the column builder starts at UNKNOWN.
 */
package com.torneren.tdp.dbmodel.schema;

public enum Nullability {
  YES,
  NO,
  UNKNOWN
}
