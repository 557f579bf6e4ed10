/*
 * Runs the lifecycle of schema checks for a source: start fetches the source through sources.lock,
 * refuses while a structure scan is active, reuses a live running check or ends expired ones,
 * trims old checks and creates a new one. The worker then reports each schema through schemaDone
 * and renews its lease with beat, both refusing a holder whose check is no longer RUNNING or
 * belongs to another worker; finish or cancel end it. Every public method runs in a transaction,
 * with the readers marked read-only, and map reports a running check with an expired lease as
 * INTERRUPTED.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.ScanRunRepository;
import com.torneren.tdp.indexer.store.jpa.SchemaCheck;
import com.torneren.tdp.indexer.store.jpa.SchemaCheckChange;
import com.torneren.tdp.indexer.store.jpa.SchemaCheckChangeRepository;
import com.torneren.tdp.indexer.store.jpa.SchemaCheckRepository;
import com.torneren.tdp.indexer.store.jpa.Source;
import com.torneren.tdp.indexer.store.jpa.SourceRepository;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores and serves schema self-comparisons.
 */
@Service
@Transactional
public class SchemaCheckStore {

    /** Checks kept per source, counting the newest. */
    public static final int KEEP = 5;

    /** Largest page the API serves. */
    public static final int MAX_PAGE = 500;

    /** Ceiling for the stored change set of one check. */
    public static final int MAX_CHANGES = 5_000;

    private final SchemaCheckRepository checks;
    private final SchemaCheckChangeRepository changes;
    private final SourceRepository sources;
    private final ScanRunRepository runs;
    private final AuditStore audit;

    /**
     * created is false when an existing running check is returned instead of a new one.
     */
    public record Started(SchemaCheckRecord check, boolean created) {
    }

    /** Outcome of one lease renewal. */
    public record Beat(boolean running) {
    }

    SchemaCheckStore(
            SchemaCheckRepository checks,
            SchemaCheckChangeRepository changes,
            SourceRepository sources,
            ScanRunRepository runs,
            AuditStore audit) {
        this.checks = checks;
        this.changes = changes;
        this.sources = sources;
        this.runs = runs;
        this.audit = audit;
    }

    /** Starts a check unless one is still running, which is returned instead. */
    public Started start(
            UUID sourceId, Long revision, String worker, Instant leaseUntil, String actor) {
        Source source = sources.lock(sourceId).orElseThrow(
                () -> new StoreException("NOT_FOUND", "Source not found"));
        // Fails with SCAN_ALREADY_RUNNING when runs.activeStructureRun reports one for this
        // source.
        if (runs.activeStructureRun(sourceId, new UUID(0, 0))) {
            throw new StoreException("SCAN_ALREADY_RUNNING",
                    "A structure scan is already running");
        }
        Instant now = Instant.now();
        // The first running check whose lease is still live is returned as is; each expired one
        // met before it is ended as INTERRUPTED and the loop goes on.
        for (SchemaCheck running : checks.running(sourceId)) {
            if (!TaskLease.expired(running.getLeaseUntil(), now)) {
                return new Started(map(running), false);
            }
            // the lease expired — free the source for the next check
            running.end("INTERRUPTED", null, false);
        }
        // keep the newest KEEP - 1 so that, with the one about to start,
        // KEEP checks remain
        List<SchemaCheck> stale = checks.newest(sourceId, Limit.of(21));
        // With 7 stored checks, newest first, sublist(4, 7) deletes the three oldest, leaving 4,
        // and the new check makes 5; fewer than KEEP stored deletes nothing.
        if (stale.size() >= KEEP) {
            checks.deleteAll(stale.subList(KEEP - 1, stale.size()));
        }
        // saveAndFlush gives the new check its id before that id is used in the audit entry.
        SchemaCheck check = checks.saveAndFlush(
                new SchemaCheck(sourceId, revision, worker, leaseUntil));
        audit.record(actor, AuditAction.SCHEMA_CHECK_STARTED, "SCHEMA_CHECK",
                check.getId(), null, Map.of("source", source.getName()));
        return new Started(map(check), true);
    }

    @Transactional(readOnly = true)
    public Optional<SchemaCheckRecord> get(UUID checkId) {
        return checks.findById(checkId).map(SchemaCheckStore::map);
    }

    /**
     * The newest check only, or empty when the source has none.
     */
    @Transactional(readOnly = true)
    public Optional<SchemaCheckRecord> latest(UUID sourceId) {
        return checks.newest(sourceId, Limit.of(1))
                .stream().findFirst().map(SchemaCheckStore::map);
    }

    /** Start of the newest sample scan. */
    @Transactional(readOnly = true)
    public Instant lastSampleScan(UUID sourceId) {
        return runs.lastSampleScan(sourceId);
    }

    @Transactional(readOnly = true)
    public SchemaCheckRecord.ChangePage changes(
            UUID checkId, String change, String kind, int limit, int offset) {
        // limit must be 1 to MAX_PAGE and offset not negative; the check must exist, so an unknown
        // id is NOT_FOUND rather than an empty page.
        if (limit < 1 || limit > MAX_PAGE || offset < 0) {
            throw new StoreException("INVALID_REQUEST", "Invalid limit or offset");
        }
        if (!checks.existsById(checkId)) {
            throw new StoreException("NOT_FOUND", "Schema check not found");
        }
        List<SchemaCheckChange> rows = changes.page(
                checkId, change, kind, new OffsetPage(offset, limit));
        // total counts all rows under the same change and kind filters, not only this page.
        return new SchemaCheckRecord.ChangePage(
                changes.count(checkId, change, kind),
                rows.stream().map(c -> new SchemaCheckRecord.Change(
                        c.getChangeType(), c.getObjectKind(), c.getObjectId(),
                        c.getSchemaName(), c.getTableName(), c.getObjectName(),
                        List.copyOf(c.getChangedFields()))).toList());
    }

