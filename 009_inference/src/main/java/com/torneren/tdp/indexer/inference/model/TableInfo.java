package com.torneren.tdp.indexer.inference.model;

import java.util.Objects;

/**
 * Table in the internal view.
 *
 * @param id unique within the snapshot.
 * @param schema database schema name.
 * @param name table name.
 * @param rowEstimate estimated number of rows in the table, or null if
 *                    unknown.
 */
public record TableInfo(String id, String schema, String name, Long rowEstimate) {

    /**
     * @throws NullPointerException if there is no id, schema or name.
     * @throws IllegalArgumentException if rowEstimate is negative.
     */
    public TableInfo {
        // The schema is required; the row estimate is not.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(name, "name");

        // A null rowEstimate means unknown. Zero is allowed, and only negative values are
        // rejected.
        if (rowEstimate != null && rowEstimate < 0) {
            throw new IllegalArgumentException("rowEstimate must not be negative");
        }
    }
}
