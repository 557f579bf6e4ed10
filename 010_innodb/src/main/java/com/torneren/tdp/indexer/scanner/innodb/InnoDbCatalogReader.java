package com.torneren.tdp.indexer.scanner.innodb;

import com.torneren.tdp.dbcatalog.innodb.InnoDbColumns;
import com.torneren.tdp.dbcatalog.innodb.InnoDbConstraints;
import com.torneren.tdp.dbcatalog.innodb.InnoDbIndexes;
import com.torneren.tdp.dbcatalog.innodb.InnoDbRelations;
import com.torneren.tdp.dbcatalog.innodb.InnoDbTriggerCatalog;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.Check;
import com.torneren.tdp.indexer.spi.model.Column;
import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.ForeignKey;
import com.torneren.tdp.indexer.spi.model.Index;
import com.torneren.tdp.indexer.spi.model.IndexPart;
import com.torneren.tdp.indexer.spi.model.Key;
import com.torneren.tdp.indexer.spi.model.LengthSemantics;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.SortOrder;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.EnumerationStatus;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.StructureStage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// Reads InnoDB-family catalog metadata and assembles the enumerated SPI events.
///
/// Each concrete dialect supplies its system-name rules; the relation, column,
/// key, index, and check pipelines are shared.
public abstract class InnoDbCatalogReader {

    private static final List<ObjectKind> READ_KINDS =
            List.of(ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.MVIEW, ObjectKind.COLUMN,
                    ObjectKind.PK, ObjectKind.UK, ObjectKind.FK,
                    ObjectKind.CHECK, ObjectKind.INDEX, ObjectKind.SEQUENCE,
                    ObjectKind.TRIGGER);
    private static final List<ObjectKind> UNSUPPORTED_KINDS =
            List.of(ObjectKind.PARTITION, ObjectKind.SYNONYM);
    protected final ScanSession session;
    private final ScanScope scope;
    private final boolean mysql;

    protected InnoDbCatalogReader(ScanSession session, ScanScope scope, boolean mysql) {
        this.session = session;
        this.scope = scope;
        this.mysql = mysql;
    }

    protected abstract boolean namedForeignKey(String table, String constraint);

    protected abstract boolean namedByColumn(String name, String column);

    protected int sequences(String schema, ScanListener listener, Map<ObjectKind, Long> requested) {
        return 0;
    }

    /// Runs the catalog queries one after another in stage order and reports enumeration totals.
    public final void read(String schema, ScanListener listener) {
        EnumMap<ObjectKind, Long> requested = new EnumMap<>(ObjectKind.class);

        listener.onStructureStage(StructureStage.READING_TRIGGERS);
        Map<String, List<InnoDbTriggerCatalog.Definition>> triggers = readTriggers(schema);
        listener.onStructureStage(StructureStage.READING_RELATIONS);
        Map<String, ObjectKind> relations =
                relations(schema, triggers.keySet(), listener, requested);
        listener.onStructureStage(StructureStage.READING_CONSTRAINTS);
        var postChecks = mysql
                ? List.<com.torneren.tdp.dbcatalog.innodb.InnoDbChecks.Definition>of()
                : readChecks(schema, relations);
        HashSet<String> jsonChecks = new HashSet<>();
        for (var check : postChecks) {
            if (check.jsonColumn() != null) jsonChecks.add(columnKey(check.table().name(), check.jsonColumn()));
        }
        listener.onStructureStage(StructureStage.READING_COLUMNS);
        columns(schema, relations, jsonChecks, listener, requested);
        listener.onStructureStage(StructureStage.READING_INDEXES);
        Map<String, PendingIndex> indexes = mysql ? readIndexes(schema) : Map.of();
        listener.onStructureStage(StructureStage.READING_CONSTRAINTS);
        Map<String, Set<String>> supportingIndexes =
                constraints(schema, relations, indexes, listener, requested);
        emitChecks(schema, mysql ? readChecks(schema, relations) : postChecks, listener, requested);
        listener.onStructureStage(StructureStage.READING_INDEXES);
        indexes(schema, relations, mysql ? indexes : readIndexes(schema),
                supportingIndexes, listener, requested);
        listener.onStructureStage(StructureStage.READING_SEQUENCES);
        int deniedSequences = sequences(schema, listener, requested);
        listener.onStructureStage(StructureStage.READING_TRIGGERS);
        emitTriggers(schema, relations, triggers, listener, requested);

        for (ObjectKind kind : READ_KINDS) {
            long total = requested.getOrDefault(kind, 0L);
            if (kind == ObjectKind.SEQUENCE && deniedSequences > 0) {
                listener.onEnumerated(new Enumeration(schema, kind, EnumerationStatus.DENIED, total,
                        deniedSequences + " sequences not readable"));
            } else {
                listener.onEnumerated(Enumeration.complete(schema, kind, total));
            }
        }
        for (ObjectKind kind : UNSUPPORTED_KINDS) {
            listener.onEnumerated(Enumeration.unsupported(schema, kind));
        }
    }

