/*
 * Reads one SQL Server database's schemas, tables, views, columns, indexes, foreign keys, checks,
 * triggers and sequences from the sys catalog views into immutable records. Each public reader
 * runs one parameterized statement through list or query, which applies the shared timeout and
 * fetch size and reports the step to the optional Timing callback. Readers for indexes and foreign
 * keys get one row per column and fold consecutive rows into one record, so their ORDER BY clauses
 * must keep each object's rows together. The connection belongs to the caller and is never closed
 * here; only statements and result sets are.
 */
package com.torneren.tdp.dbcatalog.sqlserver;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.engine.EngineModel;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.indexer.spi.jdbc.Sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Catalog queries and row decoders for one SQL Server database, read through the sys catalog
 * views of the connection's current database. Every statement takes the schema as a parameter and
 * runs with the given timeout and fetch size; the timing callback (may be null) hears of each.
 */
public final class SqlServerCatalog {

    /**
     * Shared by every instance: quoting, type decoding and default-expression parsing all go
     * through this one engine model.
     */
    private static final EngineModel MODEL = EngineModels.of("sqlserver");

    private final Connection connection;
    private final int timeoutSeconds;
    private final int fetchSize;
    /**
     * May be null; query checks it before every report.
     */
    private final Timing timing;

    /** Receives the elapsed time and row count of one finished catalog statement. */
    @FunctionalInterface
    public interface Timing {
        /**
         * Called once per statement, after every row has been handled and the statement closed; a
         * statement that throws is never reported.
         */
        void statement(String step, long elapsedNanos, int rows);
    }

    /**
     * Maps the current row only; list calls it once per row while query advances the cursor, so an
     * implementation must not call next itself.
     */
    @FunctionalInterface
    private interface Decoder<T> {
        T decode(ResultSet row) throws SQLException;
    }

    /**
     * Stores the arguments without checks; a null connection only fails at the first query.
     */
    public SqlServerCatalog(Connection connection, int timeoutSeconds, int fetchSize, Timing timing) {
        this.connection = connection;
        this.timeoutSeconds = timeoutSeconds;
        this.fetchSize = fetchSize;
        this.timing = timing;
    }

    /** One schema with its owning principal. */
    public record Schema(String name, int id, String owner, String comment) {}

    /**
     * One table or view. kind is U (table), ET (external table) or V (view); temporalType is
     * sys.tables.temporal_type (0 for views).
     */
    public record Relation(QualifiedName table, int id, String kind, String comment,
            String viewDefinition, boolean memoryOptimized, boolean triggers, boolean rowSecurity,
            int temporalType) {}

    /**
     * One column. byteLength is sys.columns.max_length (-1 for max); identitySeed is null for
     * columns without identity, and nextIdentity the value the identity hands out next.
     */
    public record Column(QualifiedName table, ColumnModel model, TypeFacts type, long byteLength,
            boolean hidden, QualifiedName defaultSequence, BigInteger identitySeed,
            BigInteger nextIdentity) {}

    /** One index column; ordinal is its key position, 0 for included and columnstore columns. */
    public record IndexColumn(String name, int ordinal, boolean descending, boolean included) {}

    /**
     * One index. constraint is the primary key or unique constraint it backs, if any; method is
     * sys.indexes.type_desc and rowstore true for clustered and nonclustered b-tree indexes.
     */
    public record Index(QualifiedName table, String name, int id, boolean unique, boolean primary,
            String constraint, int constraintId, String constraintComment, boolean systemNamed,
            boolean enabled, String method, boolean rowstore, boolean filtered, String predicate,
            String comment, List<IndexColumn> columns) {}

    /** One foreign key; onDelete and onUpdate read NO ACTION, CASCADE, SET NULL or SET DEFAULT. */
    public record ForeignKey(QualifiedName table, String name, int id, List<String> columns,
            QualifiedName parent, List<String> parentColumns, String onDelete, String onUpdate,
            boolean systemNamed, boolean enabled, boolean trusted, boolean forReplication,
            String comment) {}

    /** One check constraint; expression is null when its definition is not visible. */
    public record Check(QualifiedName table, String name, int id, String expression,
            boolean systemNamed, boolean enabled, boolean trusted, boolean forReplication,
            String comment) {}

    /** One DML trigger on a table or view, with its events in INSERT, UPDATE, DELETE order. */
    public record Trigger(QualifiedName table, String name, int id, boolean insteadOf,
            List<String> events, boolean enabled, boolean forReplication, String definition) {}

