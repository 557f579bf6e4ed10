/*
 * Reads column facts for one source as of a catalog revision: each column's type details, its
 * latest null and distinct counts, and up to three top-scoring findings. read pages through the
 * columns of up to 20 tables, while selected fetches up to 30 named columns at once. Both validate
 * their input and then share the private read, which resolves the revision through
 * CatalogSnapshotReader, fetches one extra row to detect a next page, and calls evidence to run
 * MEASURES and FINDINGS for just the returned column IDs. Every query keeps only audited rows that
 * are active at that revision.
 */
package com.torneren.tdp.indexer.store;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Resolves existing columns plus the newest bounded evidence valid for the requested revision. */
@Service
@Transactional(readOnly = true)
public class CatalogColumnFacts {

    /**
     * MAX_TABLES caps table IDs per read call, MAX_PAGE caps both page size and selected IDs, and
     * FINDING_LIMIT is the number of findings kept per column.
     */
    private static final int MAX_TABLES = 20;
    private static final int MAX_PAGE = 30;
    private static final int FINDING_LIMIT = 3;

    public record Finding(String domainCode, double score) { }

    public record Column(UUID tableId, String schema, String table, UUID id, String name,
                         String typeFamily, String nullable, Long charLength,
                         Integer precision, Integer scale, Long nullCount, Long distinctCount,
                         List<Finding> findings, boolean findingsTruncated) { }

    public record Page(long revision, Integer nextOffset, List<Column> columns) { }

    /**
     * The two column queries differ only in what :ids holds: table IDs for paging, column IDs for
     * a direct selection.
     */
    private static final String TABLE_COLUMNS = columns("t.id in (:ids)");
    private static final String SELECTED_COLUMNS = columns("o.id in (:ids)");

    private static String columns(String selection) {
        // Joins each audited column to its audited table and schema in the same source, all active
        // at :rev, ordered by table, ordinal position and id so offset paging is stable.
        return """
                select t.id as table_id, s.name as schema_name, t.name as table_name, o.id,
                       o.name, o.version, c.type_family, c.nullable_state, c.char_length,
                       c.numeric_precision, c.numeric_scale
                from ind_db_object_aud o
                join ind_db_column_aud c on c.id = o.id and c.rev = o.rev
                join ind_db_object_aud t on t.id = o.parent_id and t.source_id = o.source_id
                join ind_db_object_aud s on s.id = t.parent_id and s.source_id = o.source_id
                where %s and o.source_id = :source
                  and o.kind = 'COLUMN' and t.kind = 'TABLE' and s.kind = 'SCHEMA'
                  and %s and %s and %s
                order by t.id, c.ordinal_position, o.id
                offset :offset rows fetch next :limit rows only
                """.formatted(selection,
                active("o"), active("t"), active("s"));
    }

