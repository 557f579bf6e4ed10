/*
 * Reads the audited catalog of one source (schemas, tables, columns, constraints, indexes,
 * sequences and triggers) as it stood at one audit revision. Two query paths are used: Hibernate
 * Envers "entities at revision" projections through the private rows helpers, and native SQL over
 * the audit tables, which applies the same visibility test through ACTIVE_AT. Callers usually
 * resolve a revision with revision() first and then pass it, with the source id, to the other
 * readers. A revision of zero or less gives empty results from the Envers path. Id collections are
 * deduplicated and split by chunks so that no IN list holds more than CHUNK values.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.engine.HiddenSources;
import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.store.jpa.DbColumn;
import com.torneren.tdp.indexer.store.jpa.DbConstraint;
import com.torneren.tdp.indexer.store.jpa.DbIndex;
import com.torneren.tdp.indexer.store.jpa.DbObject;
import com.torneren.tdp.indexer.store.jpa.DbSchema;
import com.torneren.tdp.indexer.store.jpa.DbSequence;
import com.torneren.tdp.indexer.store.jpa.DbTable;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.criteria.AuditCriterion;
import org.hibernate.envers.query.projection.AuditProjection;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Reads catalog objects as they were at a given audit revision. */
@Component
@Transactional(readOnly = true)
class CatalogSnapshotReader {
    /**
     * Upper bound for the values in one IN list, and the JDBC fetch size for the streamed trigger
     * queries.
     */
    private static final int CHUNK = 500;
    private final EntityManager em;
    private final CatalogDialect dialect;

    CatalogSnapshotReader(EntityManager em, CatalogDialect dialect) {
        this.em = em;
        this.dialect = dialect;
    }

    /**
     * A null request means the newest revision. For example, with a newest id of 42, null gives
     * 42, 0 and 42 are accepted, and 50 or -1 throw StoreException.
     */
    long revision(Long requested) {
        var newest = em.createQuery("select max(r.id) from Revision r", Long.class).getSingleResult();
        // max() returns null when no revision exists yet, so an empty store has head 0 and only a
        // request of 0 or null passes.
        long head = newest == null ? 0 : newest;
        if (requested != null && (requested < 0 || requested > head)) {
            throw new StoreException("INVALID_REQUEST", "The catalog revision is outside the available range");
        }
        return requested == null ? head : requested;
    }

    /**
     * Finds the newest audit revision at or below the given one that touched any object of the
     * source, or null if there is none. The native result is cast through Number because the
     * driver chooses the concrete numeric type.
     */
    Long lastChange(UUID source, long revision) {
        var value = em.createNativeQuery("select max(rev) from ind_db_object_aud where source_id = :source and rev <= :rev")
                .setParameter("source", source).setParameter("rev", revision).getSingleResult();
        return value == null ? null : ((Number) value).longValue();
    }

    List<CatalogBrowseData.Schema> schemas(UUID source, long revision) {
        return schemas(source, revision, null);
    }

    /**
     * A null scope reads every active schema. The secondary sort on id keeps the order stable when
     * two schemas share a name.
     */
    private List<CatalogBrowseData.Schema> schemas(UUID source, long revision, AuditCriterion scope) {
        return rows(DbSchema.class, source, revision, scope, "id", "name").stream()
                .map(r -> new CatalogBrowseData.Schema((UUID) r[0], (String) r[1]))
                .sorted(Comparator.comparing(CatalogBrowseData.Schema::name).thenComparing(CatalogBrowseData.Schema::id)).toList();
    }

    List<CatalogBrowseData.Table> tables(UUID source, long revision, List<CatalogBrowseData.Schema> schemas) {
        // Tables whose parent schema is not in the given list are dropped by tables(rows,
        // schemas).
        return tables(tableRows(source, revision, null), schemas);
    }

    /** A table with its optional comment. */
    record TableHeader(CatalogBrowseData.Table table, String comment) {}

    /** Total number of matching tables plus one page of them. */
    record TableRows(int total, List<TableHeader> items) {}

    /** Pages tables sorted by schema, ascending, with comments. */
    TableRows tablePage(UUID source, long revision, String schema, String text, int limit, int offset) {
        // No id filter, comments included, default schema ascending order.
        return tablePage(source, revision, schema, text, limit, offset, List.of(), true);
    }

    /** Pages tables sorted by schema, ascending. */
    TableRows tablePage(UUID source, long revision, String schema, String text, int limit, int offset,
                        Collection<UUID> tableIds, boolean includeComments) {
        return tablePage(source, revision, schema, text, limit, offset, tableIds, includeComments,
                CatalogBrowseData.TableSort.SCHEMA, CatalogBrowseData.SortDirection.ASC);
    }

