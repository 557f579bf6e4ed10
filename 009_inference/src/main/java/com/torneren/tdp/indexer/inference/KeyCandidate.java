/*
 * A key candidate for one table, holding its columns, role, score and reasons, with an id format
 * built by idOf.
 */
package com.torneren.tdp.indexer.inference;

import java.util.List;
import java.util.Objects;

/**
 * Inferred key: a candidate, not a fact. The ID is deterministic.
 */
public record KeyCandidate(
        String id,
        String tableId,
        List<String> columnIds,
        KeyRole role,
        double score,
        List<Reason> reasons) {

    /**
     * The three null checks run first, then the list copies, so the first missing field is the one
     * reported.
     */
    public KeyCandidate(String id, String tableId, List<String> columnIds,
            KeyRole role, double score, List<Reason> reasons) {
        this.id = Objects.requireNonNull(id, "id");
        this.tableId = Objects.requireNonNull(tableId, "tableId");
        this.role = Objects.requireNonNull(role, "role");
        // Copies into unmodifiable lists; this throws on a null list or null element, and the
        // emptiness check is made on the copy.
        this.columnIds = List.copyOf(columnIds);
        this.reasons = List.copyOf(reasons);
        if (this.columnIds.isEmpty()) {
            throw new IllegalArgumentException("A key needs columns");
        }
        // Both bounds are inclusive, so 0 and 1 are accepted.
        if (score < 0 || score > 1) {
            throw new IllegalArgumentException("score must be in [0, 1]");
        }
        this.score = score;
    }

    /** The deterministic ID format {@code IUK:<table>(col,col,...)}. */
    static String idOf(String tableId, List<String> columnIds) {
        // For example, table "t1" with columns ["c1", "c2"] gives "IUK:t1(c1,c2)".
        return "IUK:" + tableId + "(" + String.join(",", columnIds) + ")";
    }
}
