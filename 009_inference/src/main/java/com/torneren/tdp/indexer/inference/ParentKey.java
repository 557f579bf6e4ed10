package com.torneren.tdp.indexer.inference;

import java.util.List;
import java.util.Objects;

/**
 * The target of an inferred link: a single- or multi-column key on a parent table.
 *
 * @param tableId   parent table id
 * @param columnIds key components
 * @param source    where the key's evidence came from
 * @param keyId     id of the key record
 */
public record ParentKey(
        String tableId,
        List<String> columnIds,
        KeySource source,
        String keyId
) {
    public ParentKey {
        Objects.requireNonNull(tableId, "tableId");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(keyId, "keyId");
        // List.copyOf rejects null elements; an empty key is rejected just below.
        columnIds = List.copyOf(columnIds);
        if (columnIds.isEmpty()) throw new IllegalArgumentException("A key needs columns");
    }
}
