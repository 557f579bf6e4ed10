/*
 * Stores one database constraint as the CONSTRAINT subtype of DbObject. It is joined by id to
 * ind_db_constraint and audited by Envers. Scalar attributes are simple getter and setter pairs.
 * The ordered member columns are stored in ind_db_constraint_column, one ConstraintColumn row per
 * position, keyed by constraint_id. The referenced schema, table and key fields are nullable and
 * can stay unset.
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

/** Persistent constraint model on the DbObject parent. */
@Entity
@Table(name = "ind_db_constraint")
@DiscriminatorValue("CONSTRAINT")
@PrimaryKeyJoinColumn(name = "id")
@Audited
public class DbConstraint extends DbObject {

    /**
     * Plain text, not an enum, so this class does not check which constraint kinds are stored.
     */
    @Column(name = "constraint_type", nullable = false)
    private String constraintType;

    /**
     * This flag and the next three are primitives, so on a new instance each one stays false until
     * set, and false is what gets written.
     */
    @Column(name = "system_named", nullable = false)
    private boolean systemNamed;

    @Column(nullable = false)
    private boolean enforced;

    @Column(nullable = false)
    private boolean validated;

    @Column(name = "is_deferrable", nullable = false)
    private boolean deferrable;

    @Column(name = "on_delete")
    private String onDelete;

    @Column(name = "on_update")
    private String onUpdate;

    /**
     * The length is Integer.MAX_VALUE, which lifts the default 255-character limit for the
     * expression text.
     */
    @Column(name = "check_expr", length = 2147483647)
    private String checkExpr;

    /** Whether the check expression is complete; may be null. */
    @Column(name = "check_expr_complete")
    private Boolean checkExprComplete;

    /**
     * The referenced table is held as nullable schema and table names, separate from the key's
     * object id.
     */
    @Column(name = "referenced_schema")
    private String referencedSchema;

    @Column(name = "referenced_table")
    private String referencedTable;

    /** The referenced key constraint's object id. */
    @Column(name = "referenced_key_id")
    private UUID referencedKeyId;

    /**
     * Starts as DECLARED on any instance built in Java. The setter accepts any string, including
     * null, even though the column is non-null.
     */
    @Column(nullable = false)
    private String origin = "DECLARED";

    /**
     * The position column is 1-based because of ListIndexBase. Each element is stored at its list
     * index plus one, so the second member is written with position 2. BatchSize lets Hibernate
     * load the member lists of up to 500 constraints in one query.
     */
    @ElementCollection
    @CollectionTable(name = "ind_db_constraint_column", joinColumns = @JoinColumn(name = "constraint_id"))
    @OrderColumn(name = "position", nullable = false)
    @ListIndexBase(1)
    @BatchSize(size = 500)
    private List<ConstraintColumn> members = new ArrayList<>();

    protected DbConstraint() {
        // Hibernate-only
    }

    /**
     * The caller supplies the id. All constraint fields except origin and members stay at their
     * Java defaults until set.
     */
    public DbConstraint(UUID id, UUID sourceId, UUID parentId, UUID firstSeenRun) {
        super(id, sourceId, parentId, firstSeenRun);
    }

    public String getConstraintType() {
        return constraintType;
    }

    public void setConstraintType(String constraintType) {
        this.constraintType = constraintType;
    }

    public boolean isSystemNamed() {
        return systemNamed;
    }

    public void setSystemNamed(boolean systemNamed) {
        this.systemNamed = systemNamed;
    }

    public boolean isEnforced() {
        return enforced;
    }

    public void setEnforced(boolean enforced) {
        this.enforced = enforced;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isDeferrable() {
        return deferrable;
    }

    public void setDeferrable(boolean deferrable) {
        this.deferrable = deferrable;
    }

    public String getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(String onDelete) {
        this.onDelete = onDelete;
    }

    public String getOnUpdate() {
        return onUpdate;
    }

    public void setOnUpdate(String onUpdate) {
        this.onUpdate = onUpdate;
    }

    public String getCheckExpr() {
        return checkExpr;
    }

    public void setCheckExpr(String checkExpr) {
        this.checkExpr = checkExpr;
    }

    public Boolean getCheckExprComplete() {
        return checkExprComplete;
    }

    public void setCheckExprComplete(Boolean checkExprComplete) {
        this.checkExprComplete = checkExprComplete;
    }

    public String getReferencedSchema() {
        return referencedSchema;
    }

    public void setReferencedSchema(String referencedSchema) {
        this.referencedSchema = referencedSchema;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public void setReferencedTable(String referencedTable) {
        this.referencedTable = referencedTable;
    }

    public UUID getReferencedKeyId() {
        return referencedKeyId;
    }

    public void setReferencedKeyId(UUID referencedKeyId) {
        this.referencedKeyId = referencedKeyId;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * Returns the mapped list itself, not a copy. Adding, removing or reordering through it
     * changes the members and positions that get persisted.
     */
    public List<ConstraintColumn> getMembers() {
        return members;
    }
}
