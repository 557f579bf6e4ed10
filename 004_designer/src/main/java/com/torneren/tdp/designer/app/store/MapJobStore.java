/*
 * Manages layout jobs for a map: creating the map with a seed job, queueing on request or when the
 * catalog is stale, claiming by a worker, lease renewal with progress, and failure or
 * cancellation. Each step that reads or changes a job first locks the map row through
 * MapLocks.map, which serializes it with group edits and publication of the same map. The map's
 * lastJobId marks its current job, and request refuses a different job while that one is active. A
 * worker carries a Claim whose random owner token is checked in progress, failed and publication,
 * so a worker whose lease was reclaimed can no longer write.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.core.map.MapGroups;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** Controls durable map requests, leases, progress, and terminal status. */
@Repository
@Transactional
public class MapJobStore {
    /**
     * Claim and each progress call set the lease to now plus two minutes; a RUNNING job whose
     * lease has passed becomes claimable again.
     */
    private static final Duration LEASE = Duration.ofMinutes(2);

    private final EntityManager em;
    private final Clock clock;

    /** Creates a job store. */
    public MapJobStore(EntityManager em, Clock clock) {
        this.em = em;
        this.clock = clock;
    }

    /** A leased map job. */
    public record Claim(
            UUID id,
            UUID mapId,
            UUID sourceId,
            MapGroups.Grouping grouping,
            Long revision,
            boolean full,
            UUID owner) {}

    /** Idempotently creates a map container and a seed job for this revision. */
    public UUID initialize(
            UUID sourceId, MapGroups.Grouping grouping, long revision, int tableCount) {
        // The map id is computed from source and grouping; when that row already exists the call
        // returns without a second job.
        var mapId = CatalogMapEntities.mapId(sourceId, grouping);
        if (em.find(CatalogMapEntities.SourceMap.class, mapId) != null) return mapId;
        var map = new CatalogMapEntities.SourceMap(sourceId, grouping);
        em.persist(map);
        // The map row is flushed before the job that carries its id is persisted.
        em.flush();
        // The seed job has no requested revision and is incremental, but its catalog revision and
        // table count are pinned here.
        var job = new CatalogMapEntities.Job(mapId, null, false, clock.instant());
        job.catalogRevision = revision;
        job.totalTables = tableCount;
        em.persist(job);
        em.flush();
        // Recording the seed job as the last job makes request and MapLocks.idle treat it as
        // current.
        map.lastJobId = job.id;
        return mapId;
    }

    /** Queues or deduplicates a full or incremental catalog request under the map lock. */
    public CatalogMapData.Job request(
            UUID mapId, Long revision, boolean full, Long expectedVersion) {
        // These checks run before the lock; the dedupe path below returns before any version
        // comparison.
        if (expectedVersion == null || expectedVersion < 0) {
            throw new DesignerException("INVALID_REQUEST", "A current map version is required");
        }
        if (revision != null && revision < 0) {
            throw new DesignerException("INVALID_REQUEST", "The catalog revision must be nonnegative");
        }
        // Locking first stops two concurrent requests from both seeing no active job and both
        // queueing one.
        CatalogMapEntities.SourceMap map = MapLocks.map(em, mapId);
        if (map.lastJobId != null) {
            CatalogMapEntities.Job active = em.find(CatalogMapEntities.Job.class, map.lastJobId);
            if (active.active()) {
                // A matching request returns the active job, with null revisions matching through
                // Objects.equals; e.g. an active incremental job for revision 7 answers a second
                // such request, while a full request conflicts.
                if (active.full == full && Objects.equals(active.requestedRevision, revision)) {
                    return CatalogMapData.job(active);
                }
                throw new DesignerException(
                        "STATUS_CONFLICT", "A different layout job is already active");
            }
        }
        // The version is compared only when a new job would be created.
        MapLocks.version(map.version, expectedVersion);
        var job = new CatalogMapEntities.Job(map.id, revision, full, clock.instant());
        em.persist(job);
        em.flush();
        // The new job becomes the map's last job; older jobs are no longer consulted by request or
        // idle.
        map.lastJobId = job.id;
        return CatalogMapData.job(job);
    }

    /** Queues one incremental request when the catalog changed after the map's revision. */
    public void refreshStale(
            UUID sourceId, MapGroups.Grouping grouping, long revision, long lastChange) {
        // The map is locked directly, not through MapLocks.map, so a missing map returns silently
        // instead of raising NOT_FOUND.
        CatalogMapEntities.SourceMap map =
                em.find(
                        CatalogMapEntities.SourceMap.class,
                        CatalogMapEntities.mapId(sourceId, grouping),
                        LockModeType.PESSIMISTIC_WRITE);
        // Returns when the map has no catalog revision yet or already covers lastChange; e.g. map
        // revision 12 with lastChange 12 does nothing, while 11 queues a request.
        if (map == null || map.catalogRevision == null || map.catalogRevision >= lastChange) return;
        if (map.lastJobId != null) {
            CatalogMapEntities.Job last = em.find(CatalogMapEntities.Job.class, map.lastJobId);
            // Skips while a job is active or when the last job already asked for a revision at or
            // past lastChange, so repeated calls queue at most one request per change.
            if (last.active()
                    || (last.requestedRevision != null && last.requestedRevision >= lastChange)) {
                return;
            }
        }
        // Passing the map's own version means the version check passes; request locks the same row
        // again, which this transaction already holds.
        request(map.id, revision, false, map.version);
    }

