/*
 * Immutable foreign key from columns of one table to columns of a referenced table, with
 * referential actions and constraint flags. The constructor requires both table addresses and the
 * name, copies both column lists, and requires them to be non-empty and of equal length.
 */
package com.torneren.tdp.indexer.spi.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ForeignKey(String schema, String table, String name,
                         List<String> columns,
                         String referencedSchema, String referencedTable,
                         List<String> referencedColumns,
                         String onDelete, String onUpdate, boolean systemNamed,
                         boolean enforced, boolean validated, boolean deferrable,
                         String nativeId, String comment,
                         Map<String, String> extras) implements DbObject {

    public ForeignKey {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(referencedSchema, "referencedSchema");
        Objects.requireNonNull(referencedTable, "referencedTable");
        // List.copyOf rejects a null list or a null element with NullPointerException and detaches
        // the record from the caller's list.
        columns = List.copyOf(columns);
        referencedColumns = List.copyOf(referencedColumns);
        // Columns pair by position: columns.get(i) refers to referencedColumns.get(i), so two
        // local columns need exactly two referenced ones.
        if (columns.isEmpty() || columns.size() != referencedColumns.size()) {
            throw new IllegalArgumentException("Foreign key columns must pair one to one");
        }
        extras = Extras.copyOf(extras);
    }

    @Override public ObjectKind kind() { return ObjectKind.FK; }
}
