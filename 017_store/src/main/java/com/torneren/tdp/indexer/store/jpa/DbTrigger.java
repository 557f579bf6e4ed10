/*
 * Trigger entity with its own row in ind_db_trigger, joined by id to ind_db_object and tagged
 * TRIGGER. Timing, event flags and the enabled state are scalar columns. The ordered write parts
 * sit in the child table ind_db_trigger_write, keyed by trigger_id, and writesComplete is stored
 * beside them as a separate flag. The list has no setter, so callers change writes by editing the
 * list that getWrites returns.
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

@Entity
@Table(name = "ind_db_trigger")
@DiscriminatorValue("TRIGGER")
@PrimaryKeyJoinColumn(name = "id")
@Audited
public class DbTrigger extends DbObject {

    /**
     * Required string; this class does not check which values it holds.
     */
    @Column(nullable = false)
    private String timing;

    /**
     * One independent flag per event the trigger fires on; several may be true at once.
     */
    @Column(name = "on_insert", nullable = false)
    private boolean onInsert;

    @Column(name = "on_update", nullable = false)
    private boolean onUpdate;

    @Column(name = "on_delete", nullable = false)
    private boolean onDelete;

    @Column(name = "on_truncate", nullable = false)
    private boolean onTruncate;

    @Column(name = "row_level", nullable = false)
    private boolean rowLevel;

    @Column(name = "is_enabled", nullable = false)
    private boolean enabled;

    /**
     * Set independently of writes; nothing here ties this flag to the list's content.
     */
    @Column(name = "writes_complete", nullable = false)
    private boolean writesComplete;

    /** Write parts, one row each, in list order. */
    @ElementCollection
    @CollectionTable(name = "ind_db_trigger_write", joinColumns = @JoinColumn(name = "trigger_id"))
    @OrderColumn(name = "position", nullable = false)
    // position is 1-based
    @ListIndexBase(1)
    @BatchSize(size = 500)
    private List<TriggerWritePart> writes = new ArrayList<>();

    protected DbTrigger() {
    }

    public DbTrigger(UUID id, UUID sourceId, UUID parentId, UUID firstSeenRun) {
        super(id, sourceId, parentId, firstSeenRun);
    }

    public String getTiming() { return timing; }
    public void setTiming(String timing) { this.timing = timing; }

    public boolean isOnInsert() { return onInsert; }
    public void setOnInsert(boolean onInsert) { this.onInsert = onInsert; }

    public boolean isOnUpdate() { return onUpdate; }
    public void setOnUpdate(boolean onUpdate) { this.onUpdate = onUpdate; }

    public boolean isOnDelete() { return onDelete; }
    public void setOnDelete(boolean onDelete) { this.onDelete = onDelete; }

    public boolean isOnTruncate() { return onTruncate; }
    public void setOnTruncate(boolean onTruncate) { this.onTruncate = onTruncate; }

    public boolean isRowLevel() { return rowLevel; }
    public void setRowLevel(boolean rowLevel) { this.rowLevel = rowLevel; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isWritesComplete() { return writesComplete; }
    public void setWritesComplete(boolean writesComplete) { this.writesComplete = writesComplete; }

    /**
     * Returns the live list, not a copy, and changes made to it are written on flush. Parts are
     * stored in list order, so two parts get positions 1 and 2. When lazily loaded, Hibernate
     * fetches the lists of up to 500 triggers in one query instead of one query each.
     */
    public List<TriggerWritePart> getWrites() { return writes; }
}