    /// Builds a table/column lookup key with the column name lower-cased.
    private static String columnKey(String table, String column) {
        return key(table, column.toLowerCase(Locale.ROOT));
    }

    private Map<String, List<InnoDbTriggerCatalog.Definition>> readTriggers(String schema) {
        LinkedHashMap<String, List<InnoDbTriggerCatalog.Definition>> triggers =
                new LinkedHashMap<>();
        Sql.query(session, "triggers", InnoDbTriggerCatalog.scanSql(), List.of(schema), row -> {
            String table = row.getString("table_name");
            if (scope.includesTable(schema, table)) {
                triggers.computeIfAbsent(table, ignored -> new ArrayList<>())
                        .add(InnoDbTriggerCatalog.scanTrigger(row));
            }
        });
        return triggers;
    }

    private static void emitTriggers(String schema, Map<String, ObjectKind> relations,
            Map<String, List<InnoDbTriggerCatalog.Definition>> triggers, ScanListener listener,
            Map<ObjectKind, Long> requested) {
        triggers.forEach((table, discovered) -> {
            if (relations.get(table) != ObjectKind.TABLE) return;
            for (var definition : discovered) {
                var details = definition.details();
                listener.onTrigger(InnoDbTriggers.trigger(schema, table, details.schema(),
                        definition.name(), details.timing(), details.event(),
                        details.orientation(), details.order(), details.statement()));
                count(requested, ObjectKind.TRIGGER);
            }
        });
    }

    protected static void count(Map<ObjectKind, Long> requested, ObjectKind kind) {
        requested.merge(kind, 1L, Long::sum);
    }

    private static String key(String table, String name) {
        return table + "\u0000" + name;
    }

    private Map<String, ObjectKind> relations(
            String schema, Set<String> triggerTables, ScanListener listener,
            Map<ObjectKind, Long> requested) {
        var relations = new LinkedHashMap<String, ObjectKind>();
        var viewDefinitions = new java.util.HashMap<String, String>();
        Sql.query(session, "views", InnoDbRelations.scanViewsSql(), List.of(schema),
                row -> viewDefinitions.put(row.getString("table_name"),
                        row.getString("view_definition")));
        Sql.query(
                session,
                "relations",
                InnoDbRelations.scanSql(mysql),
                List.of(schema),
                row -> {
                    String name = row.getString("table_name");
                    if (!scope.includesTable(schema, name)) {
                        return;
                    }
                    var relation = InnoDbRelations.scanRelation(row, viewDefinitions.get(name));
                    boolean view = "VIEW".equals(relation.type());
                    String options = blankToNull(relation.options());
                    ObjectKind kind = view ? ObjectKind.VIEW : ObjectKind.TABLE;
                    String subtype =
                            view
                                    ? "VIEW"
                                    : !mysql && "SYSTEM VERSIONED".equals(relation.type())
                                            ? relation.type()
                                            : options != null
                                                            && options.toLowerCase(Locale.ROOT)
                                                                    .contains("partitioned")
                                                    ? "PARTITIONED"
                                                    : "TABLE";
                    listener.onTable(
                            new Table(
                                    schema,
                                    name,
                                    kind,
                                    subtype,
                                    null,
                                    view ? null : blankToNull(relation.comment()),
                                    view
                                            ? (mysql
                                                    ? blankToNull(relation.viewDefinition())
                                                    : relation.viewDefinition())
                                            : null,
                                    relation.engine(),
                                    triggerTables.contains(name),
                                    false,
                                    Extras.of(
                                            "collation",
                                            relation.collation(),
                                            "options",
                                            options)));
                    relations.put(name, kind);
                    count(requested, kind);
                });
        return relations;
    }

