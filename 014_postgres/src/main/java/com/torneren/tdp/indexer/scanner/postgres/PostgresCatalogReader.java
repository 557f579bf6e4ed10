/*
 * Catalog rows for one schema are read in a fixed order: relations, then columns, constraints,
 * indexes, sequences and triggers. Each object goes to the listener as it is decoded, and one
 * count per kind is kept in a map that every step shares. The relations step decides which table
 * OIDs are in scope. If none are, the four table-bound steps are skipped, but sequences are still
 * read. If the scope dropped any table, the table-bound queries are narrowed to the selected OIDs,
 * and each row is also rechecked against the scope by table name. The read ends with one
 * enumeration event for every read kind and one unsupported event for partitions and synonyms.
 */
package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.dbcatalog.postgres.PostgresColumns;
import com.torneren.tdp.dbcatalog.postgres.PostgresConstraints;
import com.torneren.tdp.dbcatalog.postgres.PostgresIndexes;
import com.torneren.tdp.dbcatalog.postgres.PostgresRelations;
import com.torneren.tdp.dbcatalog.postgres.PostgresTriggerCatalog;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.Check;
import com.torneren.tdp.indexer.spi.model.Column;
import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.ForeignKey;
import com.torneren.tdp.indexer.spi.model.Index;
import com.torneren.tdp.indexer.spi.model.IndexPart;
import com.torneren.tdp.indexer.spi.model.Key;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.Sequence;
import com.torneren.tdp.indexer.spi.model.SortOrder;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.StructureStage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Reads one schema's relations, columns, constraints, indexes, sequences and triggers into a
 * {@link ScanListener}.
 */
final class PostgresCatalogReader {

    /**
     * PostgreSQL naming rules, used here only to judge whether a constraint or index name matches
     * the engine's generated pattern, which sets the system-named flag on keys, checks and
     * indexes.
     */
    private static final NameRules NAMES = EngineModels.of("postgresql").names();

    /** Object kinds this reader enumerates. */
    static final List<ObjectKind> READ_KINDS = List.of(
        ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.MVIEW, ObjectKind.COLUMN,
        ObjectKind.PK, ObjectKind.UK, ObjectKind.FK, ObjectKind.CHECK,
        ObjectKind.INDEX, ObjectKind.SEQUENCE, ObjectKind.TRIGGER);

    /** Kinds reported as unsupported rather than as a count that reads zero. */
    static final List<ObjectKind> UNSUPPORTED_KINDS = List.of(
        ObjectKind.PARTITION, ObjectKind.SYNONYM);

    private final ScanSession session;
    /**
     * Decides table inclusion by schema and table name; the relation step and each per-row handler
     * consult it.
     */
    private final ScanScope scope;
    /**
     * Passed only to the constraint SQL, so the constraint query can differ by server version.
     */
    private final int majorVersion;

    PostgresCatalogReader(ScanSession session, int majorVersion, ScanScope scope) {
        this.session = session;
        this.scope = scope;
        this.majorVersion = majorVersion;
    }

    /**
     * The counts map is created per call, so counts never carry over between schemas. Each stage
     * event is sent before its query, so a listener can tell which step any later callbacks belong
     * to.
     */
    void read(String schema, ScanListener listener) {
        Map<ObjectKind, Long> counts = new EnumMap<>(ObjectKind.class);

        listener.onStructureStage(StructureStage.READING_RELATIONS);
        TableSelection tables = tables(schema, listener, counts);
        // A null query means no relation in the schema passed the scope, for example when the
        // scope excludes every table, and it gates every step that filters by table.
        TableQuery query = tables.oids().isEmpty() ? null : new TableQuery(schema, tables);
        if (query != null) {
            listener.onStructureStage(StructureStage.READING_COLUMNS);
            columns(schema, query, listener, counts);

            // Keys and checks before the indexes that may back them.
            listener.onStructureStage(StructureStage.READING_CONSTRAINTS);
            constraints(schema, query, listener, counts);

            listener.onStructureStage(StructureStage.READING_INDEXES);
            indexes(schema, query, listener, counts);
        }

        // Sequences are read with the schema as the only parameter and are not filtered by the
        // table scope, so this step runs even when no table was selected.
        listener.onStructureStage(StructureStage.READING_SEQUENCES);
        sequences(schema, listener, counts);

        if (query != null) {
            listener.onStructureStage(StructureStage.READING_TRIGGERS);
            triggers(schema, query, listener, counts);
        }

        // Kinds that were never counted report zero through getOrDefault.
        for (ObjectKind kind : READ_KINDS) {
            listener.onEnumerated(Enumeration.complete(schema, kind,
                counts.getOrDefault(kind, 0L)));
        }

        for (ObjectKind kind : UNSUPPORTED_KINDS) {
            listener.onEnumerated(Enumeration.unsupported(schema, kind));
        }
    }