    /** Return one page of active tables filtered in SQL, sorted by schema, name, column count, rows or storage. */
    TableRows tablePage(UUID source, long revision, String schema, String text, int limit, int offset,
                        Collection<UUID> tableIds, boolean includeComments,
                        CatalogBrowseData.TableSort sort, CatalogBrowseData.SortDirection direction) {
        // '!' is the LIKE escape character, so it is doubled first; escaping it later would double
        // the escapes just added. Example: "a_b%" becomes "%a!_b!%%", so the underscore and
        // percent match only themselves.
        String pattern = text == null || text.isEmpty() ? null
                : "%" + text.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
        var t = "t";
        var s = "s";
        // Each candidate table is joined to its parent schema, and both must be visible at :rev.
        // The optional filters are appended only when given, which is why bindTablePage and the
        // tableIds binding set those parameters under the same conditions. The text filter matches
        // "schema.table" case-insensitively.
        var from = """
               from ind_db_object_aud t
               join ind_db_object_aud s on s.id = t.parent_id and s.source_id = t.source_id
               where t.source_id = :source and t.kind = 'TABLE' and s.kind = 'SCHEMA'
                 and %s and %s
            """.formatted(ACTIVE_AT.formatted(t), ACTIVE_AT.formatted(s))
                + (schema == null ? "" : " and s.name = :schema")
                + (tableIds.isEmpty() ? "" : " and t.id in (:tableIds)")
                + (pattern == null ? "" : " and lower(s.name || '.' || t.name) like lower(:pattern) escape '!'");
        // Opens the WITH list and ends in a comma, so the sort CTE and the page CTE can follow it.
        String candidates = "with catalog_tables as (select t.id, t.rev, s.id as schema_id, s.name as schema_name, t.name, t.version"
                + from
                + "), ";
        // COLUMNS counts the active columns of each candidate table. ROWS and STORAGE sum the
        // non-negative preferred metric values with choice 1 and status DONE or PARTIAL; ROWS
        // takes only ROW_COUNT and STORAGE takes every other metric. NAME and SCHEMA need no extra
        // CTE.
        String sortCte = switch (sort) {
            case COLUMNS -> "sort_values as (\n    select c.parent_id as object_id, count(*) as amount\n    from catalog_tables t join ind_db_object_aud c on c.parent_id = t.id\n    where c.source_id = :source and c.kind = 'COLUMN' and %s\n    group by c.parent_id\n),\n".formatted(ACTIVE_AT.formatted("c"));
            case ROWS, STORAGE -> CatalogMetricQueries.PREFERRED_CTES + """
                sort_values as (
                    select object_id, sum(value) as amount
                    from preferred
                    where choice = 1 and %s and %s
                    group by object_id
                ),
                """.formatted("status in ('DONE', 'PARTIAL') and value >= 0",
                    sort == CatalogBrowseData.TableSort.ROWS ? "metric = 'ROW_COUNT'" : "metric <> 'ROW_COUNT'");
            default -> "";
        };
        // Tables without a metric value get a null sort value and sort last.
        String sortValue = switch (sort) {
            // A table with no active columns has no sort_values row, and the coalesce makes it
            // sort as zero rather than last.
            case COLUMNS -> "coalesce(v.amount, 0)";
            case ROWS, STORAGE -> "v.amount";
            // NAME and SCHEMA sort on the dialect's binaryOrder form of the column, the same form
            // tableOrder uses for tie-breaking.
            case NAME -> dialect.binaryOrder("t.name");
            case SCHEMA -> dialect.binaryOrder("t.schema_name");
        };
        // count(*) over () is evaluated before offset and fetch, so every returned row carries the
        // full number of matches. The outer select joins the table audit row of the same rev to
        // get table_kind. When comments are requested it joins the object audit row again, reusing
        // the alias t in the outer scope, to read comment_text. The ordering is repeated outside
        // because the order inside the CTE is not kept through the joins.
        Query query = em.createNativeQuery(candidates + sortCte + " page as (select t.*, count(*) over () as total, " + sortValue
                        + " as sort_value from catalog_tables t"
                        + (sortCte.isEmpty() ? "" : " left join sort_values v on v.object_id = t.id")
                        + " order by " + tableOrder("t", "sort_value", direction)
                        + " offset :offset rows fetch next :limit rows only) "
                        + "select p.id, p.schema_id, p.schema_name, p.name, d.table_kind, p.version, p.total"
                        + (includeComments ? ", t.comment_text" : "")
                        + " from page p join ind_db_table_aud d on d.id = p.id and d.rev = p.rev"
                        + (includeComments ? " join ind_db_object_aud t on t.id = p.id and t.rev = p.rev" : "")
                        + " order by " + tableOrder("p", "p.sort_value", direction), Tuple.class);
        bindTablePage(query, source, revision, schema, pattern);
        if (!tableIds.isEmpty()) query.setParameter("tableIds", tableIds);
        // offset and limit are the last parameters and are bound on every call.
        List<NativeRow> rows = NativeRow.of(
                query.setParameter("offset", offset).setParameter("limit", limit).getResultList());
        if (!rows.isEmpty()) {
            List<TableHeader> tables = rows.stream()
                    .map(r -> new TableHeader(new CatalogBrowseData.Table(r.uuid("id"), r.uuid("schema_id"),
                            r.str("schema_name"), r.str("name"), apiKind(r.str("table_kind")), r.lng("version")),
                    includeComments ? r.str("comment_text") : null)).toList();
            // Math.toIntExact throws ArithmeticException if the total does not fit in an int.
            return new TableRows(Math.toIntExact(rows.getFirst().lng("total")), tables);
        }
        // An empty first page means there are no matches. An empty later page may only be past the
        // end, so the total is counted again from the same from clause. Example: with 30 matches
        // and offset 40 the page is empty and the count returns 30.
        if (offset == 0) return new TableRows(0, List.of());
        Query countQuery = em.createNativeQuery("select count(*)" + from);
        bindTablePage(countQuery, source, revision, schema, pattern);
        if (!tableIds.isEmpty()) countQuery.setParameter("tableIds", tableIds);
        return new TableRows(
                Math.toIntExact(((Number) countQuery.getSingleResult()).longValue()),
                List.of());
    }