    /**
     * One sequence. cache is null for the server's default cache size and 0 without a cache;
     * next is the value the sequence hands out next, null when its state is not visible.
     */
    public record Sequence(QualifiedName name, int id, String type, BigInteger start,
            BigInteger increment, BigInteger min, BigInteger max, boolean cycle, Long cache,
            BigInteger next) {}

    /** A bracket-quoted identifier: a]b gives [a]]b]. */
    public static String quote(String identifier) {
        // Delegates to the engine model, so quoting rules live in one place.
        return MODEL.names().quote(identifier);
    }

    /** A bracket-quoted, schema-qualified name. */
    public static String quote(QualifiedName name) {
        // Each part is quoted on its own and the dot stays outside the brackets: schema dbo and
        // name a]b give [dbo].[a]]b].
        return quote(name.schema()) + "." + quote(name.name());
    }

    /**
     * The database GUID, exact; without the right to see it, the server and database names,
     * inexact.
     */
    public DatabaseIdentity identity() throws SQLException {
        // The one-row derived table with a left join always yields exactly one row, even when
        // sys.database_recovery_status shows nothing to this login, so the GUID column is then
        // null while the names still come back.
        var rows = list("identity", """
            select cast(drs.database_guid as nvarchar(36)) as database_guid,
                   cast(serverproperty('ServerName') as nvarchar(256)) as server_name,
                   db_name() as database_name
            from (select 1 as one) d
            left join sys.database_recovery_status drs on drs.database_id = db_id()
            """, List.of(), row -> new String[] {row.getString("database_guid"),
                row.getString("server_name"), row.getString("database_name")});
        // Safe because the query above always returns one row.
        String[] row = rows.getFirst();
        // A null or blank GUID falls back to the inexact name form, for example server S and
        // database D give name:S/D. A GUID is lowercased under Locale.ROOT so its text does not
        // depend on the JVM's default locale.
        return row[0] == null || row[0].isBlank()
            ? new DatabaseIdentity("sqlserver", "name:" + row[1] + "/" + row[2], false)
            : new DatabaseIdentity("sqlserver", row[0].toLowerCase(java.util.Locale.ROOT));
    }

    /** The user schemas of the database, in name order. */
    public List<Schema> schemas() throws SQLException {
        // Schema ids from 16384 up are the fixed database-role schemas, and sys,
        // INFORMATION_SCHEMA and guest are dropped by name. Extended property class 3 with
        // minor_id 0 ties MS_Description to the schema itself, and the left joins keep schemas
        // that have no visible owner or no description.
        return list("schemas", """
            select s.name as schema_name, s.schema_id as schema_id, p.name as owner_name,
                   cast(ep.value as nvarchar(4000)) as schema_comment
            from sys.schemas s
            left join sys.database_principals p on p.principal_id = s.principal_id
            left join sys.extended_properties ep on ep.class = 3 and ep.major_id = s.schema_id
                and ep.minor_id = 0 and ep.name = N'MS_Description'
            where s.schema_id < 16384 and s.name not in (N'sys', N'INFORMATION_SCHEMA', N'guest')
            order by s.name
            """, List.of(), row -> new Schema(row.getString("schema_name"), row.getInt("schema_id"),
                row.getString("owner_name"), row.getString("schema_comment")));
    }

    /** The user tables and views of one schema, in name order. */
    public List<Relation> relations(String schema) throws SQLException {
        // sys.objects.type is a two-character code, so rtrim turns 'U ' into 'U'; tables flagged
        // is_external report ET. Views have no sys.tables row, so memory_optimized and
        // temporal_type are coalesced to 0. object_definition is only asked for views, and the
        // EXISTS tests give one row per object no matter how many triggers or security predicates
        // it has.
        return list("relations", """
            select s.name as schema_name, o.name as table_name, o.object_id as object_id,
                   case when t.is_external = 1 then 'ET' else rtrim(o.type) end as kind,
                   cast(ep.value as nvarchar(4000)) as table_comment,
                   case when o.type = 'V' then object_definition(o.object_id) end as view_definition,
                   coalesce(t.is_memory_optimized, 0) as memory_optimized,
                   case when exists (select 1 from sys.triggers tr where tr.parent_id = o.object_id)
                        then 1 else 0 end as has_triggers,
                   case when exists (select 1 from sys.security_predicates sp
                                     where sp.target_object_id = o.object_id)
                        then 1 else 0 end as row_security,
                   coalesce(t.temporal_type, 0) as temporal_type
            from sys.objects o
            join sys.schemas s on s.schema_id = o.schema_id
            left join sys.tables t on t.object_id = o.object_id
            left join sys.extended_properties ep on ep.class = 1 and ep.major_id = o.object_id
                and ep.minor_id = 0 and ep.name = N'MS_Description'
            where s.name = ? and o.type in ('U', 'ET', 'V') and o.is_ms_shipped = 0
            order by o.name
            """, List.of(schema), row -> new Relation(name(row), row.getInt("object_id"),
                row.getString("kind"), row.getString("table_comment"), row.getString("view_definition"),
                row.getBoolean("memory_optimized"), row.getBoolean("has_triggers"),
                row.getBoolean("row_security"), row.getInt("temporal_type")));
    }

