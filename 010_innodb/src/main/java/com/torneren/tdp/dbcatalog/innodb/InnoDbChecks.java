/*
 * Builds the information_schema queries for CHECK constraints and turns their rows into Definition
 * records. On MariaDB one scan of CHECK_CONSTRAINTS returns table, level and clause together, so
 * decode handles each row on its own. On MySQL the caller first runs mysqlClausesSql to collect
 * clauses by constraint name. It then scans TABLE_CONSTRAINTS with scanSql(true) and passes each
 * row with its looked-up clause to mysqlCheck. Both paths use table() to read the aliased
 * table_schema and table_name columns.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;

import java.sql.ResultSet;
import java.sql.SQLException;

/// Catalog queries and row decoders for CHECK constraints. MariaDB lists each check with its
/// table and level; MySQL keeps the clause apart from the table, so the clauses are read first.
public final class InnoDbChecks {

    private InnoDbChecks() {
    }

    /// One check. jsonColumn names the column when the check is MariaDB's own JSON validity
    /// check of a JSON column.
    public record Definition(InnoDbRelations.Name table, String name, String clause,
            String jsonColumn, boolean columnCheck, boolean enforced) {}

    /// One row per check of the schema bound as the only parameter.
    public static String scanSql(boolean mysql) {
        // Where the two variants overlap they use the same aliases, so table() reads either
        // result. Only the MySQL form has enforced; only the MariaDB form has level and
        // check_clause.
        return mysql ? """
            select table_schema as table_schema, table_name as table_name,
                   constraint_name as constraint_name, enforced as enforced
            from information_schema.TABLE_CONSTRAINTS
            where table_schema = ? and constraint_type = 'CHECK'
            order by table_name, constraint_name
            """ : """
            select constraint_schema as table_schema, table_name as table_name,
                   constraint_name as constraint_name, level as level,
                   check_clause as check_clause
            from information_schema.CHECK_CONSTRAINTS
            where constraint_schema = ?
            order by table_name, constraint_name
            """;
    }

    /// MySQL's check clauses by constraint name, which is unique in a schema.
    public static String mysqlClausesSql() {
        return """
            select constraint_name as constraint_name, check_clause as check_clause
            from information_schema.CHECK_CONSTRAINTS
            where constraint_schema = ?
            """;
    }

    /// A MySQL check row with its clause; null when the clause is not visible.
    public static Definition mysqlCheck(ResultSet row, String clause) throws SQLException {
        // A missing clause drops the check instead of producing a Definition with a null clause.
        if (clause == null) return null;
        // MySQL checks are never column-level or JSON. enforced is true unless the column reads NO
        // in any case, so a null enforced value counts as enforced.
        return new Definition(table(row), row.getString("constraint_name"), clause, null, false,
                !"NO".equalsIgnoreCase(row.getString("enforced")));
    }

    /// A MariaDB check row. A column-level json_valid check named after its column is the one
    /// MariaDB adds to a JSON column.
    public static Definition decode(ResultSet row) throws SQLException {
        String name = row.getString("constraint_name");
        String clause = row.getString("check_clause");
        // level is compared ignoring case, and any value other than Column counts as table-level.
        // The JSON column is looked up only for column-level checks.
        boolean columnCheck = "Column".equalsIgnoreCase(row.getString("level"));
        String json = columnCheck ? InnoDbNativeTypes.jsonCheckColumn(clause) : null;
        // The parsed column is kept only when it equals the constraint name ignoring case. If
        // jsonCheckColumn returns doc for a check named Doc, jsonColumn is doc; for a check named
        // chk_doc it is null. MariaDB checks are always recorded as enforced.
        return new Definition(table(row), name, clause,
                json != null && json.equalsIgnoreCase(name) ? json : null, columnCheck, true);
    }

    private static InnoDbRelations.Name table(ResultSet row) throws SQLException {
        return new InnoDbRelations.Name(row.getString("table_schema"), row.getString("table_name"));
    }
}