    /**
     * Builds, for example, "p.sort_value DESC nulls last, <schema>, <name>, p.id". Ties fall back
     * to schema name, table name and id, so equal sort values still page in a fixed order, and
     * null metric values go last in both directions.
     */
    private String tableOrder(String prefix, String expression, CatalogBrowseData.SortDirection direction) {
        return expression + " " + direction + " nulls last, " + dialect.binaryOrder(prefix + ".schema_name")
                + ", " + dialect.binaryOrder(prefix + ".name") + ", " + prefix + ".id";
    }

    /**
     * Binds schema and pattern only when they are non-null, matching the clauses appended to the
     * from text.
     */
    private static void bindTablePage(Query query, UUID source, long revision, String schema, String pattern) {
        query.setParameter("source", source).setParameter("rev", revision);
        if (schema != null) query.setParameter("schema", schema);
        if (pattern != null) query.setParameter("pattern", pattern);
    }

    /**
     * Loads only the schemas that the selected tables point to. A table whose schema is not active
     * at the revision is then dropped by tables(rows, schemas).
     */
    List<CatalogBrowseData.Table> tablesById(UUID source, long revision, Set<UUID> ids) {
        List<Object[]> selected = tableRows(source, revision, AuditEntity.id().in(ids));
        // An empty match returns early and skips the schema query.
        if (selected.isEmpty()) return List.of();
        var schemaIds = new HashSet<UUID>();
        selected.forEach(row -> schemaIds.add((UUID) row[1]));
        return tables(selected, schemas(source, revision, AuditEntity.id().in(schemaIds)));
    }

    /** Look up tables by id in chunks. */
    List<CatalogBrowseData.Table> tablesForLinks(UUID source, long revision, Set<UUID> ids) {
        // Each chunk's result is sorted by tablesById, but the concatenation is ordered only
        // within each chunk.
        var result = new ArrayList<CatalogBrowseData.Table>();
        for (var part : chunks(ids)) {
            result.addAll(tablesById(source, revision, Set.copyOf(part)));
        }
        return result;
    }

    private List<Object[]> tableRows(UUID source, long revision, AuditCriterion scope) {
        // The projection order is fixed: id, parent schema id, name, kind, version. tables(rows,
        // schemas) reads them by these positions.
        return rows(DbTable.class, source, revision, scope, "id", "parentId", "name", "tableKind", "version");
    }

    private static List<CatalogBrowseData.Table> tables(List<Object[]> rows,
                                                       List<CatalogBrowseData.Schema> schemas) {
        // Maps schema id to name. A row whose parent id is missing from this map is filtered out,
        // and the rest are sorted by schema name, table name and id.
        var names = new HashMap<UUID, String>();
        schemas.forEach(s -> names.put(s.id(), s.name()));
        return rows.stream().filter(r -> names.containsKey((UUID) r[1]))
                .map(r -> new CatalogBrowseData.Table((UUID) r[0], (UUID) r[1], names.get(r[1]),
                        (String) r[2], apiKind((String) r[3]), ((Number) r[4]).longValue()))
                .sorted(Comparator.comparing(CatalogBrowseData.Table::schema)
                        .thenComparing(CatalogBrowseData.Table::name)
                        .thenComparing(CatalogBrowseData.Table::id)).toList();
    }

