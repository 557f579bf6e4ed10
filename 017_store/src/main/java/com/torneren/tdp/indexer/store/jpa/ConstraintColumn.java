/*
 * Holds one member of a constraint's ordered member list, embedded as a row of the owner's element
 * collection. The owning entity keeps the list position, so this class holds none. For a reference
 * member, the fields also carry the referenced column's name and id.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Objects;
import java.util.UUID;

/**
 * Positional constraint member: the column's id and, for references, the
 * referenced column's name and id.
 */
@Embeddable
public class ConstraintColumn {

    /**
     * Set to true on every instance, and no method here changes it. It is left out of equals and
     * hashCode.
     */
    @Column(name = "member_present", nullable = false)
    private boolean memberPresent = true;

    @Column(name = "column_id")
    private UUID columnId;

    @Column(name = "referenced_column_name")
    private String referencedColumnName;

    @Column(name = "referenced_column_id")
    private UUID referencedColumnId;

    protected ConstraintColumn() {
        // Hibernate-only
    }

    public ConstraintColumn(UUID columnId, String referencedColumnName,
                            UUID referencedColumnId) {
        this.columnId = columnId;
        this.referencedColumnName = referencedColumnName;
        this.referencedColumnId = referencedColumnId;
    }

    public UUID getColumnId() {
        return columnId;
    }

    public String getReferencedColumnName() {
        return referencedColumnName;
    }

    public UUID getReferencedColumnId() {
        return referencedColumnId;
    }

    /**
     * The type pattern makes null or a non-ConstraintColumn argument give false. The nullable
     * fields are compared null-safely through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ConstraintColumn that
                && Objects.equals(this.columnId, that.columnId)
                && Objects.equals(this.referencedColumnName, that.referencedColumnName)
                && Objects.equals(this.referencedColumnId, that.referencedColumnId);
    }

    /**
     * Hashes the same three fields as equals, so members that are equal always produce the same
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(columnId, referencedColumnName, referencedColumnId);
    }
}
