/*
 * Reads index parts from information_schema.STATISTICS and groups consecutive rows of the same
 * table and index into Definition records. The scan orders rows by table, index and seq_in_index,
 * and Collector depends on that. A change of table or index name finishes the index being built
 * and starts the next one. The last index is only handed on when the caller calls finish after the
 * scan.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.indexer.spi.jdbc.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/// Catalog query for index parts, and a collector that assembles them into indexes.
public final class InnoDbIndexes {

    private InnoDbIndexes() {
    }

    /// One part: a column, with its prefix length, or (MySQL only) an expression.
    public record Part(String column, String expression, boolean descending, Integer prefix) {}

    public record Definition(InnoDbRelations.Name table, String name, boolean unique,
            String method, boolean visible, String comment, List<Part> parts) {}

    /// One row per index part of the schema bound as the only parameter, in index order. Only
    /// MySQL reports invisible indexes and expression parts.
    public static String scanSql(boolean mysql) {
        // On MariaDB, is_visible is the constant 'YES' and expression is null. Every index
        // therefore reads as visible and every part as a plain column.
        return """
            select table_schema as table_schema, table_name as table_name,
                   index_name as index_name, non_unique as non_unique,
                   seq_in_index as seq_in_index, column_name as column_name,
                   collation as collation, sub_part as sub_part, index_type as index_type,
                   index_comment as index_comment, %s as is_visible, %s as expression
            from information_schema.STATISTICS
            where table_schema = ?
            order by table_name, index_name, seq_in_index
            """.formatted(mysql ? "is_visible" : "'YES'", mysql ? "expression" : "null");
    }

    /// Gathers consecutive part rows of one index and hands each finished index on.
    public static final class Collector {

        private final Consumer<Definition> sink;
        /**
         * The index being built. Its parts list is mutable and grows while rows keep matching.
         */
        private Definition current;

        public Collector(Consumer<Definition> sink) {
            this.sink = sink;
        }

        public void accept(ResultSet row) throws SQLException {
            String table = row.getString("table_name");
            String name = row.getString("index_name");
            // Only the table name is compared, not the schema; the query binds a single schema, so
            // names cannot clash across schemas.
            if (current == null || !current.table().name().equals(table)
                    || !current.name().equals(name)) {
                finish();
                // Uniqueness, method, visibility and comment come only from the first row of each
                // index. non_unique 0 means unique, and visible is true unless is_visible reads
                // NO.
                current = new Definition(
                        new InnoDbRelations.Name(row.getString("table_schema"), table), name,
                        row.getLong("non_unique") == 0, row.getString("index_type"),
                        !"NO".equalsIgnoreCase(row.getString("is_visible")),
                        row.getString("index_comment"), new ArrayList<>());
            }
            // Each row adds one part, in seq_in_index order. Collation D marks a descending part
            // and any other value ascending. sub_part is the prefix length, passed through
            // Sql.integer.
            current.parts().add(new Part(row.getString("column_name"), row.getString("expression"),
                    "D".equals(row.getString("collation")), Sql.integer(row, "sub_part")));
        }

        /// Hands on the index still being gathered, if any.
        public void finish() {
            // current is cleared after handing it on, so a second finish emits nothing.
            if (current != null) sink.accept(current);
            current = null;
        }
    }
}
