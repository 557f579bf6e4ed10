/*
 * Holds the queries and bulk updates over scan tasks: derived finders, a row-locking load, per-run
 * aggregate reports, and update statements that renew, release, fail or cancel tasks without
 * loading them. The bulk updates bypass ScanTask's own methods and any entities already loaded in
 * the persistence context, so a caller holding a loaded task may see stale fields afterwards. Each
 * update filters on status, worker or attempt and returns the number of rows changed. That count
 * tells the caller whether its lease or attempt still matched.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/** Task queue and recovery over the task table. */
public interface ScanTaskRepository extends JpaRepository<ScanTask, UUID> {

  Optional<ScanTask> findByRunIdAndWorkKey(UUID runId, String workKey);

  boolean existsByRunIdAndStatusAndErrorCode(UUID runId, String status, String errorCode);

  List<ScanTask> findByRunIdAndTaskType(UUID runId, String taskType);

  List<ScanTask> findByRunIdOrderByWorkKey(UUID runId);

  /** Loads the task under a pessimistic write lock. */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  @Query("select t from ScanTask t where t.id = :id")
  Optional<ScanTask> lock(UUID id);

  /**
   * Each row is [runId, status, count]. A status with no tasks yields no row, so callers must read
   * a missing status as zero.
   */
  @Query("select t.runId, t.status, count(t) from ScanTask t where t.runId in :runs " +
      "group by t.runId, t.status")
  List<Object[]> progress(Collection<UUID> runs);

  /**
   * Rows are [taskType, status, count, latest finishedAt]. The max is null for a group whose tasks
   * have no finish time.
   */
  @Query("select t.taskType, t.status, count(t), max(t.finishedAt) from ScanTask t " +
      "where t.runId = :run group by t.taskType, t.status")
  List<Object[]> activity(UUID run);

  /**
   * Running tasks come back oldest start first, with id as a tie-breaker so the order stays stable
   * across calls with the same limit.
   */
  @Query("select t.id, t.taskType, t.target.schema, t.target.table, t.startedAt, " +
      "t.stage, t.progressDone, t.progressTotal " +
      "from ScanTask t where t.runId = :run and t.status = 'RUNNING' " +
      "order by t.startedAt, t.id")
  List<Object[]> active(UUID run, Limit limit);

  /** Tables whose sample access was denied, as recorded by completed PROFILE tasks. */
  @Query("select t.target.schema, t.target.table from ScanTask t where t.runId = :run " +
      "and t.taskType = 'PROFILE' and t.status = 'DONE' " +
      "and (t.summary.sample.status = 'DENIED' " +
      "or t.summary.sample.reason = 'COLUMN_SELECT_DENIED') " +
      "order by t.target.schema, t.target.table, t.id")
  List<Object[]> sampleAccessDenied(UUID run, Limit limit);

  /** Newest failed steps first. */
  @Query("select t.taskType from ScanTask t where t.runId = :run " +
      "and t.status = 'FAILED' and t.errorCode = :code and t.startedAt is not null " +
      "order by t.finishedAt desc, t.startedAt desc")
  List<String> failedSteps(UUID run, String code, Limit limit);

  /** Completed INFER and RETAIN_VALUES tasks of a run. */
  @Query("select t from ScanTask t where t.runId = :run and t.status = 'DONE' " +
      "and t.taskType in ('INFER', 'RETAIN_VALUES')")
  List<ScanTask> stepResults(UUID run);

  /**
   * Matching both attempt and RUNNING means a worker whose task was reclaimed or already finished
   * updates nothing. A result of 0 tells that worker its attempt is no longer current.
   */
  @Modifying
  @Query("update ScanTask t set t.stage = :stage, t.progressDone = :progressDone, " +
      "t.progressTotal = :progressTotal where t.id = :id and t.attempt = :attempt " +
      "and t.status = 'RUNNING'")
  int stageProgress(UUID id, int attempt, String stage, long progressDone, Long progressTotal);

  /**
   * Extends the lease only for tasks this worker still holds as RUNNING. Ids taken by another
   * worker or already finished are skipped, so the result can be lower than ids.size().
   */
  @Modifying
  @Query("update ScanTask t set t.leaseUntil = :until where t.id in :ids " +
      "and t.workerId = :worker and t.status = 'RUNNING'")
  int renew(Collection<UUID> ids, String worker, Instant until);

  /** Fails RETAIN_VALUES tasks whose lease expired instead of returning them to the queue. */
  @Modifying
  @Query("update ScanTask t set t.status = 'FAILED', t.errorCode = 'INTERRUPTED', " +
      "t.workerId = null, t.leaseUntil = null, t.finishedAt = :now " +
      "where t.taskType = 'RETAIN_VALUES' and t.status = 'RUNNING' and t.leaseUntil <= :now")
  int failExpiredRetention(Instant now);

  /** Returns this worker's running tasks of a run to the queue. */
  @Modifying
  @Query("update ScanTask t set t.status = 'PENDING', t.leaseUntil = null " +
      "where t.runId = :run and t.workerId = :worker and t.status = 'RUNNING'")
  int release(UUID run, String worker);

  /** Fails all pending and running tasks of a run with the given code. */
  @Modifying
  @Query("update ScanTask t set t.status = 'FAILED', t.errorCode = :code, " +
      "t.workerId = null, t.leaseUntil = null, t.finishedAt = :now " +
      "where t.runId = :run and t.status in ('PENDING', 'RUNNING')")
  int failUnfinished(UUID run, String code, Instant now);

  /**
   * HELD tasks are included here but not in failUnfinished, so cancelling also ends tasks that
   * failing leaves alone. Unlike the fail updates, this keeps workerId.
   */
  @Modifying
  @Query("update ScanTask t set t.status = 'CANCELLED', t.leaseUntil = null, " +
      "t.finishedAt = :now where t.runId = :run " +
      "and t.status in ('PENDING', 'RUNNING', 'HELD')")
  int cancel(UUID run, Instant now);

  /**
   * Rows are [id, attempt, status]. An id with no task yields no row.
   */
  @Query("select t.id, t.attempt, t.status from ScanTask t where t.id in :ids")
  List<Object[]> attempts(Collection<UUID> ids);
}