    /**
     * A foreign key as stored: its child table id plus the referenced schema and table names,
     * which are left unresolved.
     */
    record RawLink(UUID id, String name, UUID child, String schema, String table, String origin, long version) {}

    /** Returns one browse-page link slice without hydrating its endpoint objects. */
    CatalogBrowseData.Page<CatalogBrowseData.Link> linkPage(UUID source, long revision, boolean inferred,
                                                            int limit, int offset) {
        // Foreign-key constraints active at :rev whose child table is also active. When inferred
        // is false, only DECLARED origins are kept.
        String filtered = """
                from ind_db_object_aud k
                join ind_db_constraint_aud d on d.id = k.id and d.rev = k.rev
                join ind_db_object_aud child on child.id = k.parent_id
                    and child.source_id = :source and child.kind = 'TABLE' and %s
                where k.source_id = :source and k.kind = 'CONSTRAINT' and %s
                      and d.constraint_type = 'FK'%s
                """.formatted(ACTIVE_AT.formatted("child"), ACTIVE_AT.formatted("k"),
                inferred ? "" : " and d.origin = 'DECLARED'");
        // link_page pages the constraints by child table, name and id, with a window total.
        // members takes, for each constraint and position, the latest membership audit row at or
        // before :rev. owners keeps memberships that are not deletions and whose referenced column
        // is non-removed at :rev, then ranks them by position. The final select uses the owner
        // table of the lowest-position column as the target. Without an owner it falls back to the
        // active table named referenced_table under the active schema referenced_schema. Because
        // these are left joins, an unresolved link keeps a null target_id.
        String sql = """
                with link_page as (
                    select k.id, k.name, k.parent_id as child_id, k.version, d.origin,
                           d.referenced_schema, d.referenced_table, count(*) over () as total
                    %s
                    order by k.parent_id, %s, k.id
                    offset :offset rows fetch next :limit rows only
                ), members as (
                    select p.id, m.position, m.referenced_column_id, m.revtype,
                           row_number() over (
                               partition by p.id, m.position
                               order by m.rev desc, m.revtype
                           ) as member_rank
                    from link_page p
                    join ind_db_constraint_column_aud m on m.constraint_id = p.id
                    where m.rev <= :rev
                ), owners as (
                    select m.id, c.parent_id, row_number() over (
                        partition by m.id order by m.position
                    ) as owner_rank
                    from members m
                    join ind_db_object_aud c on c.id = m.referenced_column_id
                        and c.source_id = :source and c.kind = 'COLUMN'
                        and c.lifecycle <> 'REMOVED' and c.revtype <> 2
                        and c.rev <= :rev and (c.revend > :rev or c.revend is null)
                    where m.member_rank = 1 and m.revtype <> 2
                )
                select p.id, p.name, p.child_id, target.id as target_id, p.origin, p.version, p.total
                from link_page p
                left join owners o on o.id = p.id and o.owner_rank = 1
                left join ind_db_object_aud s on o.id is null and s.source_id = :source
                    and s.kind = 'SCHEMA' and s.name = p.referenced_schema and %s
                left join ind_db_object_aud target on target.source_id = :source
                    and target.kind = 'TABLE' and %s
                    and (target.id = o.parent_id
                        or (o.id is null and target.parent_id = s.id
                            and target.name = p.referenced_table))
                order by p.child_id, %s, p.id
                """.formatted(filtered, dialect.binaryOrder("k.name"), ACTIVE_AT.formatted("s"),
                ACTIVE_AT.formatted("target"), dialect.binaryOrder("p.name"));
        var rows = NativeRow.of(em.createNativeQuery(sql, Tuple.class)
                .setParameter("source", source).setParameter("rev", revision)
                .setParameter("offset", offset).setParameter("limit", limit).getResultList());
        // The total uses the same rule as tablePage: the window total when rows exist, zero for an
        // empty first page, and a recount for an empty later page.
        int total = rows.isEmpty()
                ? offset == 0 ? 0 : Math.toIntExact(((Number) em.createNativeQuery("select count(*) " + filtered)
                .setParameter("source", source).setParameter("rev", revision).getSingleResult()).longValue())
                : Math.toIntExact(rows.getFirst().lng("total"));
        var items = rows.stream()
                .map(r -> new CatalogBrowseData.Link(r.uuid("id"), r.str("name"), r.uuid("child_id"),
                        r.uuid("target_id"), r.str("origin"), r.lng("version"))).toList();
        // The next offset is given only while items remain. Example: offset 50, 20 items, total
        // 100 gives 70; with total 70 it gives null.
        int end = offset + items.size();
        return new CatalogBrowseData.Page<>(revision, lastChange(source, revision), total,
                end < total ? end : null, items);
    }

