/*
 * Gathers the evidence for one source over the half-open window from (inclusive) to to
 * (exclusive): its scan runs with the detector versions seen in their findings, its schema checks,
 * the audit events tied to it, and a count of access-denied events. evidence first looks the
 * source up and fails with NOT_FOUND if it is absent. It then runs JPA queries through the
 * EntityManager and one JDBC query for detector versions, all inside a single read-only
 * transaction.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.ScanRun;
import com.torneren.tdp.indexer.store.jpa.SchemaCheck;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/// Read-only evidence of a source's scans, schema checks and audit events within a time window.
@Service
@Transactional(readOnly = true)
public class EvidenceStore {
    /**
     * Cap on the events returned by evidence; once it is reached, eventsTotal comes from a
     * separate count query instead of the list size.
     */
    public static final int MAX_EVENTS = 10_000;
    /// Audit events that belong to a source: on the source itself, on its runs, or on its schema checks.
    private static final String SOURCE_EVENTS = " from AuditEvent e where e.occurredAt >= :from and e.occurredAt < :to"
            + " and (e.objectId = :source or e.runId in (select r.id from ScanRun r where r.sourceId = :source)"
            + " or (e.objectType = 'SCHEMA_CHECK' and e.objectId in (select c.id from SchemaCheck c where c.sourceId = :source)))";

    private final SourceStore sources;
    private final EntityManager em;
    private final JdbcTemplate jdbc;
    private final CatalogDialect dialect;

    EvidenceStore(SourceStore sources, EntityManager em, JdbcTemplate jdbc,
                  CatalogDialect dialect) {
        this.sources = sources;
        this.em = em;
        this.jdbc = jdbc;
        this.dialect = dialect;
    }

    public record Scan(RunRecord run, String scopeHash, List<String> detectorVersions) {}
    public record Event(Instant occurredAt, String actor, String action,
                        String objectType, UUID objectId, UUID runId) {}
    public record SourceEvidence(SourceRecord source, List<Scan> scans, List<SchemaCheckRecord> checks,
                                 List<Event> events, long eventsTotal, long deniedRequests) {}

    /**
     * Every query here applies the same window test, startedAt or occurredAt >= from and < to, so
     * an item stamped exactly at to falls into the next window.
     */
    public SourceEvidence evidence(UUID sourceId, Instant from, Instant to) {
        SourceRecord source = sources.get(sourceId)
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
        List<ScanRun> runs = em.createQuery("""
                select r from ScanRun r where r.sourceId = :source
                and r.startedAt >= :from and r.startedAt < :to order by r.seq""",
                ScanRun.class).setParameter("source", sourceId)
                .setParameter("from", from).setParameter("to", to).getResultList();
        // Runs with no findings get no map entry, so the lookup below falls back to an empty list.
        Map<UUID, List<String>> detectors = detectorVersions(runs.stream().map(ScanRun::getId).toList());
        // Each run is mapped with RunProgress.NONE, so scans in the evidence report no progress.
        List<Scan> scans = runs.stream().map(r -> new Scan(
                        RunStore.map(r, null, RunProgress.NONE), r.getScopeHash(),
                        detectors.getOrDefault(r.getId(), List.of())))
                .toList();
        // Ordering by id after startedAt keeps checks that start at the same instant in a fixed
        // order.
        List<SchemaCheckRecord> checks = em.createQuery("""
                select c from SchemaCheck c where c.sourceId = :source
                and c.startedAt >= :from and c.startedAt < :to order by c.startedAt, c.id""",
                        SchemaCheck.class)
                .setParameter("source", sourceId).setParameter("from", from)
                .setParameter("to", to).getResultStream().map(SchemaCheckStore::map).toList();
        // The projection's positions must match the casts below: row[0] is occurredAt through
        // row[5] is runId.
        List<Event> events = em.createQuery(
                "select e.occurredAt, e.actor, e.action, e.objectType, e.objectId, e.runId"
                        + SOURCE_EVENTS + " order by e.occurredAt, e.id", Object[].class)
                .setParameter("source", sourceId).setParameter("from", from)
                .setParameter("to", to).setMaxResults(MAX_EVENTS).getResultStream()
                .map(row -> new Event((Instant) row[0], (String) row[1], (String) row[2],
                        (String) row[3], (UUID) row[4], (UUID) row[5])).toList();
        // A list shorter than MAX_EVENTS holds every matching event, so its size is the total. A
        // full list may be truncated, so the same filter is counted again; for example, 10,000
        // rows returned could give a total of 12,345.
        long total = events.size() < MAX_EVENTS ? events.size() : em.createQuery(
                "select count(e)" + SOURCE_EVENTS,
                        Long.class).setParameter("source", sourceId)
                .setParameter("from", from).setParameter("to", to).getSingleResult();
        // This count filters only on action and window, not on the source, so it covers denied
        // requests from every source.
        long denied = em.createQuery("""
                        select count(e) from AuditEvent e where e.action = :action
                        and e.occurredAt >= :from and e.occurredAt < :to""", Long.class)
                .setParameter("action", AuditAction.ACCESS_DENIED.name())
                .setParameter("from", from).setParameter("to", to).getSingleResult();
        return new SourceEvidence(source, scans, checks, events, total, denied);
    }

    /**
     * Collects the distinct detector versions per run, querying the run ids in batches from
     * CatalogDialect.chunks. The TreeSet removes duplicates and sorts each run's versions.
     */
    private Map<UUID, List<String>> detectorVersions(List<UUID> runIds) {
        Map<UUID, TreeSet<String>> values = new HashMap<>();
        for (List<UUID> batch : CatalogDialect.chunks(runIds)) {
            jdbc.query("select distinct run_id, detector_version from ind_finding where "
                            + CatalogDialect.inList("run_id", batch.size()),
                    (RowCallbackHandler) rs -> values.computeIfAbsent(
                            CatalogDialect.uuid(rs, 1), ignored -> new TreeSet<>())
                            .add(rs.getString(2)), dialect.ids(batch));
        }
        // The sorted sets are copied into lists, so each run's versions come back in ascending
        // order.
        Map<UUID, List<String>> result = new HashMap<>();
        values.forEach((k, v) -> result.put(k, new ArrayList<>(v)));
        return result;
    }

}
