/*
 * Reads, in read-only transactions, the catalog data that relationship analysis needs for one
 * source: active tables of the listed kinds, their active columns, live primary, unique and
 * foreign key constraints, the latest row counts and the latest sampled column profiles. The
 * inputs method reads these in a fixed order because each later read is narrowed by what earlier
 * reads kept: scoped tables filter columns, tables and columns filter constraints, and counts and
 * profiles are trimmed to the kept tables and columns. Each part is timed as a
 * RELATIONSHIPS/READ_CATALOG metric step, and progress goes out through two callbacks. Smaller
 * public methods count in-scope active columns, read row counts for chosen tables and look up
 * object versions.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.StepKey;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class RelationshipStore {
    /**
     * Constraints in either of these states count as live; only the constraint queries use this
     * list, while tables and columns must be exactly ACTIVE.
     */
    private static final List<Lifecycle> LIVE = List.of(Lifecycle.ACTIVE, Lifecycle.NOT_OBSERVED);
    /**
     * Bound to :kinds in tablesQuery, so only tables whose tableKind is one of these two values
     * are read.
     */
    private static final List<String> TABLE_KINDS = List.of("TABLE", "PARTITIONED");
    /**
     * Sampled metrics fetched for profiles; Profile.read throws on any other metric name, so the
     * two must stay in step.
     */
    private static final List<String> PROFILE_METRICS = List.of("NULL_COUNT", "DISTINCT_COUNT", "MIN_LENGTH",
                                                               "MAX_LENGTH", "SHAPE_BUCKETS");
    private final EntityManager em;
    private final TransactionTemplate readTx;

    RelationshipStore(EntityManager em, PlatformTransactionManager transactions) {
        this.em = em;
        // activeColumns, inputs and the public rowCounts run in this read-only template; versions
        // runs in whatever transaction the caller has.
        this.readTx = new TransactionTemplate(transactions);
        this.readTx.setReadOnly(true);
    }

    public record TableRow(UUID id, String schema, String name, long version) {}
    public record ColumnRow(UUID id, UUID tableId, String name, int ordinal, String typeFamily, String nativeType,
                            Long charLength, Long byteLength, Integer precision, Integer scale, String nullable,
                            long version) {}
    public record MemberRow(UUID columnId, String referencedColumnName, UUID referencedColumnId) {}
    /**
     * members keep the stored member order; referencedSchema and referencedTable are used to scope
     * foreign keys.
     */
    public record ConstraintRow(UUID id, UUID tableId, String type, String origin, String naturalKey, String name,
                                Lifecycle lifecycle, long version, String referencedSchema, String referencedTable,
                                UUID referencedKeyId, List<MemberRow> members) {
        /**
         * A null or any other origin counts as not inferred.
         */
        public boolean inferred() { return "INFERRED".equals(origin); }
    }
    /**
     * inspectedRows and nullCount are always present because Profile.addTo skips columns lacking
     * them; the other boxed fields stay null when their metric is missing.
     */
    public record ColumnProfileRow(UUID columnId, UUID runId, long inspectedRows, Long nullCount, Long distinctCount,
                                   Integer minLength, Integer maxLength, Boolean uniqueInSample, Boolean numeric) {}
    public record Inputs(List<TableRow> tables, List<ColumnRow> columns, List<ConstraintRow> constraints,
                         Map<UUID, Long> rowCounts, Map<UUID, ColumnProfileRow> profiles) {}

    /**
     * Picks the cheapest query the scope allows: per-column names when any rule names a column,
     * one plain count when there are no rules, and per-table counts otherwise.
     */
    public long activeColumns(UUID source, ScanScope scope) {
        return readTx.execute(status -> {
        var from = " from DbColumn c join DbTable t on t.id = c.parentId join DbSchema s on s.id = t.parentId"
                + " where t.sourceId = :source and t.lifecycle = :active and s.lifecycle = :active"
                + " and t.tableKind in :kinds and c.lifecycle = :active";
        // A rule with a non-null column can include or exclude single columns, so table-level
        // counts would be wrong and every column name must be checked.
        var columnRules = Stream.concat(scope.inclusions().stream(), scope.exclusions().stream())
                .anyMatch(r -> r.column() != null);
        if (columnRules) {
            // The result stream is closed by try-with-resources so the underlying cursor is
            // released even when filtering throws.
            try (var rows = tablesQuery("select s.name, t.name, c.name" + from, Object[].class, source)
                    .getResultStream()) {
                return rows.filter(row -> scope.includesColumn((String) row[0], (String) row[1], (String) row[2]))
                        .count();
            }
        }
        // With no inclusions or exclusions every active column counts, so the database does the
        // whole count.
        if (scope.inclusions().isEmpty() && scope.exclusions().isEmpty())
            return tablesQuery("select count(c.id)" + from, Long.class, source).getSingleResult();
        // Only table-level rules: e.g. a.t1 with 3 columns and a.t2 with 5, with a.t2 excluded,
        // sums to 3.
        try (var rows = tablesQuery("select s.name, t.name, count(c.id)" + from + " group by s.name, t.name",
                Object[].class, source).getResultStream()) {
            return rows.filter(row -> scope.includesTable((String) row[0], (String) row[1]))
                    .mapToLong(row -> (Long) row[2]).sum();
        }
        });
    }

    /**
     * structureRead gets a running count of table, column and constraint rows; profilesRead gets
     * the number of profile rows read.
     */
    public Inputs inputs(UUID sourceId, ScanScope scope, LongConsumer structureRead, LongConsumer profilesRead) {
        return readTx.execute(status -> {
        // Both callbacks are reset to zero before any reading starts.
        structureRead.accept(0L);
        var tables = new ArrayList<TableRow>();
        var tableById = new HashMap<UUID, TableRow>();
        // All active tables of the source are read, and scope is applied in Java below.
        var found = catalogPart("tables", () -> tablesQuery(
                "select t.id, s.name, t.name, t.version from DbTable t join DbSchema s on s.id = t.parentId"
                        + " where t.sourceId = :source and t.lifecycle = :active and s.lifecycle = :active"
                        + " and t.tableKind in :kinds order by t.name", TableRow.class, sourceId).getResultList(),
            List::size);
        for (var table : found) {
            if (!scope.includesTable(table.schema(), table.name())) continue;
            tables.add(table);
            tableById.put(table.id(), table);
        }
        // The structure count starts from kept tables, not from all tables found.
        long rows = tables.size();
        structureRead.accept(rows);
        var columns = new ArrayList<ColumnRow>();
        var columnIds = new HashSet<UUID>();
        try (var timer = MetricScope.step(StepKey.of("RELATIONSHIPS", "READ_CATALOG")
                .part("columns"))) {
            try (var records = tablesQuery("select c.id, c.parentId, c.name, c.ordinalPosition, c.typeFamily,"
                    + " c.nativeType, c.charLength, c.byteLength, c.numericPrecision, c.numericScale,"
                    + " c.nullableState, c.version from DbColumn c join DbTable t on t.id = c.parentId"
                    + " join DbSchema s on s.id = t.parentId where t.sourceId = :source and t.lifecycle = :active"
                    + " and s.lifecycle = :active and t.tableKind in :kinds and c.lifecycle = :active"
                    + " order by c.parentId, c.ordinalPosition, c.name", ColumnRow.class, sourceId)
                    .getResultStream()) {
                var it = records.iterator();
                while (it.hasNext()) {
                    var column = it.next();
                    // table is null when scope dropped the column's table, which also drops the
                    // column.
                    var table = tableById.get(column.tableId());
                    if (table != null && scope.includesColumn(table.schema(), table.name(), column.name())) {
                        columns.add(column);
                        columnIds.add(column.id());
                    }
                    // Every column row read counts, kept or not, and progress is pushed every 256
                    // rows.
                    if (++rows % 256 == 0) structureRead.accept(rows);
                }
                // Items are the column rows read, which is rows minus the kept table count.
                timer.items(rows - tables.size());
            } catch (RuntimeException | Error e) {
                timer.failed();
                throw e;
            }
        }
        var constraints = catalogPart("constraints",
                () -> constraints(sourceId, scope, tableById.keySet(), columnIds), List::size);
        // Structure progress ends at tables plus column rows read plus kept constraints.
        structureRead.accept(rows + constraints.size());
        profilesRead.accept(0L);
        var counts = catalogPart("row-counts", () -> rowCounts(sourceId), Map::size);
        // Row counts are read for the whole source and then trimmed to the kept tables.
        counts.keySet().retainAll(tableById.keySet());
        // Profiles are limited to kept columns, with progress reported through profilesRead.
        var profiles = catalogPart("profiles", () -> profiles(sourceId, columnIds, profilesRead), Map::size);
        return new Inputs(tables, columns, constraints, counts, profiles);
        });
    }

    /**
     * Runs the read inside a metric step for the named part and records the result size as the
     * step's item count.
     */
    private static <T> T catalogPart(String part, Supplier<T> read, ToLongFunction<T> size) {
        return MetricScope.step(StepKey.of("RELATIONSHIPS", "READ_CATALOG")
                .part(part)).measure(timer -> {
            T result = read.get();
            timer.items(size.applyAsLong(result));
            return result;
        });
    }

    /**
     * Binds :source, :active and :kinds on every query, so each HQL passed here must use all
     * three; JPA rejects a parameter the query lacks.
     */
    private <T> TypedQuery<T> tablesQuery(String hql, Class<T> type, UUID source) {
        return em.createQuery(hql, type).setParameter("source", source)
                .setParameter("active", Lifecycle.ACTIVE).setParameter("kinds", TABLE_KINDS)
                .setHint("org.hibernate.fetchSize", 1000);
    }

    /**
     * Two passes over the same constraint filter: the first gathers members per constraint, the
     * second builds rows and drops those outside the kept tables, columns or scope.
     */
    private List<ConstraintRow> constraints(UUID source, ScanScope scope,
                                            Set<UUID> tables, Set<UUID> columns) {
        var where = " where k.sourceId = :source and k.lifecycle in :live and k.constraintType in ('PK', 'UK', 'FK')";
        var members = new HashMap<UUID, List<MemberRow>>();
        try (var records = em.createQuery("select k.id, m.columnId, m.referencedColumnName, m.referencedColumnId"
                + " from DbConstraint k join k.members m" + where + " order by k.id, index(m)",
                Object[].class).setParameter("source", source).setParameter("live", LIVE)
                .setHint("org.hibernate.fetchSize", 1000).getResultStream()) {
            // Members are appended in index(m) order, keyed by constraint id.
            records.forEach(m -> members.computeIfAbsent((UUID) m[0], id -> new ArrayList<>())
                    .add(new MemberRow((UUID) m[1], (String) m[2], (UUID) m[3])));
        }
        var result = new ArrayList<ConstraintRow>();
        try (var records = em.createQuery("select k.id, k.parentId, k.constraintType, k.origin, k.naturalKey,"
                + " k.name, k.lifecycle, k.version, k.referencedSchema, k.referencedTable, k.referencedKeyId"
                + " from DbConstraint k" + where, Object[].class).setParameter("source", source)
                .setParameter("live", LIVE).setHint("org.hibernate.fetchSize", 1000).getResultStream()) {
            records.forEach(k -> {
                // Constraints on tables dropped by scope are skipped.
                if (!tables.contains(k[1])) return;
                // Members are removed as used; a constraint with no members gets an empty list.
                var keyColumns = members.remove((UUID) k[0]); if (keyColumns == null) keyColumns = List.of();
                // A constraint is dropped if any member column, or any resolved referenced column,
                // is outside the kept columns.
                if (keyColumns.stream().anyMatch(m -> !columns.contains(m.columnId())
                        || m.referencedColumnId() != null && !columns.contains(m.referencedColumnId())))
                    return;
                // A foreign key is kept only when its referenced schema and table are both known
                // and in scope; e.g. one pointing at an excluded table is dropped.
                if ("FK".equals(k[2])
                        && (k[8] == null || k[9] == null || !scope.includesTable((String) k[8], (String) k[9])))
                    return;
                result.add(new ConstraintRow((UUID) k[0], (UUID) k[1], (String) k[2], (String) k[3],
                        (String) k[4], (String) k[5], (Lifecycle) k[6], (Long) k[7], (String) k[8],
                        (String) k[9], (UUID) k[10], List.copyOf(keyColumns)));
            });
        }
        return result;
    }

    private Map<UUID, Long> rowCounts(UUID sourceId) { return readRowCounts(sourceId, null); }

    /**
     * For each active table, takes the newest non-null ROW_COUNT, breaking ties on measured_at by
     * preferring EXACT. A null tableIds reads every table of the source.
     */
    private Map<UUID, Long> readRowCounts(UUID sourceId, Collection<UUID> tableIds) {
        var result = new HashMap<UUID, Long>();
        var query = em.createNativeQuery("""
                select x.object_id, x.value
                from (select m.object_id, m.value,
                             row_number() over (partition by m.object_id order by m.measured_at desc,
                                                case m.method when 'EXACT' then 0 else 1 end) as rn
                      from ind_measurement m join ind_db_object o on o.id = m.object_id
                      where o.source_id = :source and o.kind = 'TABLE' and o.lifecycle = 'ACTIVE'"""
                + (tableIds == null ? "" : " and o.id in (:tables)")
                + " and m.metric = 'ROW_COUNT' and m.value is not null) x where x.rn = 1", Tuple.class)
                .setParameter("source", sourceId);
        // The tables parameter exists only when the in clause was appended, so it is bound only
        // then.
        if (tableIds != null) query.setParameter("tables", tableIds);
        for (var row : tuples(query.getResultList())) {
            // The value goes through BigDecimal of its text so any numeric type converts;
            // longValue drops fractions, e.g. 1234.7 becomes 1234.
            result.put(row.uuid("object_id"), new BigDecimal(row.get("value").toString()).longValue());
        }
        return result;
    }

    /**
     * Row counts only for the given table ids, in a read-only transaction.
     */
    public Map<UUID, Long> rowCounts(UUID sourceId, Collection<UUID> tableIds) {
        return readTx.execute(status -> readRowCounts(sourceId, tableIds));
    }

    /**
     * For each active column, finds the run of its newest SAMPLE NULL_COUNT, then reads all
     * profile metrics from that run. Rows are ordered by column so each column's rows arrive
     * together.
     */
    private Map<UUID, ColumnProfileRow> profiles(UUID sourceId, Set<UUID> columns, LongConsumer progress) {
        var result = new HashMap<UUID, ColumnProfileRow>();
        // No kept columns means no query and no progress call.
        if (columns.isEmpty()) return result;
        NativeQuery<Object[]> query = ((Session) em.unwrap(Session.class)).createNativeQuery("""
                with latest as (
                  select x.object_id, x.run_id from (
                    select m.object_id, m.run_id,
                      row_number() over (partition by m.object_id
                        order by m.measured_at desc, m.run_id desc) as rn
                    from ind_measurement m join ind_db_object o on o.id = m.object_id
                    where o.source_id = :source and o.kind = 'COLUMN' and o.lifecycle = 'ACTIVE'
                      and m.metric = 'NULL_COUNT' and m.method = 'SAMPLE'
                  ) x where x.rn = 1
                )
                select m.object_id, m.run_id, m.metric, m.value, m.denominator,
                       d.v_unique_in_sample, d.v_numeric
                from ind_measurement m
                join latest l on l.object_id = m.object_id and l.run_id = m.run_id
                left join ind_v_detail d on d.id = m.detail_value_id
                where m.method = 'SAMPLE' and m.metric in (:metrics)
                order by m.object_id
                """, Object[].class).setParameter("source", sourceId).setParameterList("metrics", PROFILE_METRICS)
                .setFetchSize(1000);
        long rows = 0;
        try (var records = query.getResultStream()) {
            Profile profile = null;
            for (var it = records.iterator(); it.hasNext(); ) {
                var row = it.next();
                // Progress counts every row read, including rows for columns outside the kept set.
                if (++rows % 256 == 0) progress.accept(rows);
                var column = CatalogDialect.uuid(row[0]);
                if (!columns.contains(column)) continue;
                // A new column id closes the previous Profile; this relies on the order by
                // m.object_id.
                if (profile == null || !profile.column.equals(column)) {
                    if (profile != null) profile.addTo(result);
                    profile = new Profile(column, CatalogDialect.uuid(row[1]));
                }
                profile.read(row);
            }
            // The last column's profile is flushed after the loop.
            if (profile != null) profile.addTo(result);
        }
        // A final call reports the exact total, which the every-256 updates may miss.
        progress.accept(rows);
        return result;
    }

    /**
     * Collects one column's metric rows from a single run. Row layout: [2] metric, [3] value, [4]
     * denominator, [5] unique-in-sample flag, [6] numeric flag.
     */
    private static final class Profile {
        final UUID column, run;
        Long inspected, nulls, distinct;
        Integer minLength, maxLength;
        Boolean unique, numeric;

        Profile(UUID column, UUID run) {
            this.column = column;
            this.run = run;
        }

        void read(Object[] row) {
            var value = number(row[3]);
            switch ((String) row[2]) {
                case "NULL_COUNT" -> {
                    nulls = value;
                    // For NULL_COUNT the denominator is the number of rows inspected.
                    inspected = number(row[4]);
                }
                case "DISTINCT_COUNT" -> {
                    distinct = value;
                    unique = flag(row[5]);
                }
                case "MIN_LENGTH" -> minLength = length(value);
                case "MAX_LENGTH" -> maxLength = length(value);
                case "SHAPE_BUCKETS" -> numeric = flag(row[6]);
                default -> throw new IllegalArgumentException("Unexpected profile metric");
            }
        }

        void addTo(Map<UUID, ColumnProfileRow> result) {
            // A column without a null count or its denominator is left out of the result.
            if (nulls == null || inspected == null) return;
            result.put(column, new ColumnProfileRow(column, run, inspected, nulls, distinct,
                    minLength, maxLength, unique, numeric));
        }

        private static Long number(Object value) {
            return value == null ? null : ((Number) value).longValue();
        }

        private static Integer length(Long value) {
            // Lengths above int range are capped, e.g. 3000000000 becomes 2147483647.
            return value == null ? null : Math.toIntExact(Math.min(Integer.MAX_VALUE, value));
        }

        /**
         * Accepts either a Boolean or a number, where any non-zero number is true.
         */
        private static Boolean flag(Object value) {
            return switch (value) {
                case null -> null;
                case Boolean b -> b;
                case Number n -> n.intValue() != 0;
                default -> throw new IllegalStateException("Unexpected profile flag type");
            };
        }
    }

    /**
     * Maps each found id to its version. Ids not found are absent, and an empty input returns
     * early without a query.
     */
    public Map<UUID, Long> versions(Collection<UUID> ids) {
        var result = new HashMap<UUID, Long>();
        if (ids.isEmpty()) return result;
        for (var row : em.createQuery("select o.id, o.version from DbObject o where o.id in :ids",
                Object[].class).setParameter("ids", ids).getResultList()) {
            result.put((UUID) row[0], (Long) row[1]);
        }
        return result;
    }

    private static List<NativeRow> tuples(List<?> rows) { return NativeRow.of(rows); }
}
