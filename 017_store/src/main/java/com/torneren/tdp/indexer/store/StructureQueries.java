/*
 * Reads one source's catalog as it stood at a chosen revision and turns the audited schema, table,
 * column, constraint, index, sequence and trigger entities into immutable row records. Every
 * public entry point funnels into read, passing a revision or the newest one, an optional
 * schema-name filter, an optional table-id set, an optional set of reviewed columns, and whether
 * indexes, sequences, trigger rows and column extras are loaded. read loads entities through
 * Envers queries and native SQL over the audit tables, links foreign keys to their referenced
 * tables through CatalogSnapshotReader, computes hidden sources, and then narrows the result.
 * Member lists come from membersAt, which keeps the newest live audit row per position.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.indexer.engine.HiddenSources;
import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.engine.TriggerDefinition;
import com.torneren.tdp.indexer.spi.model.TriggerWrite;
import com.torneren.tdp.indexer.store.jpa.DbConstraint;
import com.torneren.tdp.indexer.store.jpa.DbIndex;
import com.torneren.tdp.indexer.store.jpa.DbObject;
import com.torneren.tdp.indexer.store.jpa.DbSchema;
import com.torneren.tdp.indexer.store.jpa.DbSequence;
import com.torneren.tdp.indexer.store.jpa.DbTable;
import com.torneren.tdp.indexer.store.jpa.DbTrigger;
import com.torneren.tdp.indexer.store.jpa.LogicalTypeConverter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.Tuple;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.query.NativeQuery;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Materializes one structure from exact catalog transitions. */
@Service
@Transactional(readOnly = true)
public class StructureQueries {

    /**
     * Largest number of ids bound into one IN list, and the JDBC fetch size for streamed column
     * rows; for example 2,500 foreign-key ids are loaded as slices 0–999, 1000–1999 and 2000–2499.
     */
    private static final int CHUNK = 1_000;
    /**
     * Null names sort first instead of throwing, which matters for tables or sequences whose
     * parent schema id has no entry in the schema-name map.
     */
    private static final Comparator<String> NAMES = Comparator.nullsFirst(Comparator.naturalOrder());

    /**
     * The first %s takes an active-row predicate for alias k and the second an optional origin
     * filter. The CTE collects every constraint whose column history at or before rev mentions one
     * of the ids, either as source or as referenced column, and union removes duplicates. Joining
     * the constraint detail on the same rev as k reads the detail row written in that audit
     * revision.
     */
    private static final String COLUMN_FOREIGN_KEYS = """
        with touched as (
            select constraint_id from ind_db_constraint_column_aud
            where rev <= :rev and column_id in (:ids)
            union
            select constraint_id from ind_db_constraint_column_aud
            where rev <= :rev and referenced_column_id in (:ids)
        )
        select k.id
        from touched
        join ind_db_object_aud k on k.id = touched.constraint_id
        join ind_db_constraint_aud d on d.id = k.id and d.rev = k.rev
        where k.source_id = :source and k.kind = 'CONSTRAINT' and %s
          and d.constraint_type = 'FK'%s
        order by k.id
        """;

    private final EntityManager em;
    /**
     * Supplies column owners, tables looked up by name, and trigger candidates, which read merges
     * into the entities it loads itself.
     */
    private final CatalogSnapshotReader snapshots;

    StructureQueries(EntityManager em, CatalogSnapshotReader snapshots) {
        this.em = em;
        this.snapshots = snapshots;
    }

    /** The schema-first structure response. */
    public record Structure(
        long revision,
        Long lastChange,
        List<SchemaRow> schemas,
        List<TableRow> tables,
        List<ColumnRow> columns,
        List<ConstraintRow> constraints,
        List<IndexRow> indexes,
        List<SequenceRow> sequences,
        List<TriggerRow> triggers,
        Map<UUID, List<HiddenSources.Source>> hiddenSources
    ) {
        /**
         * Only triggers and hiddenSources are normalized: a null becomes an empty immutable value,
         * otherwise an unmodifiable copy is kept, which rejects null elements, keys or values. The
         * other lists are stored exactly as passed.
         */
        public Structure {
            triggers = triggers == null ? List.of() : List.copyOf(triggers);
            hiddenSources = hiddenSources == null ? Map.of() : Map.copyOf(hiddenSources);
        }

        /** A structure without triggers or hidden sources. */
        public Structure(
            long revision,
            Long lastChange,
            List<SchemaRow> schemas,
            List<TableRow> tables,
            List<ColumnRow> columns,
            List<ConstraintRow> constraints,
            List<IndexRow> indexes,
            List<SequenceRow> sequences
        ) {
            // Delegates with an empty trigger list and an empty hidden-source map, so callers
            // never see null for either.
            this(
                revision,
                lastChange,
                schemas,
                tables,
                columns,
                constraints,
                indexes,
                sequences,
                List.of(),
                Map.of());
        }

        /** Evidence-separated hidden-table sources for one column. */
        public List<HiddenSources.Source> hiddenSources(UUID columnId) {
            // A column with no recorded source yields an empty list, not null.
            return hiddenSources.getOrDefault(columnId, List.of());
        }
    }

    public record SchemaRow(UUID id, String name, String lifecycle, long version) {}