    private void columns(String schema, Map<String, ObjectKind> relations,
            Set<String> jsonChecks, ScanListener listener, Map<ObjectKind, Long> requested) {
        Sql.query(session, "columns", InnoDbColumns.scanSql(mysql), List.of(schema), row -> {
            String table = row.getString("table_name");
            if (!scope.includesTable(schema, table)) return;
            var tableKind = relations.get(table);
            if (tableKind == null) return;
            var column = InnoDbColumns.decode(row, mysql);
            String name = column.name();
            String type = column.dataType();
            String extra = column.extra();
            String options = extra.toLowerCase(Locale.ROOT);
            var nextval = mysql ? null : EngineModels.of("mariadb").defaults()
                    .nextvalSequence(column.rawDefault(), schema);
            var facts = column.type(jsonChecks.contains(columnKey(table, name)),
                    column.octets(), column.collation(), column.charset(), null);
            TypeFamily family = facts.family();
            Integer fractional = family == TypeFamily.DECIMAL
                    ? column.precision() : column.datetimePrecision();
            int updateAt = options.indexOf("on update ");
            String onUpdate = updateAt < 0 ? null
                    : extra.substring(updateAt + "on update ".length()).strip();
            listener.onColumn(
                    new Column(
                            schema,
                            table,
                            name,
                            column.position(),
                            null,
                            facts.declared(),
                            family,
                            character(type) ? column.length() : null,
                            column.octets(),
                            character(type) ? LengthSemantics.CHAR : null,
                            fractional,
                            family == TypeFamily.DECIMAL ? column.scale() : null,
                            column.nullable() ? Nullability.YES : Nullability.NO,
                            column.defaultExpression(),
                            mysql
                                    ? blankToNull(column.generatedExpression())
                                    : column.generatedExpression(),
                            column.identity(),
                            column.identity() ? Generation.IDENTITY_BY_DEFAULT_ON_NULL : null,
                            nextval == null ? null : nextval.schema(),
                            nextval == null ? null : nextval.name(),
                            options.contains("invisible"),
                            column.charset(),
                            column.collation(),
                            blankToNull(column.comment()),
                            Extras.of(
                                    "generated",
                                    column.generatedMode(),
                                    "on_update",
                                    onUpdate,
                                    "srid",
                                    column.srid()),
                            facts.valueType(),
                            facts.logical()));
            count(requested, ObjectKind.COLUMN);
        });
    }

    public static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    public static boolean character(String type) {
        return "char".equalsIgnoreCase(type) || "varchar".equalsIgnoreCase(type);
    }

    private record PendingIndex(String table, String name, boolean unique, String method,
            boolean visible, String comment, String firstColumn, List<IndexPart> parts) {
        boolean functional() {
            return parts.stream().anyMatch(part -> part.expression() != null);
        }
    }

    private Map<String, PendingIndex> readIndexes(String schema) {
        var indexes = new LinkedHashMap<String, PendingIndex>();
        var indexCollector = new InnoDbIndexes.Collector(index -> {
            String table = index.table().name();
            if (!scope.includesTable(schema, table)) return;
            String method = index.method();
            ArrayList<IndexPart> parts = new ArrayList<>();
            for (var indexPart : index.parts()) {
                var order = indexPart.descending() ? SortOrder.DESC : SortOrder.ASC;
                Integer length = mysql && "SPATIAL".equalsIgnoreCase(method)
                        ? null : indexPart.prefix();
                parts.add(new IndexPart(indexPart.column(),
                        indexPart.column() == null ? indexPart.expression() : null, order, length));
            }
            indexes.put(key(table, index.name()), new PendingIndex(table, index.name(),
                    index.unique(), method, index.visible(), blankToNull(index.comment()),
                    index.parts().getFirst().column(), parts));
        });
        Sql.query(session, "indexes", InnoDbIndexes.scanSql(mysql),
                List.of(schema), indexCollector::accept);
        indexCollector.finish();
        return indexes;
    }

