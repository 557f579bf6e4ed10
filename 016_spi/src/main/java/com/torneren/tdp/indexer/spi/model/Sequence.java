/*
 * Immutable sequence definition with BigInteger start, increment and bounds, a cycle flag and an
 * optional cache size; extras are normalized through Extras.copyOf.
 */
package com.torneren.tdp.indexer.spi.model;

import java.math.BigInteger;
import java.util.Map;
import java.util.Objects;

public record Sequence(String schema, String name, String dataType, BigInteger startValue,
                       BigInteger increment, BigInteger minValue, BigInteger maxValue,
                       boolean cycle, Long cacheSize, String nativeId, String comment,
                       Map<String, String> extras) implements DbObject {

    public Sequence {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(increment, "increment");
        // A zero increment is rejected; a negative one is allowed.
        if (increment.signum() == 0) {
            throw new IllegalArgumentException("increment must not be 0");
        }
        // cacheSize may be null; when set it must be 0 or more.
        if (cacheSize != null && cacheSize < 0) {
            throw new IllegalArgumentException("cacheSize must not be negative");
        }
        extras = Extras.copyOf(extras);
    }

    @Override public ObjectKind kind() { return ObjectKind.SEQUENCE; }
}
