/*
 * Reads published measurements for one source at a fixed audit revision and facts generation, in
 * two ways. workStatistics returns the newest DONE or PARTIAL value per object, metric and method
 * for a given set of objects, counting only measurements of each object's current version. read
 * pages the active objects of the kind a metric applies to by offset, takes each object's newest
 * reading of that metric per method, and adds detail values. For sampled null counts it also
 * reports whether the column shape has changed since the reading.
 */
package com.torneren.tdp.indexer.store;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Reads one status page of comparable Designer measurements. */
@Service
@Transactional(readOnly = true)
public class PublishedMeasurements {
    /**
     * Metrics that read accepts; the switch in read maps each to the object kind it measures.
     */
    private static final Set<String> METRICS = Set.of("ROW_COUNT", "AVG_ROW_DATA_BYTES",
            "CHILDREN_PER_PARENT", "MATCHED_KEYS", "DISTINCT_COUNT", "NULL_COUNT");

    /** Audit row condition for an active object visible at {@code :rev}; {@code %1$s} is the table alias. */
    private static final String ACTIVE_AT_REV = "%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev"
            + " and (%1$s.revend > :rev or %1$s.revend is null)";

    private final NamedParameterJdbcTemplate sql;
    private final CatalogDialect dialect;

    PublishedMeasurements(JdbcTemplate sql, CatalogDialect dialect) {
        this.sql = new NamedParameterJdbcTemplate(sql);
        this.dialect = dialect;
    }

    /**
     * columnVersions, parentRows and parentsWithoutChildren come from the detail row and are null
     * when it is absent; profileOutdated is null except for DONE sampled null counts.
     */
    public record Reading(
            UUID id, UUID objectId, long objectVersion, String metric, String method, String status,
            BigDecimal value, Long denominator, Instant measuredAt, UUID runId, String columnVersions,
            Long parentRows, Long parentsWithoutChildren, Boolean profileOutdated) {}

    /**
     * nextOffset is null when no objects remain after this page.
     */
    public record MeasurementPage(List<Reading> readings, Integer nextOffset) {}

    /** One freshest DONE or PARTIAL work statistic, carrying the physical object identity it belongs to. */
    public record WorkStatistic(
            UUID objectId, long objectVersion, String metric, String method, String status, BigDecimal value) {}

    /**
     * Reads the freshest DONE or PARTIAL work statistic for the named objects at the published basis.
     */
    public List<WorkStatistic> workStatistics(
            UUID source, SourceFactsPublications.Basis basis, Set<UUID> objects) {
        // An empty set or an unpublished revision returns nothing without a query, which also
        // avoids binding an empty IN list.
        if (objects.isEmpty() || basis.revision() == 0) return List.of();
        // Ranking runs before the status filter, so when the newest measurement of an object,
        // metric and method failed or has no value, that key is left out rather than replaced by
        // an older DONE one.
        return sql.query("""
                with ranked as (
                    select o.id as object_id, o.version as object_version,
                           m.metric, m.method, m.status, m.value,
                           row_number() over (
                               partition by o.id, m.metric, m.method
                               order by r.facts_generation desc, r.run_seq desc, m.measured_at desc, m.id desc
                           ) as rn
                    from ind_db_object_aud o
                    join ind_measurement m on m.object_id = o.id and m.object_version = o.version
                    join ind_scan_run r on r.id = m.run_id
                    where o.id in (:objects) and o.source_id = :source and %s
                    and r.facts_generation <= :generation
                    and ((o.kind = 'TABLE' and m.metric = 'ROW_COUNT')
                         or (o.kind = 'COLUMN' and m.metric in
                             ('NULL_COUNT', 'DISTINCT_COUNT', 'MIN_LENGTH', 'MAX_LENGTH', 'AVG_LENGTH')))
                )
                select object_id, object_version, metric, method, status, value from ranked
                where rn = 1 and status in ('DONE', 'PARTIAL') and value is not null
                order by object_id, metric, method
                """.formatted(ACTIVE_AT_REV.formatted("o")),
                new MapSqlParameterSource()
                        .addValue("source", dialect.id(source))
                        .addValue("rev", basis.revision())
                        .addValue("generation", basis.generation())
                        .addValue("objects", objects.stream().map(dialect::id).toList()),
                (row, i) -> new WorkStatistic(
                        CatalogDialect.uuid(row, "object_id"), row.getLong("object_version"),
                        row.getString("metric"), row.getString("method"),
                        row.getString("status"), row.getBigDecimal("value")));
    }

