package com.torneren.tdp.indexer.spi.model;

import java.util.Objects;

/** Reference to a table by schema and name. */
public record TableRef(String schema, String name) {
    /**
     * Both parts are required. This record is not a DbObject, so it carries no kind or extras.
     */
    public TableRef {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(name, "name");
    }
}
