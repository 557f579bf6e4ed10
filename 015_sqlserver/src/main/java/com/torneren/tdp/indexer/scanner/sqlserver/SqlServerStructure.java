/*
 * Reads the structure of one SQL Server schema from a catalog and reports each object to a scan
 * listener as model records. read() first lists relations and keeps only those the scan scope
 * includes; columns, indexes, keys, foreign keys, checks and triggers are then reported only when
 * their table is among those kept. Sequences are reported for the whole schema without a scope
 * check. Every reported object bumps a per-kind counter, and at the end each kind is announced as
 * either completely enumerated with its count or as unsupported.
 */
package com.torneren.tdp.indexer.scanner.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.model.Check;
import com.torneren.tdp.indexer.spi.model.Column;
import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.ForeignKey;
import com.torneren.tdp.indexer.spi.model.Index;
import com.torneren.tdp.indexer.spi.model.IndexPart;
import com.torneren.tdp.indexer.spi.model.Key;
import com.torneren.tdp.indexer.spi.model.LengthSemantics;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.Sequence;
import com.torneren.tdp.indexer.spi.model.SortOrder;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.StructureStage;
import com.torneren.tdp.indexer.spi.trigger.TriggerBodies;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SqlServerStructure {
    /**
     * Each kind here gets a complete enumeration at the end of read(), with a count of zero when
     * nothing of that kind was reported.
     */
    private static final List<ObjectKind> READ = List.of(ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.COLUMN, ObjectKind.PK, ObjectKind.UK, ObjectKind.FK, ObjectKind.CHECK, ObjectKind.INDEX, ObjectKind.SEQUENCE, ObjectKind.TRIGGER);
    /**
     * These kinds are never read and are announced as unsupported.
     */
    private static final List<ObjectKind> UNSUPPORTED = List.of(ObjectKind.MVIEW, ObjectKind.PARTITION, ObjectKind.SYNONYM);
    /**
     * selected holds the qualified names of the in-scope relations and acts as the filter for
     * every later catalog row; counts holds the per-kind totals sent with the final enumerations.
     */
    private final SqlServerCatalog catalog; private final String schema; private final ScanScope scope; private final ScanListener listener; private final Set<QualifiedName> selected = new HashSet<>(); private final Map<ObjectKind, Long> counts = new EnumMap<>(ObjectKind.class);
    SqlServerStructure(SqlServerCatalog catalog, String schema, ScanScope scope, ScanListener listener) { this.catalog = catalog; this.schema = schema; this.scope = scope; this.listener = listener; }
    /**
     * The stages must run in this order, because the column, index, constraint and trigger
     * handlers rely on selected being fully filled by the relation pass.
     */
    void read() throws SQLException {
        listener.onStructureStage(StructureStage.READING_RELATIONS);
        // A relation kind of "V" becomes a VIEW and "ET" becomes EXTERNAL; any other kind is
        // reported as TABLE. The numeric id is passed as a decimal string, and the temporal type
        // goes into the extras.
        for (var relation : catalog.relations(schema)) { var name = relation.table().name(); if (!scope.includesTable(schema, name)) continue; selected.add(relation.table()); var view = relation.kind().equals("V"); var kind = view ? ObjectKind.VIEW : ObjectKind.TABLE; listener.onTable(new Table(schema, name, kind, view ? "VIEW" : relation.kind().equals("ET") ? "EXTERNAL" : "TABLE", Integer.toString(relation.id()), relation.comment(), relation.viewDefinition(), relation.memoryOptimized() ? "MEMORY_OPTIMIZED" : null, relation.triggers(), relation.rowSecurity(), Extras.of("temporal_type", Integer.toString(relation.temporalType())))); count(kind); }
        // With no relation in scope, every per-table handler would drop all of its rows, so those
        // catalog queries are skipped.
        if (!selected.isEmpty()) {
            listener.onStructureStage(StructureStage.READING_COLUMNS);
            for (var column : catalog.columns(schema)) column(column);
            listener.onStructureStage(StructureStage.READING_INDEXES);
            for (var index : catalog.indexes(schema)) index(index);
            listener.onStructureStage(StructureStage.READING_CONSTRAINTS);
            for (var fk : catalog.foreignKeys(schema)) foreignKey(fk);
            for (var check : catalog.checks(schema)) check(check);
            listener.onStructureStage(StructureStage.READING_TRIGGERS);
            for (var trigger : catalog.triggers(schema)) trigger(trigger);
        }
        listener.onStructureStage(StructureStage.READING_SEQUENCES);
        // Sequences are not tied to a table and are not checked against the scope.
        for (var sequence : catalog.sequences(schema)) { listener.onSequence(new Sequence(schema, sequence.name().name(), sequence.type(), sequence.start(), sequence.increment(), sequence.min(), sequence.max(), sequence.cycle(), sequence.cache(), Integer.toString(sequence.id()), null, Map.of())); count(ObjectKind.SEQUENCE); }
        // getOrDefault supplies zero for kinds that were never counted, such as PK when no index
        // carried a constraint.
        for (var kind : READ) listener.onEnumerated(Enumeration.complete(schema, kind, counts.getOrDefault(kind, 0L)));
        for (var kind : UNSUPPORTED) listener.onEnumerated(Enumeration.unsupported(schema, kind));
    }
    /**
     * Character length is set only for text types that are not byte-based. For example, a text
     * column with length 50 and bytes() false gets 50 with CHAR semantics. Byte length is null
     * when there is no declared length or the catalog gives a negative value. For domain columns,
     * the extras record both the underlying native type and the domain's own type.
     */
    private void column(SqlServerCatalog.Column source) { var table = source.table(); var model = source.model(); if (!selected.contains(table)) return; var type = source.type(); var text = type.logical().kind() == LogicalType.Kind.TEXT; var sequence = source.defaultSequence(); listener.onColumn(new Column(schema, table.name(), model, Integer.toString(model.position().intValue()), text && type.length() != null && !type.logical().bytes() ? Long.valueOf(type.length().longValue()) : null, type.length() == null || source.byteLength() < 0 ? null : source.byteLength(), !text || type.length() == null ? null : type.logical().bytes() ? LengthSemantics.BYTE : LengthSemantics.CHAR, type.precision(), type.scale(), sequence == null ? null : sequence.schema(), sequence == null ? null : sequence.name(), source.hidden(), Extras.of("base_type", model.domain() ? type.logical().nativeType() : null, "domain", model.domain() ? model.nativeType() : null))); count(ObjectKind.COLUMN); }
    /**
     * Key columns are the parts that are not included columns and have an ordinal above zero. A PK
     * or UK is reported only when the index backs a constraint and has such key columns. When
     * there are no key columns, every column becomes an index part and the include list is empty.
     * Rowstore indexes are reported with the method "btree", and the native method is kept in the
     * extras.
     */
    private void index(SqlServerCatalog.Index source) { var table = source.table(); if (!selected.contains(table)) return; var keys = source.columns().stream().filter(part -> !part.included() && part.ordinal() > 0).toList(); if (source.constraint() != null && !keys.isEmpty()) { var kind = source.primary() ? ObjectKind.PK : ObjectKind.UK; listener.onKey(new Key(schema, table.name(), source.constraint(), kind, keys.stream().map(SqlServerCatalog.IndexColumn::name).toList(), source.systemNamed(), source.enabled(), source.enabled(), false, source.name(), Integer.toString(source.constraintId()), source.constraintComment(), Extras.of("nulls_not_distinct", source.primary() ? null : "true"))); count(kind); } var indexed = keys.isEmpty() ? source.columns() : keys; var parts = indexed.stream().map(part -> IndexPart.column(part.name(), part.descending() ? SortOrder.DESC : SortOrder.ASC)).toList(); var included = keys.isEmpty() ? List.<String>of() : source.columns().stream().filter(SqlServerCatalog.IndexColumn::included).map(SqlServerCatalog.IndexColumn::name).toList(); listener.onIndex(new Index(schema, table.name(), source.name(), source.unique(), source.enabled(), source.rowstore() ? "btree" : source.method(), source.predicate(), parts, included, source.constraint(), source.systemNamed(), Integer.toString(source.id()), source.comment(), Extras.of("filtered", source.filtered() ? "true" : null, "native_method", source.method(), "nulls_not_distinct", source.unique() ? "true" : null))); count(ObjectKind.INDEX); }
    /**
     * The not_for_replication extra is set to "true" exactly when forReplication() returns false,
     * and it is left null otherwise.
     */
    private void foreignKey(SqlServerCatalog.ForeignKey source) { var table = source.table(); if (!selected.contains(table)) return; listener.onForeignKey(new ForeignKey(schema, table.name(), source.name(), source.columns(), source.parent().schema(), source.parent().name(), source.parentColumns(), source.onDelete(), source.onUpdate(), source.systemNamed(), source.enabled(), source.trusted(), false, Integer.toString(source.id()), source.comment(), Extras.of("not_for_replication", source.forReplication() ? null : "true"))); count(ObjectKind.FK); }
    /**
     * A null expression is passed as an empty string, and the flag after it records whether an
     * expression was actually present.
     */
    private void check(SqlServerCatalog.Check source) { if (!selected.contains(source.table())) return; var expression = source.expression(); listener.onCheck(new Check(schema, source.table().name(), source.name(), expression == null ? "" : expression, expression != null, source.systemNamed(), source.enabled(), source.trusted(), Integer.toString(source.id()), source.comment(), Extras.of("not_for_replication", source.forReplication() ? null : "true"))); count(ObjectKind.CHECK); }
    /**
     * The definition is parsed with the SQL Server dialect to find the tables it references and
     * whether that parse is complete. The timing is INSTEAD OF or AFTER.
     */
    private void trigger(SqlServerCatalog.Trigger source) { if (!selected.contains(source.table())) return; var body = TriggerBodies.parse(source.definition(), TriggerBodies.Dialect.SQLSERVER, schema, null); listener.onTrigger(new Trigger(schema, source.table().name(), source.name(), source.insteadOf() ? "INSTEAD OF" : "AFTER", source.events(), false, source.enabled(), body.tables(), body.complete(), Integer.toString(source.id()), null, Extras.of("not_for_replication", source.forReplication() ? null : "true"))); count(ObjectKind.TRIGGER); }
    /**
     * merge stores 1 on the first call for a kind and adds 1 on each later call.
     */
    private void count(ObjectKind kind) { counts.merge(kind, 1L, Long::sum); }
}