    /** The columns of one schema's tables and views, in table and column order. */
    public List<Column> columns(String schema) throws SQLException {
        // For an alias type, bt looks up the system type it is built on by system_type_id, so
        // base_type is the underlying system type name; for a system type the join is empty and
        // coalesce falls back to its own name. CLR and table types do not count as alias types.
        // The identity values are sql_variant and are converted to decimal(38, 0) so they read as
        // whole numbers; columns without identity get nulls from the left join.
        return list("columns", """
            select s.name as schema_name, o.name as table_name, c.name as column_name,
                   c.column_id as column_id, coalesce(bt.name, ty.name) as base_type,
                   ty.name as type_name, ts.name as type_schema,
                   case when ty.is_user_defined = 1 and ty.is_assembly_type = 0
                             and ty.is_table_type = 0 then 1 else 0 end as alias_type,
                   c.max_length as max_length, c.precision as precision, c.scale as scale,
                   c.is_nullable as is_nullable, c.is_identity as is_identity,
                   c.is_hidden as is_hidden, c.collation_name as collation_name,
                   dc.definition as default_definition, cc.definition as computed_definition,
                   convert(decimal(38, 0), ic.seed_value) as seed_value,
                   convert(decimal(38, 0), ic.increment_value) as increment_value,
                   convert(decimal(38, 0), ic.last_value) as last_value,
                   cast(ep.value as nvarchar(4000)) as column_comment
            from sys.columns c
            join sys.objects o on o.object_id = c.object_id
            join sys.schemas s on s.schema_id = o.schema_id
            join sys.types ty on ty.user_type_id = c.user_type_id
            join sys.schemas ts on ts.schema_id = ty.schema_id
            left join sys.types bt on bt.user_type_id = ty.system_type_id and ty.is_user_defined = 1
            left join sys.default_constraints dc on dc.object_id = c.default_object_id
            left join sys.computed_columns cc on cc.object_id = c.object_id and cc.column_id = c.column_id
            left join sys.identity_columns ic on ic.object_id = c.object_id and ic.column_id = c.column_id
            left join sys.extended_properties ep on ep.class = 1 and ep.major_id = c.object_id
                and ep.minor_id = c.column_id and ep.name = N'MS_Description'
            where s.name = ? and o.type in ('U', 'ET', 'V') and o.is_ms_shipped = 0
            order by o.name, c.column_id
            """, List.of(schema), SqlServerCatalog::column);
    }

