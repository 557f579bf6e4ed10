/*
 * Reads every index key part on one owner's tables in a single ordered query and groups the parts
 * by index. Constraint and index reads can then look parts up without querying again. schema
 * builds the holder, and parts and contains are the only lookups. Both key on the index's owner
 * and name, not on the table, and no method changes the map after construction.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The key parts of every index on one owner's tables, read once and shared by the constraint and
 * index reads.
 */
public final class OracleIndexColumns {

    /**
     * The map is keyed by index owner and name. Each list keeps the order in which rows arrived,
     * which is column position order.
     */
    private final Map<QualifiedName, List<OracleIndexes.Part>> parts;

    private OracleIndexColumns(Map<QualifiedName, List<OracleIndexes.Part>> parts) {
        this.parts = parts;
    }

    /**
     * One row per index column of the tables of the owner bound as the only parameter, in
     * position order. The expression of a function-based part is LONG, so it is selected last.
     */
    public static String scanSql() {
        // The left join keeps plain column parts, whose column_expression is then null. Only
        // function-based parts find a row in all_ind_expressions at the same position.
        return """
            select ic.index_owner as index_owner, ic.index_name as index_name,
                   ic.column_name as column_name, ic.descend as descend,
                   ie.column_expression as column_expression
            from all_ind_columns ic
            left join all_ind_expressions ie on ie.index_owner = ic.index_owner
                and ie.index_name = ic.index_name and ie.column_position = ic.column_position
            where ic.table_owner = ?
            order by ic.index_owner, ic.index_name, ic.column_position
            """;
    }

    public static OracleIndexColumns schema(Connection connection, String owner,
            OracleReadOptions options) throws SQLException {
        var parts = new HashMap<QualifiedName, List<OracleIndexes.Part>>();
        options.query(connection, "index-columns", scanSql(), List.of(owner), row -> {
            var index = QualifiedName.of(row.getString("index_owner"), row.getString("index_name"));
            String column = row.getString("column_name");
            // Any descend value other than DESC, including null, counts as ascending.
            boolean descending = "DESC".equals(row.getString("descend"));
            String expression = row.getString("column_expression");
            // Appending rows in result order is what makes each list follow key order. The order
            // by in scanSql must stay for this to hold.
            parts.computeIfAbsent(index, ignored -> new ArrayList<>())
                .add(new OracleIndexes.Part(column, expression, descending));
        });
        return new OracleIndexColumns(parts);
    }

    /** The parts of one index in key order; empty when the index is not on the owner's tables. */
    public List<OracleIndexes.Part> parts(QualifiedName index) {
        // An unknown index returns List.of(), so callers test isEmpty instead of checking for
        // null.
        return parts.getOrDefault(index, List.of());
    }

    /** Whether the index is one on the owner's tables with visible columns. */
    public boolean contains(QualifiedName index) {
        return parts.containsKey(index);
    }
}
