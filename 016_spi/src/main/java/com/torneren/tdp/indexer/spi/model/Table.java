/*
 * Immutable relation description. The constructor requires schema, name, kind and tableKind,
 * rejects any kind for which isRelation is false, and normalizes extras through Extras.copyOf.
 */
package com.torneren.tdp.indexer.spi.model;

import java.util.Map;
import java.util.Objects;

/** kind is TABLE, VIEW or MVIEW; tableKind keeps the engine's own wording. */
public record Table(String schema, String name, ObjectKind kind, String tableKind,
                    String nativeId, String comment, String viewDefinition,
                    String storageEngine, boolean hasTriggers, boolean rowSecurity,
                    Map<String, String> extras) implements DbObject {

    public Table {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(tableKind, "tableKind");
        // For example, SEQUENCE or INDEX throws IllegalArgumentException here.
        if (!kind.isRelation()) {
            throw new IllegalArgumentException("Not a relation kind: " + kind);
        }
        extras = Extras.copyOf(extras);
    }
}
