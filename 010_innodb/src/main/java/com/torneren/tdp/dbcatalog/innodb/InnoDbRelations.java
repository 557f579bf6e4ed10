/*
 * Supplies the information_schema queries for a schema's tables and views, and builds a Definition
 * from each TABLES row. View texts come from a separate VIEWS query keyed by table_name. The
 * caller matches each view text to its relation and passes it to scanRelation with the row.
 */
package com.torneren.tdp.dbcatalog.innodb;

import java.sql.ResultSet;
import java.sql.SQLException;

/// Catalog queries and row decoder for the tables and views of one MySQL or MariaDB schema.
public final class InnoDbRelations {

    private InnoDbRelations() {
    }

    /// A table named by schema and name.
    public record Name(String schema, String name) {}

    /// One relation; type is TABLE_TYPE, options CREATE_OPTIONS.
    public record Definition(String type, String engine, String collation, String options,
            String comment, String viewDefinition) {}

    /// View texts of the schema bound as the only parameter.
    public static String scanViewsSql() {
        // This query has no ORDER BY; rows are matched to relations by table_name, not by
        // position.
        return """
            select table_name as table_name, view_definition as view_definition
            from information_schema.VIEWS
            where table_schema = ?
            """;
    }

    /// One row per table or view of the schema bound as the only parameter; MariaDB also has
    /// system-versioned tables, and lists its sequences here, which are left out.
    public static String scanSql(boolean mysql) {
        // Rows come back sorted by table_name. The table_type list is the only filter, so a type
        // missing from it is never returned.
        return """
            select table_name as table_name, table_type as table_type, engine as engine,
                   table_collation as table_collation, create_options as create_options,
                   table_comment as table_comment
            from information_schema.TABLES
            where table_schema = ? and table_type in (%s)
            order by table_name
            """.formatted(mysql ? "'BASE TABLE', 'VIEW'" : "'BASE TABLE', 'VIEW', 'SYSTEM VERSIONED'");
    }

    /**
     * Reads only the current row and does not advance the ResultSet. viewDefinition is stored
     * exactly as given.
     */
    public static Definition scanRelation(ResultSet row, String viewDefinition) throws SQLException {
        return new Definition(row.getString("table_type"), row.getString("engine"),
                row.getString("table_collation"), row.getString("create_options"),
                row.getString("table_comment"), viewDefinition);
    }
}
