/*
 * Records one drift-detection pass over a source's catalog. A check is created RUNNING with a
 * worker lease and collects per-schema counts through addSchema. lease can push its deadline
 * forward, and end closes it with a terminal status. Schemas that could not be observed are kept
 * as an ordered list of gaps in a separate collection table. DynamicUpdate makes each flush write
 * only the changed columns, so frequent count and lease updates do not rewrite the whole row.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.UuidGenerator;

/** Durable run of catalog drift detection for one source. */
@Entity
@DynamicUpdate
@Table(name = "ind_schema_check")
public class SchemaCheck {

  @Id
  @GeneratedValue
  @UuidGenerator(style = UuidGenerator.Style.VERSION_7)
  private UUID id;

  @Column(name = "source_id", nullable = false, updatable = false)
  private UUID sourceId;

  /** RUNNING while in progress, then a terminal status. */
  @Column(nullable = false)
  private String status;

  /** Catalog revision this check was compared against. */
  @Column(name = "catalog_revision", updatable = false)
  private Long catalogRevision;

  /** True when the check found catalog changes. */
  @Column(name = "catalog_changed", nullable = false)
  private boolean catalogChanged;

  /**
   * Set by the caller once the schema count is known. The constructor leaves it at 0, so progress
   * reads as 0 of 0 until then.
   */
  @Column(name = "schemas_total", nullable = false)
  private int schemasTotal;

  @Column(name = "schemas_done", nullable = false)
  private int schemasDone;

  @Column(name = "added_count", nullable = false) private int added;
  @Column(name = "modified_count", nullable = false) private int modified;
  @Column(name = "removed_count", nullable = false) private int removed;
  @Column(name = "readded_count", nullable = false) private int readded;
  @Column(name = "not_observed_count", nullable = false) private int notObserved;
  @Column(name = "out_of_scope_count", nullable = false) private int outOfScope;
  @Column(name = "unchanged_count", nullable = false) private int unchanged;

  /** Number of change rows stored. */
  @Column(name = "changes_stored", nullable = false) private int changesStored;

  @Column(name = "error_code") private String errorCode;

  /**
   * This field and leaseUntil record who owns a RUNNING check and until when. end clears
   * leaseUntil but keeps workerId.
   */
  @Column(name = "worker_id") private String workerId;
  @Column(name = "lease_until") private Instant leaseUntil;

  @Column(name = "started_at", nullable = false, updatable = false) private Instant startedAt;
  @Column(name = "finished_at") private Instant finishedAt;

  /** Schemas the check could not observe, in order. */
  @ElementCollection
  @CollectionTable(name = "ind_schema_check_gap", joinColumns = @JoinColumn(name = "check_id"))
  @OrderColumn(name = "position")
  private List<Gap> gaps = new ArrayList<>();

  /** One schema the check could not observe: a name, an object kind (or null), and why. */
  @Embeddable
  public record Gap(
      @Column(name = "schema_name", nullable = false) String schemaName,
      @Column(name = "object_kind") String objectKind,
      @Column(nullable = false) String code) {}

  protected SchemaCheck() {}

  /**
   * startedAt comes from the local clock here and its column is not updatable, so it fixes the
   * check's place in the newest ordering for good.
   */
  public SchemaCheck(UUID sourceId, Long catalogRevision, String workerId, Instant leaseUntil) {
    this.sourceId = sourceId;
    this.catalogRevision = catalogRevision;
    this.workerId = workerId;
    this.leaseUntil = leaseUntil;
    this.status = "RUNNING";
    this.startedAt = Instant.now();
  }

  public UUID getId() { return id; }
  public UUID getSourceId() { return sourceId; }
  public String getStatus() { return status; }
  public Long getCatalogRevision() { return catalogRevision; }
  public boolean isCatalogChanged() { return catalogChanged; }
  public int getSchemasTotal() { return schemasTotal; }
  public int getSchemasDone() { return schemasDone; }
  public int getAdded() { return added; }
  public int getModified() { return modified; }
  public int getRemoved() { return removed; }
  public int getReadded() { return readded; }
  public int getNotObserved() { return notObserved; }
  public int getOutOfScope() { return outOfScope; }
  public int getUnchanged() { return unchanged; }
  public int getChangesStored() { return changesStored; }
  public String getErrorCode() { return errorCode; }
  public String getWorkerId() { return workerId; }
  public Instant getLeaseUntil() { return leaseUntil; }
  public Instant getStartedAt() { return startedAt; }
  public Instant getFinishedAt() { return finishedAt; }

  /**
   * Returns the managed list itself, so a Gap added to it is stored on flush with its list index
   * as position.
   */
  public List<Gap> getGaps() { return gaps; }

  public void setSchemasTotal(int schemasTotal) { this.schemasTotal = schemasTotal; }

  /**
   * Only moves the deadline; the worker id set at creation stays unchanged.
   */
  public void lease(Instant until) { this.leaseUntil = until; }

  /** Adds one schema's outcome to the running totals. */
  public void addSchema(int added, int modified, int removed, int readded, int notObserved,
                        int outOfScope, int unchanged, int stored) {
    // Each call counts as exactly one schema done, whatever its counts, so it must be called once
    // per schema. For example, a schema reporting 2 added, 1 modified and 2 stored raises
    // schemasDone by 1, added by 2, modified by 1 and changesStored by 2.
    this.schemasDone++;
    this.added += added;
    this.modified += modified;
    this.removed += removed;
    this.readded += readded;
    this.notObserved += notObserved;
    this.outOfScope += outOfScope;
    this.unchanged += unchanged;
    this.changesStored += stored;
  }

  /**
   * catalogChanged is written only here, so a check that is still RUNNING always reads false.
   */
  public void end(String status, String errorCode, boolean catalogChanged) {
    this.status = status;
    this.errorCode = errorCode;
    this.catalogChanged = catalogChanged;
    this.finishedAt = Instant.now();
    this.leaseUntil = null;
  }
}