    /**
     * Reads only the current row and needs no connection, so it is static and serves as the
     * Decoder for columns.
     */
    static Column column(ResultSet row) throws SQLException {
        boolean alias = row.getBoolean("alias_type");
        String typeSchema = row.getString("type_schema");
        // The base type, type schema, max_length, precision, scale, collation and the alias flag
        // are handed to the engine model's type reader, which supplies the logical type, family,
        // value type and declared text used below.
        TypeFacts type = MODEL.types().read(new RawColumn(row.getString("base_type"), typeSchema, null,
            null, row.getLong("max_length"), null, row.getInt("precision"), row.getInt("scale"),
            row.getString("collation_name"), null, null, alias, null));
        String defaultText = row.getString("default_definition");
        String computed = row.getString("computed_definition");
        boolean identity = row.getBoolean("is_identity");
        String schema = row.getString("schema_name");
        // An alias-typed column keeps its alias as the native type, bracket-quoted with its
        // schema, for example [dbo].[Phone], while other columns take the reader's declared text.
        // Identity wins over computed when choosing the generation, and builtIn is true only for
        // types in the sys schema.
        ColumnModel model = ColumnModel.builder(row.getString("column_name"), type.logical())
            .position(row.getInt("column_id"))
            .nativeType(alias ? quote(QualifiedName.of(typeSchema, row.getString("type_name"))) : type.declared())
            .family(type.family())
            .valueType(type.valueType())
            .nullability(row.getBoolean("is_nullable") ? Nullability.YES : Nullability.NO)
            .generation(identity ? Generation.IDENTITY_ALWAYS
                : computed != null ? Generation.COMPUTED : Generation.NONE)
            .expressions(defaultText, computed)
            .collation(row.getString("collation_name"))
            .domain(alias)
            .builtIn("sys".equals(typeSchema))
            .comment(row.getString("column_comment"))
            .build();
        BigInteger seed = integer(row.getBigDecimal("seed_value"));
        BigInteger increment = integer(row.getBigDecimal("increment_value"));
        // With seed 100, increment 10 and last_value 130 the next identity works out at 140; with
        // last_value null it stays at 100.
        BigInteger last = integer(row.getBigDecimal("last_value"));
        // An identity that has handed out no value yet starts at its seed.
        BigInteger next = seed == null ? null
            : last == null || increment == null ? seed : last.add(increment);
        // The default is only searched for a sequence reference on non-computed columns, resolved
        // against the column's own schema. Seed and next are kept only for identity columns, so
        // both are null everywhere else.
        return new Column(name(row), model, type, row.getLong("max_length"), row.getBoolean("is_hidden"),
            computed == null ? MODEL.defaults().nextvalSequence(defaultText, schema) : null,
            identity ? seed : null, identity ? next : null);
    }

    /** The indexes of one schema's tables and views, heaps left out, with their columns. */
    public List<Index> indexes(String schema) throws SQLException {
        // Filled while the rows stream in; each Index starts with a mutable column list that later
        // rows append to.
        var result = new ArrayList<Index>();
        // Heaps have sys.indexes.type 0 and are excluded by type > 0; external tables are not
        // listed. Extended property class 7 keys the index description by object and index_id. Key
        // columns come first in key_ordinal order, and included or columnstore columns, whose
        // key_ordinal is 0, follow in index_column_id order.
        query("indexes", """
            select s.name as schema_name, o.name as table_name, i.name as index_name,
                   i.index_id as index_id, i.is_unique as is_unique,
                   i.is_primary_key as is_primary_key, kc.name as constraint_name,
                   coalesce(kc.object_id, 0) as constraint_id,
                   cast(kep.value as nvarchar(4000)) as constraint_comment,
                   coalesce(kc.is_system_named, 0) as system_named, i.is_disabled as is_disabled,
                   i.type_desc as type_desc, case when i.type in (1, 2) then 1 else 0 end as rowstore,
                   i.has_filter as has_filter, i.filter_definition as filter_definition,
                   cast(iep.value as nvarchar(4000)) as index_comment,
                   c.name as column_name, ic.key_ordinal as key_ordinal,
                   ic.is_descending_key as is_descending_key,
                   ic.is_included_column as is_included_column
            from sys.indexes i
            join sys.objects o on o.object_id = i.object_id
            join sys.schemas s on s.schema_id = o.schema_id
            join sys.index_columns ic on ic.object_id = i.object_id and ic.index_id = i.index_id
            join sys.columns c on c.object_id = ic.object_id and c.column_id = ic.column_id
            left join sys.key_constraints kc on kc.parent_object_id = i.object_id
                and kc.unique_index_id = i.index_id
            left join sys.extended_properties kep on kep.class = 1 and kep.major_id = kc.object_id
                and kep.minor_id = 0 and kep.name = N'MS_Description'
            left join sys.extended_properties iep on iep.class = 7 and iep.major_id = i.object_id
                and iep.minor_id = i.index_id and iep.name = N'MS_Description'
            where s.name = ? and o.type in ('U', 'V') and o.is_ms_shipped = 0 and i.type > 0
            order by o.name, i.index_id, case when ic.key_ordinal = 0 then 1 else 0 end,
                     ic.key_ordinal, ic.index_column_id
            """, List.of(schema), row -> {
                // Rows arrive ordered by table and index_id, so a new index starts whenever either
                // differs from the last record built.
                var table = name(row);
                int id = row.getInt("index_id");
                Index current = result.isEmpty() ? null : result.getLast();
                // index_id alone is not enough: every clustered table has index_id 1, so dbo.a and
                // dbo.b would otherwise merge into one index.
                if (current == null || !current.table().equals(table) || current.id() != id) {
                    // enabled is the inverse of is_disabled; the column list is left empty here
                    // and filled by the line below, starting with this row.
                    current = new Index(table, row.getString("index_name"), id, row.getBoolean("is_unique"),
                        row.getBoolean("is_primary_key"), row.getString("constraint_name"),
                        row.getInt("constraint_id"), row.getString("constraint_comment"),
                        row.getBoolean("system_named"), !row.getBoolean("is_disabled"),
                        row.getString("type_desc"), row.getBoolean("rowstore"), row.getBoolean("has_filter"),
                        row.getString("filter_definition"), row.getString("index_comment"), new ArrayList<>());
                    result.add(current);
                }
                // Appends to the list held by the record, which stays mutable until the copy at
                // the end.
                current.columns().add(new IndexColumn(row.getString("column_name"), row.getInt("key_ordinal"),
                    row.getBoolean("is_descending_key"), row.getBoolean("is_included_column")));
            });
        // Rebuilds each record with List.copyOf so callers get unmodifiable column lists, and
        // toList makes the outer list unmodifiable too.
        return result.stream().map(index -> new Index(index.table(), index.name(), index.id(), index.unique(),
            index.primary(), index.constraint(), index.constraintId(), index.constraintComment(),
            index.systemNamed(), index.enabled(), index.method(), index.rowstore(), index.filtered(),
            index.predicate(), index.comment(), List.copyOf(index.columns()))).toList();
    }

