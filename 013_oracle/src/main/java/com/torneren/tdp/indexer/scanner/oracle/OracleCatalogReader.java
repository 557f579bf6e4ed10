/*
 * Reads one owner's Oracle catalog and reports tables, views, materialized views, columns, keys,
 * foreign keys, checks, indexes, sequences and triggers to a ScanListener, then one enumeration
 * per object kind with its count. The read method drives a fixed order: relations first, then
 * triggers, identities, columns, constraints, indexes, sequences, and the trigger events last. The
 * relation map from the first step filters every later step, so objects on tables outside the
 * scope are dropped. Each step runs its SQL through the shared OracleReadOptions and turns a
 * SQLException into a ScannerException named after the step.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.dbcatalog.oracle.OracleColumns;
import com.torneren.tdp.dbcatalog.oracle.OracleConstraints;
import com.torneren.tdp.dbcatalog.oracle.OracleDefaults;
import com.torneren.tdp.dbcatalog.oracle.OracleIndexColumns;
import com.torneren.tdp.dbcatalog.oracle.OracleIndexes;
import com.torneren.tdp.dbcatalog.oracle.OracleReadOptions;
import com.torneren.tdp.dbcatalog.oracle.OracleRelations;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.engine.oracle.OracleCollectionTypes;
import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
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
import com.torneren.tdp.indexer.spi.model.Sequence;
import com.torneren.tdp.indexer.spi.model.SortOrder;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.EnumerationStatus;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.spi.scan.StatementTiming;
import com.torneren.tdp.indexer.spi.scan.StructureStage;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleCatalogReader {
    /**
     * Kinds whose counts are reported as enumerations, in this order; a kind with nothing read is
     * still reported with a count of zero.
     */
    static final List<ObjectKind> READ_KINDS = List.of(
            ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.MVIEW, ObjectKind.COLUMN,
            ObjectKind.PK, ObjectKind.UK, ObjectKind.FK, ObjectKind.CHECK, ObjectKind.INDEX,
            ObjectKind.SEQUENCE, ObjectKind.TRIGGER);
    /**
     * Kinds this reader never reads; each is reported as unsupported for every owner.
     */
    static final List<ObjectKind> UNSUPPORTED_KINDS = List.of(ObjectKind.PARTITION, ObjectKind.SYNONYM);
    /**
     * Matches an index expression that is just one double-quoted name with no quote inside,
     * capturing the bare name.
     */
    private static final Pattern QUOTED_COLUMN = Pattern.compile("^\"([^\"]+)\"$");
    /**
     * Views whose text length exceeds this are re-read through a separate query instead of using
     * the text in the relation row.
     */
    private static final int VC_LIMIT = 4_000;
    /**
     * Added to the internal column id of a column with no column_id, so such columns sort after
     * the numbered ones.
     */
    private static final int INVISIBLE_POSITION_OFFSET = 1_000;
    /**
     * Database major release from which defaultText is set.
     */
    private static final int DEFAULT_TEXT_RELEASE = 23;

    private final ScanSession session;
    private final ScanScope scope;
    /**
     * True when the database major release is at least DEFAULT_TEXT_RELEASE; it selects the
     * default-reading and column SQL and turns on stripping of default expressions.
     */
    private final boolean defaultText;
    /**
     * Timeout, fetch size and timing callback shared by every catalog query of this reader.
     */
    private final OracleReadOptions limits;

    /** Database and national character set. */
    private record CharacterSets(String database, String national) {
        /**
         * Maps a column's character_set_name value to a set name; CHAR_CS gives the database set,
         * NCHAR_CS the national set, and any other value or null gives null.
         */
        String name(String kind) {
            return switch (kind) {
                case "CHAR_CS" -> database;
                case "NCHAR_CS" -> national;
                case null, default -> null;
            };
        }
    }

    /** One identity column's generation type and sequence name. */
    private record Identity(String generation, String sequence) {
    }

    /**
     * A column paired with its internal column id, so buffered columns can be emitted in internal
     * order.
     */
    private record PositionedColumn(int internalPosition, Column column) {
    }

    /** Identity columns and identity sequences of one owner. */
    private record Identities(Map<OracleTriggerSequences.ColumnKey, Identity> columns,
            Map<String, String> options) {
    }

    OracleCatalogReader(ScanSession session, ScanScope scope, ScanListener listener) {
        this.session = session;
        this.scope = scope;
        // The statement timeout is cut to whole seconds and raised to at least 1, so a 500 ms
        // timeout becomes 0 seconds and then 1; each timed statement is passed on to the listener
        // given here.
        this.limits = new OracleReadOptions((int) Math.max(1, session.statementTimeout().toSeconds()),
                session.fetchSize(),
                (step, elapsedNanos, rows) -> listener.onStructureStatement(
                        new StatementTiming(step, elapsedNanos, rows)));
        try {
            // Read once here, because the release decides which SQL variants are used for the
            // whole scan.
            this.defaultText = session.connection().getMetaData().getDatabaseMajorVersion() >= DEFAULT_TEXT_RELEASE;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the Oracle release", e);
        }
    }

    void read(String owner, ScanListener listener) {
        // Per-kind counts filled by every step and reported at the end by enumerations.
        EnumMap<ObjectKind, Long> counts = new EnumMap<>(ObjectKind.class);
        listener.onStructureStage(StructureStage.READING_RELATIONS);
        // Filled by relations with the tables that report triggers, which limits the trigger read.
        var triggerTables = new HashSet<String>();
        Map<String, ObjectKind> relations = relations(owner, listener, counts, triggerTables);
        var ids = new OracleObjectIds(this);
        // One-element array so constraints can raise the count of skipped foreign keys.
        var incompleteForeignKeys = new int[1];
        // Triggers are read before columns, which link trigger-assigned sequences.
        List<OracleTriggers.Read> triggers = List.of();
        // Stays null when no relation is in scope, and the sequence step then reads identities
        // itself.
        Identities identities = null;
        // With no relation in scope, the trigger, column, constraint and index steps are all
        // skipped, so only sequences and the enumerations remain.
        if (!relations.isEmpty()) {
            listener.onStructureStage(StructureStage.READING_COLUMNS);
            try {
                triggers = OracleTriggers.read(session.connection(), this, ids, owner, triggerTables);
            } catch (SQLException e) {
                throw ScannerException.sql("triggers", e);
            }
            identities = identities(owner);
            columns(owner, relations, identities, triggers, listener, counts);
            listener.onStructureStage(StructureStage.READING_CONSTRAINTS);
            // Index columns are read once and shared by the constraint and index steps.
            var indexColumns = indexColumns(owner);
            Map<String, String> backing =
                    constraints(owner, relations, indexColumns, listener, counts, incompleteForeignKeys);
            listener.onStructureStage(StructureStage.READING_INDEXES);
            indexes(owner, relations, backing, ids, indexColumns, listener, counts);
        }
        listener.onStructureStage(StructureStage.READING_SEQUENCES);
        // Sequences are read even when no relation is in scope, so the identities are read here if
        // the column step did not run.
        sequences(owner, ids, identities == null ? identities(owner) : identities, listener, counts);
        if (!triggers.isEmpty()) {
            listener.onStructureStage(StructureStage.READING_TRIGGERS);
            for (OracleTriggers.Read definition : triggers) {
                // A null result means the trigger definition is skipped: it is neither reported
                // nor counted.
                Trigger trigger = OracleTriggers.observe(definition);
                if (trigger == null) {
                    continue;
                }
                listener.onTrigger(trigger);
                count(counts, ObjectKind.TRIGGER);
            }
        }
        // Always runs last, after every count is known.
        enumerations(owner, counts, incompleteForeignKeys[0], listener);
    }

    static void enumerations(String owner, Map<ObjectKind, Long> counts,
            int incompleteForeignKeys, ScanListener listener) {
        for (ObjectKind kind : READ_KINDS) {
            long count = counts.getOrDefault(kind, 0L);
            // If any foreign key was skipped, the FK kind is reported as denied with its partial
            // count and a message giving how many referenced keys were not visible.
            if (kind == ObjectKind.FK && incompleteForeignKeys > 0) {
                listener.onEnumerated(new Enumeration(owner, kind, EnumerationStatus.DENIED, count,
                        incompleteForeignKeys + " referenced keys not visible"));
            } else {
                listener.onEnumerated(Enumeration.complete(owner, kind, count));
            }
        }
        for (ObjectKind kind : UNSUPPORTED_KINDS) {
            listener.onEnumerated(Enumeration.unsupported(owner, kind));
        }
    }

    private static void count(Map<ObjectKind, Long> counts, ObjectKind kind) {
        // Starts a kind at 1 or adds 1 to its existing count.
        counts.merge(kind, 1L, Long::sum);
    }

    /**
     * Runs a one-column query and returns the first row's value, stripped; it returns null when
     * there are no rows or the first value is null, and ignores any later rows.
     */
    private String readLong(String file, List<String> parameters) {
        var value = new ArrayList<String>();
        query(file, parameters, row -> value.add(row.getString(1)));
        return value.isEmpty() || value.getFirst() == null ? null : value.getFirst().strip();
    }

    private Map<String, ObjectKind> relations(String owner, ScanListener listener,
            Map<ObjectKind, Long> counts, Set<String> triggerTables) {
        List<OracleRelations.Definition> rows;
        try {
            rows = OracleRelations.schema(session.connection(), owner, limits);
        } catch (SQLException e) {
            throw ScannerException.sql("relations", e);
        }
        // Insertion order keeps catalog order, which later decides the order in which buffered
        // columns are emitted per relation.
        var relations = new LinkedHashMap<String, ObjectKind>();
        for (OracleRelations.Definition row : rows) {
            // Relations outside the scan scope are left out of the map, which also drops their
            // columns, constraints and indexes in the later steps.
            if (!scope.includesTable(owner, row.name())) {
                continue;
            }
            String definition = null;
            ObjectKind kind;
            String tableKind;
            switch (row.objectType()) {
                case "VIEW" -> {
                    kind = ObjectKind.VIEW;
                    tableKind = "VIEW";
                    // The text is re-read only when its reported length is over VC_LIMIT, for
                    // example 5000; with length 4000 or a null length the stripped text from the
                    // relation row is used.
                    definition = row.textLength() != null && row.textLength() > VC_LIMIT
                            ? readLong("view-text", List.of(owner, row.name())) : strip(row.text());
                }
                case "MATERIALIZED VIEW" -> {
                    kind = ObjectKind.MVIEW;
                    tableKind = "MVIEW";
                    // Materialized view text always comes from its own query.
                    definition = readLong("mview-text", List.of(owner, row.name()));
                }
                default -> {
                    kind = ObjectKind.TABLE;
                    // The checks run in order, so a temporary table that is also partitioned is
                    // reported as TEMPORARY.
                    tableKind = "Y".equals(row.temporary()) ? "TEMPORARY"
                            : "Y".equals(row.external()) ? "EXTERNAL"
                            : "YES".equals(row.partitioned()) ? "PARTITIONED" : "TABLE";
                }
            }
            listener.onTable(new Table(owner, row.name(), kind, tableKind, row.nativeId(), row.comment(),
                    definition, null, row.hasTriggers(), row.rowSecurity(),
                    Extras.of("organization", "IOT".equals(row.iotType()) ? "INDEX" : null)));
            relations.put(row.name(), kind);
            // Only tables are recorded for the trigger read, even when a view reports triggers.
            if (kind == ObjectKind.TABLE && row.hasTriggers()) {
                triggerTables.add(row.name());
            }
            count(counts, kind);
        }
        return relations;
    }

    private CharacterSets characterSets() {
        // The set names are handed to the session keyed by the CharacterSets record class, so the
        // session decides whether the query runs again.
        return (CharacterSets) session.metadata(CharacterSets.class, () -> {
            var names = new HashMap<String, String>();
            query("column-charsets", List.of(),
                    row -> names.put(row.getString(1), row.getString(2)));
            // A parameter missing from the result leaves that set name null.
            return new CharacterSets(names.get("NLS_CHARACTERSET"), names.get("NLS_NCHAR_CHARACTERSET"));
        });
    }

    /** Identity columns and identity sequences of one owner, read in a single query. */
    private Identities identities(String owner) {
        // Keyed by table and column name; if a key repeats, the later row replaces the earlier
        // one.
        var columns = new HashMap<OracleTriggerSequences.ColumnKey, Identity>();
        var options = new HashMap<String, String>();
        query("column-identities", List.of(owner), row -> {
            String sequence = row.getString(4);
            columns.put(new OracleTriggerSequences.ColumnKey(row.getString(1), row.getString(2)),
                    new Identity(row.getString(3), sequence));
            // Options are keyed by sequence name so the sequence step can find the start value of
            // an identity sequence.
            options.put(sequence, row.getString(5));
        });
        return new Identities(columns, options);
    }

    @SuppressWarnings("PMD.UseConcurrentHashMap") // every map is filled and read inside one call, sequentially
    private void columns(String owner, Map<String, ObjectKind> relations, Identities identities,
            List<OracleTriggers.Read> triggers, ScanListener listener, Map<ObjectKind, Long> counts) {
        // Sequences assigned to columns by triggers, so such a column links to its sequence
        // like a DEFAULT seq.NEXTVAL column does.
        Map<OracleTriggerSequences.ColumnKey, OracleTypes.SequenceRef> triggerSequences =
                OracleTriggerSequences.read(this, triggers);
        // Default expressions by table and column.
        Map<QualifiedName, Map<String, String>> expressions;
        try {
            expressions = OracleDefaults.schema(session.connection(), owner, defaultText, limits);
        } catch (SQLException e) {
            throw ScannerException.sql("column-defaults", e);
        }
        // Character sets are resolved once per call and applied to each column row.
        CharacterSets characterSets = characterSets();
        var comments = new HashMap<OracleTriggerSequences.ColumnKey, String>();
        List<String> parameters = List.of(owner);
        query("column-comments", parameters, row -> comments.put(
                new OracleTriggerSequences.ColumnKey(row.getString(1), row.getString(2)), row.getString(3)));
        // One-element array set by the count query and read by the row handler and after the
        // column queries.
        var typed = new boolean[1];
        query("typed-column-count", parameters, row -> typed[0] = row.getLong(1) > 0);
        var columns = new HashMap<String, List<PositionedColumn>>();
        // The same handler serves both column queries; rows of tables outside the relation map are
        // ignored.
        OracleReadOptions.RowHandler column = row -> {
            String tableName = row.getString("table_name");
            if (!relations.containsKey(tableName)) {
                return;
            }
            String name = row.getString("column_name");
            var columnKey = new OracleTriggerSequences.ColumnKey(tableName, name);
            Identity identityFacts = identities.columns().get(columnKey);
            String charset = characterSets.name(row.getString("character_set_name"));
            var observed = OracleColumns.observe(row, charset);
            RawColumn declaration = observed.declaration();
            TypeFacts facts = observed.type();
            String dataType = declaration.dataType();
            Integer precision = declaration.precision();
            Integer scale = declaration.scale();
            Long dataLength = declaration.byteLength();
            Long charLength = declaration.charLength();
            String charUsed = declaration.lengthUnit();
            Integer columnId = Sql.integer(row, "column_id");
            int internalPosition = row.getInt("internal_column_id");
            // A column with column_id 3 gets position 3; one with no column_id and internal id 7
            // gets position 1007.
            int position = columnId != null ? columnId : INVISIBLE_POSITION_OFFSET + internalPosition;
            // Defaults are looked up by owner-qualified table, then column; a missing table or
            // column gives null.
            String expression = expressions.getOrDefault(QualifiedName.of(owner, tableName), Map.of()).get(name);
            if (defaultText) {
                expression = strip(expression);
            }
            boolean virtual = "YES".equals(row.getString("virtual_column"));
            // Only columns of tables count as identity columns, whatever identity_column says for
            // views.
            boolean identity = relations.get(tableName) == ObjectKind.TABLE
                    && "YES".equals(row.getString("identity_column"));
            boolean character = OracleNativeTypes.isCharacter(dataType);
            // An identity column links its identity sequence; any other non-virtual column links
            // the sequence named in a DEFAULT ... NEXTVAL expression.
            OracleTypes.SequenceRef sequence = identity
                    ? new OracleTypes.SequenceRef(owner, identityFacts == null ? null : identityFacts.sequence())
                    : virtual ? null : OracleTypes.nextvalSequence(expression, owner);
            // Trigger-assigned sequences are a fallback, used only for non-identity, non-virtual
            // table columns that found no sequence above.
            if (sequence == null && relations.get(tableName) == ObjectKind.TABLE
                    && !identity && !virtual) {
                sequence = triggerSequences.get(columnKey);
            }
            String collation = declaration.collation();
            // A virtual column is marked generated only when it has an expression;
            // custom_uri_subtypes is recorded only when the column's value is non-zero.
            var extras = new LinkedHashMap<>(Extras.of("generated", virtual && expression != null ? "VIRTUAL" : null,
                    "custom_uri_subtypes", row.getInt("custom_uri_subtypes") != 0 ? "true" : null));
            LogicalType logical = facts.logical();
            if (logical.collectionSpec() != null) {
                extras.putAll(OracleCollectionTypes.extras(logical.collectionSpec()));
            }
            // Of the catalog types, only ORACLE_REF is added to the extras.
            if (logical.catalogType() == CatalogType.ORACLE_REF) {
                extras.put("catalog_type", logical.catalogType().name());
            }
            if (logical.kind() == LogicalType.Kind.RECORD && logical.size() != null) {
                extras.put("record_arity", logical.size().toString());
            }
            // Character lengths go only to character types and byte lengths to character and RAW
            // types; for timestamp families the declared scale is passed in the precision position
            // and scale is null; a default is kept only for ordinary columns, while a virtual
            // column's expression becomes its generation expression; the schema of a sequence is
            // kept only when the sequence has a name; USING_NLS_COMP collation is reported as
            // null.
            Column definition = new Column(owner, tableName, name, position, null,
                    facts.declared(), facts.family(),
                    character ? charLength : null,
                    character || dataType.equals("RAW") ? dataLength : null,
                    character ? "B".equals(charUsed) ? LengthSemantics.BYTE : LengthSemantics.CHAR : null,
                    facts.family() == TypeFamily.TIMESTAMP || facts.family() == TypeFamily.TIMESTAMP_TZ
                            ? scale : precision,
                    facts.family() == TypeFamily.TIMESTAMP || facts.family() == TypeFamily.TIMESTAMP_TZ
                            ? null : scale,
                    "N".equals(row.getString("nullable")) ? Nullability.NO : Nullability.YES,
                    virtual || identity ? null : expression, virtual ? expression : null,
                    identity,
                    identity
                            ? identityGeneration(identityFacts == null ? null : identityFacts.generation(),
                                row.getString("default_on_null"))
                            : null,
                    sequence == null || sequence.name() == null ? null : sequence.schema(),
                    sequence == null ? null : sequence.name(),
                    "YES".equals(row.getString("hidden_column")), charset,
                    collation == null || collation.equals("USING_NLS_COMP") ? null : collation,
                    comments.get(columnKey), extras, facts.valueType(), facts.logical());
            // With typed columns present, columns are buffered rather than emitted at once; they
            // are counted either way.
            if (typed[0]) {
                columns.computeIfAbsent(tableName, ignored -> new ArrayList<>())
                        .add(new PositionedColumn(internalPosition, definition));
            } else {
                listener.onColumn(definition);
            }
            count(counts, ObjectKind.COLUMN);
        };
        // The plain column query runs in every case, and the typed query only when the count query
        // found typed columns.
        query("columns", OracleColumns.schema(defaultText, false), parameters, column);
        if (typed[0]) {
            // With typed columns present, columns are buffered and emitted per relation,
            // ordered by internal column id.
            query("typed-columns", OracleColumns.schema(defaultText, true), parameters, column);
            // Relations are walked in catalog order, and each relation's columns from both queries
            // are sorted by internal id before emission.
            for (String table : relations.keySet()) {
                columns.getOrDefault(table, List.of()).stream()
                        .sorted(Comparator.comparingInt(PositionedColumn::internalPosition))
                        .map(PositionedColumn::column)
                        .forEach(listener::onColumn);
            }
        }
    }

    /**
     * ALWAYS wins regardless of default_on_null; otherwise YES in default_on_null gives by default
     * on null, and anything else, including null, gives by default.
     */
    static Generation identityGeneration(String generationType, String defaultOnNull) {
        if ("ALWAYS".equals(generationType)) {
            return Generation.IDENTITY_ALWAYS;
        }
        return "YES".equals(defaultOnNull)
                ? Generation.IDENTITY_BY_DEFAULT_ON_NULL : Generation.IDENTITY_BY_DEFAULT;
    }

    private void sequences(String owner, OracleObjectIds ids, Identities identities,
            ScanListener listener, Map<ObjectKind, Long> counts) {
        query("sequences", List.of(owner), row -> {
            String name = row.getString("sequence_name");
            // Start is known only for identity sequences whose options are present; other
            // sequences get a null start.
            String start = OracleTypes.identityStart(identities.options().get(name));
            listener.onSequence(new Sequence(owner, name, "NUMBER",
                    start == null ? null : new BigInteger(start),
                    row.getBigDecimal("increment_by").toBigIntegerExact(),
                    row.getBigDecimal("min_value").toBigIntegerExact(),
                    row.getBigDecimal("max_value").toBigIntegerExact(),
                    "Y".equals(row.getString("cycle_flag")), row.getLong("cache_size"),
                    ids.get("SEQUENCE", QualifiedName.of(owner, name)).id(), null,
                    Extras.of("order", "Y".equals(row.getString("order_flag")) ? "true" : null,
                    "session", "Y".equals(row.getString("session_flag")) ? "true" : null)));
            count(counts, ObjectKind.SEQUENCE);
        });
    }

    private Map<String, String> constraints(String owner, Map<String, ObjectKind> relations,
            OracleIndexColumns indexColumns, ScanListener listener, Map<ObjectKind, Long> counts,
            int[] incompleteForeignKeys) {
        // Index name to the name of the primary or unique constraint it backs.
        var backing = new HashMap<String, String>();
        try {
            for (OracleConstraints.Definition constraint : OracleConstraints.schema(session.connection(),
                    owner, limits, indexColumns)) {
                String table = constraint.table().name();
                // Constraints on tables outside the relation map are skipped.
                if (!relations.containsKey(table)) {
                    continue;
                }
                switch (constraint.kind()) {
                    case PRIMARY, UNIQUE -> {
                        var kind = constraint.kind() == OracleConstraints.Kind.PRIMARY
                                ? ObjectKind.PK : ObjectKind.UK;
                        // A key with no index name leaves no backing entry, so no index is tied to
                        // it.
                        if (constraint.index() != null) {
                            backing.put(constraint.index(), constraint.name());
                        }
                        listener.onKey(new Key(owner, table, constraint.name(), kind,
                                constraint.columns(), constraint.generatedName(), constraint.enabled(),
                                constraint.validated(), constraint.deferrable(), constraint.index(),
                                null, null, null));
                        count(counts, kind);
                    }
                    case FOREIGN -> {
                        // A foreign key whose parent key is not visible, or whose column counts
                        // differ, is skipped and counted as incomplete.
                        if (constraint.parent() == null
                                || constraint.parentColumns().size() != constraint.columns().size()) {
                            incompleteForeignKeys[0]++;
                            continue;
                        }
                        listener.onForeignKey(new ForeignKey(owner, table, constraint.name(),
                                constraint.columns(), constraint.parent().schema(),
                                constraint.parent().name(), constraint.parentColumns(),
                                constraint.deleteRule(), null, constraint.generatedName(),
                                constraint.enabled(), constraint.validated(),
                                constraint.deferrable(), null, null, null));
                        count(counts, ObjectKind.FK);
                    }
                    case CHECK -> {
                        // A check with a null condition is skipped and not counted; an empty
                        // condition after stripping is still reported.
                        String condition = strip(constraint.expression());
                        if (condition == null) {
                            continue;
                        }
                        listener.onCheck(new Check(owner, table, constraint.name(), condition,
                                constraint.expressionComplete(),
                                constraint.generatedName(), constraint.enabled(),
                                constraint.validated(), null, null, null));
                        count(counts, ObjectKind.CHECK);
                    }
                    // Constraint kinds other than these four are ignored and not counted.
                    default -> {
                    }
                }
            }
        } catch (SQLException e) {
            throw ScannerException.sql("constraints", e);
        }
        return backing;
    }

    /**
     * Gives other package code the same read options this reader uses.
     */
    OracleReadOptions catalogLimits() {
        return limits;
    }

    private OracleIndexColumns indexColumns(String owner) {
        try {
            return OracleIndexColumns.schema(session.connection(), owner, limits);
        } catch (SQLException e) {
            throw ScannerException.sql("index-columns", e);
        }
    }

    /**
     * The SQL is loaded from a resource named after the step plus ".sql", so the step name must
     * match a file.
     */
    void query(String step, List<String> parameters, OracleReadOptions.RowHandler handler) {
        query(step, OracleScanner.sql(step + ".sql"), parameters, handler);
    }

    /**
     * A SQLException is rethrown as a ScannerException named after the step, which names the
     * failing query in errors.
     */
    private void query(String step, String sql, List<String> parameters, OracleReadOptions.RowHandler handler) {
        try {
            limits.query(session.connection(), step, sql, parameters, handler);
        } catch (SQLException e) {
            throw ScannerException.sql(step, e);
        }
    }

    private void indexes(String owner, Map<String, ObjectKind> relations, Map<String, String> backing,
            OracleObjectIds ids, OracleIndexColumns indexColumns, ScanListener listener,
            Map<ObjectKind, Long> counts) {
        try {
            for (OracleIndexes.Definition definition : OracleIndexes.schema(session.connection(),
                    owner, limits, indexColumns, index -> ids.get("INDEX", index).id())) {
                String table = definition.table().name();
                // Indexes on tables outside the relation map are skipped.
                if (!relations.containsKey(table)) {
                    continue;
                }
                var parts = new ArrayList<IndexPart>();
                for (OracleIndexes.Part part : definition.parts()) {
                    SortOrder order = part.descending() ? SortOrder.DESC : SortOrder.ASC;
                    // A part with no expression is a plain column part in its given sort order.
                    if (part.expression() == null) {
                        parts.add(IndexPart.column(part.column(), order));
                        continue;
                    }
                    // An expression that is only a quoted identifier becomes a column part;
                    // any other expression stays an expression part.
                    String expression = part.expression().strip();
                    Matcher quoted = QUOTED_COLUMN.matcher(expression);
                    // For example "LAST_NAME" in quotes becomes column LAST_NAME, while
                    // UPPER("LAST_NAME") stays an expression part.
                    parts.add(quoted.matches() ? IndexPart.column(quoted.group(1), order)
                            : IndexPart.expression(expression, order));
                }
                String name = definition.index().name();
                listener.onIndex(new Index(owner, table, name, definition.unique(),
                        definition.valid(), definition.method(), null, parts, List.of(),
                        owner.equals(definition.index().schema()) ? backing.get(name) : null,
                        definition.generatedName(), definition.nativeId(), null, null));
                count(counts, ObjectKind.INDEX);
            }
        } catch (SQLException e) {
            throw ScannerException.sql("indexes", e);
        }
    }

    /**
     * Null-safe strip used for view text, default expressions and check conditions.
     */
    private static String strip(String value) {
        return value == null ? null : value.strip();
    }
}
