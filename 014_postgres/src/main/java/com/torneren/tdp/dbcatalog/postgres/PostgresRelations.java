/*
 * Reads the tables, partitioned tables, foreign tables, views and materialized views of one schema
 * from pg_class, and turns each row into a Definition. It also holds Name, the schema-and-name
 * pair that the constraint, index and trigger decoders use for tables. The query takes the schema
 * as its only parameter and has no table filter slot.
 */
package com.torneren.tdp.dbcatalog.postgres;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Catalog query and row decoder for the tables, views and materialized views of one schema. */
public final class PostgresRelations {

    private PostgresRelations() {
    }

    /** A relation named by schema and name. */
    public record Name(String schema, String name) {}

    /** One relation row as the catalog reports it; kind is pg_class.relkind. */
    public record Definition(String nativeId, String kind, String persistence, String owner,
            boolean rowSecurity, boolean forceRowSecurity, boolean hasTriggers,
            String accessMethod, String comment, String viewDefinition) {}

    /**
     * One row per relation of the schema bound as the only parameter. Partitions are left to
     * their parent, and view text is read only for views and materialized views.
     */
    public static String scanSql() {
        // The left join on pg_am keeps relations that have no access method, such as views, with
        // access_method null. not relispartition drops partitions but keeps their partitioned
        // parent, whose relkind is p. For any relkind other than v or m, view_definition is null.
        return """
            select c.relname as table_name, c.oid::text as native_id, c.relkind::text as relkind,
                   c.relpersistence::text as persistence,
                   pg_catalog.pg_get_userbyid(c.relowner) as owner,
                   c.relrowsecurity as row_security, c.relforcerowsecurity as force_row_security,
                   c.relhastriggers as has_triggers, am.amname as access_method,
                   pg_catalog.obj_description(c.oid, 'pg_class') as table_comment,
                   case when c.relkind in ('v', 'm') then pg_catalog.pg_get_viewdef(c.oid) end
                       as view_definition
            from pg_catalog.pg_class c
            join pg_catalog.pg_namespace n on n.oid = c.relnamespace
            left join pg_catalog.pg_am am on am.oid = c.relam
            where n.nspname = ? and c.relkind in ('r', 'p', 'f', 'v', 'm') and not c.relispartition
            order by c.relname
            """;
    }

    public static Definition scanRelation(ResultSet row) throws SQLException {
        // table_name is in the result set but is not read here, so a caller that needs the name
        // has to read it from the row itself.
        return new Definition(row.getString("native_id"), row.getString("relkind"),
            row.getString("persistence"), row.getString("owner"),
            row.getBoolean("row_security"), row.getBoolean("force_row_security"),
            row.getBoolean("has_triggers"), row.getString("access_method"),
            row.getString("table_comment"), row.getString("view_definition"));
    }
}
