package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/** Persistence of scan runs. */
public interface ScanRunRepository extends JpaRepository<ScanRun, UUID> {

    /** Newest-first window over a source, the {@link Limit} capping how many rows are read. */
    List<ScanRun> findBySourceIdOrderBySeqDesc(UUID sourceId, Limit limit);

    /** Newest runs of a source that carry a server probe. */
    List<ScanRun> findBySourceIdAndServerInfoIsNotNullOrderBySeqDesc(UUID sourceId, Limit limit);

    /**
     * coalesce makes a source without runs yield 0 instead of null, which the primitive long
     * return could not hold. For example, runs with seq 1, 2 and 3 give 3.
     */
    @Query("select coalesce(max(r.seq), 0) from ScanRun r where r.sourceId = :sourceId")
    long maxSeq(UUID sourceId);

    /** Resolves a run to its source without loading it. */
    @Query("select r.sourceId from ScanRun r where r.id = :id")
    Optional<UUID> sourceId(UUID id);

    /** Whether a structure-changing run other than this one is running on the source. */
    @Query("select count(r) > 0 from ScanRun r where r.sourceId = :sourceId and r.id <> :except"
            + " and r.status = 'RUNNING' and r.kind in ('STRUCTURE', 'PROFILE', 'RELATIONSHIP', 'FULL')")
    boolean activeStructureRun(UUID sourceId, UUID except);

    /** Finish time of the newest {@code PUBLISHED} PROFILE or FULL scan for a source. */
    @Query("select max(r.finishedAt) from ScanRun r where r.sourceId = :sourceId"
            + " and r.status = 'PUBLISHED' and r.kind in ('PROFILE', 'FULL')")
    Instant lastSampleScan(UUID sourceId);

    /** Loads a run under a pessimistic write lock: one writer per run. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select r from ScanRun r where r.id = :id")
    Optional<ScanRun> lock(UUID id);

    /** In-flight runs in start order. */
    @Query("select r from ScanRun r where r.status = 'RUNNING' order by r.startedAt")
    List<ScanRun> running();

    /** Running runs whose lease is missing or expired. */
    @Query("select r.id from ScanRun r where r.status = 'RUNNING' and (r.leaseUntil is null or r.leaseUntil <= :now)"
            + " order by r.startedAt")
    List<UUID> expired(Instant now);

    /**
     * Extends a lease held by this worker; zero rows when the run is no longer running,
     * belongs to another worker or holds no lease.
     */
    @Modifying
    @Query("update ScanRun r set r.leaseUntil = :until, r.lastHeartbeatAt = :now"
            + " where r.id = :id and r.status = 'RUNNING' and r.workerId = :worker"
            + " and r.leaseUntil is not null")
    int renew(UUID id, String worker, Instant until, Instant now);

    /** Flags a run as low on memory, if this worker owns it. */
    @Modifying
    @Query("update ScanRun r set r.memoryLow = true where r.id = :id and r.workerId = :worker")
    int memoryLow(UUID id, String worker);
}