    /**
     * Reads every active foreign key through Envers, because rows applies the active-only default
     * to constraints.
     */
    List<RawLink> links(UUID source, long revision) {
        return rows(DbConstraint.class, source, revision, AuditEntity.property("constraintType").eq("FK"),
                "id", "name", "parentId", "referencedSchema", "referencedTable", "origin", "version").stream()
                .map(r -> new RawLink((UUID) r[0], (String) r[1], (UUID) r[2], (String) r[3],
                        (String) r[4], (String) r[5], ((Number) r[6]).longValue())).toList();
    }

    Map<UUID, String> comments(UUID source, long revision, Collection<UUID> ids) {
        return comments(DbTable.class, source, revision, ids);
    }

    /**
     * Ids that are absent or filtered by lifecycle are left out of the map. Objects with no
     * comment are mapped to null. Columns count when not removed; other types must be active.
     */
    Map<UUID, String> comments(Class<? extends DbObject> type, UUID source, long revision,
                               Collection<UUID> ids) {
        var result = new HashMap<UUID, String>();
        for (var part : chunks(ids)) {
            for (var row : rows(type, source, revision, AuditEntity.id().in(part), "id", "comment")) {
                result.put((UUID) row[0], (String) row[1]);
            }
        }
        return result;
    }

    /** A constraint, index or sequence row at a revision. */
    record RawObject(UUID id, UUID parent, String name, String type, String origin, Boolean unique,
                     String referencedSchema, String referencedTable, long version) {}

    /**
     * Constraints carry no unique flag, so that slot is null.
     */
    List<RawObject> constraints(UUID source, long revision) {
        return rows(DbConstraint.class, source, revision, null, "id", "parentId", "name",
                "constraintType", "origin", "referencedSchema", "referencedTable", "version").stream()
                .map(r -> new RawObject((UUID) r[0], (UUID) r[1], (String) r[2], (String) r[3], (String) r[4],
                        null, (String) r[5], (String) r[6], ((Number) r[7]).longValue())).toList();
    }

    /**
     * Indexes are typed "INDEX" and carry only the unique flag; the constraint-only fields are
     * null.
     */
    List<RawObject> indexes(UUID source, long revision) {
        return rows(DbIndex.class, source, revision, null, "id", "parentId", "name", "unique", "version").stream()
                .map(r -> new RawObject((UUID) r[0], (UUID) r[1], (String) r[2], "INDEX",
                        null, (Boolean) r[3], null, null, ((Number) r[4]).longValue())).toList();
    }

    /**
     * Sequences are typed "SEQUENCE", and every optional field is null.
     */
    List<RawObject> sequences(UUID source, long revision) {
        return rows(DbSequence.class, source, revision, null, "id", "parentId", "name", "version").stream()
                .map(r -> new RawObject((UUID) r[0], (UUID) r[1], (String) r[2], "SEQUENCE",
                        null, null, null, null, ((Number) r[3]).longValue())).toList();
    }

    /**
     * A column whose values are supplied by the sequence with the given id.
     */
    record FedColumn(UUID sequence, UUID column, UUID table, String name, int position) {}

    /**
     * Only columns with a non-null sequenceId are read, and any non-removed lifecycle counts.
     */
    List<FedColumn> fedColumns(UUID source, long revision) {
        return rows(DbColumn.class, source, revision, AuditEntity.property("sequenceId").isNotNull(),
                "sequenceId", "id", "parentId", "name", "ordinalPosition").stream()
                .map(r -> new FedColumn((UUID) r[0], (UUID) r[1], (UUID) r[2], (String) r[3],
                        ((Number) r[4]).intValue())).toList();
    }

    /**
     * Names of non-removed columns by id, read in chunks; unknown ids are omitted.
     */
    Map<UUID, String> columnNames(UUID source, long revision, Collection<UUID> ids) {
        var result = new HashMap<UUID, String>();
        for (var part : chunks(ids)) {
            for (var row : rows(DbColumn.class, source, revision, AuditEntity.id().in(part),
                    "id", "name")) {
                result.put((UUID) row[0], (String) row[1]);
            }
        }
        return result;
    }

