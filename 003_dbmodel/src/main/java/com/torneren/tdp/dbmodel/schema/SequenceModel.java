/*
 * Describes a sequence by its qualified name, increment and bounds; cycle and cache size may be
 * null, and the four-argument constructor leaves both null.
 */
package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigInteger;
import java.util.Objects;

public record SequenceModel(
    QualifiedName name,
    BigInteger increment,
    BigInteger minimum,
    BigInteger maximum,
    Boolean cycle,
    Long cacheSize) {

  public SequenceModel(
      QualifiedName name, BigInteger increment, BigInteger minimum, BigInteger maximum) {
    this(name, increment, minimum, maximum, null, null);
  }

  public SequenceModel { Objects.requireNonNull(name, "name"); }
}