    public record TableRow(
        UUID id, UUID schemaId, String schema, String name, String kind, String tableKind,
        String lifecycle, long version, String comment
    ) {}

    /**
     * position is the stored ordinal position; extras stays empty unless read loaded extensions,
     * and lifecycle is the enum constant name.
     */
    public record ColumnRow(
        UUID id, UUID tableId, String name, int position, String nativeType, String typeFamily,
        Long charLength, Long byteLength, String lengthSemantics, String charset,
        String collationName, Integer precision, Integer scale, String nullable, String defaultExpr,
        String generatedExpr, boolean identity, Generation identityGeneration, UUID sequenceId,
        String sequenceSchema, String sequenceName, boolean hidden, Map<String, String> extras,
        String lifecycle, long version, String comment, ValueType valueType, LogicalType logicalType
    ) {}

    public record ConstraintRow(
        UUID id, UUID tableId, String name, String type, String origin, boolean enforced,
        boolean validated, boolean deferrable, String onDelete, String onUpdate,
        String checkExpr, Boolean checkExprComplete, String referencedSchema, String referencedTable,
        UUID referencedTableId, UUID referencedKeyId, List<ConstraintMember> members,
        String lifecycle, long version, Map<String, String> extras
    ) {}

    /**
     * position is the stored position plus one, as computed by position(NativeRow).
     */
    public record ConstraintMember(
        int position, UUID columnId, UUID referencedColumnId, String referencedColumnName
    ) {}

    public record IndexRow(
        UUID id, UUID tableId, String name, boolean unique, boolean valid, String method,
        String predicate, UUID backingConstraintId, List<IndexMember> parts, String lifecycle,
        long version, Map<String, String> extras
    ) {}

    public record IndexMember(
        int position, UUID columnId, String expression, String sortOrder,
        Integer prefixLength, boolean included
    ) {}

    public record SequenceRow(
        UUID id, UUID schemaId, String schema, String name, String dataType, BigInteger startValue,
        BigInteger incrementBy, BigInteger minValue, BigInteger maxValue, boolean cycle,
        Long cacheSize, String lifecycle, long version
    ) {}

    public record TriggerRow(
        UUID id, UUID tableId, String name, String timing, List<String> events, boolean rowLevel,
        boolean enabled, boolean writesComplete, List<TriggerWrite> writes, String lifecycle,
        long version, Map<String, String> extras
    ) {}

    /**
     * max over an empty revision table returns null, which becomes 0; read treats revision 0 as an
     * empty catalog.
     */
    public long newestRevision() {
        Long value = em.createQuery("select max(r.id) from Revision r", Long.class)
            .getSingleResult();
        return value == null ? 0 : value;
    }

    public Long lastChange(UUID sourceId) {
        // Measured up to the newest revision, so this is the latest audit revision that touched
        // any object of the source, or null if none did.
        return lastChange(sourceId, newestRevision());
    }

    /** Materializes the structure at a revision, optionally limited to the named schemas. */
    public Structure structure(UUID sourceId, Long revision, Collection<String> schemas) {
        // The only entry point that applies a schema-name filter; table scope stays null and
        // extensions are loaded.
        return read(sourceId, revision, schemas, null, null, true);
    }

    /** Reads only the complete metadata needed to review current structure. */
    public Structure review(UUID sourceId) {
        // Without extensions, indexes, sequences, trigger rows and column extras come back empty,
        // while constraints and hidden sources are still computed.
        return read(sourceId, null, null, null, null, false);
    }

    /** Reads only the complete metadata needed to review one exact revision. */
    public Structure review(UUID sourceId, long revision) {
        return read(sourceId, revision, null, null, null, false);
    }

    /** Loads a lifecycle-neutral dependency neighborhood for one column delta. */
    public Structure reviewColumns(UUID sourceId, Set<UUID> columnIds) {
        return reviewColumns(sourceId, newestRevision(), columnIds);
    }

    /** Loads a revisioned lifecycle-neutral relational neighborhood for one column delta. */
    public Structure reviewColumns(UUID sourceId, long revision, Set<UUID> columnIds) {
        // Only the owners of columns still active at the revision become the table scope;
        // Set.copyOf collapses several columns of one table to one id. If none are active the set
        // is empty and read returns an empty structure.
        Set<UUID> tableIds = Set.copyOf(snapshots
            .activeColumnOwners(sourceId, revision, columnIds).values());
        return read(sourceId, revision, null, tableIds, columnIds, false);
    }

    /** Materializes the selected tables and every contained object at one revision. */
    public Structure tables(UUID sourceId, Long revision, List<UUID> tableIds) {
        // Rejects a null or empty list, more than 100 ids, null ids and duplicates; for example
        // [a, a] fails because the HashSet holds 1 id against a list size of 2. The null check
        // runs first, so HashSet never sees a null.
        if (tableIds == null || tableIds.isEmpty() || tableIds.size() > 100
            || tableIds.stream().anyMatch(Objects::isNull)
            || new HashSet<>(tableIds).size() != tableIds.size()) {
            throw new StoreException("INVALID_REQUEST", "Choose 1 to 100 distinct table IDs");
        }
        // After validation Set.copyOf cannot fail on nulls and loses no ids.
        return read(sourceId, revision, null, Set.copyOf(tableIds), null, true);
    }

