/*
 * Builds the catalog overview for one source at one catalog revision. A single native query
 * returns each schema's table and foreign-key counts plus row-count and byte metrics, repeated
 * once per metric/method/status tally. read folds those rows into one SchemaGroup per schema and
 * splits the tallies into row and byte lists. Each group becomes schema totals, which are sorted
 * by name and summed into overall totals, with tallies merged through the shared STATUS_ORDER.
 */
package com.torneren.tdp.indexer.store;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.Tuple;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
class CatalogOverviewQueries {

	/**
	 * The five placeholders are filled in this order: visibility predicates for schemas (s),
	 * tables (t) and constraints (c); the CatalogMetricQueries CTE text, which must define the
	 * latest and preferred CTEs read below; and a filter that keeps DONE or PARTIAL measurements
	 * with non-negative values. A visible row is ACTIVE and not revtype 2, starts at or before
	 * :rev, and ends after it or never. Because status_counts is left-joined last, a schema with
	 * three tallies yields three rows with identical schema columns, and a schema with none yields
	 * a single row with a null metric.
	 */
	private static final String SQL = """
			with schemas as (
			    select s.id, s.name from ind_db_object_aud s
			    where s.source_id = :source and s.kind = 'SCHEMA' and %s
			), catalog_tables as (
			    select t.id, t.parent_id as schema_id, t.version
			    from ind_db_object_aud t join schemas s on s.id = t.parent_id
			    where t.source_id = :source and t.kind = 'TABLE' and %s
			), table_counts as (
			    select schema_id, count(*) as tables from catalog_tables group by schema_id
			), link_counts as (
			    select t.schema_id,
			           sum(case when d.origin = 'DECLARED' then 1 else 0 end) as declared_links,
			           sum(case when d.origin = 'DECLARED' then 0 else 1 end) as inferred_links
			    from catalog_tables t
			    join ind_db_object_aud c on c.parent_id = t.id
			    join ind_db_constraint_aud d on d.id = c.id and d.rev = c.rev
			    where c.source_id = :source and c.kind = 'CONSTRAINT' and %s
			      and d.constraint_type = 'FK'
			    group by t.schema_id
			), %s status_counts as (
			    select schema_id, metric, method, status, count(*) as status_tables
			    from latest group by schema_id, metric, method, status
			), per_table as (
			    select schema_id, object_id,
			           max(case when metric = 'ROW_COUNT' then value end) as row_value,
			           max(case when metric = 'ROW_COUNT' and method = 'CATALOG_ESTIMATE' then 1 else 0 end) as row_estimated,
			           max(case when metric = 'ROW_COUNT' and status = 'PARTIAL' then 1 else 0 end) as row_partial,
			           sum(case when metric <> 'ROW_COUNT' then value end) as bytes_value,
			           count(case when metric <> 'ROW_COUNT' then 1 end) as byte_components,
			           max(case when metric <> 'ROW_COUNT' and status = 'PARTIAL' then 1 else 0 end) as bytes_incomplete
			    from preferred
			    where choice = 1 and %s
			    group by schema_id, object_id
			), metric_counts as (
			    select schema_id,
			           sum(row_value) as row_value, count(row_value) as row_known,
			           sum(row_estimated) as row_estimated, sum(row_partial) as row_partial,
			           sum(case when row_value = 0 and row_partial = 0 then 1 else 0 end) as row_zero,
			           sum(bytes_value) as bytes_value, count(bytes_value) as bytes_known,
			           sum(case when bytes_value is not null and (byte_components < 3 or bytes_incomplete = 1) then 1 else 0 end) as bytes_partial,
			           sum(case when bytes_value = 0 and byte_components = 3 and bytes_incomplete = 0 then 1 else 0 end) as bytes_zero
			    from per_table group by schema_id
			)
			select s.id as schema_id, s.name as schema_name, coalesce(t.tables, 0) as tables,
			       coalesce(l.declared_links, 0) as declared_links,
			       coalesce(l.inferred_links, 0) as inferred_links,
			       m.row_value, coalesce(m.row_known, 0) as row_known,
			       coalesce(m.row_partial, 0) as row_partial,
			       coalesce(m.row_estimated, 0) as row_estimated,
			       coalesce(m.row_zero, 0) as row_zero,
			       m.bytes_value, coalesce(m.bytes_known, 0) as bytes_known,
			       coalesce(m.bytes_partial, 0) as bytes_partial, coalesce(m.bytes_zero, 0) as bytes_zero,
			       k.metric, k.method, k.status, k.status_tables
			from schemas s
			left join table_counts t on t.schema_id = s.id
			left join link_counts l on l.schema_id = s.id
			left join metric_counts m on m.schema_id = s.id
			left join status_counts k on k.schema_id = s.id
			""".formatted(
			"%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev and (%1$s.revend > :rev or %1$s.revend is null)".formatted("s"),
			"%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev and (%1$s.revend > :rev or %1$s.revend is null)".formatted("t"),
			"%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev and (%1$s.revend > :rev or %1$s.revend is null)".formatted("c"),
			CatalogMetricQueries.PREFERRED_CTES,
			"status in ('DONE', 'PARTIAL') and value >= 0");

	/**
	 * Orders tallies by metric, then method, then status. As the TreeMap comparator in merge it
	 * also decides key equality, so tallies with equal fields but different table counts share one
	 * key.
	 */
	private static final Comparator<CatalogBrowseData.Status> STATUS_ORDER = Comparator.comparing(
			CatalogBrowseData.Status::metric)
			.thenComparing(CatalogBrowseData.Status::method)
			.thenComparing(CatalogBrowseData.Status::status);

