/*
 * Table entity: its own columns live in ind_db_table, joined by id to the shared ind_db_object row
 * and tagged TABLE in the kind column. Table-specific attributes are plain fields with setters,
 * filled in after construction.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Table;

import java.util.UUID;

import org.hibernate.envers.Audited;

@Entity
@Table(name = "ind_db_table")
@DiscriminatorValue("TABLE")
@PrimaryKeyJoinColumn(name = "id")
@Audited
public class DbTable extends DbObject {

    /**
     * Required: must be set before flush, since the column is not null.
     */
    @Column(name = "table_kind", nullable = false)
    private String tableKind;

    /**
     * Optional column; stays null unless the setter is called.
     */
    @Column(name = "storage_engine")
    private String storageEngine;

    /**
     * Primitive booleans default to false, so these two columns are never null even if their
     * setters are not called.
     */
    @Column(name = "has_triggers", nullable = false)
    private boolean hasTriggers;

    @Column(name = "row_security", nullable = false)
    private boolean rowSecurity;

    /**
     * Unbounded text column (length Integer.MAX_VALUE); null for rows that carry no definition.
     */
    @Column(name = "view_definition", length = 2147483647)
    private String viewDefinition;

    protected DbTable() {
    }

    public DbTable(UUID id, UUID sourceId, UUID parentId, UUID firstSeenRun) {
        super(id, sourceId, parentId, firstSeenRun);
    }

    public String getTableKind() { return tableKind; }
    public void setTableKind(String tableKind) { this.tableKind = tableKind; }

    public String getStorageEngine() { return storageEngine; }
    public void setStorageEngine(String storageEngine) { this.storageEngine = storageEngine; }

    public boolean isHasTriggers() { return hasTriggers; }
    public void setHasTriggers(boolean hasTriggers) { this.hasTriggers = hasTriggers; }

    public boolean isRowSecurity() { return rowSecurity; }
    public void setRowSecurity(boolean rowSecurity) { this.rowSecurity = rowSecurity; }

    public String getViewDefinition() { return viewDefinition; }
    public void setViewDefinition(String viewDefinition) { this.viewDefinition = viewDefinition; }
}