    /** The foreign keys of one schema's tables, with their column pairs in key order. */
    public List<ForeignKey> foreignKeys(String schema) throws SQLException {
        // Collects one ForeignKey per constraint while the rows stream in, each with two mutable
        // lists that grow together.
        var result = new ArrayList<ForeignKey>();
        // One row per column pair, in constraint_column_id order. replace turns the action
        // descriptions such as SET_NULL into SET NULL, and NO_ACTION into NO ACTION.
        query("foreign-keys", """
            select s.name as schema_name, o.name as table_name, fk.name as constraint_name,
                   fk.object_id as object_id, rs.name as parent_schema, ro.name as parent_table,
                   pc.name as column_name, rc.name as parent_column,
                   replace(fk.delete_referential_action_desc, '_', ' ') as delete_rule,
                   replace(fk.update_referential_action_desc, '_', ' ') as update_rule,
                   fk.is_system_named as is_system_named, fk.is_disabled as is_disabled,
                   fk.is_not_trusted as is_not_trusted,
                   fk.is_not_for_replication as is_not_for_replication,
                   cast(ep.value as nvarchar(4000)) as constraint_comment
            from sys.foreign_keys fk
            join sys.objects o on o.object_id = fk.parent_object_id
            join sys.schemas s on s.schema_id = o.schema_id
            join sys.objects ro on ro.object_id = fk.referenced_object_id
            join sys.schemas rs on rs.schema_id = ro.schema_id
            join sys.foreign_key_columns fkc on fkc.constraint_object_id = fk.object_id
            join sys.columns pc on pc.object_id = fkc.parent_object_id and pc.column_id = fkc.parent_column_id
            join sys.columns rc on rc.object_id = fkc.referenced_object_id
                and rc.column_id = fkc.referenced_column_id
            left join sys.extended_properties ep on ep.class = 1 and ep.major_id = fk.object_id
                and ep.minor_id = 0 and ep.name = N'MS_Description'
            where s.name = ? and o.is_ms_shipped = 0
            order by o.name, fk.name, fkc.constraint_column_id
            """, List.of(schema), row -> {
                // A foreign key's object_id is unique in the database, so it alone marks where one
                // constraint's rows end, given that the ordering keeps them together.
                int id = row.getInt("object_id");
                ForeignKey current = result.isEmpty() ? null : result.getLast();
                if (current == null || current.id() != id) {
                    // The flags are inverted from the catalog: trusted means not is_not_trusted,
                    // and forReplication means the key is not marked NOT FOR REPLICATION.
                    current = new ForeignKey(name(row), row.getString("constraint_name"), id, new ArrayList<>(),
                        QualifiedName.of(row.getString("parent_schema"), row.getString("parent_table")),
                        new ArrayList<>(), row.getString("delete_rule"), row.getString("update_rule"),
                        row.getBoolean("is_system_named"), !row.getBoolean("is_disabled"),
                        !row.getBoolean("is_not_trusted"), !row.getBoolean("is_not_for_replication"),
                        row.getString("constraint_comment"));
                    result.add(current);
                }
                // The two lists are kept in step, so position i of columns pairs with position i
                // of parentColumns.
                current.columns().add(row.getString("column_name"));
                current.parentColumns().add(row.getString("parent_column"));
            });
        // Copies both column lists so the returned records cannot be changed by callers.
        return result.stream().map(key -> new ForeignKey(key.table(), key.name(), key.id(),
            List.copyOf(key.columns()), key.parent(), List.copyOf(key.parentColumns()), key.onDelete(),
            key.onUpdate(), key.systemNamed(), key.enabled(), key.trusted(), key.forReplication(),
            key.comment())).toList();
    }

