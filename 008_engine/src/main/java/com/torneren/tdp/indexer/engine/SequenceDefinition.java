/*
 * Holds a sequence's type, start, step, bounds, cycle flag and cache size as a Definition; of
 * copies them from a model Sequence, and only increment is required to be non-null.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.Sequence;

import java.math.BigInteger;
import java.util.Objects;

public record SequenceDefinition(
    String dataType,
    BigInteger startValue,
    BigInteger increment,
    BigInteger minValue,
    BigInteger maxValue,
    boolean cycle,
    Long cacheSize)
    implements Definition {

  public SequenceDefinition {
    Objects.requireNonNull(increment, "increment");
  }

  public static SequenceDefinition of(Sequence object) {
    return new SequenceDefinition(
        object.dataType(),
        object.startValue(),
        object.increment(),
        object.minValue(),
        object.maxValue(),
        object.cycle(),
        object.cacheSize());
  }
}