    Map<UUID, String> checkExpressions(UUID source, long revision, Collection<UUID> ids) {
        return expressions(DbConstraint.class, source, revision, ids, "checkExpr");
    }

    Map<UUID, String> indexPredicates(UUID source, long revision, Collection<UUID> ids) {
        return expressions(DbIndex.class, source, revision, ids, "predicate");
    }

    /**
     * Reads one expression field by id for the given type. The lifecycle rule follows the default
     * in rows.
     */
    private Map<UUID, String> expressions(Class<? extends DbObject> type, UUID source, long revision,
                                          Collection<UUID> ids, String field) {
        var result = new HashMap<UUID, String>();
        for (var part : chunks(ids)) {
            for (var row : rows(type, source, revision, AuditEntity.id().in(part), "id", field)) {
                result.put((UUID) row[0], (String) row[1]);
            }
        }
        return result;
    }

    /** Return, in chunks, the ids of non-removed triggers that write to one of the destinations. */
    List<List<UUID>> triggerCandidates(UUID source, long revision,
                                       List<HiddenSources.TableRef> destinations) {
        // Unwraps to a Hibernate Session to get setFetchSize and a streamed result. The join keeps
        // triggers non-removed at :rev and write rows at or before :rev. Destinations are matched
        // in Java, and collecting into a set drops trigger ids that appear on several write rows
        // before the ids are chunked.
        var query = em.unwrap(Session.class)
                .createNativeQuery("""
                        select w.trigger_id, w.write_schema, w.write_table
                        from ind_db_object_aud t
                        join ind_db_trigger_write_aud w on w.trigger_id = t.id
                        where t.source_id = :source and t.kind = 'TRIGGER'
                            and t.lifecycle <> 'REMOVED' and t.revtype <> 2
                            and t.rev <= :rev and (t.revend > :rev or t.revend is null) and w.rev <= :rev
                        """, Object[].class)
                .setParameter("source", source).setParameter("rev", revision).setFetchSize(CHUNK);
        // The try-with-resources block closes the stream, which releases the underlying cursor.
        try (var rows = query.getResultStream()) {
            return chunks(rows.filter(r -> destination(destinations, (String) r[1], (String) r[2]))
                    .map(r -> CatalogDialect.uuid(r[0])).collect(Collectors.toSet()));
        }
    }

    /** Return non-removed tables whose schema and name match one of the destinations. */
    List<HiddenSources.TableRef> triggerTableNames(UUID source, long revision,
                                                   List<HiddenSources.TableRef> destinations) {
        // Same streaming pattern for tables and their schemas, both non-removed at :rev. Only rows
        // whose names match a destination are returned.
        var query = em.unwrap(Session.class)
                .createNativeQuery("""
                        select t.id, s.name, t.name
                        from ind_db_object_aud t
                        join ind_db_object_aud s on s.id = t.parent_id
                            and s.source_id = :source and s.kind = 'SCHEMA'
                            and s.lifecycle <> 'REMOVED' and s.revtype <> 2
                            and s.rev <= :rev and (s.revend > :rev or s.revend is null)
                        where t.source_id = :source and t.kind = 'TABLE'
                            and t.lifecycle <> 'REMOVED' and t.revtype <> 2
                            and t.rev <= :rev and (t.revend > :rev or t.revend is null)
                        """, Object[].class)
                .setParameter("source", source).setParameter("rev", revision).setFetchSize(CHUNK);
        try (var rows = query.getResultStream()) {
            return rows.filter(r -> destination(destinations, (String) r[1], (String) r[2]))
                    .map(r -> new HiddenSources.TableRef(CatalogDialect.uuid(r[0]), (String) r[1], (String) r[2])).toList();
        }
    }

    /**
     * Compares schema and table names case-insensitively, scanning every destination for each row.
     */
    private static boolean destination(List<HiddenSources.TableRef> destinations, String schema, String table) {
        return destinations.stream().anyMatch(ref -> ref.schema().equalsIgnoreCase(schema)
                && ref.name().equalsIgnoreCase(table));
    }

    Map<UUID, UUID> columnOwners(UUID source, long revision, Collection<UUID> ids) {
        // Columns that are not removed, whatever their other lifecycle states.
        return columnOwners(source, revision, ids, false);
    }

    /** Map active columns to their owning tables. */
    Map<UUID, UUID> activeColumnOwners(UUID source, long revision, Collection<UUID> ids) {
        // Only columns whose lifecycle is ACTIVE.
        return columnOwners(source, revision, ids, true);
    }

