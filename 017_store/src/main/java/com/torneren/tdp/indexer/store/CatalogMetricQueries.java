/*
 * Builds the native SQL that reads table-level measurements. read returns, for each requested
 * table active at the revision, the newest measurement of each of the four table metrics per
 * method, only for the table version the catalog holds. The static fragments are shared building
 * blocks. PREFERRED_CTES narrows the results to one chosen measurement per table and metric, and
 * it reads from a catalog_tables relation that the embedding query must define.
 */
package com.torneren.tdp.indexer.store;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.Tuple;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Reads the latest table measurements per metric and method at a catalog revision. */
@Component
@Transactional(readOnly = true)
class CatalogMetricQueries {
    static final String TABLE_METRICS =
            "m.metric in ('ROW_COUNT','TABLE_BYTES','INDEX_BYTES','LOB_BYTES')";
    /**
     * Numbers rows newest first within each object, metric and method. The descending id breaks
     * ties on measured_at, so exactly one row gets 1.
     */
    static final String LATEST_PER_METHOD =
            "row_number() over (partition by m.object_id, m.metric, m.method order by" +
            " m.measured_at desc, m.id desc)";
    /**
     * The column names are unqualified, so this fits any relation that exposes status and value
     * directly, such as latest.
     */
    static final String KNOWN_VALUE = "status in ('DONE', 'PARTIAL') and value >= 0";
    /**
     * ranked numbers measurements per method, and latest keeps the newest per method. preferred
     * admits ROW_COUNT only from EXACT or CATALOG_ESTIMATE with a known value, and admits other
     * metrics with any status. The row with choice = 1 wins: an exact row count first whatever its
     * age, then the newest, then EXACT before other methods, then method name. So a DONE exact
     * count from last week beats today's estimate. The trailing comma means the user must follow
     * with another CTE.
     */
    static final String PREFERRED_CTES = """
                    ranked as (
                        select t.schema_id, m.object_id, m.metric, m.method, m.status, m.value, m.measured_at,
                               %s as recency
                        from catalog_tables t
                        join ind_measurement m on m.object_id = t.id and m.object_version = t.version
                        where %s
                    ), latest as (
                        select * from ranked where recency = 1
                    ), preferred as (
                        select schema_id, object_id, metric, method, status, value,
                               row_number() over (partition by object_id, metric order by
                                   case when metric = 'ROW_COUNT' and method = 'EXACT' then 0 else 1 end,
                                   measured_at desc,
                                   case when method = 'EXACT' then 0 else 1 end, method) as choice
                        from latest
                        where metric <> 'ROW_COUNT'
                           or (method in ('EXACT', 'CATALOG_ESTIMATE') and %s)
                    ),
                    """.formatted(
            LATEST_PER_METHOD,
            TABLE_METRICS,
            KNOWN_VALUE);

    private final EntityManager em;

    CatalogMetricQueries(EntityManager em) {
        this.em = em;
    }

    @SuppressWarnings("unchecked")
    List<CatalogBrowseData.Measurement> read(UUID source, long revision, Collection<UUID> ids) {
        // A revision of 0 or less, or an empty id collection, returns an empty list without
        // querying.
        if (revision <= 0 || ids.isEmpty()) {
            return List.of();
        }
        // Joining on o.version = m.object_version excludes measurements taken against an earlier
        // version of the table. The status of the measurement is not filtered here.
        String sql = """
                        select x.* from (
                            select m.object_id, m.object_version, m.metric, m.method, m.status,
                                   m.value, m.measured_at, m.stats_as_of, %s as rn
                            from ind_measurement m
                            join ind_db_object_aud o on o.id = m.object_id and o.version = m.object_version
                            where o.source_id = :source and o.kind = 'TABLE' and %s
                              and %s and m.object_id in (:ids)
                        ) x where x.rn = 1
                        """.formatted(
                LATEST_PER_METHOD,
                "%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev and (%1$s.revend > :rev or %1$s.revend is null)"
                        .formatted("o"),
                TABLE_METRICS);
        // All ids are bound in one IN list, with no chunking.
        Query query = em.createNativeQuery(sql, Tuple.class)
                .setParameter("source", source).setParameter("rev", revision).setParameter("ids", ids);
        return NativeRow.of(query.getResultList()).stream().map(row -> new CatalogBrowseData.Measurement(
                row.uuid("object_id"), row.lng("object_version"), row.str("metric"),
                row.str("method"), row.str("status"), decimal(row.num("value")),
                row.instant("measured_at"), row.instant("stats_as_of"))).toList();
    }

    /**
     * Goes through toString so the printed digits are kept exactly. A Double 0.1 gives 0.1, not
     * its binary expansion. NaN or Infinity fail to parse and return null.
     */
    static BigDecimal decimal(Number value) {
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
