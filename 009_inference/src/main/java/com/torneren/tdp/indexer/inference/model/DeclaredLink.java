package com.torneren.tdp.indexer.inference.model;

import java.util.List;
import java.util.Objects;

/**
 * A declared link between a child and a parent table.
 *
 * <p>The parent may be unknown, in which case the link is unresolved.
 *
 * @param id unique within the snapshot.
 * @param childTableId child table.
 * @param childColumnIds ordered child link columns, paired with the parent
 *                       link columns by position.
 * @param parentTableId parent table from the same snapshot, or null if the parent
 *                      is unknown.
 * @param parentColumnIds parent link columns in the order of {@code childColumnIds},
 *                        or empty if the parent is unknown.
 */
public record DeclaredLink(String id,
                           String childTableId,
                           List<String> childColumnIds,
                           String parentTableId,
                           List<String> parentColumnIds) {

    /**
     * @throws NullPointerException if there is no id or childTableId.
     * @throws IllegalArgumentException in case of incoherence between
     *         parentTableId and parentColumnIds or for empty child
     *         columns.
     */
    public DeclaredLink {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(childTableId, "childTableId");
        childColumnIds = List.copyOf(childColumnIds);
        // A null parent column list is allowed and becomes empty, so an unresolved link may pass
        // null.
        parentColumnIds = parentColumnIds == null ? List.of() : List.copyOf(parentColumnIds);

        if (childColumnIds.isEmpty()) {
            throw new IllegalArgumentException("A link needs child columns");
        }
        // An unresolved link may not name parent columns.
        if (parentTableId == null && !parentColumnIds.isEmpty()) {
            throw new IllegalArgumentException("Parent columns need a parent table");
        }
        // Columns pair by position, so a resolved link needs equal counts. Two child columns need
        // exactly two parent columns.
        if (parentTableId != null && parentColumnIds.size() != childColumnIds.size()) {
            throw new IllegalArgumentException("Link columns must pair one to one");
        }
    }

    /**
     * Whether the parent table is known.
     */
    public boolean resolved() {
        return parentTableId != null;
    }
}
