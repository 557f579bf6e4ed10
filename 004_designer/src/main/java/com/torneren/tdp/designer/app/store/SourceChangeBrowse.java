/*
 * Runs the read-only queries over one source's detected changes, always limited to changes at or
 * below a given indexer revision. page turns the non-null filters into extra conditions and
 * returns one window of rows plus the total match count. scanCounts sums changes per scan, object
 * kind and change type. renamePeers finds open added or removed column changes for table scopes.
 * Every query is built through scoped, which binds the source and revision parameters that the
 * shared SOURCE fragment expects.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** The feed filters in one place: missing filters never add SQL predicates. */
@Repository
public class SourceChangeBrowse {
    /**
     * Every query built here starts from this fragment, so each must bind both :source and
     * :revision, and changes above the revision stay invisible.
     */
    private static final String SOURCE = " from SourceChange c where c.sourceId = :source"
            + " and c.indexerRevision <= :revision";
    /**
     * Newest scan comes first, and changes without a scan sequence come last. The trailing id
     * makes the order total, so row numbers stay stable from one page to the next.
     */
    private static final String ORDER = " order by c.scanSeq desc nulls last,"
            + " c.indexerRevision desc, c.objectPath, c.id";
    /**
     * Each scope adds two parameters, so one query holds at most 200 scope parameters plus source
     * and revision.
     */
    private static final int RENAME_BATCH = 100;

    private final EntityManager em;

    public SourceChangeBrowse(EntityManager em) { this.em = em; }

    public record Filters(String status, Long scanSeq, String kind, String change,
                          String severity, UUID tableId) {}

    public record Page(long total, List<SourceChangeEntities.SourceChange> rows) {}

    public record ScanCount(Long scanSeq, UUID scanRunId, long firstRevision,
                            long lastRevision, Instant detectedAt, String kind,
                            String change, int total, int open, int blocking) {}

    /**
     * With a scan run set, the revision is forced to 0. Scopes for the same table and scan then
     * compare equal whatever revision was passed. For example, (T, S, 7) and (T, S, 9) both become
     * (T, S, 0). renamePeers ignores the revision for such scopes anyway.
     */
    public record RenameScope(UUID tableId, UUID scanRunId, long revision) {
        public RenameScope { if (scanRunId != null) revision = 0; }
    }

    public record RenamePeer(UUID id, UUID columnId, UUID tableId,
                             UUID scanRunId, long revision, String path,
                             String change) {}

    /** One optional filter: its HQL condition, parameter name and value. */
    private record Predicate(String expression, String parameter, Object value) {}

    /**
     * The inner query numbers every matching row by ORDER and attaches the total through count()
     * over (). The outer query keeps positions greater than offset and no greater than offset +
     * limit. For example, offset 20 with limit 10 yields rows 21 to 30.
     */
    @Transactional(readOnly=true)
    public Page page(UUID source, long revision, Filters filters, int offset,
                     int limit) {
        // The table filter also matches objectId, so the table's own change appears next to
        // changes that carry it as tableId.
        List<Predicate> predicates = List.of(
                new Predicate("c.status = :status", "status", filters.status()),
                new Predicate("c.scanSeq = :scanSeq", "scanSeq", filters.scanSeq()),
                new Predicate("c.objectKind = :kind", "kind", filters.kind()),
                new Predicate("c.change = :change", "change", filters.change()),
                new Predicate("c.severity = :severity", "severity", filters.severity()),
                new Predicate("(c.tableId = :table or c.objectId = :table)", "table",
                        filters.tableId()));
        // The same filtered list drives both the appended conditions and the parameter binding, so
        // a null filter leaves neither a predicate nor an unbound parameter.
        List<Predicate> active =
                predicates.stream().filter(predicate -> predicate.value() != null).toList();
        StringBuilder where = new StringBuilder(SOURCE);
        active.forEach(p -> where.append(" and ").append(p.expression()));
        // The second branch still returns row 1 when the offset lies past the end, so the total is
        // known even for an empty page.
        TypedQuery<Tuple> page = scoped(
                "select item as item, ranked.matching as matching from "
                        + "(select c.id as changeId, count(c.id) over () as matching, "
                        + "row_number() over (" + ORDER + ") as rowPosition"
                        + where + ") ranked join SourceChange item on item.id = ranked.changeId\n"
                        + "where (ranked.rowPosition > :pageOffset and ranked.rowPosition <= :pageEnd)\n"
                        + "   or (ranked.rowPosition = 1 and ranked.matching <= :pageOffset)\n"
                        + "order by ranked.rowPosition\n",
                Tuple.class, source, revision);
        active.forEach(predicate -> page.setParameter(predicate.parameter(),
                predicate.value()));
        // Casting offset before adding keeps offset + limit in long, so a large limit cannot
        // overflow int.
        List<Tuple> rows = page.setParameter("pageOffset", (long) offset)
                .setParameter("pageEnd", (long) offset + limit).getResultList();
        // With a positive limit, an empty result means nothing matched at all.
        if (rows.isEmpty()) {
            return new Page(0, List.of());
        }
        // Every row carries the same window count, so the first row is enough.
        long total = rows.getFirst().get("matching", Long.class);
        // When the total is at or below the offset, only the fallback row came back, and it is
        // dropped. For example, total 15 with offset 20 gives Page(15, []).
        return new Page(total, total <= offset ? List.of() : rows.stream().map(row ->
                row.get("item", SourceChangeEntities.SourceChange.class)).toList());
    }