    /** The check constraints of one schema's tables. */
    public List<Check> checks(String schema) throws SQLException {
        // One row per constraint, so no grouping is needed; descriptions use class 1 keyed by the
        // constraint's own object_id.
        return list("checks", """
            select s.name as schema_name, o.name as table_name, cc.name as constraint_name,
                   cc.object_id as object_id, cc.definition as definition,
                   cc.is_system_named as is_system_named, cc.is_disabled as is_disabled,
                   cc.is_not_trusted as is_not_trusted,
                   cc.is_not_for_replication as is_not_for_replication,
                   cast(ep.value as nvarchar(4000)) as constraint_comment
            from sys.check_constraints cc
            join sys.objects o on o.object_id = cc.parent_object_id
            join sys.schemas s on s.schema_id = o.schema_id
            left join sys.extended_properties ep on ep.class = 1 and ep.major_id = cc.object_id
                and ep.minor_id = 0 and ep.name = N'MS_Description'
            where s.name = ? and o.is_ms_shipped = 0
            order by o.name, cc.name
            """, List.of(schema), row -> new Check(name(row), row.getString("constraint_name"),
                row.getInt("object_id"), row.getString("definition"), row.getBoolean("is_system_named"),
                !row.getBoolean("is_disabled"), !row.getBoolean("is_not_trusted"),
                !row.getBoolean("is_not_for_replication"), row.getString("constraint_comment")));
    }

    /** The DML triggers on one schema's tables and views. */
    public List<Trigger> triggers(String schema) throws SQLException {
        // parent_class 1 keeps triggers on tables and views and leaves out database-level
        // triggers. Each EXISTS turns the matching sys.trigger_events rows, types 1, 2 and 3, into
        // one flag, so a trigger yields a single row however many events it has.
        return list("triggers", """
            select s.name as schema_name, o.name as table_name, tr.name as trigger_name,
                   tr.object_id as object_id, tr.is_instead_of_trigger as is_instead_of_trigger,
                   tr.is_disabled as is_disabled, tr.is_not_for_replication as is_not_for_replication,
                   case when exists (select 1 from sys.trigger_events e
                                     where e.object_id = tr.object_id and e.type = 1)
                        then 1 else 0 end as on_insert,
                   case when exists (select 1 from sys.trigger_events e
                                     where e.object_id = tr.object_id and e.type = 2)
                        then 1 else 0 end as on_update,
                   case when exists (select 1 from sys.trigger_events e
                                     where e.object_id = tr.object_id and e.type = 3)
                        then 1 else 0 end as on_delete,
                   object_definition(tr.object_id) as definition
            from sys.triggers tr
            join sys.objects o on o.object_id = tr.parent_id
            join sys.schemas s on s.schema_id = o.schema_id
            where s.name = ? and tr.parent_class = 1 and tr.is_ms_shipped = 0
            order by o.name, tr.name
            """, List.of(schema), row -> {
                // Fills the events in a fixed INSERT, UPDATE, DELETE order regardless of how the
                // trigger declares them.
                var events = new ArrayList<String>();
                if (row.getBoolean("on_insert")) events.add("INSERT");
                if (row.getBoolean("on_update")) events.add("UPDATE");
                if (row.getBoolean("on_delete")) events.add("DELETE");
                // The event list is copied so the record holds an unmodifiable list; enabled and
                // forReplication are inverted from the catalog flags.
                return new Trigger(name(row), row.getString("trigger_name"), row.getInt("object_id"),
                    row.getBoolean("is_instead_of_trigger"), List.copyOf(events), !row.getBoolean("is_disabled"),
                    !row.getBoolean("is_not_for_replication"), row.getString("definition"));
            });
    }