    /**
     * For each column, metric and method, keeps the newest measurement by measured_at then id,
     * counting only measurements taken on an audited version active at :rev, then folds them into
     * one row per column. With :complete = 1, a newest measurement not marked DONE is dropped and
     * its count comes back null.
     */
    private static final String MEASURES = """
            with latest as (
                select m.object_id, m.metric, m.status, m.value,
                       row_number() over (
                           partition by m.object_id, m.metric, m.method
                           order by m.measured_at desc, m.id desc) as rn
                from ind_measurement m
                join ind_db_object_aud a on a.id = m.object_id and a.version = m.object_version
                where m.object_id in (:ids) and %s
                  and m.metric in ('NULL_COUNT', 'DISTINCT_COUNT')
            )
            select object_id,
                   max(case when metric = 'NULL_COUNT' then value end) as null_count,
                   max(case when metric = 'DISTINCT_COUNT' then value end) as distinct_count
            from latest where rn = 1 and (:complete = 0 or status = 'DONE') group by object_id
            """.formatted(active());
    /**
     * Picks, per column, the run with the highest run_seq that left a SAMPLE null-count
     * measurement on an active version, and ranks that run's findings by score descending, then
     * domain code. A finding is excluded if any row-group member does not resolve in ind_db_object
     * to an ACTIVE COLUMN with the recorded version and name in the same table, or if the member
     * at item_order 0 is not the finding's own column. finding_count counts the surviving findings
     * before the :limit cut.
     */
    private static final String FINDINGS = """
            with profiles as (
                select m.object_id, m.run_id,
                       row_number() over (
                           partition by m.object_id order by r.run_seq desc) as rn
                from ind_measurement m
                join ind_scan_run r on r.id = m.run_id
                join ind_db_object_aud a on a.id = m.object_id and a.version = m.object_version
                where m.object_id in (:ids) and %s
                  and m.metric = 'NULL_COUNT' and m.method = 'SAMPLE'
            ), ranked as (
                select f.column_id, f.domain_code, f.score,
                       row_number() over (
                           partition by f.column_id order by f.score desc, f.domain_code) as rn,
                       count(*) over (partition by f.column_id) as finding_count
                from profiles p
                join ind_finding f on f.column_id = p.object_id and f.run_id = p.run_id
                join ind_db_object_aud a on a.id = f.column_id and a.version = f.column_version
                where p.rn = 1 and %s
            """.formatted(active(), active())
            + " and not exists (select 1 from ind_finding_row_group rg "
            + "join ind_finding_row_member rm on rm.group_id = rg.id "
            + "left join ind_db_object rc on rc.id = rm.column_id "
            + "where rg.finding_id = f.id and (rc.id is null or rc.kind <> 'COLUMN' "
            + "or rc.lifecycle <> 'ACTIVE' or rc.version <> rm.column_version "
            + "or rc.parent_id <> a.parent_id or rc.name <> rm.column_name or (rm.item_order = 0 and rm.column_id <> f.column_id))))\n"
            + "select column_id, domain_code, score, finding_count\n"
            + "from ranked where rn <= :limit order by column_id, rn\n";

    private final EntityManager em;
    private final CatalogSnapshotReader snapshots;

    CatalogColumnFacts(EntityManager em, CatalogSnapshotReader snapshots) {
        this.em = em;
        this.snapshots = snapshots;
    }

    public Page read(UUID source, Long revision, List<UUID> tables, int limit, int offset) {
        // Duplicates are found by comparing the list size with the size of a HashSet built from
        // it.
        if (tables == null || tables.isEmpty() || tables.size() > MAX_TABLES
                || tables.stream().anyMatch(Objects::isNull)
                || new HashSet<>(tables).size() != tables.size()) {
            throw new StoreException("INVALID_REQUEST", "Choose 1 to 20 distinct table IDs");
        }
        // The offset bound keeps offset + limit from overflowing when the next offset is computed,
        // e.g. offset Integer.MAX_VALUE - 30 plus limit 30 gives exactly Integer.MAX_VALUE.
        if (limit < 1 || limit > MAX_PAGE || offset < 0
                || offset > Integer.MAX_VALUE - MAX_PAGE) {
            throw new StoreException("INVALID_REQUEST", "Invalid column facts page");
        }
        // Paged reads accept a newest measurement of any status.
        return read(TABLE_COLUMNS, source, revision, tables, limit, offset, false);
    }

    public Page selected(UUID source, Long revision, List<UUID> columns) {
        if (columns == null || columns.isEmpty() || columns.size() > MAX_PAGE
                || columns.stream().anyMatch(Objects::isNull)
                || new HashSet<>(columns).size() != columns.size()) {
            throw new StoreException("INVALID_REQUEST", "Choose 1 to 30 distinct column IDs");
        }
        // The limit equals the number of IDs so the whole selection fits on one page, and only
        // DONE measurements supply counts.
        return read(SELECTED_COLUMNS, source, revision, columns, columns.size(), 0, true);
    }

