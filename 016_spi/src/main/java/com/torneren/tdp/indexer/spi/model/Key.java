/*
 * Immutable primary or unique key on a table. The kind component doubles as DbObject.kind(), so
 * the constructor restricts it to PK or UK; the column list is copied and must not be empty.
 */
package com.torneren.tdp.indexer.spi.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record Key(String schema, String table, String name, ObjectKind kind,
                  List<String> columns, boolean systemNamed,
                  boolean enforced, boolean validated, boolean deferrable,
                  String indexName, String nativeId, String comment,
                  Map<String, String> extras) implements DbObject {

    public Key {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(name, "name");
        // A null kind also fails here, since it equals neither PK nor UK.
        if (kind != ObjectKind.PK && kind != ObjectKind.UK) {
            throw new IllegalArgumentException("Key kind must be PK or UK: " + kind);
        }
        columns = List.copyOf(columns);
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("A key needs columns");
        }
        extras = Extras.copyOf(extras);
    }
}
