/*
 * Converts column metadata into type facts for one dialect and re-derives declarations from type
 * text.
 */
package com.torneren.tdp.dbmodel.engine;

import java.util.Optional;

/** Dialect native-type algebra. */
public interface NativeTypes {
  String declared(RawColumn column);

  TypeFacts read(RawColumn column);

  Optional<TypeFacts> parse(String declared);

  default Optional<TypeFacts> parse(String declared, int release) {
    return parse(declared);
  }

  /**
   * By default ignores sourceRelease and returns the declaration parsed for the target release, or
   * empty when parsing fails.
   */
  default Optional<String> sameEngineDeclaration(String declared, int sourceRelease, int targetRelease) {
    return parse(declared, targetRelease).map(TypeFacts::declared);
  }

  default Optional<String> canonicalDeclaration(String declared) {
    return parse(declared).map(TypeFacts::declared);
  }
}