    private Structure read(
        UUID sourceId, Long requestedRevision, Collection<String> schemas, Set<UUID> tableIds,
        Set<UUID> reviewedColumnIds, boolean includeExtensions
    ) {
        long newest = newestRevision();
        // Revision 0 is accepted here and yields an empty structure below; only negatives and
        // revisions beyond the newest are rejected.
        if (requestedRevision != null && (requestedRevision < 0 || requestedRevision > newest)) {
            throw new StoreException("INVALID_REQUEST", "The revision is outside the available catalog range");
        }
        long revision = requestedRevision == null ? newest : requestedRevision;
        // A tables() request at revision 0 cannot name an active table, so it fails as not found,
        // while a column review at 0 falls through to an empty result.
        if (revision <= 0 && tableIds != null && reviewedColumnIds == null) {
            throw new StoreException("NOT_FOUND", "Active table not found in this source at the revision");
        }
        // An empty table scope, from a review whose columns all lack an active owner, returns an
        // empty structure without querying, with lastChange null.
        if (revision <= 0 || tableIds != null && tableIds.isEmpty()) {
            return new Structure(revision, null, List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
        }

        // Schemas are loaded for the whole source, even when tables are scoped, so schemaNames can
        // resolve the parent of any table or sequence; the result is narrowed at the end.
        var schemaRows = at(DbSchema.class, sourceId, revision).stream()
            .map(row -> new SchemaRow(
                row.getId(), row.getName(), row.getLifecycle().name(), row.getVersion()))
            .sorted(Comparator.comparing(SchemaRow::name, NAMES))
            .toList();
        var schemaNames = new HashMap<UUID, String>();
        schemaRows.forEach(schema -> schemaNames.put(schema.id(), schema.name()));

        // childIds false filters by the tables' own ids; REMOVED rows are already excluded inside
        // at.
        var tableRows = at(DbTable.class, sourceId, revision, tableIds, false).stream()
            .map(row -> new TableRow(
                row.getId(), row.getParentId(), schemaNames.get(row.getParentId()), row.getName(),
                apiKind(row.getTableKind()), row.getTableKind(), row.getLifecycle().name(),
                row.getVersion(), row.getComment()
            ))
            .sorted(Comparator.comparing(TableRow::schema, NAMES).thenComparing(TableRow::name, NAMES))
            .toList();
        // For tables() requests every requested id must come back and be ACTIVE; asking for 3 ids
        // where one is REMOVED or a non-table id gives fewer rows or a non-active row and fails.
        // Column reviews skip this check.
        if (tableIds != null && reviewedColumnIds == null && (tableRows.size() != tableIds.size()
            || tableRows.stream().anyMatch(row -> !row.lifecycle().equals("ACTIVE")))) {
            throw new StoreException("NOT_FOUND", "Active table not found in this source at the revision");
        }
        var tables = new HashMap<UUID, TableRow>();
        // Maps schema and table name to id; it is extended later with tables outside the loaded
        // set so foreign keys can be resolved by name.
        var tablesByName = new HashMap<CatalogSnapshotReader.TableName, UUID>();
        tableRows.forEach(row -> {
            tables.put(row.id(), row);
            tablesByName.put(new CatalogSnapshotReader.TableName(row.schema(), row.name()), row.id());
        });
        // Orders table ids by schema then table name; an id whose table was not loaded maps to
        // null and sorts first.
        var tableOrder = Comparator.comparing(
            (UUID id) -> tables.get(id),
            Comparator.nullsFirst(Comparator.comparing(TableRow::schema, NAMES)
                .thenComparing(TableRow::name, NAMES))
        );
        // Columns are grouped in table order and then by ordinal position within each table.
        var columns = columnsAt(sourceId, revision, tableIds, includeExtensions).stream()
            .sorted(Comparator.comparing(ColumnRow::tableId, tableOrder)
                .thenComparingInt(ColumnRow::position))
            .toList();
        // Column id to owning table, later extended with owners of referenced columns to find each
        // foreign key's target table.
        var columnTables = new HashMap<UUID, UUID>();
        columns.forEach(column -> columnTables.put(column.id(), column.tableId()));
        // childIds true selects constraints whose parent is one of the scoped tables, or every
        // constraint of the source when the scope is null.
        List<DbConstraint> constraintNodes = at(DbConstraint.class, sourceId, revision, tableIds, true);
        // For column reviews, foreign keys that touch a reviewed column from other tables, as
        // source or referenced column, are added. LinkedHashMap keeps the table-scoped constraints
        // first, and putIfAbsent prevents duplicates.
        if (reviewedColumnIds != null) {
            var byId = new LinkedHashMap<UUID, DbConstraint>();
            constraintNodes.forEach(constraint -> byId.put(constraint.getId(), constraint));
            List<UUID> foreignKeys = foreignKeysAtColumns(
                sourceId, revision, reviewedColumnIds, false);
            // Ids go into the entity query in CHUNK slices to bound the IN list size.
            for (int from = 0; from < foreignKeys.size(); from += CHUNK) {
                at(DbConstraint.class, sourceId, revision,
                    Set.copyOf(foreignKeys.subList(from, Math.min(from + CHUNK, foreignKeys.size()))), false)
                    .forEach(constraint -> byId.putIfAbsent(constraint.getId(), constraint));
            }
            constraintNodes = List.copyOf(byId.values());
        }
        var constraintIds = constraintNodes.stream().map(DbObject::getId).toList();
        var constraintColumns = constraintMembers(constraintIds, revision);
        // Referenced columns may belong to tables outside the loaded set, so their owners are
        // fetched from the snapshot reader and merged in.
        if (tableIds != null) {
            var referencedColumnIds = constraintColumns.values().stream()
                .flatMap(List::stream)
                .map(ConstraintMember::referencedColumnId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
            columnTables.putAll(snapshots.columnOwners(
                sourceId, revision, referencedColumnIds));
            // Foreign keys with no referenced column of known owner, including those with no
            // members, since noneMatch over an empty stream is true, fall back to lookup by
            // referenced schema and table name.
            Set<CatalogSnapshotReader.TableName> unresolvedRemoteTables = constraintNodes.stream()
                .filter(constraint -> constraint.getConstraintType().equals("FK"))
                .filter(constraint -> constraintColumns
                    .getOrDefault(constraint.getId(), List.of()).stream()
                    .map(ConstraintMember::referencedColumnId)
                    .noneMatch(columnTables::containsKey))
                .map(constraint -> new CatalogSnapshotReader.TableName(
                    constraint.getReferencedSchema(), constraint.getReferencedTable()))
                .collect(Collectors.toSet());
            tablesByName.putAll(snapshots.referenceTables(
                sourceId, revision, unresolvedRemoteTables));
        }
        // In column reviews a foreign key survives only if one of its member columns or referenced
        // columns is reviewed; because && binds tighter than ||, the lambda reads as column match
        // or referenced match. Other constraint types always pass. The rows are ordered by table,
        // then type, then name.
        List<ConstraintRow> constraints = constraintNodes.stream()
            .filter(constraint -> reviewedColumnIds == null
                || !constraint.getConstraintType().equals("FK")
                || constraintColumns.getOrDefault(constraint.getId(), List.of()).stream()
                .anyMatch(member -> member.columnId() != null
                    && reviewedColumnIds.contains(member.columnId())
                    || member.referencedColumnId() != null
                    && reviewedColumnIds.contains(member.referencedColumnId())))
            .map(constraint -> {
            List<ConstraintMember> columnsForConstraint = constraintColumns
                .getOrDefault(constraint.getId(), List.of());
            UUID referencedTableId = null;
            // The target table is the owner of the first referenced column with a known owner,
            // otherwise the table found by referenced schema and table name, otherwise null;
            // non-FK constraints always get null.
            if (constraint.getConstraintType().equals("FK")) {
                referencedTableId = columnsForConstraint.stream()
                    .map(ConstraintMember::referencedColumnId)
                    .filter(Objects::nonNull)
                    .map(columnTables::get)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(tablesByName.get(new CatalogSnapshotReader.TableName(
                        constraint.getReferencedSchema(), constraint.getReferencedTable())));
            }
            return new ConstraintRow(
                constraint.getId(), constraint.getParentId(), constraint.getName(),
                constraint.getConstraintType(), constraint.getOrigin(), constraint.isEnforced(),
                constraint.isValidated(), constraint.isDeferrable(), constraint.getOnDelete(),
                constraint.getOnUpdate(), constraint.getCheckExpr(), constraint.getCheckExprComplete(),
                constraint.getReferencedSchema(), constraint.getReferencedTable(),
                referencedTableId, constraint.getReferencedKeyId(), columnsForConstraint,
                constraint.getLifecycle().name(), constraint.getVersion(), constraint.getExtras()
            );
        })
            .sorted(Comparator.comparing(ConstraintRow::tableId, tableOrder)
                .thenComparing(ConstraintRow::type)
                .thenComparing(ConstraintRow::name, NAMES))
            .toList();
        // Indexes and sequences are loaded only with extensions; the review paths get empty lists.
        var indexes = includeExtensions ? indexes(sourceId, revision, tableIds, tableOrder) : List.<IndexRow>of();
        var sequences = includeExtensions
            ? sequences(sourceId, revision, tableIds, columns, schemaNames)
            : List.<SequenceRow>of();
        var tableRefs = tableRows.stream()
            .map(table -> new HiddenSources.TableRef(table.id(), table.schema(), table.name()))
            .toList();
        // Full reads load every trigger of the source, not only those on loaded tables, so
        // hidden-source analysis sees triggers elsewhere; column reviews load only the candidate
        // id groups the snapshot reader returns, one query per group.
        List<DbTrigger> triggerNodes = reviewedColumnIds == null
            ? at(DbTrigger.class, sourceId, revision)
            : snapshots.triggerCandidates(sourceId, revision, tableRefs).stream()
            .map(ids -> at(DbTrigger.class, sourceId, revision, Set.copyOf(ids), false))
            .flatMap(List::stream).toList();
        var writes = triggerWrites(
            triggerNodes.stream().map(DbObject::getId).toList(), revision);
        // Trigger rows are limited to triggers on loaded tables, and only with extensions,
        // although all loaded triggers still feed hidden sources.
        var triggers = includeExtensions ? triggerNodes.stream()
            .filter(row -> tables.containsKey(row.getParentId()))
            .map(row -> trigger(row, writes.getOrDefault(row.getId(), List.of())))
            .sorted(Comparator.comparing(TriggerRow::tableId, tableOrder)
            .thenComparing(TriggerRow::name, NAMES)).toList() : List.<TriggerRow>of();
        // When a column review found trigger writes, the table references for hidden-source
        // analysis come from the snapshot reader; otherwise only the loaded tables are used.
        var triggerTableRefs = reviewedColumnIds != null && !writes.isEmpty()
            ? snapshots.triggerTableNames(sourceId, revision, tableRefs) : tableRefs;
        // Each column carries its default expression and a flag for whether it names a sequence,
        // and each trigger its enabled state and resolved writes.
        var hiddenSources = HiddenSources.of(
            triggerTableRefs,
            columns.stream().map(column -> new HiddenSources.ColumnRef(
                column.id(), column.tableId(), column.name(), column.defaultExpr(),
                column.sequenceName() != null)).toList(),
            triggerNodes.stream().map(trigger -> new HiddenSources.TriggerRef(
                trigger.getId(), trigger.getParentId(), trigger.getName(), trigger.isEnabled(),
                writes.getOrDefault(trigger.getId(), List.of()))).toList());

        var result = new Structure(
            revision,
            lastChange(sourceId, revision),
            schemaRows,
            tableRows,
            columns,
            constraints,
            indexes,
            sequences,
            triggers,
            hiddenSources
        );
        // Table-scoped results keep only schemas that own a selected table, and the schema-name
        // filter is not applied in this branch.
        if (tableIds != null) {
            var selectedSchemaIds = tableRows.stream()
                .map(TableRow::schemaId)
                .collect(Collectors.toSet());
            return new Structure(
                revision, result.lastChange(),
                filter(schemaRows, schema -> selectedSchemaIds.contains(schema.id())),
                tableRows, columns, constraints, indexes, sequences, triggers, hiddenSources);
        }
        // A null or empty schema list returns the whole structure; otherwise only narrows it by
        // name.
        return schemas == null || schemas.isEmpty() ? result : only(result, Set.copyOf(schemas));
    }

    private List<IndexRow> indexes(
        UUID sourceId, long revision, Set<UUID> tableIds, Comparator<UUID> tableOrder
    ) {
        var nodes = at(DbIndex.class, sourceId, revision, tableIds, true);
        // Parts are loaded for every index found; an index with no surviving parts gets an empty
        // list.
        var parts = indexParts(nodes.stream().map(DbObject::getId).toList(), revision);
        return nodes.stream()
            .map(index -> new IndexRow(
                index.getId(), index.getParentId(), index.getName(), index.isUnique(), index.isValid(),
                index.getMethod(), index.getPredicate(), index.getBackingConstraintId(),
                parts.getOrDefault(index.getId(), List.of()), index.getLifecycle().name(),
                index.getVersion(), index.getExtras()))
            .sorted(Comparator.comparing(IndexRow::tableId, tableOrder).thenComparing(IndexRow::name, NAMES))
            .toList();
    }

    private List<SequenceRow> sequences(
        UUID sourceId, long revision, Set<UUID> tableIds, List<ColumnRow> columns,
        Map<UUID, String> schemaNames
    ) {
        // With a table scope, only sequences referenced by a loaded column are read, and if no
        // column has a sequence the empty set makes at return nothing. Without a scope every
        // sequence of the source is read.
        var selectedIds = tableIds == null ? null : columns.stream()
            .map(ColumnRow::sequenceId).filter(Objects::nonNull)
            .collect(Collectors.toSet());
        return at(DbSequence.class, sourceId, revision, selectedIds, false).stream()
            .map(sequence -> new SequenceRow(
                sequence.getId(), sequence.getParentId(), schemaNames.get(sequence.getParentId()), sequence.getName(),
                sequence.getDataType(), sequence.getStartValue(), sequence.getIncrement(),
                sequence.getMinValue(), sequence.getMaxValue(), sequence.isCycle(),
                sequence.getCacheSize(), sequence.getLifecycle().name(), sequence.getVersion()))
            .sorted(Comparator.comparing(SequenceRow::schema, NAMES).thenComparing(SequenceRow::name, NAMES))
            .toList();
    }

    /**
     * Keeps schemas whose name is requested, tables in those schemas, and objects on those tables;
     * sequences are kept by schema id, and hidden sources are passed through unfiltered.
     */
    private static Structure only(Structure structure, Set<String> schemas) {
        var schemaIds = new HashSet<UUID>();
        structure.schemas().forEach(schema -> {
            if (schemas.contains(schema.name())) {
                schemaIds.add(schema.id());
            }
        });
        var tableIds = new HashSet<UUID>();
        structure.tables().forEach(table -> {
            if (schemaIds.contains(table.schemaId())) {
                tableIds.add(table.id());
            }
        });
        return new Structure(
            structure.revision(), structure.lastChange(),
            filter(structure.schemas(), schema -> schemaIds.contains(schema.id())),
            filter(structure.tables(), table -> tableIds.contains(table.id())),
            filter(structure.columns(), column -> tableIds.contains(column.tableId())),
            filter(structure.constraints(), constraint -> tableIds.contains(constraint.tableId())),
            filter(structure.indexes(), index -> tableIds.contains(index.tableId())),
            filter(structure.sequences(), sequence -> schemaIds.contains(sequence.schemaId())),
            filter(structure.triggers(), trigger -> tableIds.contains(trigger.tableId())),
            structure.hiddenSources()
        );
    }

    private static TriggerRow trigger(DbTrigger row, List<TriggerWrite> writes) {
        // The events list and the writes in the row come from this definition, built from timing,
        // the four event flags, row level, enabled state, completeness and the resolved writes.
        var definition = new TriggerDefinition(
            row.getTiming(), row.isOnInsert(), row.isOnUpdate(), row.isOnDelete(), row.isOnTruncate(),
            row.isRowLevel(), row.isEnabled(), row.isWritesComplete(), writes
        );
        return new TriggerRow(
            row.getId(), row.getParentId(), row.getName(), row.getTiming(), definition.events(),
            row.isRowLevel(), row.isEnabled(), row.isWritesComplete(), definition.writes(),
            row.getLifecycle().name(), row.getVersion(), Map.copyOf(row.getExtras())
        );
    }

    private static <T> List<T> filter(List<T> rows, Predicate<T> predicate) {
        return rows.stream().filter(predicate).toList();
    }

    private <T extends DbObject> List<T> at(
        Class<T> type, UUID sourceId, long revision
    ) {
        // No id filter, so every non-removed entity of the type for the source is returned.
        return at(type, sourceId, revision, null, false);
    }

    private <T extends DbObject> List<T> at(
        Class<T> type, UUID sourceId, long revision, Set<UUID> otherIds, boolean childIds
    ) {
        // An empty id set returns an empty list without issuing a query with an empty IN list.
        if (otherIds != null && otherIds.isEmpty()) return List.of();
        // Envers returns each entity's state as of the revision; rows with lifecycle REMOVED are
        // excluded, so DEPRECATED-style or other non-removed states still come back.
        AuditQuery query = AuditReaderFactory.get(em).createQuery()
            .forEntitiesAtRevision(type, revision)
            .add(AuditEntity.property("sourceId").eq(sourceId))
            .add(AuditEntity.property("lifecycle").ne(Lifecycle.REMOVED));
        if (otherIds != null) {
            // childIds chooses between matching the parent id, for objects contained in tables,
            // and matching the entity's own id.
            query.add(childIds
                ? AuditEntity.property("parentId").in(otherIds)
                : AuditEntity.id().in(otherIds));
        }
        return query.getResultList();
    }

    private List<ColumnRow> columnsAt(UUID sourceId, long revision, Set<UUID> tableIds, boolean includeExtensions) {
        // For each column, this picks the object audit row current at rev: written at or before
        // rev, not ended by then, and not a deletion (revtype 2). It then joins the column audit
        // row of that same rev. With extensions, a left join adds one row per extras entry and
        // orders by id so that one column's rows are adjacent.
        NativeQuery<Object[]> query = em.unwrap(Session.class).createNativeQuery("""
                select o.id, o.parent_id, o.name, c.ordinal_position, c.native_type,
                       c.type_family, c.char_length, c.byte_length, c.length_semantics,
                       c.charset, c.collation_name, c.numeric_precision, c.numeric_scale,
                       c.nullable_state, c.default_expr, c.generated_expr, c.is_identity,
                       c.identity_generation, c.sequence_id, c.sequence_schema, c.sequence_name,
                       c.is_hidden, o.lifecycle, o.version, o.comment_text, c.value_type,
                       c.logical_type%s
                from ind_db_object_aud o
                join ind_db_column_aud c on c.rev = o.rev and c.id = o.id
                %s
                where o.source_id = :source and o.rev <= :rev
                  and (o.revend is null or o.revend > :rev)
                  and o.revtype <> 2 and o.lifecycle <> 'REMOVED'
                %s
                %s
                """.formatted(
                includeExtensions ? ", e.v_key, e.v_value" : "",
                includeExtensions ? "left join ind_v_extras_entries e on e.owner_id = o.extras_value_id" : "",
                tableIds == null ? "" : "and o.parent_id in (:tables)",
                includeExtensions ? "order by o.id, e.item_order" : ""),
                Object[].class)
            .setParameter("source", sourceId)
            .setParameter("rev", revision)
            .setFetchSize(CHUNK);
        // The list parameter is bound only when the SQL contains the tables placeholder.
        if (tableIds != null) query.setParameterList("tables", tableIds);

        var result = new ArrayList<ColumnRow>();
        // Caches the converted logical type per stored string, so each distinct value is converted
        // once per call.
        var logicalTypes = new HashMap<String, LogicalType>();
        var logicalTypeConverter = new LogicalTypeConverter();
        // Indexes of native_type, default_expr, generated_expr, comment_text and logical_type,
        // which pass through CatalogDialect.text before the String casts in column().
        int[] textColumns = {4, 14, 15, 24, 26};
        // try-with-resources closes the underlying result stream even if a conversion throws.
        try (Stream<Object[]> rows = query.getResultStream()) {
            UUID current = null;
            Object[] first = null;
            var extras = new HashMap<String, String>();
            for (Iterator<Object[]> iterator = rows.iterator(); iterator.hasNext();) {
                var row = iterator.next();
                var id = CatalogDialect.uuid(row[0]);
                // An id change ends the previous column's group, which is built from its first row
                // plus the extras gathered so far. Grouping relies on rows of one id being
                // adjacent.
                if (!id.equals(current)) {
                    if (first != null) {
                        // column() copies extras with Map.copyOf, so clearing the shared map
                        // afterwards does not affect the emitted row.
                        result.add(column(current, first, extras,
                            logicalTypes.computeIfAbsent(
                                (String) first[26], logicalTypeConverter::convertToEntityAttribute)));
                    }
                    current = id;
                    first = row;
                    extras.clear();
                }
                // Indexes 27 and 28 exist only when extensions were selected; a column without
                // extras has a null key from the left join and adds nothing.
                if (includeExtensions && row[27] != null) {
                    extras.put(CatalogDialect.text(row[27]), CatalogDialect.text(row[28]));
                }
                // Only the first row of a group is read by column(), so only it is normalized;
                // first == row holds just for the row that opened the group.
                if (first == row) {
                    for (int i : textColumns) row[i] = CatalogDialect.text(row[i]);
                }
            }
            // The loop emits a group only when the next id appears, so the last group is flushed
            // here.
            if (first != null) {
                result.add(column(current, first, extras,
                    logicalTypes.computeIfAbsent(
                        (String) first[26], logicalTypeConverter::convertToEntityAttribute)));
            }
        }
        return result;
    }

    private static ColumnRow column(
        UUID id, Object[] row, Map<String, String> extras, LogicalType logicalType
    ) {
        // Array positions follow the select list: 0 id, 1 parent, 3 ordinal position, and so on
        // through 25 value_type and 26 logical_type. The identity generation is parsed only when
        // present, while value_type must always hold a valid constant name.
        return new ColumnRow(
            id, CatalogDialect.uuid(row[1]), (String) row[2], intValue(row[3]), (String) row[4],
            (String) row[5], longValue(row[6]), longValue(row[7]), (String) row[8],
            (String) row[9], (String) row[10], intValue(row[11]), intValue(row[12]),
            (String) row[13], (String) row[14], (String) row[15], flag(row[16]),
            row[17] == null ? null : Generation.valueOf((String) row[17]),
            CatalogDialect.uuid(row[18]), (String) row[19], (String) row[20], flag(row[21]),
            Map.copyOf(extras), (String) row[22], longValue(row[23]), (String) row[24],
            ValueType.valueOf((String) row[25]), logicalType
        );
    }

    private static Integer intValue(Object value) {
        return value == null ? null : ((Number) value).intValue();
    }

    private static Long longValue(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    private static boolean flag(Object value) {
        // Accepts a Boolean or a number, where any non-zero number is true; null and other types
        // give false.
        if (value instanceof Boolean flag) return flag;
        return value instanceof Number number && number.intValue() != 0;
    }

    private static String apiKind(String storedKind) {
        // VIEW and MVIEW pass through, and every other stored kind is reported as TABLE.
        return storedKind.equals("VIEW") || storedKind.equals("MVIEW") ? storedKind : "TABLE";
    }

    private Long lastChange(UUID sourceId, long revision) {
        // Takes the highest audit revision at or before the given one for any object of the
        // source, including removals; it is null when the source has none.
        var value = em.createNativeQuery("""
                select max(rev) from ind_db_object_aud
                where source_id = :source and rev <= :rev
                """)
            .setParameter("source", sourceId)
            .setParameter("rev", revision)
            .getSingleResult();
        return value == null ? null : ((Number) value).longValue();
    }

    /** Active foreign keys touching the given source or referenced columns, optionally declared ones only. */
    List<UUID> foreignKeysAtColumns(
        UUID sourceId,
        long revision,
        Set<UUID> columnIds,
        boolean declaredOnly
    ) {
        // The inner format fills %1$s with k, making the foreign key's own audit row current and
        // ACTIVE at the revision; declaredOnly adds the origin filter.
        Query query = em.createNativeQuery(COLUMN_FOREIGN_KEYS.formatted(
            // the audit row of k that is current and active at the revision
            "%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev and (%1$s.revend > :rev or %1$s.revend is null)"
                .formatted("k"),
            declaredOnly ? " and d.origin = 'DECLARED'" : ""
        )).setParameter("source", sourceId).setParameter("rev", revision).setParameter("ids", columnIds);
        var result = new ArrayList<UUID>();
        // Ids may come back as UUIDs, bytes or text depending on the database, so each one is
        // normalized through CatalogDialect.
        for (Object value : query.getResultList()) result.add(CatalogDialect.uuid(value));
        return result;
    }

    /** Constraint columns at the revision, with superseded and deleted rows removed. */
    Map<UUID, List<ConstraintMember>> constraintMembers(List<UUID> constraintIds, long revision) {
        // constraint_id is aliased as owner_id so membersAt can group rows the same way for every
        // member table.
        return membersAt(
            "select constraint_id as owner_id, position, rev, revtype, column_id, referenced_column_id, referenced_column_name from ind_db_constraint_column_aud where constraint_id in (:ids) and rev <= :rev",
            constraintIds, revision,
            row -> new ConstraintMember(
                position(row), uuid(row.get("column_id")), uuid(row.get("referenced_column_id")),
                (String) row.get("referenced_column_name")), ConstraintMember::position);
    }

    /** Index key parts at the revision, with superseded and deleted rows removed. */
    Map<UUID, List<IndexMember>> indexParts(List<UUID> indexIds, long revision) {
        // A null prefix length stays null, and is_included counts as true only when it reads as
        // Boolean true.
        return membersAt(
            "select index_id as owner_id, position, rev, revtype, column_id, expression, sort_order, prefix_length, is_included from ind_db_index_part_aud where index_id in (:ids) and rev <= :rev",
            indexIds, revision,
            row -> new IndexMember(
                position(row), uuid(row.get("column_id")), row.str("expression"),
                (String) row.get("sort_order"),
                row.get("prefix_length") == null ? null : ((Number) row.get("prefix_length")).intValue(),
                Boolean.TRUE.equals(row.bool("is_included"))), IndexMember::position);
    }

    /** Normalized trigger writes at the revision, with superseded and deleted rows removed. */
    Map<UUID, List<TriggerWrite>> triggerWrites(List<UUID> triggerIds, long revision) {
        // Writes are wrapped with their position so membersAt can deduplicate and order them, then
        // unwrapped in the same order.
        var rows = membersAt(
            "select trigger_id as owner_id, position, rev, revtype, write_schema, write_table, write_column from ind_db_trigger_write_aud where trigger_id in (:ids) and rev <= :rev",
            triggerIds, revision,
            row -> new PositionedWrite(position(row), new TriggerWrite(
                row.str("write_schema"), row.str("write_table"), row.str("write_column"))),
            PositionedWrite::position);
        var result = new HashMap<UUID, List<TriggerWrite>>();
        rows.forEach((owner, writes) -> result.put(
            owner,
            writes.stream().map(PositionedWrite::write).toList()
        ));
        return result;
    }

    private record PositionedWrite(int position, TriggerWrite write) {}

    /**
     * Keeps the audit revision and type next to each mapped member so competing rows for one
     * position can be compared.
     */
    private record MemberRow<M>(long rev, int revtype, M member) {}

    /**
     * For every owner and position, keeps the winning audit row and then drops winners that are
     * deletions. For example, a position added at rev 5 and deleted at rev 8 disappears, while one
     * added at 5 and modified at 8 keeps its rev 8 state. Owners without rows are absent from the
     * map, so callers use getOrDefault.
     */
    private <M> Map<UUID, List<M>> membersAt(
        String sql, List<UUID> ids, long revision,
        Function<NativeRow, M> map,
        Function<M, Integer> position
    ) {
        var rows = new HashMap<UUID, Map<Integer, MemberRow<M>>>();
        // An empty id list runs no query and yields an empty map; larger lists are queried in
        // CHUNK slices.
        for (int from = 0; from < ids.size(); from += CHUNK) {
            var chunk = NativeRow.of(em.createNativeQuery(sql, Tuple.class)
                .setParameter("ids", ids.subList(from, Math.min(ids.size(), from + CHUNK)))
                .setParameter("rev", revision)
                .getResultList());
            for (var source : chunk) {
                var row = new MemberRow<>(
                    ((Number) source.get("rev")).longValue(), ((Number) source.get("revtype")).intValue(),
                    map.apply(source));
                // TreeMap keyed by position makes the final member list come out in ascending
                // position order.
                var byPosition = rows.computeIfAbsent(
                    uuid(source.get("owner_id")), ignored -> new TreeMap<>());
                var current = byPosition.get(position.apply(row.member()));
                // a newer revision wins; within one revision a live row wins over a deletion
                if (current == null || row.rev() > current.rev()
                    || row.rev() == current.rev() && current.revtype() == 2 && row.revtype() != 2) {
                    byPosition.put(position.apply(row.member()), row);
                }
            }
        }
        var result = new HashMap<UUID, List<M>>();
        // A deletion winner means the position no longer exists at the revision, so it is filtered
        // out here rather than while comparing rows.
        rows.forEach((owner, byPosition) -> result.put(owner, byPosition.values().stream()
            .filter(row -> row.revtype() != 2).map(MemberRow::member).toList()));
        return result;
    }

    private static int position(NativeRow row) {
        // Converts the stored position to the one-based value used in the member records; addExact
        // throws instead of wrapping if the stored value is Integer.MAX_VALUE.
        return Math.addExact(((Number) row.get("position")).intValue(), 1);
    }

    private static UUID uuid(Object value) {
        // Accepts a UUID, a 16-byte array read as most-significant then least-significant long, or
        // any value whose string form parses as a UUID; null stays null.
        if (value == null) return null;
        if (value instanceof UUID id) return id;
        if (value instanceof byte[] bytes && bytes.length == 16) {
            var buffer = ByteBuffer.wrap(bytes);
            return new UUID(buffer.getLong(), buffer.getLong());
        }
        return UUID.fromString(value.toString());
    }
}
