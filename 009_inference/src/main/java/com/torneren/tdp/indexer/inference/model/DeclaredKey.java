package com.torneren.tdp.indexer.inference.model;

import java.util.List;
import java.util.Objects;

/**
 * A declared primary or unique key.
 *
 * @param id unique within the snapshot.
 * @param tableId table that has the key.
 * @param type type of key (primary or unique).
 * @param columnIds ordered column ids of the key; they belong to this table
 *                  and are distinct.
 */
public record DeclaredKey(String id, String tableId, KeyType type, List<String> columnIds) {

    /**
     * @throws NullPointerException if there is no id, tableId or type.
     * @throws IllegalArgumentException if columnIds is empty.
     */
    public DeclaredKey {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(tableId, "tableId");
        Objects.requireNonNull(type, "type");
        // The copy fixes the column order and fails on a null list or element. SourceSnapshot
        // checks that the columns belong to this table and are distinct.
        columnIds = List.copyOf(columnIds);

        if (columnIds.isEmpty()) {
            throw new IllegalArgumentException("A key needs columns");
        }
    }
}