    /**
     * Counts are grouped by scan, object kind and change; changes without a
     * scan sequence are additionally grouped by their indexer revision.
     */
    @Transactional(readOnly=true)
    public List<ScanCount> scanCounts(UUID source, long revision) {
        // Changes of one scan merge across revisions, because the case expression is 0 for them,
        // and first and last revision give the span. Changes without a scan sequence split by
        // revision instead. Open counts rows with status OPEN, and blocking counts those that are
        // also BLOCKING. toIntExact throws if a group exceeds the int range. The query has no
        // order by.
        return scoped("""
                select c.scanSeq as scanSeq, c.scanRunId as scanRunId,
                       min(c.indexerRevision) as firstRevision, max(c.indexerRevision) as lastRevision,
                       min(c.detectedAt) as detectedAt, c.objectKind as kind, c.change as changeType,
                       count(c) as total,
                       sum(case when c.status = 'OPEN' then 1 else 0 end) as openCount,
                       sum(case when c.status = 'OPEN' and c.severity = 'BLOCKING' then 1 else 0 end) as blocking
                """ + SOURCE + """
                 group by c.scanSeq, c.scanRunId,
                      case when c.scanSeq is null then c.indexerRevision else 0 end,
                      c.objectKind, c.change
                """, Tuple.class, source, revision).getResultList().stream()
                .map(row -> new ScanCount(row.get("scanSeq", Long.class),
                        row.get("scanRunId", UUID.class),
                        row.get("firstRevision", Long.class),
                        row.get("lastRevision", Long.class),
                        row.get("detectedAt", Instant.class),
                        row.get("kind", String.class), row.get("changeType", String.class),
                        Math.toIntExact(row.get("total", Long.class)),
                        Math.toIntExact(row.get("openCount", Long.class)),
                        Math.toIntExact(row.get("blocking", Long.class))))
                .toList();
    }

    /**
     * An empty collection skips the loop and returns an empty list without querying. List.copyOf
     * gives indexed access for the batching.
     */
    @Transactional(readOnly=true)
    public List<RenamePeer> renamePeers(UUID source, long revision,
            Collection<RenameScope> scopes) {
        List<RenameScope> requested = List.copyOf(scopes);
        List<RenamePeer> result = new ArrayList<>();
        for (int from = 0; from < requested.size(); from += RENAME_BATCH) {
            StringJoiner clauses = new StringJoiner(" or ", " and (", ")");
            Map<String, Object> parameters = new HashMap<>();
            // Parameter names use the global index i, so they are unique within each batch query.
            for (int i = from; i < Math.min(from + RENAME_BATCH, requested.size());
                    i++) {
                RenameScope scope = requested.get(i);
                String table = "table" + i;
                String scan = "scan" + i;
                parameters.put(table, scope.tableId());
                // A scope without a scan run matches only changes that also lack a scan run, at
                // exactly its revision. A scope with a scan run matches that run at any revision.
                if (scope.scanRunId() == null) {
                    clauses.add("(c.tableId = :" + table
                            + " and c.scanRunId is null"
                            + " and c.indexerRevision = :" + scan + ")");
                    parameters.put(scan, scope.revision());
                } else {
                    clauses.add("(c.tableId = :" + table
                            + " and c.scanRunId = :" + scan + ")");
                    parameters.put(scan, scope.scanRunId());
                }
            }
            // Only open column changes of type ADDED or REMOVED come back, each batch's scopes
            // joined with or inside one and-group.
            TypedQuery<Tuple> peers = scoped("""
                    select c.id as id, c.objectId as columnId, c.tableId as tableId,
                           c.scanRunId as scanRunId, c.indexerRevision as revision,
                           c.objectPath as objectPath, c.change as changeType
                    """ + SOURCE + " and c.status = 'OPEN' and c.objectKind = 'COLUMN'"
                    + " and c.change in ('ADDED', 'REMOVED')"
                    + clauses, Tuple.class, source, revision);
            parameters.forEach(peers::setParameter);
            for (Tuple row : peers.getResultList()) {
                result.add(new RenamePeer(row.get("id", UUID.class),
                        row.get("columnId", UUID.class),
                        row.get("tableId", UUID.class),
                        row.get("scanRunId", UUID.class),
                        row.get("revision", Long.class),
                        row.get("objectPath", String.class),
                        row.get("changeType", String.class)));
            }
        }
        return result;
    }

    /**
     * The HQL must use both :source and :revision, otherwise JPA's setParameter throws
     * IllegalArgumentException.
     */
    private <T> TypedQuery<T> scoped(String hql, Class<T> type, UUID source,
                                     long revision) {
        return em.createQuery(hql, type)
                .setParameter("source", source)
                .setParameter("revision", revision);
    }
}