    public void planned(UUID checkId, int schemas) {
        // Sets the schema total on the check read through the locking helper.
        check(checkId).setSchemasTotal(schemas);
    }

    /**
     * Stores one schema's changes and its counts, renewing the lease, in a
     * single transaction.
     */
    public boolean schemaDone(
            UUID checkId,
            String worker,
            Instant leaseUntil,
            Map<String, Integer> counts,
            List<SchemaCheckRecord.Change> found,
            List<SchemaCheckRecord.Gap> gaps) {
        SchemaCheck check = check(checkId);
        // Returns false without writing when the check has left RUNNING or another worker holds
        // it.
        if (!check.getStatus().equals("RUNNING") || !worker.equals(check.getWorkerId())) {
            return false; // cancelled or taken over — this holder is done
        }
        // Change rows take positions after those already stored, up to MAX_CHANGES per check; e.g.
        // 4,990 stored and 30 found keeps 10, and at 5,000 none. The counts are added in full even
        // when rows are cut.
        int position = check.getChangesStored();
        List<SchemaCheckRecord.Change> kept =
                found.stream().limit(Math.max(0, MAX_CHANGES - position)).toList();
        for (SchemaCheckRecord.Change change : kept) {
            changes.save(new SchemaCheckChange(checkId, position++, change.type(),
                    change.kind(), change.objectId(), change.schema(), change.table(),
                    change.name(), change.changedFields()));
        }
        check.addSchema(
                counts.getOrDefault("ADDED", 0),
                counts.getOrDefault("MODIFIED", 0),
                counts.getOrDefault("REMOVED", 0),
                counts.getOrDefault("READDED", 0),
                counts.getOrDefault("NOT_OBSERVED", 0),
                counts.getOrDefault("OUT_OF_SCOPE", 0),
                counts.getOrDefault("UNCHANGED", 0),
                kept.size());
        for (SchemaCheckRecord.Gap gap : gaps) {
            check.getGaps().add(new SchemaCheck.Gap(
                    gap.schema(), gap.kind(), gap.code()));
        }
        // Storing a schema also renews the lease, so a worker that reports often stays live.
        check.lease(leaseUntil);
        return true;
    }

    /** Renews the lease; false means the worker must stop (cancelled/taken). */
    public Beat beat(UUID checkId, String worker, Instant leaseUntil) {
        // Unlike the check helper, a missing check gives Beat(false) rather than NOT_FOUND.
        Optional<SchemaCheck> check = checks.lock(checkId);
        if (check.isEmpty() || !check.get().getStatus().equals("RUNNING")
                || !worker.equals(check.get().getWorkerId())) {
            return new Beat(false);
        }
        check.get().lease(leaseUntil);
        return new Beat(true);
    }

    /** Finishes the check with its terminal status. */
    public SchemaCheckRecord finish(
            UUID checkId, String status, String errorCode, boolean catalogChanged) {
        SchemaCheck check = check(checkId);
        // A check no longer RUNNING keeps its status, so a late finish after a cancel or takeover
        // changes nothing and still returns the record.
        if (check.getStatus().equals("RUNNING")) {
            check.end(status, errorCode, catalogChanged);
        }
        return map(check);
    }

    /**
     * Ends a running check as cancelled; its worker learns of it at the next
     * lease renewal.
     */
    public SchemaCheckRecord cancel(UUID checkId, String actor) {
        SchemaCheck check = check(checkId);
        // Only a stored RUNNING status counts here; a running check with an expired lease can
        // still be cancelled.
        if (!check.getStatus().equals("RUNNING")) {
            throw new StoreException("CHECK_NOT_CANCELLABLE", "The check is not running");
        }
        check.end("CANCELLED", null, false);
        audit.record(actor, AuditAction.SCHEMA_CHECK_CANCELLED, "SCHEMA_CHECK",
                checkId, null, Map.of());
        return map(check);
    }

    private SchemaCheck check(UUID checkId) {
        // Reads the check through checks.lock and fails with NOT_FOUND when it is missing.
        return checks.lock(checkId)
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Schema check not found"));
    }

    /** A dead worker's running check reads as interrupted before any takeover. */
    static SchemaCheckRecord map(SchemaCheck c) {
        // The expiry is judged at read time and not stored; the row keeps RUNNING until something
        // ends it.
        String status = c.getStatus().equals("RUNNING")
                && TaskLease.expired(c.getLeaseUntil(), Instant.now())
                ? "INTERRUPTED" : c.getStatus();
        return new SchemaCheckRecord(
                c.getId(), c.getSourceId(), status, c.getCatalogRevision(),
                c.isCatalogChanged(), c.getSchemasTotal(), c.getSchemasDone(),
                c.getAdded(), c.getModified(), c.getRemoved(), c.getReadded(),
                c.getNotObserved(), c.getOutOfScope(), c.getUnchanged(),
                c.getChangesStored(),
                c.getGaps().stream().map(g -> new SchemaCheckRecord.Gap(
                        g.schemaName(), g.objectKind(), g.code())).toList(),
                c.getErrorCode(), c.getStartedAt(), c.getFinishedAt());
    }

    /** Page request with an arbitrary row offset. */
    private static final class OffsetPage
            extends PageRequest {

        /**
         * PageRequest offsets are page times size, which only reach multiples of the limit;
         * overriding getOffset lets offset 7 with limit 5 start at row 7 while the page stays 0.
         */
        private final long offset;

        OffsetPage(int offset, int limit) {
            super(0, limit, Sort.unsorted());
            this.offset = offset;
        }

        @Override
        public long getOffset() {
            return offset;
        }
    }
}
