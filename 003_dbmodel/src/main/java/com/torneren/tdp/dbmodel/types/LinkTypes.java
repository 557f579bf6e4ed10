package com.torneren.tdp.dbmodel.types;

/** Decides whether a child value type may reference a parent value type. */
public final class LinkTypes {
  private LinkTypes() {}

  public static boolean compatible(ValueType child, ValueType parent) {
    // OTHER and JSON can never be linked, not even to themselves.
    return child != null
        && child == parent
        && child != ValueType.OTHER
        && child != ValueType.JSON;
  }
}