    private Map<String, Set<String>> constraints(String schema,
            Map<String, ObjectKind> relations,
            Map<String, PendingIndex> indexes, ScanListener listener,
            Map<ObjectKind, Long> requested) {
        var pending = new ArrayList<InnoDbConstraints.Definition>();
        var rules = new InnoDbConstraints.Rules();
        Sql.query(session, "foreign key rules", InnoDbConstraints.scanRulesSql(),
                List.of(schema), rules::accept);
        var collector = new InnoDbConstraints.Collector(pending::add, rules);
        Sql.query(session, "constraints", InnoDbConstraints.scanSql(),
                List.of(schema), collector::accept);
        collector.finish();
        var keyIndexes = new java.util.HashMap<String, Set<String>>();

        for (var definition : pending) {
            String table = definition.table().name();
            if (!relations.containsKey(table)) continue;
            switch (definition.type()) {
                case "PRIMARY KEY", "UNIQUE" -> {
                    var index = indexes.get(key(table, definition.name()));
                    if (mysql && (definition.columns().contains(null) || index != null && index.functional())) continue;
                    var kind = definition.type().equals("UNIQUE") ? ObjectKind.UK : ObjectKind.PK;
                    boolean systemNamed = kind == ObjectKind.UK
                            && namedByColumn(definition.name(), definition.columns().getFirst());
                    listener.onKey(new Key(schema, table, definition.name(), kind,
                            definition.columns(), systemNamed, true, true, false, definition.name(), null, null, null));
                    keyIndexes.computeIfAbsent(table, ignored -> new HashSet<>()).add(definition.name());
                    count(requested, kind);
                }
                case "FOREIGN KEY" -> {
                    listener.onForeignKey(new ForeignKey(schema, table, definition.name(),
                            definition.columns(),
                            definition.parent() == null ? null : definition.parent().schema(),
                            definition.parent() == null ? null : definition.parent().name(),
                            definition.parentColumns(), definition.onDelete(),
                            definition.onUpdate(), namedForeignKey(table, definition.name()), true,
                            true, false, null, null, null));
                    count(requested, ObjectKind.FK);
                }
                default -> { }
            }
        }
        return keyIndexes;
    }

    private List<com.torneren.tdp.dbcatalog.innodb.InnoDbChecks.Definition> readChecks(
            String schema, Map<String, ObjectKind> relations) {
        var checks = new ArrayList<com.torneren.tdp.dbcatalog.innodb.InnoDbChecks.Definition>();
        var mysqlClauses = new java.util.HashMap<String, String>();
        if (mysql) Sql.query(session, "check clauses",
                com.torneren.tdp.dbcatalog.innodb.InnoDbChecks.mysqlClausesSql(), List.of(schema),
                row -> mysqlClauses.put(row.getString("constraint_name"), row.getString("check_clause")));
        Sql.query(session, "checks", com.torneren.tdp.dbcatalog.innodb.InnoDbChecks.scanSql(mysql),
                List.of(schema), row -> {
            String table = row.getString("table_name");
            if (!scope.includesTable(schema, table) || !relations.containsKey(table)) return;
            var check = mysql
                    ? com.torneren.tdp.dbcatalog.innodb.InnoDbChecks.mysqlCheck(row,
                            mysqlClauses.get(row.getString("constraint_name")))
                    : com.torneren.tdp.dbcatalog.innodb.InnoDbChecks.decode(row);
            if (check != null) checks.add(check);
        });
        return checks;
    }

    private void emitChecks(String schema,
            List<com.torneren.tdp.dbcatalog.innodb.InnoDbChecks.Definition> checks,
            ScanListener listener, Map<ObjectKind, Long> requested) {
        NameRules names = EngineModels.of(mysql ? "mysql" : "mariadb").names();
        for (var check : checks) {
            if (check.jsonColumn() != null) continue;
            String table = check.table().name();
            listener.onCheck(new Check(schema, table,
                    check.name(), check.clause(), true,
                    names.generatedCheck(table, check.name(), check.columnCheck()),
                    check.enforced(), check.enforced(), null, null, null));
            count(requested, ObjectKind.CHECK);
        }
    }

    private void indexes(String schema, Map<String, ObjectKind> relations,
            Map<String, PendingIndex> indexes,
            Map<String, Set<String>> supportingIndexes, ScanListener listener,
            Map<ObjectKind, Long> requested) {
        for (var index : indexes.values()) {
            if (!relations.containsKey(index.table())) continue;
            boolean backs = supportingIndexes.getOrDefault(index.table(), Set.of()).contains(index.name());
            boolean systemNamed = !index.name().equals("PRIMARY")
                    && namedByColumn(index.name(), index.firstColumn());
            listener.onIndex(new Index(schema, index.table(), index.name(), index.unique(),
                    index.visible(), index.method(), null, index.parts(), List.of(),
                    backs ? index.name() : null, systemNamed, null, index.comment(), null));
            count(requested, ObjectKind.INDEX);
        }
    }
}