	private final EntityManager em;

	CatalogOverviewQueries(EntityManager em) {
		this.em = em;
	}

	/**
	 * computeIfAbsent keeps the first row seen for each schema to supply the schema-level columns,
	 * which are the same on every repeated row. lastChange is passed through unchanged.
	 */
	CatalogBrowseData.Overview read(UUID source, long revision, Long lastChange) {
		var groups = new HashMap<UUID, SchemaGroup>();
		var query = (Query) em.createNativeQuery(SQL, Tuple.class)
			.setParameter("source", source)
			.setParameter("rev", revision);
		@SuppressWarnings("unchecked")
		List<Tuple> rows = query.getResultList();
		for (var row : NativeRow.of(rows)) {
			var group = groups.computeIfAbsent(row.uuid("schema_id"), id -> new SchemaGroup(row));
			var metric = row.str("metric");
			// A null metric comes from a schema with no tallies; its group already exists, so the
			// schema still appears with empty lists.
			if (metric == null) {
				continue;
			}
			var status = new CatalogBrowseData.Status(metric, row.str("method"), row.str("status"),
					count(row, "status_tables"));
			if (metric.equals("ROW_COUNT")) {
				group.rows().add(status);
			}
			else {
				group.bytes().add(status);
			}
		}
		// Ordering by id after name keeps schemas with equal names in a fixed order.
		var schemas = groups.values()
			.stream()
			.map(SchemaGroup::summary)
			.sorted(Comparator.comparing((CatalogBrowseData.SchemaTotals s) -> s.schema().name())
				.thenComparing(s -> s.schema().id()))
			.toList();
		var totals = schemas.stream().map(CatalogBrowseData.SchemaTotals::totals).toList();
		// Overall counts are sums of the per-schema counts; with no schemas every count is zero
		// and both merged metrics have a null value.
		return new CatalogBrowseData.Overview(revision, lastChange, new CatalogBrowseData.Totals(
				totals.stream().mapToInt(CatalogBrowseData.Totals::tables).sum(),
				totals.stream().mapToInt(CatalogBrowseData.Totals::declaredLinks).sum(),
				totals.stream().mapToInt(CatalogBrowseData.Totals::inferredLinks).sum(),
				merge(totals.stream().map(CatalogBrowseData.Totals::rows).toList()),
				merge(totals.stream().map(CatalogBrowseData.Totals::bytes).toList())), schemas);
	}

	private record SchemaGroup(NativeRow row, List<CatalogBrowseData.Status> rows,
			List<CatalogBrowseData.Status> bytes) {

		SchemaGroup(NativeRow row) {
			this(row, new ArrayList<>(), new ArrayList<>());
		}

		CatalogBrowseData.SchemaTotals summary() {
			int tables = count(row, "tables");
			return new CatalogBrowseData.SchemaTotals(
					new CatalogBrowseData.Schema(row.uuid("schema_id"), row.str("schema_name")),
					new CatalogBrowseData.Totals(tables, count(row, "declared_links"),
							count(row, "inferred_links"), metric("row", tables,
									count(row, "row_estimated"), rows),
							metric("bytes", tables, 0, bytes)));
		}

		/**
		 * Unknown tables are derived as tables minus known, so 10 tables with 7 known row counts
		 * give 3 unknown. The byte metric passes 0 as estimated because the query tracks estimates
		 * only for row counts. The group's list is sorted in place before List.copyOf captures it.
		 */
		private CatalogBrowseData.Metric metric(String prefix, int tables, int estimated,
				List<CatalogBrowseData.Status> statuses) {
			int known = count(row, prefix + "_known");
			statuses.sort(STATUS_ORDER);
			return new CatalogBrowseData.Metric(CatalogMetricQueries.decimal(row.num(prefix + "_value")), known,
					tables - known, count(row, prefix + "_partial"), estimated, count(row, prefix + "_zero"),
					List.copyOf(statuses));
		}
	}

	/**
	 * The value stays null when no table has a known value, rather than becoming 0. Tallies with
	 * equal metric, method and status are combined: a DONE row-count tally of 3 tables in one
	 * schema and one of 2 tables with the same method in another become a single tally of 5,
	 * returned in STATUS_ORDER.
	 */
	private static CatalogBrowseData.Metric merge(List<CatalogBrowseData.Metric> metrics) {
		var total = BigDecimal.ZERO;
		var known = 0;
		var unknown = 0;
		var partial = 0;
		var estimated = 0;
		var zero = 0;
		var statuses = new TreeMap<CatalogBrowseData.Status, Integer>(STATUS_ORDER);
		for (var m : metrics) {
			if (m.knownValue() != null) {
				total = total.add(m.knownValue());
			}
			known += m.knownTables();
			unknown += m.unknownTables();
			partial += m.partialTables();
			estimated += m.estimatedTables();
			zero += m.zeroTables();
			m.statuses().forEach(s -> statuses.merge(s, s.tables(), Integer::sum));
		}
		return new CatalogBrowseData.Metric(known == 0 ? null : total, known, unknown, partial,
				estimated, zero,
				statuses.entrySet()
					.stream()
					.map(e -> new CatalogBrowseData.Status(e.getKey().metric(), e.getKey().method(),
							e.getKey().status(), e.getValue()))
					.toList());
	}

	/**
	 * Math.toIntExact throws ArithmeticException instead of wrapping when a count exceeds the int
	 * range.
	 */
	private static int count(NativeRow row, String column) {
		return Math.toIntExact(row.lng(column));
	}

}
