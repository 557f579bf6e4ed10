/*
 * Describes how one dialect quotes identifiers, folds unquoted names and recognises names the
 * engine generated itself.
 */
package com.torneren.tdp.dbmodel.engine;

/** Dialect identifier rules. */
public interface NameRules {
  enum ObjectKind { CONSTRAINT, KEY, FOREIGN_KEY, CHECK, INDEX }

  String quote(String plainName);

  boolean plain(String name);

  String plainCase(String name);

  default String unquotedReference(String name) {
    return plainCase(name);
  }

  default boolean namesArePlain() {
    return false;
  }

  /**
   * By default no name counts as generated.
   */
  default boolean generatedName(ObjectKind kind, String relation, String name, String key) {
    return false;
  }

  /**
   * Ignores columnLevel and delegates with kind CHECK and a null key.
   */
  default boolean generatedCheck(String table, String name, boolean columnLevel) {
    return generatedName(ObjectKind.CHECK, table, name, null);
  }
}
