/*
 * Indexes one snapshot's tables, columns, declared keys, column statistics, sampled type values
 * and declared links into hash maps. The constructor builds them all once, so inference can look
 * things up by id without rescanning the snapshot's lists. Tables must be indexed before columns,
 * because each column is appended to the list its table created; those per-table lists are then
 * sorted by ordinal. Parsed column names are cached lazily through name(), which also accepts
 * columns from outside this snapshot. Lookups give null or an empty list for an unknown id rather
 * than failing.
 */
package com.torneren.tdp.indexer.inference;

import com.torneren.tdp.indexer.inference.model.ColumnInfo;
import com.torneren.tdp.indexer.inference.model.ColumnStats;
import com.torneren.tdp.indexer.inference.model.DeclaredKey;
import com.torneren.tdp.indexer.inference.model.DeclaredLink;
import com.torneren.tdp.indexer.inference.model.SourceSnapshot;
import com.torneren.tdp.indexer.inference.model.TableInfo;
import com.torneren.tdp.indexer.inference.model.TypeValues;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lookups over one snapshot, built once per run: tables, columns by table in ordinal order, keys,
 * stats, type values, parsed names, table stems and the columns of declared links.
 */
final class SnapshotIndex {

    /**
     * The maps below are derived from this snapshot and are filled only by the constructor, apart
     * from the name cache.
     */
    final SourceSnapshot snapshot;

    private final InferenceSettings settings;
    private final Map<String, TableInfo> tables = new HashMap<>();
    private final Map<String, ColumnInfo> columns = new HashMap<>();
    private final Map<String, List<ColumnInfo>> columnsByTable = new HashMap<>();
    private final Map<String, List<DeclaredKey>> keys = new HashMap<>();
    private final Map<String, ColumnStats> stats = new HashMap<>();
    private final Map<String, List<String>> typeValues = new HashMap<>();
    /**
     * Seeded for every snapshot column, and extended by name() for any other column passed in.
     */
    private final Map<String, Names.ColumnName> names = new HashMap<>();
    /**
     * Stem by table id; tableStem() returns null for an unknown table.
     */
    private final Map<String, String> stems = new HashMap<>();
    /** Table ids per stem, to tell whether a stem names a table other than a given one. */
    private final Map<String, List<String>> tablesByStem = new HashMap<>();
    /**
     * Every child column id of any declared link, flattened, so membership does not depend on
     * which link holds the column.
     */
    private final Set<String> linkColumns = new HashSet<>();
    /**
     * Child columns of each declared link as a set, so order and repeated ids are ignored: links
     * on [a, b] and [b, a] give one entry.
     */
    private final Set<Set<String>> linkTuples = new HashSet<>();

    private SnapshotIndex(SourceSnapshot snapshot, InferenceSettings settings) {
        this.snapshot = snapshot;
        this.settings = settings;
        for (TableInfo t : snapshot.tables()) {
            tables.put(t.id(), t);
            String stem = Names.tableStem(t.name());
            stems.put(t.id(), stem);
            // Several tables can share a stem, so each stem keeps its table ids in snapshot order.
            tablesByStem.computeIfAbsent(stem, s -> new ArrayList<>()).add(t.id());
            // Every table gets a list even when it has no columns, so columns(tableId) returns an
            // empty list for it rather than the default.
            columnsByTable.put(t.id(), new ArrayList<>());
        }
        for (ColumnInfo c : snapshot.columns()) {
            columns.put(c.id(), c);
            names.put(c.id(), Names.column(c.name()));
            // Precondition: the column's table is among the snapshot's tables; otherwise get
            // returns null and this throws NullPointerException.
            columnsByTable.get(c.tableId()).add(c);
        }
        // Stable sort: equal ordinals keep snapshot order.
        columnsByTable.values().forEach(list -> list.sort(Comparator.comparingInt(ColumnInfo::ordinal)));
        for (DeclaredKey k : snapshot.keys()) {
            // A table may hold several keys; they stay in snapshot order.
            keys.computeIfAbsent(k.tableId(), t -> new ArrayList<>()).add(k);
        }
        for (ColumnStats s : snapshot.stats()) {
            // One record per column id: a later record for the same id replaces an earlier one, as
            // it also does for type values.
            stats.put(s.columnId(), s);
        }
        for (TypeValues v : snapshot.typeValues()) {
            typeValues.put(v.columnId(), v.values());
        }
        for (DeclaredLink l : snapshot.links()) {
            linkColumns.addAll(l.childColumnIds());
            // Set.copyOf throws NullPointerException on a null id.
            linkTuples.add(Set.copyOf(l.childColumnIds()));
        }
    }

