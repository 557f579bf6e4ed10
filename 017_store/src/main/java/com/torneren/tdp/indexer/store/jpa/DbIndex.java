/*
 * Stores one database index as the INDEX subtype of DbObject. It is joined by id to ind_db_index
 * and audited by Envers. Scalar attributes are filled through setters after construction. The
 * ordered parts are stored as IndexPart rows in ind_db_index_part, keyed by index_id.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.ListIndexBase;
import org.hibernate.envers.Audited;

/** Persistent index model on the DbObject parent. */
@Entity
@Table(name = "ind_db_index")
@DiscriminatorValue("INDEX")
@PrimaryKeyJoinColumn(name = "id")
@Audited
public class DbIndex extends DbObject {

    /**
     * Primitive flags like this one, valid and systemNamed default to false until their setters
     * run.
     */
    @Column(name = "is_unique", nullable = false)
    private boolean unique;

    @Column(name = "is_valid", nullable = false)
    private boolean valid;

    /**
     * Maps to a non-null column and has no default here, so it must be set before the row is
     * written.
     */
    @Column(nullable = false)
    private String method;

    /**
     * Nullable text with the default 255-character limit lifted by the Integer.MAX_VALUE length.
     */
    @Column(length = 2147483647)
    private String predicate;

    /** Object id of the constraint this index backs. */
    @Column(name = "backing_constraint_id")
    private UUID backingConstraintId;

    @Column(name = "system_named", nullable = false)
    private boolean systemNamed;

    /**
     * Positions are 1-based, so the first part is stored with position 1 and the third with
     * position 3. BatchSize lets Hibernate load the part lists of up to 500 indexes per query.
     */
    @ElementCollection
    @CollectionTable(name = "ind_db_index_part", joinColumns = @JoinColumn(name = "index_id"))
    @OrderColumn(name = "position", nullable = false)
    @ListIndexBase(1)
    @BatchSize(size = 500)
    private List<IndexPart> parts = new ArrayList<>();

    protected DbIndex() {
        // Hibernate-only
    }

    /**
     * The caller supplies the id. Every index-specific field stays at its Java default, and parts
     * stays empty until filled.
     */
    public DbIndex(UUID id, UUID sourceId, UUID parentId, UUID firstSeenRun) {
        super(id, sourceId, parentId, firstSeenRun);
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPredicate() {
        return predicate;
    }

    public void setPredicate(String predicate) {
        this.predicate = predicate;
    }

    public UUID getBackingConstraintId() {
        return backingConstraintId;
    }

    public void setBackingConstraintId(UUID backingConstraintId) {
        this.backingConstraintId = backingConstraintId;
    }

    public boolean isSystemNamed() {
        return systemNamed;
    }

    public void setSystemNamed(boolean systemNamed) {
        this.systemNamed = systemNamed;
    }

    /**
     * Returns the mapped list itself, so edits made through it change the parts and positions that
     * get persisted.
     */
    public List<IndexPart> getParts() {
        return parts;
    }
}