    /**
     * Passing activeOnly explicitly bypasses the column default in the shorter rows overload.
     */
    private Map<UUID, UUID> columnOwners(UUID source, long revision, Collection<UUID> ids,
                                         boolean activeOnly) {
        var result = new HashMap<UUID, UUID>();
        for (var part : chunks(ids)) {
            for (var row : rows(DbColumn.class, source, revision, AuditEntity.id().in(part),
                    activeOnly, "id", "parentId")) result.put((UUID) row[0], (UUID) row[1]);
        }
        return result;
    }

    /** Return active column counts per table. */
    Map<UUID, Integer> columnCounts(UUID source, long revision, Collection<UUID> tableIds) {
        // A table with no active columns gets no entry rather than zero.
        var result = new HashMap<UUID, Integer>();
        for (var part : chunks(tableIds)) {
            Query query = em.createNativeQuery("""
                            select parent_id, count(*) as amount
                            from ind_db_object_aud
                            where source_id = :source and kind = 'COLUMN'
                              and lifecycle = 'ACTIVE' and revtype <> 2
                                and rev <= :rev and (revend > :rev or revend is null)
                                and parent_id in (:ids)
                            group by parent_id
                            """, Tuple.class)
                    .setParameter("source", source).setParameter("rev", revision).setParameter("ids", part);
            for (var row : NativeRow.of(query.getResultList())) {
                result.put(row.uuid("parent_id"), Math.toIntExact(row.lng("amount")));
            }
        }
        return result;
    }

    record RawColumn(UUID id, UUID table, String name, int position) {}

    /** Read the columns of the given tables; a null table filter reads all columns. */
    List<RawColumn> columns(UUID source, long revision, Collection<UUID> tables) {
        // A null filter becomes a single null part, which runs one unscoped query. An empty
        // collection yields no chunks and so an empty list.
        var result = new ArrayList<RawColumn>();
        for (var part : tables == null ? Collections.<List<UUID>>singletonList(null) : chunks(tables)) {
            for (var row : rows(DbColumn.class, source, revision,
                    part == null ? null : AuditEntity.property("parentId").in(part),
                    "id", "parentId", "name", "ordinalPosition")) {
                result.add(new RawColumn((UUID) row[0], (UUID) row[1], (String) row[2],
                        ((Number) row[3]).intValue()));
            }
        }
        return result;
    }

    /** Return comments of objects of one kind whose lowercased text contains the needle. */
    Map<UUID, String> commentsContaining(String kind, UUID source, long revision, String needle,
                                         Collection<UUID> tableScope) {
        var result = new HashMap<UUID, String>();
        // Returns empty at revision zero or less, matching the Envers path.
        if (revision <= 0) return result;
        // Columns count unless removed; other kinds must be active.
        String active = kind.equals("COLUMN")
                ? "lifecycle <> 'REMOVED'" : "lifecycle = 'ACTIVE'";
        // A null scope runs one query over all parents; an empty scope runs none.
        for (var part : tableScope == null ? Collections.<List<UUID>>singletonList(null)
                : chunks(tableScope)) {
            // The needle is wrapped in '%' but neither escaped nor lowercased here, so callers
            // must pass it in lowercase to match the lowered comment, and any '%' or '_' in it act
            // as wildcards. The parent filter is appended only for a scoped part.
            Query query = em.createNativeQuery("""
                            select id, comment_text from ind_db_object_aud
                            where source_id = :source and kind = :kind and %s
                              and revtype <> 2
                              and rev <= :rev and (revend > :rev or revend is null)
                              and comment_text is not null
                              and lower(comment_text) like :pattern
                            """.formatted(active) + (part == null ? "" : " and parent_id in (:parents)"),
                    Tuple.class).setParameter("source", source).setParameter("kind", kind)
                    .setParameter("rev", revision).setParameter("pattern", "%" + needle + "%");
            if (part != null) query.setParameter("parents", part);
            for (var row : NativeRow.of(query.getResultList())) {
                result.put(row.uuid("id"), row.str("comment_text"));
            }
        }
        return result;
    }

    /** Compact column metadata at one catalog revision. */
    record ColumnDetail(UUID id, String nativeType, String typeFamily, String nullable, String comment, long version) {}

    /** Read column details for the given column ids. */
    Map<UUID, ColumnDetail> columnDetails(UUID source, long revision, Collection<UUID> ids) {
        // Ids that are not found or are removed are missing from the result map.
        var result = new HashMap<UUID, ColumnDetail>();
        for (var part : chunks(ids)) {
            for (var row : rows(DbColumn.class, source, revision, AuditEntity.id().in(part),
                    "id", "nativeType", "typeFamily", "nullableState", "comment", "version")) {
                result.put((UUID) row[0], new ColumnDetail((UUID) row[0], (String) row[1], (String) row[2],
                        (String) row[3], (String) row[4], ((Number) row[5]).longValue()));
            }
        }
        return result;
    }