    static SnapshotIndex of(SourceSnapshot snapshot, InferenceSettings settings) {
        return new SnapshotIndex(snapshot, settings);
    }

    TableInfo table(String tableId) {
        return tables.get(tableId);
    }

    ColumnInfo column(String columnId) {
        return columns.get(columnId);
    }

    /** The table's columns in ordinal order. */
    List<ColumnInfo> columns(String tableId) {
        return columnsByTable.getOrDefault(tableId, List.of());
    }

    /** The table's declared keys, primary and unique. */
    List<DeclaredKey> keys(String tableId) {
        return keys.getOrDefault(tableId, List.of());
    }

    /** Sampled statistics of the column, or null when it was never profiled. */
    ColumnStats stats(String columnId) {
        return stats.get(columnId);
    }

    /** Sampled values of a type column; empty when none were recorded. */
    List<String> typeValues(String columnId) {
        return typeValues.getOrDefault(columnId, List.of());
    }

    Names.ColumnName name(ColumnInfo column) {
        // Parses a column not seen by the constructor and caches the result under its id, so a
        // later column object with the same id gets the first one's parsed name.
        return names.computeIfAbsent(column.id(), id -> Names.column(column.name()));
    }

    String tableStem(String tableId) {
        return stems.get(tableId);
    }

    /** The first column, in ordinal order, whose normalized name is the given one; else null. */
    ColumnInfo columnByName(String tableId, String normalizedName) {
        for (ColumnInfo c : columns(tableId)) {
            // Scans in ordinal order, so when two columns normalize to the same name, the lower
            // ordinal wins.
            if (name(c).normalized().equals(normalizedName)) return c;
        }
        return null;
    }

    /** Whether a table other than the given one has this stem. */
    boolean namesOtherTable(String stem, String tableId) {
        for (String id : tablesByStem.getOrDefault(stem, List.of())) {
            // Example: a stem shared by t1 and t2 gives true for t1; a stem held only by t1 gives
            // false for t1, as does an unknown stem.
            if (!id.equals(tableId)) return true;
        }
        return false;
    }

    /** Whether the column is a child column of a declared link. */
    boolean inDeclaredLink(String columnId) {
        return linkColumns.contains(columnId);
    }

    /** Whether a declared link already has exactly these child columns, in any order. */
    boolean declaredChildTuple(List<String> columnIds) {
        // Compares as sets: [o3, o2] matches a link whose children are [o2, o3], and a list that
        // repeats an id collapses before the lookup.
        return linkTuples.contains(Set.copyOf(columnIds));
    }

    /** Whether the column is named like a tenant column of the settings. */
    boolean tenant(ColumnInfo column) {
        // Exact string comparison of the normalized name against the configured set.
        return settings.tenantColumns().contains(name(column).normalized());
    }

    /** The table's tenant columns in ordinal order. */
    List<ColumnInfo> tenantColumns(String tableId) {
        // Keeps ordinal order because it filters columns(tableId); an unknown table gives an empty
        // list.
        return columns(tableId).stream().filter(this::tenant).toList();
    }

    /**
     * Rows of a table: its estimate, raised to the rows a sample of one of its columns
     * inspected, since a table holds at least those. Null when neither is known.
     */
    Long tableRows(String tableId, ColumnStats stats) {
        TableInfo table = tables.get(tableId);
        // An unknown table id counts as having no estimate.
        Long estimate = table == null ? null : table.rowEstimate();
        // Stats that were not sampled contribute nothing, whatever count they carry.
        Long inspected = stats != null && stats.sampled() ? stats.inspectedRows() : null;
        if (estimate == null) return inspected;
        // Example: an estimate of 100 and 120 inspected rows gives 120; an estimate of 500 and 120
        // inspected gives 500; no estimate and no sampled stats gives null.
        return inspected == null ? estimate : Math.max(estimate, inspected);
    }
}
