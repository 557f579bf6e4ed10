/*
 * Immutable schema. schema() returns its own name, so a schema addresses itself the same way the
 * objects inside it do.
 */
package com.torneren.tdp.indexer.spi.model;

import java.util.Map;
import java.util.Objects;

public record Schema(String name, String nativeId, String comment,
                     Map<String, String> extras) implements DbObject {

    public Schema {
        Objects.requireNonNull(name, "name");
        extras = Extras.copyOf(extras);
    }

    @Override public ObjectKind kind() { return ObjectKind.SCHEMA; }
    @Override public String schema() { return name; }
}