    private static void count(Map<ObjectKind, Long> counts, ObjectKind kind) {
        // The first hit for a kind stores 1, and each later hit adds 1 to the stored value.
        counts.merge(kind, 1L, Long::sum);
    }

    /**
     * Emits one Table per relation row the scope admits, and records its OID for the later
     * narrowed queries. A row the scope rejects only raises the excluded flag, so it is neither
     * emitted nor counted.
     */
    private TableSelection tables(String schema, ScanListener listener, Map<ObjectKind, Long> counts) {
        List<String> selected = new ArrayList<>();
        // A one-element array lets the row lambda set the flag, since a lambda cannot assign a
        // local variable.
        boolean[] excluded = new boolean[1];
        Sql.query(session, "relations", PostgresRelations.scanSql(), List.of(schema), row -> {
            String name = row.getString("table_name");
            if (!scope.includesTable(schema, name)) {
                excluded[0] = true;
                return;
            }
            PostgresRelations.Definition relation = PostgresRelations.scanRelation(row);
            String oid = relation.nativeId();
            selected.add(oid);

            ObjectKind kind = switch (relation.kind()) {
                case "v" -> ObjectKind.VIEW;
                case "m" -> ObjectKind.MVIEW;
                default -> ObjectKind.TABLE; // r / p / f all map to a table
            };
            // The table kind is finer than the object kind. For example, relkind "r" with
            // persistence "t" maps to ObjectKind TABLE with table kind TEMPORARY, while "p" maps
            // to TABLE with table kind PARTITIONED.
            String tableKind = switch (relation.kind()) {
                case "v" -> "VIEW";
                case "m" -> "MVIEW";
                case "p" -> "PARTITIONED";
                case "f" -> "FOREIGN";
                default -> "t".equals(relation.persistence()) ? "TEMPORARY" : "TABLE";
            };
            // The unlogged and force_row_security entries get the value "true" only when set;
            // otherwise null is passed.
            SortedMap<String, String> extras = Extras.of(
                "owner", relation.owner(),
                "unlogged", "u".equals(relation.persistence()) ? "true" : null,
                "force_row_security", relation.forceRowSecurity() ? "true" : null);

            listener.onTable(new Table(schema, name, kind, tableKind, oid, relation.comment(),
                relation.viewDefinition(), relation.accessMethod(), relation.hasTriggers(),
                relation.rowSecurity(), extras));
            // The count uses the mapped object kind, so partitioned and foreign tables add to the
            // TABLE count.
            count(counts, kind);
        });
        return new TableSelection(selected, excluded[0]);
    }

    /** Selected table OIDs, and whether the scope excluded any table of the schema. */
    private record TableSelection(List<String> oids, boolean narrowed) {}

    /**
     * Holds the SQL fragment and the positional parameters for every query bound to the selected
     * tables. When the scope narrowed the selection, the OIDs are passed as one array literal. For
     * example, OIDs 16384 and 16390 give the parameters (schema, "{16384,16390}") and an extra oid
     * = any filter. Otherwise the fragment is empty and the schema is the only parameter.
     */
    private record TableQuery(String predicate, List<String> parameters) {
        TableQuery(String schema, TableSelection tables) {
            this(
                tables.narrowed() ? "and c.oid = any (cast(? as oid[]))" : "",
                tables.narrowed()
                    ? List.of(schema, "{" + String.join(",", tables.oids()) + "}")
                    : List.of(schema)
            );
        }
        /**
         * The fragment replaces {{table_filter}} in the SQL text. Parameters are positional, so
         * the filter's placeholder must come after the schema placeholder in each statement that
         * uses this.
         */
        void read(ScanSession session, String step, String sql, Sql.RowHandler handler) {
            Sql.query(session, step, sql.replace("{{table_filter}}", predicate),
                parameters, handler);
        }
    }

    // ── columns ────────────────────────────────────────────────────────────────

