/*
 * Builds the catalog query for a schema's primary, unique, foreign key and check constraints, and
 * turns each result row into a Definition. The SQL text depends on the server's major version, so
 * the caller must pass the same version it will run against. The caller then feeds every row to
 * decode, which relies on the column aliases chosen in scanSql. The action and match helpers turn
 * the foreign key code letters into SQL words, and names turns SQL arrays into lists.
 */
package com.torneren.tdp.dbcatalog.postgres;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/** Catalog query and row decoder for primary, unique, foreign key and check constraints. */
public final class PostgresConstraints {

    private PostgresConstraints() {
    }

    /**
     * decode maps the contype codes p, u and f to the first three values, and every other code to
     * CHECK.
     */
    public enum Kind { PRIMARY, UNIQUE, FOREIGN, CHECK }

    /** One constraint; parent and its columns are set for foreign keys only. */
    public record Definition(PostgresRelations.Name table, String name, Kind kind,
            List<String> columns, PostgresRelations.Name parent, List<String> parentColumns,
            String onDelete, String onUpdate, String match, boolean period,
            boolean enforced, boolean validated, boolean deferrable, boolean nullsNotDistinct,
            String backingIndex, String expression, String nativeId, String comment) {}

    /**
     * One row per constraint; the schema is the first parameter and {{table_filter}} narrows the
     * tables (alias c). Columns that only newer servers have are read from {@code majorVersion}
     * on.
     */
    public static String scanSql(int majorVersion) {
        // Servers before 18 have no conenforced or conperiod column, so literals take their place
        // and the select list keeps the same columns. For example, version 17 reads enforced as
        // true and period as false.
        String enforced = majorVersion >= 18 ? "con.conenforced" : "true";
        String period = majorVersion >= 18 ? "con.conperiod" : "false";
        // The coalesce turns the null from the left join on pg_index into false when a constraint
        // has no backing index. Servers before 15 always read false.
        String nullsNotDistinct = majorVersion >= 15
            ? "coalesce(i.indnullsnotdistinct, false)" : "false";
        // The unnest with ordinality keeps each array in key order rather than attribute order.
        // formatted only fills the three %s slots and leaves {{table_filter}} as it stands, so any
        // literal percent sign added to this text would have to be written as %%.
        return """
            select n.nspname as table_schema, c.relname as table_name,
                   con.conname as constraint_name, con.contype::text as contype,
                   con.oid::text as native_id,
                   array(select a.attname from unnest(con.conkey) with ordinality k(attnum, ord)
                         join pg_catalog.pg_attribute a
                           on a.attrelid = con.conrelid and a.attnum = k.attnum
                         order by k.ord)::text[] as column_names,
                   pn.nspname as parent_schema, pc.relname as parent_table,
                   array(select a.attname from unnest(con.confkey) with ordinality k(attnum, ord)
                         join pg_catalog.pg_attribute a
                           on a.attrelid = con.confrelid and a.attnum = k.attnum
                         order by k.ord)::text[] as parent_columns,
                   con.confdeltype::text as delete_rule, con.confupdtype::text as update_rule,
                   con.confmatchtype::text as match_type,
                   %s as enforced, %s as period, %s as nulls_not_distinct,
                   con.convalidated as validated, con.condeferrable as deferrable,
                   case when con.contype in ('p', 'u') then ic.relname end as backing_index,
                   case when con.contype = 'c'
                        then pg_catalog.pg_get_expr(con.conbin, con.conrelid) end as expression,
                   pg_catalog.obj_description(con.oid, 'pg_constraint') as constraint_comment
            from pg_catalog.pg_constraint con
            join pg_catalog.pg_class c on c.oid = con.conrelid
            join pg_catalog.pg_namespace n on n.oid = c.relnamespace
            left join pg_catalog.pg_class pc on pc.oid = con.confrelid
            left join pg_catalog.pg_namespace pn on pn.oid = pc.relnamespace
            left join pg_catalog.pg_class ic on ic.oid = con.conindid
            left join pg_catalog.pg_index i on i.indexrelid = con.conindid
            where n.nspname = ? and con.contype in ('p', 'u', 'f', 'c') {{table_filter}}
            order by c.relname, con.conname
            """.formatted(enforced, period, nullsNotDistinct);
    }

    /**
     * Fields that only apply to foreign keys are null for the other kinds. The column lists come
     * back empty rather than null, because the array subqueries yield an empty array when there
     * are no keys.
     */
    public static Definition decode(ResultSet row) throws SQLException {
        Kind kind = switch (row.getString("contype")) {
            case "p" -> Kind.PRIMARY;
            case "u" -> Kind.UNIQUE;
            case "f" -> Kind.FOREIGN;
            default -> Kind.CHECK;
        };
        // parent_table is null whenever con.confrelid joins no pg_class row through the left join,
        // and the parent Name is then left null.
        String parentTable = row.getString("parent_table");
        return new Definition(
            new PostgresRelations.Name(row.getString("table_schema"), row.getString("table_name")),
            row.getString("constraint_name"), kind, names(row.getArray("column_names")),
            parentTable == null ? null
                : new PostgresRelations.Name(row.getString("parent_schema"), parentTable),
            names(row.getArray("parent_columns")),
            kind == Kind.FOREIGN ? action(row.getString("delete_rule")) : null,
            kind == Kind.FOREIGN ? action(row.getString("update_rule")) : null,
            kind == Kind.FOREIGN ? match(row.getString("match_type")) : null,
            row.getBoolean("period"), row.getBoolean("enforced"), row.getBoolean("validated"),
            row.getBoolean("deferrable"), row.getBoolean("nulls_not_distinct"),
            row.getString("backing_index"), row.getString("expression"),
            row.getString("native_id"), row.getString("constraint_comment"));
    }

    /**
     * A SQL NULL array becomes an immutable empty list. Otherwise Arrays.asList wraps the driver's
     * String[] in a fixed-size list, which callers cannot add to.
     */
    static List<String> names(Array array) throws SQLException {
        return array == null ? List.of() : Arrays.asList((String[]) array.getArray());
    }

    /** pg_constraint.confdeltype / confupdtype codes as SQL rule words. */
    static String action(String code) {
        // A null or unknown code yields null rather than an error. For example, "c" gives
        // "CASCADE" and "x" gives null.
        return switch (code == null ? "" : code) {
            case "a" -> "NO ACTION";
            case "r" -> "RESTRICT";
            case "c" -> "CASCADE";
            case "n" -> "SET NULL";
            case "d" -> "SET DEFAULT";
            default -> null;
        };
    }

    /**
     * This follows the same null-tolerant mapping as action. For example, "s" gives "SIMPLE", and
     * null or an unknown letter gives null.
     */
    static String match(String code) {
        return switch (code == null ? "" : code) {
            case "f" -> "FULL";
            case "p" -> "PARTIAL";
            case "s" -> "SIMPLE";
            default -> null;
        };
    }
}
