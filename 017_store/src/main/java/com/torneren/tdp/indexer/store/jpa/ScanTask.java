/*
 * Persists one task of a scan run and its lease-based lifecycle. The constructor creates a PENDING
 * task. claim moves it to RUNNING for a worker, sets a lease deadline and bumps the attempt
 * number. finish writes the terminal status, summary and error code and clears the lease. The
 * target and summary live in separate value rows joined one-to-one, and they are persisted or
 * merged along with the task. Stage and progress are only reset here; ScanTaskRepository writes
 * them through bulk updates guarded by attempt, and its other updates also change status and lease
 * outside these methods.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.hibernate.annotations.UuidGenerator;

/**
 * Durable unit of work within a scan run. RUNNING means a worker holds a lease
 * until {@code leaseUntil}; the attempt counter grows with each claim.
 */
@Entity
@Table(name = "ind_scan_task")
public class ScanTask {

  @Id
  @GeneratedValue
  @UuidGenerator(style = UuidGenerator.Style.VERSION_7)
  private UUID id;

  @Column(name = "run_id", nullable = false, updatable = false)
  private UUID runId;

  @Column(name = "work_key", nullable = false, updatable = false)
  private String workKey;

  @Column(name = "task_type", nullable = false, updatable = false)
  private String taskType;

  /**
   * The empty default gives the non-null join column a row to point at; the public constructor
   * replaces it with the given map.
   */
  @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
  @JoinColumn(name = "target_value_id", nullable = false)
  private StoredValues.TaskTarget target = StoredValues.TaskTarget.of(Map.of());

  @Column(nullable = false)
  private String status;

  /**
   * Starts at 0 and is only increased by claim, so the first claim returns 1. Repository progress
   * updates match on this value, so writes from an earlier attempt change nothing.
   */
  @Column(nullable = false)
  private int attempt;

  @Column(name = "worker_id")
  private String workerId;

  @Column(name = "lease_until")
  private Instant leaseUntil;

  @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
  @JoinColumn(name = "summary_value_id", nullable = false)
  private StoredValues.TaskSummary summary = StoredValues.TaskSummary.of(Map.of());

  @Column(name = "error_code") private String errorCode;
  @Column(name = "started_at") private Instant startedAt;
  @Column(name = "finished_at") private Instant finishedAt;

  /** Current phase inside the task. */
  @Column(name = "stage", length = 40) private String stage;
  @Column(name = "progress_done") private Long progressDone;
  @Column(name = "progress_total") private Long progressTotal;

  protected ScanTask() {}

  public ScanTask(UUID runId, String workKey, String taskType, Map<String, String> target) {
    this.runId = runId;
    this.workKey = workKey;
    this.taskType = taskType;
    this.target = StoredValues.TaskTarget.of(target);
    this.status = "PENDING";
  }

  public UUID getId() { return id; }
  public UUID getRunId() { return runId; }
  public String getWorkKey() { return workKey; }
  public String getTaskType() { return taskType; }
  public Map<String, String> getTarget() { return StoredValueMaps.map(target); }
  public String getStatus() { return status; }
  public int getAttempt() { return attempt; }
  public Instant getLeaseUntil() { return leaseUntil; }
  public String getSummary() { return StoredValueMaps.json(summary); }
  public String getErrorCode() { return errorCode; }
  public String getWorkerId() { return workerId; }
  public Instant getStartedAt() { return startedAt; }
  public Instant getFinishedAt() { return finishedAt; }

  /** Claims the task for this worker and returns the new attempt number. */
  public int claim(String worker, Instant leaseUntil) {
    this.status = "RUNNING";
    // After the counter, the per-attempt fields are reset so that a reclaimed task shows no
    // result, error or progress left over from its previous attempt.
    this.attempt += 1;
    this.workerId = worker;
    this.leaseUntil = leaseUntil;
    this.startedAt = Instant.now();
    this.finishedAt = null;
    this.errorCode = null;
    this.stage = null;
    this.progressDone = null;
    this.progressTotal = null;
    return attempt;
  }

  /** Records the final task result. */
  public void finish(String status, String summary, String errorCode) {
    this.status = status;
    // A null summary keeps the previously stored summary instead of clearing it.
    if (summary != null) this.summary = StoredValues.TaskSummary.of(StoredValueMaps.parse(summary));
    this.errorCode = errorCode;
    // Clearing the lease ends the claim, but workerId is kept, so the last worker stays recorded.
    this.leaseUntil = null;
    this.finishedAt = Instant.now();
  }
}