    /**
     * Reads one status page.
     *
     * @param metric measurement chosen by the Source Facts status
     * @param offset offset within the objects of the metric's kind
     * @param limit maximum objects
     * @return objects with selected measurements fixed at the published generation
     */
    public MeasurementPage read(
            UUID sourceId, SourceFactsPublications.Basis basis, String metric, int offset, int limit) {
        // Rejecting unknown metrics also keeps the switch below from paging tables for any other
        // string.
        if (!METRICS.contains(metric)) {
            throw new StoreException("INVALID_REQUEST", "Choose a Designer measurement");
        }
        // Revision 0 means nothing is published, so the page is empty with no next offset.
        if (basis.revision() == 0) return new MeasurementPage(List.of(), null);
        // ROW_COUNT and AVG_ROW_DATA_BYTES fall to the default and page tables.
        String objectKind = switch (metric) {
            case "NULL_COUNT", "DISTINCT_COUNT" -> "COLUMN";
            case "CHILDREN_PER_PARENT", "MATCHED_KEYS" -> "CONSTRAINT";
            default -> "TABLE";
        };
        // object_page takes limit + 1 active objects from the offset, and objects keeps the first
        // limit of them. ranked picks each object's newest reading per method by facts generation,
        // run sequence, measurement time and id. Counting object_page in info and left joining the
        // readings yields at least one row even when no object has a reading, so the lookahead
        // count always reaches the extractor. Sorting by value only orders readings within this
        // page, since pages are cut by object id.
        return sql.query("""
                with object_page as (
                    select o.id, o.rev, o.version from ind_db_object_aud o
                    where o.source_id = :source and o.kind = :kind and %s
                    order by o.id offset :offset rows fetch next :lookahead rows only
                ), objects as (
                    select id, rev, version from object_page order by id fetch first :limit rows only
                ), ranked as (
                    select m.id, m.object_id, m.object_version, m.metric, m.method, m.status,
                           m.value, m.denominator, m.measured_at, m.run_id, m.detail_value_id,
                           row_number() over (
                               partition by m.object_id, m.method
                               order by r.facts_generation desc, r.run_seq desc, m.measured_at desc, m.id desc) as rn
                    from objects o
                    join ind_measurement m on m.object_id = o.id
                    join ind_scan_run r on r.id = m.run_id
                    where m.metric = :metric and r.facts_generation <= :generation
                )
                select info.scanned, latest.*, d.v_source as column_versions, d.v_parent_rows as parents,
                       d.v_parents_without_children as parents_without_children,
                       case when latest.metric = 'NULL_COUNT' and latest.method = 'SAMPLE'
                            and latest.status = 'DONE'
                            then case when %s then 0 else 1 end end as profile_outdated
                from (select count(*) as scanned from object_page) info
                left join ranked latest on latest.rn = 1
                left join objects a on a.id = latest.object_id
                left join ind_v_detail d on d.id = latest.detail_value_id
                order by latest.value desc nulls last, latest.object_id, latest.method
                """.formatted(ACTIVE_AT_REV.formatted("o"),
                PublishedProfileShape.matches(dialect, "a", "latest.object_version")),
                new MapSqlParameterSource()
                        .addValue("source", dialect.id(sourceId)).addValue("rev", basis.revision())
                        .addValue("generation", basis.generation()).addValue("metric", metric)
                        .addValue("kind", objectKind).addValue("offset", offset)
                        .addValue("lookahead", limit + 1).addValue("limit", limit),
                (ResultSetExtractor<MeasurementPage>) row -> {
                    var readings = new ArrayList<Reading>();
                    Integer nextOffset = null;
                    while (row.next()) {
                        // With offset 100 and limit 50, 51 scanned objects give nextOffset 150; 50
                        // or fewer mean this is the last page.
                        if (row.getInt("scanned") > limit) nextOffset = offset + limit;
                        // A row with no reading carries only the count and is skipped.
                        if (row.getObject("id") == null) continue;
                        // profile_outdated is 0 when the column's current version equals the
                        // reading's version or its shape is unchanged since then, 1 otherwise, and
                        // null for readings other than DONE sampled null counts.
                        Integer outdated = row.getObject("profile_outdated", Integer.class);
                        readings.add(new Reading(
                                CatalogDialect.uuid(row, "id"), CatalogDialect.uuid(row, "object_id"),
                                row.getLong("object_version"), row.getString("metric"),
                                row.getString("method"), row.getString("status"),
                                row.getBigDecimal("value"), row.getObject("denominator", Long.class),
                                CatalogDialect.instant(row, "measured_at"), CatalogDialect.uuid(row, "run_id"),
                                row.getString("column_versions"), row.getObject("parents", Long.class),
                                row.getObject("parents_without_children", Long.class),
                                outdated == null ? null : outdated == 1));
                    }
                    // A page can hold several readings per object, one per method, and none for
                    // objects that have no reading of the metric.
                    return new MeasurementPage(List.copyOf(readings), nextOffset);
                });
    }
}
