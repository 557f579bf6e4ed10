/*
 * Records how enumerating one kind of object in one schema ended. Schema, kind and status are
 * required and the count may not be negative, while detail is free text that both factories leave
 * null.
 */
package com.torneren.tdp.indexer.spi.scan;

import com.torneren.tdp.indexer.spi.model.ObjectKind;

import java.util.Objects;

/** Result of enumerating one object type for a schema. */
public record Enumeration(String schema, ObjectKind kind, EnumerationStatus status,
                          long count, String detail) {
    public Enumeration {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(status, "status");
        if (count < 0) throw new IllegalArgumentException("count must not be negative");
    }

    public static Enumeration complete(String schema, ObjectKind kind, long count) {
        return new Enumeration(schema, kind, EnumerationStatus.COMPLETE, count, null);
    }

    public static Enumeration unsupported(String schema, ObjectKind kind) {
        // Unsupported kinds always report a count of zero.
        return new Enumeration(schema, kind, EnumerationStatus.UNSUPPORTED, 0, null);
    }
}