    /** A schema and table name pair. */
    record TableName(String schema, String table) {}

    /** Resolve non-removed table ids by schema and table name, querying the names in chunks. */
    Map<TableName, UUID> referenceTables(UUID source, long revision, Set<TableName> requested) {
        // Loads the names of all non-removed schemas once, then reads tables by name in chunks.
        // Only pairs that equal a requested TableName exactly, with case-sensitive matching, are
        // kept. Example: with (sales, orders) requested, orders under schema sales is kept and
        // orders under hr is dropped. If two rows give the same pair, the later one wins.
        if (requested.isEmpty()) return Map.of();
        var schemas = new HashMap<UUID, String>();
        for (var row : rows(DbSchema.class, source, revision, null, false, "id", "name")) {
            schemas.put((UUID) row[0], (String) row[1]);
        }
        // Null table names cannot match any row and are dropped. The copy into an ArrayList allows
        // subList slicing.
        var names = new ArrayList<>(requested.stream().map(TableName::table).filter(Objects::nonNull).distinct().toList());
        var result = new HashMap<TableName, UUID>();
        for (int at = 0; at < names.size(); at += CHUNK) {
            var query = AuditEntity.property("name").in(names.subList(at, Math.min(names.size(), at + CHUNK)));
            for (var row : rows(DbTable.class, source, revision, query, false,
                    "id", "parentId", "name")) {
                var name = new TableName(schemas.get(row[1]), (String) row[2]);
                if (requested.contains(name)) result.put(name, (UUID) row[0]);
            }
        }
        return result;
    }

    /**
     * Constraints, indexes, tables and schemas must be ACTIVE. Columns pass with any lifecycle
     * except REMOVED.
     */
    private List<Object[]> rows(Class<? extends DbObject> type, UUID source, long revision,
                                AuditCriterion predicate, String... fields) {
        return rows(type, source, revision, predicate,
                type != DbColumn.class, fields);
    }

    /** Project fields of an audited type at a revision, limited to active or to non-removed objects. */
    private List<Object[]> rows(Class<? extends DbObject> type, UUID source, long revision,
                                AuditCriterion predicate, boolean activeOnly, String... fields) {
        // Revision 0 is what revision() returns for an empty store, so it returns an empty list
        // before building any query.
        if (revision <= 0) return List.of();
        // Envers returns each entity's state as of the revision, further limited to the source and
        // the lifecycle rule.
        var query = AuditReaderFactory.get(em).createQuery().forEntitiesAtRevision(type, revision)
                .add(AuditEntity.property("sourceId").eq(source))
                .add(activeOnly ? AuditEntity.property("lifecycle").eq(Lifecycle.ACTIVE)
                        : AuditEntity.property("lifecycle").ne(Lifecycle.REMOVED));
        if (predicate != null) query.add(predicate);
        for (String field : fields) {
            // The identifier needs AuditEntity.id() because it is not an ordinary property.
            // Projections are added in field order, so row[i] matches fields[i].
            query.addProjection(field.equals("id")
                    ? (AuditProjection) AuditEntity.id()
                    : AuditEntity.property(field));
        }
        return query.getResultList();
    }

    /**
     * The LinkedHashSet drops duplicates and keeps first-seen order. The chunks are subList views
     * of that copy. Example: 1,201 distinct ids give chunks of 500, 500 and 201; an empty input
     * gives no chunks, so the callers' loops run no queries.
     */
    private static List<List<UUID>> chunks(Collection<UUID> ids) {
        var all = new ArrayList<>(new LinkedHashSet<>(ids));
        var result = new ArrayList<List<UUID>>();
        for (int at = 0; at < all.size(); at += CHUNK) {
            result.add(all.subList(at, Math.min(all.size(), at + CHUNK)));
        }
        return result;
    }

    private static String apiKind(String physicalKind) {
        // VIEW and MVIEW pass through unchanged; every other non-null physical kind is reported as
        // TABLE.
        return Set.of("VIEW", "MVIEW").contains(physicalKind) ? physicalKind : "TABLE";
    }

    /**
     * The pattern %1$s repeats one alias throughout. A row is visible at :rev when it is ACTIVE,
     * is not a delete audit row (revtype 2), starts at or before :rev, and ends after :rev or not
     * at all. For example, formatted("s") yields "s.lifecycle = 'ACTIVE' and s.revtype <> 2 and
     * ...", and the query must bind :rev.
     */
    static final String ACTIVE_AT = "%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev and (%1$s.revend > :rev or %1$s.revend is null)";
}
