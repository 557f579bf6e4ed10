/*
 * Reads the default and virtual-column expressions of one owner's user columns into a map keyed by
 * table and then by column. scanSql picks which catalog column supplies the expression text, and
 * schema runs that query through OracleReadOptions.query, skipping rows whose expression reads
 * back null.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Catalog query for the default and virtual-column expressions of one owner's columns. */
public final class OracleDefaults {

    private OracleDefaults() {
    }

    /**
     * One row per user column with an expression, for the owner bound as the only parameter.
     * With defaultText (release 23 on) the expression comes from the VARCHAR2 text form, else from
     * the LONG column, which is selected last so that it is read after the others.
     */
    public static String scanSql(boolean defaultText) {
        // Only the expression column name is substituted into the text. The owner stays a bind
        // parameter, so the two variants differ by that one name.
        return """
            select c.table_name as table_name, c.column_name as column_name, c.%s as expression
            from all_tab_cols c
            where c.owner = ? and c.user_generated = 'YES' and c.default_length > 0
            """.formatted(defaultText ? "data_default_vc" : "data_default");
    }

    /**
     * Expressions by table (owner and table name) and column name; a table without any is absent.
     */
    public static Map<QualifiedName, Map<String, String>> schema(Connection connection, String owner,
            boolean defaultText, OracleReadOptions options) throws SQLException {
        var result = new HashMap<QualifiedName, Map<String, String>>();
        // "column-defaults" is the step name the timing callback receives, and the single-element
        // list fills the one ? in the query.
        options.query(connection, "column-defaults", scanSql(defaultText), List.of(owner), row -> {
            String table = row.getString("table_name");
            String column = row.getString("column_name");
            String expression = row.getString("expression");
            // A null expression adds nothing, so a table appears only once it has a non-null
            // expression. computeIfAbsent creates the table's inner map on that first column.
            if (expression != null) {
                result.computeIfAbsent(QualifiedName.of(owner, table), ignored -> new HashMap<>())
                    .put(column, expression);
            }
        });
        return result;
    }
}
