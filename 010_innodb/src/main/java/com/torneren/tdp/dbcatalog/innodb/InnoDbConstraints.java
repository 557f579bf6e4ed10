package com.torneren.tdp.dbcatalog.innodb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/// Catalog queries for primary, unique and foreign keys, and a collector that assembles their
/// column rows into constraints.
public final class InnoDbConstraints {

    private InnoDbConstraints() {
    }

    /// type is "PRIMARY KEY", "UNIQUE" or "FOREIGN KEY"; parent and its columns belong to
    /// foreign keys. A column is null for a MySQL functional key part.
    public record Definition(InnoDbRelations.Name table, String name, String type,
            List<String> columns, InnoDbRelations.Name parent, List<String> parentColumns,
            String onDelete, String onUpdate) {}

    /// Foreign key rules of the schema bound as the only parameter.
    public static String scanRulesSql() {
        return """
            select table_name as table_name, constraint_name as constraint_name,
                   update_rule as update_rule, delete_rule as delete_rule
            from information_schema.REFERENTIAL_CONSTRAINTS
            where constraint_schema = ?
            """;
    }

    /// One row per key column of the schema bound as the only parameter, in key order.
    public static String scanSql() {
        return """
            select table_schema as table_schema, table_name as table_name,
                   constraint_name as constraint_name, column_name as column_name,
                   referenced_table_schema as referenced_table_schema,
                   referenced_table_name as referenced_table_name,
                   referenced_column_name as referenced_column_name
            from information_schema.KEY_COLUMN_USAGE
            where table_schema = ?
            order by table_name, constraint_name, referenced_table_name is null, ordinal_position
            """;
    }

    /// The ON DELETE and ON UPDATE rules by table and constraint.
    public static final class Rules {

        private final Map<String, String[]> rules = new HashMap<>();

        public void accept(ResultSet row) throws SQLException {
            rules.put(key(row.getString("table_name"), row.getString("constraint_name")),
                    new String[] {row.getString("delete_rule"), row.getString("update_rule")});
        }

        String[] of(String table, String name) {
            return rules.getOrDefault(key(table, name), new String[2]);
        }

        private static String key(String table, String name) {
            return table + "\u0000" + name;
        }
    }

    /// Gathers consecutive column rows of one constraint and hands each finished one on.
    public static final class Collector {

        private final Consumer<Definition> sink;
        private final Rules rules;
        private Definition current;

        public Collector(Consumer<Definition> sink, Rules rules) {
            this.sink = sink;
            this.rules = rules;
        }

        public void accept(ResultSet row) throws SQLException {
            String table = row.getString("table_name");
            String name = row.getString("constraint_name");
            String parent = row.getString("referenced_table_name");
            String type = parent != null ? "FOREIGN KEY"
                    : "PRIMARY".equals(name) ? "PRIMARY KEY" : "UNIQUE";
            if (current == null || !current.table().name().equals(table)
                    || !current.name().equals(name) || !current.type().equals(type)) {
                finish();
                String[] rule = parent == null ? new String[2] : rules.of(table, name);
                current = new Definition(
                        new InnoDbRelations.Name(row.getString("table_schema"), table), name, type,
                        new ArrayList<>(),
                        parent == null ? null : new InnoDbRelations.Name(
                                row.getString("referenced_table_schema"), parent),
                        new ArrayList<>(), rule[0], rule[1]);
            }
            current.columns().add(row.getString("column_name"));
            if (parent != null) current.parentColumns().add(row.getString("referenced_column_name"));
        }

        /// Hands on the constraint still being gathered, if any.
        public void finish() {
            if (current != null) sink.accept(current);
            current = null;
        }
    }
}