    /** Claims one due job, recovering expired leases without trusting their progress. */
    public Optional<Claim> claim() {
        Instant now = clock.instant();
        // Reads up to ten queued or lease-expired jobs without locks, oldest request first with id
        // as tie-breaker.
        List<Object[]> candidates =
                em.createQuery(
                                "select j.id, j.mapId from CatalogMapJob j"
                                        + " where j.status = :queued"
                                        + " or (j.status = :running and j.leaseUntil < :now)"
                                        + " order by j.requestedAt, j.id",
                                Object[].class)
                        .setParameter("queued", CatalogMapEntities.JobState.QUEUED)
                        .setParameter("running", CatalogMapEntities.JobState.RUNNING)
                        .setParameter("now", now)
                        .setMaxResults(10)
                        .getResultList();
        for (Object[] item : candidates) {
            CatalogMapEntities.SourceMap map = MapLocks.map(em, (UUID) item[1]);
            CatalogMapEntities.Job job = em.find(CatalogMapEntities.Job.class, item[0]);
            // After the map lock the job is checked again, because another worker may have claimed
            // or ended it after the unlocked query; a job that no longer qualifies is skipped.
            if (job.status != CatalogMapEntities.JobState.QUEUED
                    && (job.status != CatalogMapEntities.JobState.RUNNING
                            || !job.leaseUntil.isBefore(now))) {
                continue;
            }
            job.status = CatalogMapEntities.JobState.RUNNING;
            // A fresh token per claim means the previous holder of a recovered lease fails its
            // ownership checks.
            job.leaseOwner = UUID.randomUUID();
            job.leaseUntil = now.plus(LEASE);
            // Progress restarts at zero and any old error is cleared.
            job.loadedTables = 0;
            job.errorCode = null;
            return Optional.of(
                    new Claim(
                            job.id,
                            map.id,
                            map.sourceId,
                            map.grouping,
                            job.catalogRevision,
                            job.full,
                            job.leaseOwner));
        }
        // Empty when none of the candidates still qualified after locking.
        return Optional.empty();
    }

    /** Renews a lease and stores bounded progress. */
    public boolean progress(Claim claim, long revision, int loaded, int total) {
        // Rejects a negative revision or count and loaded above total; e.g. 5 of 4 throws, 4 of 4
        // passes.
        if (revision < 0 || loaded < 0 || total < loaded) {
            throw new IllegalArgumentException("Invalid map progress");
        }
        // The map lock orders this with claim, so ownership is judged against the current lease.
        MapLocks.map(em, claim.mapId());
        CatalogMapEntities.Job job = em.find(CatalogMapEntities.Job.class, claim.id());
        // False tells the worker its token is no longer accepted, and nothing is stored.
        if (!job.owned(claim.owner())) return false;
        // The first progress call pins the revision, and later calls must report the same value;
        // e.g. a job pinned at 9 that reports 10 throws.
        if (job.catalogRevision != null && job.catalogRevision != revision) {
            throw new IllegalArgumentException("The map revision changed during a job");
        }
        job.catalogRevision = revision;
        job.loadedTables = loaded;
        job.totalTables = total;
        // Each accepted call extends the lease by the full two minutes from now.
        job.leaseUntil = clock.instant().plus(LEASE);
        return true;
    }

    /** Marks one owned job failed with a stable error code. */
    public void failed(Claim claim, String code) {
        MapLocks.map(em, claim.mapId());
        CatalogMapEntities.Job job = em.find(CatalogMapEntities.Job.class, claim.id());
        if (!job.owned(claim.owner())) return;
        job.status = CatalogMapEntities.JobState.FAILED;
        // Null codes or codes outside 1 to 64 uppercase letters and underscores become
        // MAP_LAYOUT_FAILED; e.g. TIMEOUT is kept, timeout is replaced.
        job.errorCode = code != null && code.matches("[A-Z_]{1,64}") ? code : "MAP_LAYOUT_FAILED";
        finish(job);
    }

    /** Cancels a job if it is still active. */
    public CatalogMapData.Job cancel(UUID id) {
        // The job's map id is read without locks so the map row can be locked before the job is
        // loaded.
        UUID mapId =
                em.createQuery("select j.mapId from CatalogMapJob j where j.id = :id", UUID.class)
                        .setParameter("id", id)
                        .getResultStream()
                        .findFirst()
                        .orElseThrow(() -> new DesignerException("NOT_FOUND", "Map job not found"));
        MapLocks.map(em, mapId);
        CatalogMapEntities.Job job = em.find(CatalogMapEntities.Job.class, id);
        // An inactive job is left unchanged and its current state is returned.
        if (job.active()) {
            job.status = CatalogMapEntities.JobState.CANCELLED;
            finish(job);
        }
        return CatalogMapData.job(job);
    }

    /**
     * Stamps the finish time and clears the lease fields; publication completes jobs with the same
     * steps inline.
     */
    private void finish(CatalogMapEntities.Job job) {
        job.finishedAt = clock.instant();
        job.leaseUntil = null;
        job.leaseOwner = null;
    }
}