    /** The sequences of one schema, in name order. */
    public List<Sequence> sequences(String schema) throws SQLException {
        // Decimal and numeric sequences carry their precision with scale 0, for example
        // decimal(18,0); other types are given by name alone. The sql_variant values are converted
        // to decimal(38, 0) so they read as whole numbers.
        return list("sequences", """
            select s.name as schema_name, sq.name as sequence_name, sq.object_id as object_id,
                   case when type_name(sq.system_type_id) in ('decimal', 'numeric')
                        then type_name(sq.system_type_id) + '(' + cast(sq.precision as varchar(4)) + ',0)'
                        else type_name(sq.system_type_id) end as type_name,
                   convert(decimal(38, 0), sq.start_value) as start_value,
                   convert(decimal(38, 0), sq.increment) as increment,
                   convert(decimal(38, 0), sq.minimum_value) as minimum_value,
                   convert(decimal(38, 0), sq.maximum_value) as maximum_value,
                   sq.is_cycling as is_cycling, sq.is_cached as is_cached, sq.cache_size as cache_size,
                   convert(decimal(38, 0), sq.current_value) as current_value,
                   convert(decimal(38, 0), sq.last_used_value) as last_used_value
            from sys.sequences sq
            join sys.schemas s on s.schema_id = sq.schema_id
            where s.name = ?
            order by sq.name
            """, List.of(schema), row -> {
                BigInteger increment = integer(row.getBigDecimal("increment"));
                // current_value is null when the sequence state is not visible, and next is then
                // null too.
                BigInteger current = integer(row.getBigDecimal("current_value"));
                // Before its first use a sequence hands out its current value, the start value.
                BigInteger next = current == null ? null
                    : row.getBigDecimal("last_used_value") == null ? current : current.add(increment);
                // An uncached sequence gets 0; a cached one gets what Sql.longValue reads from
                // cache_size.
                Long cache = row.getBoolean("is_cached") ? Sql.longValue(row, "cache_size") : Long.valueOf(0);
                // Built inline rather than through name, because this query selects sequence_name
                // and has no table_name column.
                return new Sequence(QualifiedName.of(row.getString("schema_name"), row.getString("sequence_name")),
                    row.getInt("object_id"), row.getString("type_name"), integer(row.getBigDecimal("start_value")),
                    increment, integer(row.getBigDecimal("minimum_value")),
                    integer(row.getBigDecimal("maximum_value")), row.getBoolean("is_cycling"), cache, next);
            });
    }

    /**
     * Every query that decodes through this helper must alias the owning schema as schema_name and
     * the table or view as table_name.
     */
    private static QualifiedName name(ResultSet row) throws SQLException {
        return QualifiedName.of(row.getString("schema_name"), row.getString("table_name"));
    }

    /**
     * Null passes through unchanged; toBigInteger would drop any fraction, though the decimal(38,
     * 0) conversions leave none.
     */
    private static BigInteger integer(BigDecimal value) {
        return value == null ? null : value.toBigInteger();
    }

    /**
     * Keeps rows in result-set order, and step is the name passed to the Timing callback.
     */
    private <T> List<T> list(String step, String sql, List<String> parameters, Decoder<T> decoder)
            throws SQLException {
        var result = new ArrayList<T>();
        query(step, sql, parameters, row -> result.add(decoder.decode(row)));
        return result;
    }

    /**
     * Parameters are bound as strings in order, placeholder i + 1 taking parameters.get(i). The
     * timeout and fetch size are set on each new statement, since nothing carries over between
     * statements.
     */
    private void query(String step, String sql, List<String> parameters, Sql.RowHandler handler)
            throws SQLException {
        // The clock starts before prepareStatement, so the reported time covers preparing,
        // executing, reading and closing.
        long started = System.nanoTime();
        int rows = 0;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(timeoutSeconds);
            statement.setFetchSize(fetchSize);
            for (int i = 0; i < parameters.size(); i++) {
                statement.setString(i + 1, parameters.get(i));
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    handler.row(result);
                    // Counted only after the handler returns, so a handler that throws leaves the
                    // row uncounted and the step unreported.
                    rows++;
                }
            }
        }
        // Reached only when the statement and its result set closed without an exception.
        if (timing != null) {
            timing.statement(step, System.nanoTime() - started, rows);
        }
    }
}