    private void columns(String schema, TableQuery query, ScanListener listener,
                         Map<ObjectKind, Long> counts) {
        // Each column row is checked against the scope by its table name before it is decoded.
        query.read(session, "columns", PostgresColumns.scanSql(), row -> {
            if (!scope.includesTable(schema, row.getString("table_name"))) return;
            PostgresColumns.Observation observed = PostgresColumns.scanColumn(row);
            TypeFacts facts = observed.type();
            String baseType = observed.baseType();
            int typmod = observed.typeModifier();
            Integer moneyScale = observed.moneyScale();
            String domain = observed.domainName();
            RangeSpec range = facts.logical().rangeSpec();

            // Most entries are null unless they apply. base_type is set only for domain columns,
            // syntax_type only for the three text-search and JSON-path value types, and
            // record_arity takes the logical size only when a record spec exists.
            SortedMap<String, String> extras = Extras.of(
                "domain", domain,
                "base_type", domain == null ? null : baseType,
                "generated", observed.generatedMode(),
                "array_element",
                    facts.logical().arrayElement() == null ? null : facts.logical().arrayElement().name(),
                "record_arity",
                    facts.logical().recordSpec() == null ? null : String.valueOf(facts.logical().size()),
                "catalog_type",
                    facts.logical().catalogType() == null ? null : facts.logical().catalogType().name(),
                "syntax_type", switch (facts.valueType()) {
                    case SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH -> facts.valueType().name();
                    default -> null;
                },
                "planar_geometry", facts.valueType() == ValueType.GEOMETRY ? "true" : null,
                // The range subtype names the value family that PostgreSQL actually constructs.
                "range_subtype", range == null ? null : range.element().name(),
                "range_multiple", range != null && range.multiple() ? "true" : null,
                "range_custom", range != null && range.custom() ? "true" : null,
                // A hash of the enum labels rather than the labels themselves.
                "enum_labels_hash", observed.enumLabelsHash());

            // Character length, precision and scale are derived from the base type and its type
            // modifier. When a money scale was observed, precision comes from the type facts and
            // the scale is the money scale. A byte length is given only for BINARY values whose
            // facts carry a length.
            listener.onColumn(new Column(
                schema, row.getString("table_name"), observed.column(), observed.nativeId(),
                PostgresTypes.charLength(baseType, typmod),
                facts.valueType() == ValueType.BINARY && facts.length() != null
                    ? Long.valueOf(facts.length().longValue()) : null,
                PostgresTypes.lengthSemantics(baseType),
                // A money scale belongs to no typmod shape.
                moneyScale == null
                    ? PostgresTypes.precision(baseType, typmod) : facts.precision(),
                moneyScale == null ? PostgresTypes.scale(baseType, typmod) : moneyScale,
                observed.sequence() == null ? null : observed.sequence().schema(),
                observed.sequence() == null ? null : observed.sequence().name(),
                false,
                extras));
            count(counts, ObjectKind.COLUMN);
        });
    }

    private void sequences(String schema, ScanListener listener,
                           Map<ObjectKind, Long> counts) {
        // The numeric sequence fields are parsed from text into BigInteger, so values beyond the
        // long range are kept. The BigInteger constructor throws on null, so each of these four
        // columns must always hold text.
        Sql.query(session, "sequences", PostgresScanner.sql("sequences.sql"), List.of(schema), row ->
            {
            listener.onSequence(new Sequence(schema, row.getString("sequence_name"),
                row.getString("data_type"),
                new BigInteger(row.getString("start_value")),
                new BigInteger(row.getString("increment")),
                new BigInteger(row.getString("min_value")),
                new BigInteger(row.getString("max_value")),
                row.getBoolean("cycle"), row.getLong("cache_size"),
                row.getString("native_id"), row.getString("sequence_comment"),
                Extras.of("owner", row.getString("owner"),
                    "unlogged", "u".equals(row.getString("persistence"))
                        ? "true" : null)));
            count(counts, ObjectKind.SEQUENCE);
        });
    }

    private void triggers(String schema, TableQuery query, ScanListener listener,
                          Map<ObjectKind, Long> counts) {
        query.read(session, "triggers", PostgresTriggerCatalog.scanSql(), row -> {
            String table = row.getString("table_name");
            // A trigger is scoped by the table it belongs to.
            if (!scope.includesTable(schema, table)) return;
            // The decoded trigger keeps its table-side facts in the definition and its
            // function-side facts in the details, and both are passed on to the PostgresTriggers
            // factory.
            PostgresTriggerCatalog.Definition trigger =
                PostgresTriggerCatalog.scanTrigger(row);
            PostgresTriggerCatalog.ScanDetails detail = trigger.details();
            listener.onTrigger(PostgresTriggers.trigger(schema, table, trigger.name(),
                detail.type(), trigger.firingMode(), trigger.constraintTrigger(),
                detail.function(), detail.language(), detail.source(), detail.nativeId(),
                detail.comment()));
            count(counts, ObjectKind.TRIGGER);
        });
    }

    // ── constraints ────────────────────────────────────────────────────────────

