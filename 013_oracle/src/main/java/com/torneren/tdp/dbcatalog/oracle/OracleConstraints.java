/*
 * Reads one owner's primary, unique, foreign key and check constraints in two queries. The first
 * collects every constraint's columns, including those of keys in other owners that the foreign
 * keys reference. The second lists the constraints and joins each one to that column map. The
 * column query must run first, because the constraint mapper only looks columns up. The backing
 * index is kept only when indexColumns knows it.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.engine.oracle.OracleStorageKeys;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Catalog queries and row decoder for the key, foreign key and check constraints of one owner. */
public final class OracleConstraints {

    private OracleConstraints() {
    }

    /**
     * These kinds match the constraint_type codes P, U, R and C that scanSql keeps.
     */
    public enum Kind { PRIMARY, UNIQUE, FOREIGN, CHECK }

    /**
     * One constraint. index is the backing index of a key when it is one of the owner's table
     * indexes; parent and parentColumns are set for foreign keys whose referenced key is visible;
     * expression is the check condition, and expressionComplete false when the dictionary's text
     * form may have cut it.
     */
    public record Definition(QualifiedName table, String name, Kind kind, List<String> columns,
            String index, boolean generatedName, boolean enabled, boolean validated,
            boolean deferrable, QualifiedName parent, List<String> parentColumns,
            String deleteRule, String expression, boolean expressionComplete) {}

    /**
     * One row per constraint of the owner bound as the only parameter. The NOT NULL checks the
     * server names itself are left out (nullability is read with the columns), and so are unique
     * keys kept only for nested-table or object-table storage.
     */
    public static String scanSql() {
        // Recycle-bin tables (BIN$ names) are skipped. search_condition_vc holds at most 4000
        // bytes, so a condition of 4000 bytes or more is flagged incomplete; a condition of
        // exactly 4000 bytes is flagged as well. The left join leaves parent_table null when the
        // referenced constraint is not visible. The exclude-storage-keys marker is handed to
        // OracleStorageKeys.excludeFrom.
        return OracleStorageKeys.excludeFrom("""
            select c.table_name as table_name, c.constraint_name as constraint_name,
                   c.constraint_type as constraint_type, c.status as status,
                   c.validated as validated, c.deferrable as deferrable, c.generated as generated,
                   c.index_owner as index_owner, c.index_name as index_name,
                   c.delete_rule as delete_rule, c.r_owner as r_owner,
                   c.r_constraint_name as r_constraint_name, p.table_name as parent_table,
                   c.search_condition_vc as condition,
                   case when lengthb(c.search_condition_vc) >= 4000 then 'N' else 'Y' end
                       as condition_complete
            from all_constraints c
            left join all_constraints p on p.owner = c.r_owner and p.constraint_name = c.r_constraint_name
            where c.owner = ? and c.constraint_type in ('P', 'U', 'R', 'C')
              and c.table_name not like 'BIN$%'
              and not (c.constraint_type = 'C' and c.generated = 'GENERATED NAME'
                       and c.search_condition_vc like '"%" IS NOT NULL')
              /* exclude storage keys */
            order by c.table_name, c.constraint_name
            """);
    }

    /**
     * The columns of the owner's constraints (the owner is bound first) and of the keys its
     * foreign keys reference (the owner is bound again), in position order.
     */
    public static String columnsSql() {
        // The second branch pulls the columns of referenced keys even when another owner holds
        // them. Ordering by position makes each list follow the key's column order.
        return """
            select cc.owner as owner, cc.constraint_name as constraint_name,
                   cc.column_name as column_name
            from all_cons_columns cc
            where cc.owner = ? or (cc.owner, cc.constraint_name) in (
                select r.r_owner, r.r_constraint_name from all_constraints r
                where r.owner = ? and r.constraint_type = 'R')
            order by cc.owner, cc.constraint_name, cc.position
            """;
    }

    public static List<Definition> schema(Connection connection, String owner,
            OracleReadOptions options, OracleIndexColumns indexColumns) throws SQLException {
        // The map is keyed by owner and constraint name. Its column lists grow in the position
        // order the query returns.
        var columns = new HashMap<QualifiedName, List<String>>();
        options.query(connection, "constraint-columns", columnsSql(), List.of(owner, owner), row -> columns
            .computeIfAbsent(QualifiedName.of(row.getString("owner"), row.getString("constraint_name")),
                ignored -> new ArrayList<>())
            .add(row.getString("column_name")));
        return options.list(connection, "constraints", scanSql(), List.of(owner), row -> {
            String name = row.getString("constraint_name");
            // Any code other than P, U or R becomes CHECK; the query returns only C among the
            // rest.
            Kind kind = switch (row.getString("constraint_type")) {
                case "P" -> Kind.PRIMARY;
                case "U" -> Kind.UNIQUE;
                case "R" -> Kind.FOREIGN;
                default -> Kind.CHECK;
            };
            String indexOwner = row.getString("index_owner");
            String indexName = row.getString("index_name");
            // A null index_owner is read as the scanned owner. An index that indexColumns does not
            // contain gives null, even when the dictionary names one.
            String index = indexName != null
                && indexColumns.contains(QualifiedName.of(indexOwner == null ? owner : indexOwner, indexName))
                ? indexName : null;
            String parentTable = row.getString("parent_table");
            String parentOwner = row.getString("r_owner");
            // parent is set only when the join found the referenced table. parentColumns is then
            // looked up under the referenced owner, which may differ from owner; without a parent
            // it is empty.
            QualifiedName parent = parentTable == null ? null : QualifiedName.of(parentOwner, parentTable);
            List<String> parentColumns = parent == null ? List.of() : columns.getOrDefault(
                QualifiedName.of(parentOwner, row.getString("r_constraint_name")), List.of());
            // The constraint's own columns are looked up under the scanned owner. A constraint
            // with no column rows gets an empty list, not null.
            return new Definition(QualifiedName.of(owner, row.getString("table_name")), name, kind,
                columns.getOrDefault(QualifiedName.of(owner, name), List.of()), index,
                "GENERATED NAME".equals(row.getString("generated")),
                "ENABLED".equals(row.getString("status")),
                "VALIDATED".equals(row.getString("validated")),
                "DEFERRABLE".equals(row.getString("deferrable")), parent, parentColumns,
                row.getString("delete_rule"), row.getString("condition"),
                "Y".equals(row.getString("condition_complete")));
        });
    }
}
