/*
 * Checks an optional list of table or column IDs: null or empty comes back as null, and a longer
 * list must hold at most 100 entries, no nulls and no duplicates.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.store.StoreException;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class ApiTables {

    static final int MAX = 100;

    private ApiTables() {
    }

    static List<UUID> checked(List<UUID> tableId) {
        return checked(tableId, "Table");
    }

    static List<UUID> checkedColumns(List<UUID> columnId) {
        return checked(columnId, "Column");
    }

    private static List<UUID> checked(List<UUID> tableId, String kind) {
        if (tableId == null || tableId.isEmpty()) {
            return null;
        }
        if (tableId.size() > MAX || tableId.stream().anyMatch(Objects::isNull)
                || new HashSet<>(tableId).size() != tableId.size()) {
            // For example, 101 IDs or [a, a] fail here, and ApiErrors maps INVALID_REQUEST to 400.
            throw new StoreException("INVALID_REQUEST", kind + " IDs must be distinct, at most " + MAX);
        }
        return tableId;
    }
}
