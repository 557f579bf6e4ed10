/*
 * Immutable index on a table, with uniqueness, validity, access method, an optional predicate,
 * ordered parts and included columns. Schema, table, name and method are required, and at least
 * one part is needed.
 */
package com.torneren.tdp.indexer.spi.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record Index(String schema, String table, String name, boolean unique, boolean valid,
                    String method, String predicate,
                    List<IndexPart> parts, List<String> includeColumns,
                    String backingConstraint, boolean systemNamed,
                    String nativeId, String comment, Map<String, String> extras)
        implements DbObject {

    public Index {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(method, "method");
        parts = List.copyOf(parts);
        // A null include list becomes empty, while a null parts list fails in List.copyOf.
        includeColumns = includeColumns == null ? List.of() : List.copyOf(includeColumns);
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("An index needs parts");
        }
        extras = Extras.copyOf(extras);
    }

    @Override public ObjectKind kind() { return ObjectKind.INDEX; }
}