    private Page read(String sql, UUID source, Long revision, List<UUID> ids,
                      int limit, int offset, boolean completeCounts) {
        // This concrete revision is bound into every query below and returned in the Page.
        long at = snapshots.revision(revision);
        // Asking for limit + 1 rows shows whether another page exists without a count query, e.g.
        // limit 10 returning 11 rows gives nextOffset offset + 10.
        List<NativeRow> result = NativeRow.of(em.createNativeQuery(sql, Tuple.class)
                .setParameter("source", source).setParameter("rev", at)
                .setParameter("ids", ids).setParameter("offset", offset)
                .setParameter("limit", limit + 1).getResultList());
        // Drops the probe row before anything is built from it.
        List<NativeRow> rows = result.subList(0, Math.min(limit, result.size()));
        // An empty page skips the evidence queries and has no next offset.
        if (rows.isEmpty()) {
            return new Page(at, null, List.of());
        }
        Evidence evidence = evidence(rows.stream().map(row -> row.uuid("id")).toList(),
                at, completeCounts);
        var columns = new ArrayList<Column>();
        for (NativeRow row : rows) {
            UUID id = row.uuid("id");
            // A column without a measures row gets two null counts; a row present may still hold
            // only one of them.
            NativeRow measure = evidence.measures.get(id);
            columns.add(new Column(row.uuid("table_id"), row.str("schema_name"),
                    row.str("table_name"), id, row.str("name"), row.str("type_family"),
                    row.str("nullable_state"), longValue(row, "char_length"),
                    integerValue(row, "numeric_precision"), integerValue(row, "numeric_scale"),
                    measure == null ? null : longValue(measure, "null_count"),
                    measure == null ? null : longValue(measure, "distinct_count"),
                    evidence.findings.getOrDefault(id, List.of()),
                    evidence.truncated.contains(id)));
        }
        // A next offset appears only when the probe row came back.
        return new Page(at, result.size() > limit ? offset + limit : null, List.copyOf(columns));
    }

    private Evidence evidence(List<UUID> ids, long revision, boolean completeCounts) {
        var evidence = new Evidence(new HashMap<>(), new HashMap<>(), new HashSet<>());
        // Keeps an empty IN list from being bound; read never passes one, since it returns earlier
        // on an empty page.
        if (ids.isEmpty()) {
            return evidence;
        }
        for (NativeRow row : NativeRow.of(em.createNativeQuery(MEASURES, Tuple.class)
                .setParameter("ids", ids).setParameter("rev", revision)
                .setParameter("complete", completeCounts ? 1 : 0).getResultList())) {
            // MEASURES groups by object_id, so each column yields at most one row here.
            evidence.measures.put(row.uuid("object_id"), row);
        }
        for (NativeRow row : NativeRow.of(em.createNativeQuery(FINDINGS, Tuple.class)
                .setParameter("ids", ids).setParameter("rev", revision)
                .setParameter("limit", FINDING_LIMIT).getResultList())) {
            UUID id = row.uuid("column_id");
            // FINDINGS rows arrive ordered by column and rank, so each list stays in score order.
            evidence.findings.computeIfAbsent(id, unused -> new ArrayList<>())
                    .add(new Finding(row.str("domain_code"), row.num("score").doubleValue()));
            // 5 findings keep the top 3 and mark the column truncated; exactly 3 does not.
            if (row.lng("finding_count") > FINDING_LIMIT) {
                evidence.truncated.add(id);
            }
        }
        return evidence;
    }

    /**
     * Shorthand for alias "a", the audited-object alias inside MEASURES and FINDINGS.
     */
    private static String active() {
        return active("a");
    }

    private static String active(String alias) {
        // A row counts when ACTIVE, not a deletion (revtype 2), written at or before :rev and not
        // ended by it, e.g. rev 5 with revend 9 matches :rev 5 through 8.
        return ("%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev "
                + "and (%1$s.revend > :rev or %1$s.revend is null)").formatted(alias);
    }

    private static Long longValue(NativeRow row, String field) {
        // The driver may return any Number type, so values are converted here and null stays null.
        Number value = row.num(field);
        return value == null ? null : value.longValue();
    }

    private static Integer integerValue(NativeRow row, String field) {
        Number value = row.num(field);
        return value == null ? null : value.intValue();
    }

    /**
     * Filled by evidence: measure rows and finding lists keyed by column ID, plus the IDs whose
     * findings were cut.
     */
    private record Evidence(Map<UUID, NativeRow> measures,
                                 Map<UUID, List<Finding>> findings, Set<UUID> truncated) { }
}
