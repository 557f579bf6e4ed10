/*
 * Builds the inference input from stored table, column, constraint and profile rows. The
 * constructor first keeps the tables and only the columns whose table is kept, then converts them,
 * then sorts constraints into declared keys and links, then normalizes profiles and type values,
 * and finally freezes all of it into one snapshot. Side maps it fills on the way (integer keys,
 * active inferred constraints, active declared links, counters) stay on the object for later
 * lookups by string id. Only the static `of` creates an instance, swapping null range and
 * type-value maps for empty ones.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.inference.model.ColumnInfo;
import com.torneren.tdp.indexer.inference.model.ColumnStats;
import com.torneren.tdp.indexer.inference.model.DeclaredKey;
import com.torneren.tdp.indexer.inference.model.DeclaredLink;
import com.torneren.tdp.indexer.inference.model.KeyType;
import com.torneren.tdp.indexer.inference.model.SourceSnapshot;
import com.torneren.tdp.indexer.inference.model.TableInfo;
import com.torneren.tdp.indexer.inference.model.TypeValues;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.store.RelationshipStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/// Converts stored catalog, constraint and profile rows into the inference
/// input snapshot. Rows whose table or columns are not part of the snapshot
/// are skipped.
final class RelationshipSnapshot {
    /**
     * Numeric bounds of a column; `stats` keeps them only when both are present and min is not
     * above max.
     */
    record Range(BigDecimal min, BigDecimal max) {
    }

    /// Column name suffixes that mark a column holding type values.
    static final List<String> TYPE_SUFFIXES = List.of("_type", "_kind", "_class", "_table", "_entity");

    /**
     * Built once as the last step of the constructor; it holds the converted lists and none of the
     * store rows.
     */
    final SourceSnapshot snapshot;

    /**
     * Lookup tables passed around without the snapshot. Unlike the snapshot's own `table` and
     * `column`, these return null for an unknown id; a malformed id string makes `UUID.fromString`
     * throw.
     */
    record Checks(Map<UUID, RelationshipStore.TableRow> tables,
                  Map<UUID, RelationshipStore.ColumnRow> columns,
                  Map<UUID, RelationshipStore.ColumnRow> integerKeys,
                  Map<UUID, Long> rowCounts,
                  Set<UUID> scopeColumns) {
        RelationshipStore.TableRow table(String id) {
            return tables.get(UUID.fromString(id));
        }

        RelationshipStore.ColumnRow column(String id) {
            return columns.get(UUID.fromString(id));
        }
    }

    /**
     * Insertion-ordered, so the snapshot's table and column lists follow the order of the input
     * rows.
     */
    final Map<UUID, RelationshipStore.TableRow> tables = new LinkedHashMap<>();
    final Map<UUID, RelationshipStore.ColumnRow> columns = new LinkedHashMap<>();
    /**
     * An immutable copy, so a table with no count gets a null row count in its table info.
     */
    final Map<UUID, Long> rowCounts;
    /**
     * Keyed by table id: the single column of a declared primary key whose type family is INTEGER.
     */
    final Map<UUID, RelationshipStore.ColumnRow> integerKeys = new HashMap<>();
    /**
     * Active inferred constraints on kept tables; they are not passed to the snapshot.
     */
    final List<RelationshipStore.ConstraintRow> inferred = new ArrayList<>();
    /**
     * Active declared foreign keys whose parent columns resolve to one table.
     */
    final List<RelationshipStore.ConstraintRow> declaredLinks = new ArrayList<>();
    /**
     * Number of profiles that became column stats.
     */
    final int statsColumns;
    /**
     * Number of those stats that report numeric.
     */
    final int rangeColumns;

    private RelationshipSnapshot(RelationshipStore.Inputs inputs,
                                 Map<UUID, Range> ranges,
                                 Map<UUID, List<String>> typeValues) {
        inputs.tables().forEach(table -> tables.put(table.id(), table));
        for (RelationshipStore.ColumnRow column : inputs.columns()) {
            // A column whose table is not kept is dropped here, so any constraint or profile
            // naming it is skipped later.
            if (tables.containsKey(column.tableId())) {
                columns.put(column.id(), column);
            }
        }
        this.rowCounts = Map.copyOf(inputs.rowCounts());

        ArrayList<TableInfo> tableInfos = new ArrayList<>();
        for (RelationshipStore.TableRow table : tables.values()) {
            tableInfos.add(new TableInfo(id(table.id()), table.schema(), table.name(),
                    rowCounts.get(table.id())));
        }
        ArrayList<ColumnInfo> columnInfos = new ArrayList<>();
        for (RelationshipStore.ColumnRow column : columns.values()) {
            // An ordinal below 1 is raised to 1, so 0 or -3 becomes 1; a missing native type
            // becomes an empty string.
            columnInfos.add(new ColumnInfo(id(column.id()), id(column.tableId()), column.name(),
                    Math.max(1, column.ordinal()), family(column.typeFamily()),
                    column.nativeType() == null ? "" : column.nativeType(),
                    column.charLength(), column.byteLength(), column.precision(), column.scale(),
                    nullability(column.nullable())));
        }

        ArrayList<DeclaredKey> keys = new ArrayList<>();
        ArrayList<DeclaredLink> links = new ArrayList<>();
        for (RelationshipStore.ConstraintRow constraint : inputs.constraints()) {
            if (!tables.containsKey(constraint.tableId())) {
                continue;
            }
            if (constraint.inferred()) {
                // earlier inferred constraints are kept apart; only active ones count
                if (constraint.lifecycle() == Lifecycle.ACTIVE) {
                    inferred.add(constraint);
                }
                continue;
            }
            // a declared constraint is used only when every member resolves to a
            // distinct column that belongs to the constraint's own table
            List<UUID> memberColumns = constraint.members().stream()
                    .map(member -> member.columnId()).toList();
            // Example: members on columns A and B of the same table pass; members A, A fail the
            // distinct check; a member naming a dropped column or one from another table fails.
            boolean complete = !memberColumns.isEmpty()
                    && memberColumns.stream().allMatch(id -> id != null && columns.containsKey(id)
                    && columns.get(id).tableId().equals(constraint.tableId()))
                    && memberColumns.stream().distinct().count() == memberColumns.size();
            if (!complete) {
                continue;
            }
            List<String> ids = memberColumns.stream().map(RelationshipSnapshot::id).toList();
            switch (constraint.type()) {
                // Keys are added whatever their lifecycle, unlike foreign keys.
                case "PK", "UK" -> {
                    KeyType keyType = constraint.type().equals("PK") ? KeyType.PRIMARY : KeyType.UNIQUE;
                    keys.add(new DeclaredKey(id(constraint.id()), id(constraint.tableId()), keyType, ids));
                    // Only a one-column primary key is recorded as an integer key; a composite key
                    // or a unique key never is.
                    if (constraint.type().equals("PK") && memberColumns.size() == 1) {
                        RelationshipStore.ColumnRow key = columns.get(memberColumns.getFirst());
                        if (family(key.typeFamily()) == TypeFamily.INTEGER) {
                            this.integerKeys.put(constraint.tableId(), key);
                        }
                    }
                }
                case "FK" -> {
                    // Parent columns come from the same members in the same order, so the list has
                    // as many entries as `ids`.
                    List<UUID> parents = constraint.members().stream()
                            .map(member -> member.referencedColumnId()).toList();
                    UUID parentTable = parentTable(parents);
                    // only an active link with a resolved parent table is tracked
                    if (parentTable != null && constraint.lifecycle() == Lifecycle.ACTIVE) {
                        this.declaredLinks.add(constraint);
                    }
                    // A link whose parent table cannot be resolved is still handed to inference,
                    // with a null parent table and null parent columns.
                    links.add(parentTable == null
                            ? new DeclaredLink(id(constraint.id()), id(constraint.tableId()), ids, null, null)
                            : new DeclaredLink(id(constraint.id()), id(constraint.tableId()), ids,
                            id(parentTable), parents.stream().map(RelationshipSnapshot::id).toList()));
                }
                // Any other constraint type is passed over.
                default -> {
                }
            }
        }

        ArrayList<ColumnStats> stats = new ArrayList<>();
        int withRange = 0;
        for (RelationshipStore.ColumnProfileRow profile : inputs.profiles().values()) {
            // Profiles of dropped columns are skipped.
            if (!columns.containsKey(profile.columnId())) {
                continue;
            }
            // a range is only paired with a numeric profile
            ColumnStats converted = stats(profile,
                    Boolean.TRUE.equals(profile.numeric()) ? ranges.get(profile.columnId()) : null);
            // A null here means the null count failed the checks in `stats`; the column then has
            // no stats at all.
            if (converted == null) {
                continue;
            }
            stats.add(converted);
            // Counts by the converted stats' numeric flag, not by whether a range was kept.
            if (converted.numeric()) {
                withRange++;
            }
        }

        ArrayList<TypeValues> types = new ArrayList<>();
        // Entries keep the order of the given map; columns that are not kept or that have an empty
        // list are skipped.
        typeValues.forEach((column, values) -> {
            if (columns.containsKey(column) && !values.isEmpty()) {
                // at most 50 type values per column
                types.add(new TypeValues(id(column), values.stream().limit(50L).toList()));
            }
        });

        this.statsColumns = stats.size();
        this.rangeColumns = withRange;
        this.snapshot = new SourceSnapshot(tableInfos, columnInfos, keys, links, stats, types);
    }

    static RelationshipSnapshot of(RelationshipStore.Inputs inputs,
                                   Map<UUID, Range> ranges,
                                   Map<UUID, List<String>> typeValues) {
        // A null inputs fails at once with a NullPointerException naming it.
        return new RelationshipSnapshot(Objects.requireNonNull(inputs, "inputs"),
                ranges == null ? Map.of() : ranges,
                typeValues == null ? Map.of() : typeValues);
    }

    /**
     * Case-insensitive suffix test: "Order_TYPE" lowers to "order_type" and matches, while "typed"
     * does not.
     */
    static boolean typeColumn(String columnName) {
        String lower = columnName.toLowerCase(Locale.ROOT);
        return TYPE_SUFFIXES.stream().anyMatch(lower::endsWith);
    }

    /// Resolves the shared table of a declared foreign key's parent columns;
    /// null when a parent is unknown, the parents span tables or repeat.
    private UUID parentTable(List<UUID> parents) {
        // Example: parents A and B both in table T give T; A in T and C in U give null; A, A gives
        // null through the distinct count.
        UUID shared = null;
        for (UUID parent : parents) {
            RelationshipStore.ColumnRow column = parent == null ? null : columns.get(parent);
            if (column == null) {
                return null;
            }
            if (shared != null && !shared.equals(column.tableId())) {
                return null;
            }
            if (shared == null) {
                shared = column.tableId();
            }
        }
        // With no parents the loop never runs and the count check passes, so the result is null.
        return parents.stream().distinct().count() == parents.size() ? shared : null;
    }

    /// Normalizes the stored counters: distinct never exceeds the non-null
    /// rows it summarizes, and inverted length bounds or ranges are dropped.
    /// Returns null when the null count cannot be valid.
    static ColumnStats stats(RelationshipStore.ColumnProfileRow profile, Range range) {
        // Example: 100 inspected rows with 101 nulls, -1 nulls or no null count gives null.
        if (profile.nullCount() == null || profile.nullCount() < 0
                || profile.nullCount() > profile.inspectedRows()) {
            return null;
        }
        // Example: 100 inspected rows, 10 nulls and 120 distinct gives 90; a missing distinct
        // count stays null.
        Long distinct = profile.distinctCount() == null
                ? null
                : Math.min(profile.distinctCount(), profile.inspectedRows() - profile.nullCount());
        Integer min = profile.minLength();
        Integer max = profile.maxLength();
        // Example: lengths 5 and 3 are both dropped; a single missing bound leaves the other one
        // as given.
        if (min != null && max != null && min > max) {
            min = null;
            max = null;
        }
        // Example: min 10 and max 2 drops both bounds; equal bounds are kept.
        boolean trusted = range != null && range.min() != null && range.max() != null
                && range.min().compareTo(range.max()) <= 0;
        return new ColumnStats(id(profile.columnId()), profile.inspectedRows(), profile.nullCount(),
                distinct, min, max, profile.uniqueInSample(),
                trusted ? range.min() : null, trusted ? range.max() : null, profile.numeric());
    }

    static String id(UUID value) {
        return value.toString();
    }

    /// Missing or unknown families map to OTHER.
    static TypeFamily family(String typeFamily) {
        // Unlike `Enum.valueOf`, this never throws: both null and an unmatched name end in OTHER,
        // and the match is case-sensitive.
        if (typeFamily == null) {
            return TypeFamily.OTHER;
        }
        try {
            return TypeFamily.valueOf(typeFamily);
        } catch (IllegalArgumentException unknown) {
            return TypeFamily.OTHER;
        }
    }

    /// Missing or unknown values map to UNKNOWN.
    static Nullability nullability(String value) {
        // Same handling as `family`: both null and an unmatched name fall back.
        if (value == null) {
            return Nullability.UNKNOWN;
        }
        try {
            return Nullability.valueOf(value);
        } catch (IllegalArgumentException unknown) {
            return Nullability.UNKNOWN;
        }
    }

    /**
     * An unknown id throws a NullPointerException naming the id; a malformed id fails in
     * `UUID.fromString`.
     */
    RelationshipStore.TableRow table(String id) {
        return Objects.requireNonNull(tables.get(UUID.fromString(id)), "table " + id);
    }

    RelationshipStore.ColumnRow column(String id) {
        return Objects.requireNonNull(columns.get(UUID.fromString(id)), "column " + id);
    }

    /**
     * Uses the same family and native type defaults as the column infos in the snapshot.
     */
    static SampleColumn sampleColumn(RelationshipStore.ColumnRow column) {
        return new SampleColumn(column.name(), family(column.typeFamily()),
                column.nativeType() == null ? "" : column.nativeType());
    }
}