    private void constraints(String schema, TableQuery tables, ScanListener listener,
                             Map<ObjectKind, Long> counts) {
        // The SQL depends on the server's major version. Each row passes the scope check before it
        // is decoded, and the system-named flag is computed once per row for whichever kind
        // follows.
        tables.read(session, "constraints", PostgresConstraints.scanSql(majorVersion),
            row -> {
                if (!scope.includesTable(schema, row.getString("table_name"))) return;
                PostgresConstraints.Definition fact = PostgresConstraints.decode(row);
                String table = fact.table().name();
                String name = fact.name();
                boolean systemNamed = NAMES.generatedName(
                    NameRules.ObjectKind.CONSTRAINT, table, name, null);
                switch (fact.kind()) {
                    case PRIMARY, UNIQUE -> {
                        ObjectKind kind = fact.kind() == PostgresConstraints.Kind.PRIMARY
                            ? ObjectKind.PK : ObjectKind.UK;
                        // nulls_not_distinct is always written as the string "true" or "false" for
                        // primary and unique keys.
                        listener.onKey(new Key(schema, table, name, kind, fact.columns(),
                            systemNamed, fact.enforced(), fact.validated(), fact.deferrable(),
                            fact.backingIndex(), fact.nativeId(), fact.comment(),
                            Extras.of("nulls_not_distinct",
                                Boolean.toString(fact.nullsNotDistinct()))));
                        count(counts, kind);
                    }
                    case FOREIGN -> {
                        // A foreign key whose parent table could not be resolved is dropped and
                        // not counted; the return ends only this row's handler.
                        if (fact.parent() == null) {
                            return;
                        }
                        listener.onForeignKey(new ForeignKey(schema, table, name,
                            fact.columns(), fact.parent().schema(), fact.parent().name(),
                            fact.parentColumns(), fact.onDelete(), fact.onUpdate(),
                            systemNamed, fact.enforced(), fact.validated(), fact.deferrable(),
                            fact.nativeId(), fact.comment(), Extras.of(
                                "match_type", fact.match(),
                                "period", fact.period() ? "true" : null)));
                        count(counts, ObjectKind.FK);
                    }
                    case CHECK -> {
                        // PostgreSQL validates checks against existing rows.
                        listener.onCheck(new Check(schema, table, name, fact.expression(),
                            true, systemNamed, fact.enforced(), fact.validated(),
                            fact.nativeId(), fact.comment(), null));
                        count(counts, ObjectKind.CHECK);
                    }
                    // Any other constraint kind is neither emitted nor counted.
                    default -> {
                    }
                }
            });
    }

    // ── indexes ────────────────────────────────────────────────────────────────

    private void indexes(String schema, TableQuery query, ScanListener listener,
                         Map<ObjectKind, Long> counts) {
        // Each assembled index definition reaches this callback, which applies the scope, splits
        // the parts and emits one Index.
        PostgresIndexes.Collector collector = new PostgresIndexes.Collector(definition -> {
            String table = definition.table().name();
            if (!scope.includesTable(schema, table)) return;
            String name = definition.name();
            List<IndexPart> parts = new ArrayList<>();
            List<String> included = new ArrayList<>();
            for (PostgresIndexes.Part part : definition.parts()) {
                // INCLUDE columns go to their own list and get no sort order. A keyed part with no
                // column name is taken as an expression.
                if (part.included()) {
                    included.add(part.column());
                    continue;
                }
                SortOrder order = part.descending() ? SortOrder.DESC : SortOrder.ASC;
                parts.add(part.column() != null ? IndexPart.column(part.column(), order)
                    : IndexPart.expression(part.expression(), order));
            }
            String exclusion = definition.exclusionDefinition();
            // nulls_not_distinct is set only for unique indexes. For example, a 5,000-character
            // exclusion definition is cut to its first 4,000 characters.
            listener.onIndex(new Index(schema, table, name, definition.unique(),
                definition.valid(), definition.method(),
                definition.predicate(), parts, included, definition.backingConstraint(),
                NAMES.generatedName(NameRules.ObjectKind.INDEX, table, name, null),
                definition.nativeId(), definition.comment(), Extras.of(
                    "nulls_not_distinct", definition.unique()
                        ? Boolean.toString(definition.nullsNotDistinct()) : null,
                    // The exclusion definition is capped so one row cannot produce an
                    // arbitrarily large payload.
                    "exclusion_definition", exclusion == null ? null
                        : exclusion.substring(0, Math.min(exclusion.length(), 4_000)))));
            count(counts, ObjectKind.INDEX);
        });
        query.read(session, "indexes", PostgresIndexes.scanSql(), collector::add);
        // finish runs only after the query has passed every row to add.
        collector.finish();
    }

}
