/*
 * Holds an immutable snapshot of tables, columns, declared keys and links, column statistics and
 * sampled type values, and checks on construction that every id reference resolves inside the
 * snapshot. The canonical constructor copies each list, turns a null keys, links, stats or
 * typeValues list into an empty one, and then calls validate. Validation first builds the set of
 * table ids and then a map from column id to table id. The checks on keys, links, statistics and
 * type values all rely on that map, and any failure throws IllegalArgumentException before the
 * record exists.
 */
package com.torneren.tdp.indexer.inference.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Snapshot of source metadata and sampled statistics used by inference.
 *
 * @param tables tables.
 * @param columns columns of all tables.
 * @param keys declared keys (all or some, coverage is not required).
 * @param links declared links (not all of them are resolved).
 * @param stats column statistics, at most one entry per known column.
 * @param typeValues sampled type values, at most one entry per known column.
 */
public record SourceSnapshot(List<TableInfo> tables,
                             List<ColumnInfo> columns,
                             List<DeclaredKey> keys,
                             List<DeclaredLink> links,
                             List<ColumnStats> stats,
                             List<TypeValues> typeValues) {

    /**
     * Constructor without type values, which default to an empty list.
     *
     * @throws NullPointerException if tables or columns is missing.
     */
    public SourceSnapshot(List<TableInfo> tables,
                          List<ColumnInfo> columns,
                          List<DeclaredKey> keys,
                          List<DeclaredLink> links,
                          List<ColumnStats> stats) {
        // Delegates with an empty type-values list, which the canonical constructor then copies
        // and validates like any other.
        this(tables, columns, keys, links, stats, List.of());
    }

    /**
     * @throws NullPointerException if tables or columns is missing.
     * @throws IllegalArgumentException in case of inconsistencies.
     */
    public SourceSnapshot {
        // List.copyOf throws NullPointerException for a null list or a null element, so tables and
        // columns get no empty default, unlike the four lists below.
        tables = List.copyOf(tables);
        columns = List.copyOf(columns);
        keys = keys == null ? List.of() : List.copyOf(keys);
        links = links == null ? List.of() : List.copyOf(links);
        stats = stats == null ? List.of() : List.copyOf(stats);
        typeValues = typeValues == null ? List.of() : List.copyOf(typeValues);

        // Validation works on the copies, so later changes to the caller's lists cannot undo the
        // checked rules.
        validate(tables, columns, keys, links, stats, typeValues);
    }

    private static void validate(List<TableInfo> tables,
                                 List<ColumnInfo> columns,
                                 List<DeclaredKey> keys,
                                 List<DeclaredLink> links,
                                 List<ColumnStats> stats,
                                 List<TypeValues> typeValues) {

        Set<String> tableIds = new HashSet<>();
        for (TableInfo t : tables) {
            // Set.add returns false for an id already present, so the second table with the same
            // id fails.
            if (!tableIds.add(t.id())) {
                throw new IllegalArgumentException("Duplicate table ID: " + t.id());
            }
        }

        Map<String, String> tableOfColumn = new HashMap<>();
        for (ColumnInfo c : columns) {
            if (!tableIds.contains(c.tableId())) {
                throw new IllegalArgumentException("Column " + c.id() + " refers to an unknown table");
            }
            // A non-null previous value means the column id was already used, even if by a column
            // of another table.
            if (tableOfColumn.put(c.id(), c.tableId()) != null) {
                throw new IllegalArgumentException("Duplicate column ID: " + c.id());
            }
        }

        for (DeclaredKey k : keys) {
            requireColumns(tableOfColumn, k.tableId(), k.columnIds(), "key " + k.id());
        }
        // Child columns are always checked; parent columns only when the link is resolved, since
        // an unresolved link has an empty parent column list.
        for (DeclaredLink l : links) {
            requireColumns(tableOfColumn, l.childTableId(), l.childColumnIds(), "link " + l.id());
            if (l.resolved()) {
                requireColumns(tableOfColumn, l.parentTableId(), l.parentColumnIds(), "link " + l.id());
            }
        }

        Set<String> statColumns = new HashSet<>();
        for (ColumnStats s : stats) {
            // Each statistics entry must name a known column and appear at most once per column;
            // type values follow the same rule below.
            if (!tableOfColumn.containsKey(s.columnId())) {
                throw new IllegalArgumentException("Statistics refer to an unknown column: " + s.columnId());
            }
            if (!statColumns.add(s.columnId())) {
                throw new IllegalArgumentException("Duplicate statistics for column: " + s.columnId());
            }
        }

        Set<String> valueColumns = new HashSet<>();
        for (TypeValues v : typeValues) {
            if (!tableOfColumn.containsKey(v.columnId())) {
                throw new IllegalArgumentException("Type values refer to an unknown column: " + v.columnId());
            }
            if (!valueColumns.add(v.columnId())) {
                throw new IllegalArgumentException("Duplicate type values for column: " + v.columnId());
            }
        }
    }

    @Override
    public String toString() {
        // Prints only the list sizes, not the elements.
        return "SourceSnapshot[tables=" + tables.size()
                + ", columns=" + columns.size()
                + ", keys=" + keys.size()
                + ", links=" + links.size()
                + ", stats=" + stats.size()
                + ", typeValues=" + typeValues.size()
                + "]";
    }

    private static void requireColumns(Map<String, String> tableOfColumn,
                                       String tableId,
                                       List<String> columnIds,
                                       String what) {
        Set<String> seen = new HashSet<>();
        for (String id : columnIds) {
            // An id missing from the map yields null, which differs from the non-null table id, so
            // an unknown column fails as lying outside the table. For example, a key on table t2
            // naming column c1 of table t1 fails here.
            if (!Objects.equals(tableOfColumn.get(id), tableId)) {
                throw new IllegalArgumentException(
                        "The " + what + " refers to column " + id + " outside table " + tableId);
            }
            // A repeated id, such as [a, a], fails on its second occurrence.
            if (!seen.add(id)) {
                throw new IllegalArgumentException("The " + what + " repeats column " + id);
            }
        }
    }
}
