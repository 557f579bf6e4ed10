/*
 * Stores one object difference found by a schema check: its change type, object kind, location and
 * the names of the metadata fields that differ. Every column is fixed after insert. A row links to
 * its check only through the plain checkId column, not a mapped relation, and position gives its
 * order within the check.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.UuidGenerator;

/** One added/modified/removed/re-added object found by a schema check. */
@Entity
@Table(name = "ind_schema_check_change")
public class SchemaCheckChange {

  @Id
  @GeneratedValue
  @UuidGenerator(style = UuidGenerator.Style.VERSION_7)
  private UUID id;

  @Column(name = "check_id", nullable = false, updatable = false)
  private UUID checkId;

  /**
   * Assigned by the caller. SchemaCheckChangeRepository sorts pages on it, so positions should be
   * unique within a check for pages to be stable.
   */
  @Column(nullable = false, updatable = false)
  private int position;

  @Column(name = "change_type", nullable = false, updatable = false)
  private String changeType;

  @Column(name = "object_kind", nullable = false, updatable = false)
  private String objectKind;

  /**
   * May be null. tableName below may also be null, while schema and object names may not.
   */
  @Column(name = "object_id", updatable = false)
  private UUID objectId;

  @Column(name = "schema_name", nullable = false, updatable = false)
  private String schemaName;

  @Column(name = "table_name", updatable = false)
  private String tableName;

  @Column(name = "object_name", nullable = false, updatable = false)
  private String objectName;

  /** Metadata fields that differ. */
  @ElementCollection
  @CollectionTable(name = "ind_schema_check_change_field", joinColumns = @JoinColumn(name = "change_id"))
  @OrderColumn(name = "position")
  @Column(name = "field_name", nullable = false)
  @BatchSize(size = 100)
  private List<String> changedFields = new ArrayList<>();

  protected SchemaCheckChange() {}

  public SchemaCheckChange(UUID checkId, int position, String changeType, String objectKind,
                           UUID objectId, String schemaName, String tableName, String objectName,
                           List<String> changedFields) {
    this.checkId = checkId;
    this.position = position;
    this.changeType = changeType;
    this.objectKind = objectKind;
    this.objectId = objectId;
    this.schemaName = schemaName;
    this.tableName = tableName;
    this.objectName = objectName;
    // The list is copied, so later changes to the caller's list do not reach the entity. A null
    // argument throws NullPointerException here.
    this.changedFields = new ArrayList<>(changedFields);
  }

  public String getChangeType() { return changeType; }
  public String getObjectKind() { return objectKind; }
  public UUID getObjectId() { return objectId; }
  public String getSchemaName() { return schemaName; }
  public String getTableName() { return tableName; }
  public String getObjectName() { return objectName; }
  /**
   * Returns the managed list, which is fetched lazily, up to 100 changes' fields per batch.
   * Reading it across a page of changes therefore takes few queries, but it must happen while the
   * session is open.
   */
  public List<String> getChangedFields() { return changedFields; }
}
