/*
 * Loads catalog columns with their native and logical types, all read at one resolved catalog
 * revision, and can widen the selection with the foreign-key column pairs that touch it. read
 * checks the selection and resolves the revision. When asked, it collects pairs through the
 * structure queries. It then loads every involved column in batches with one native query over the
 * audit tables. A pair is kept only when both of its endpoint columns are found. The result lists
 * the found selected columns in request order, followed by the extra endpoints that the kept pairs
 * bring in.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.indexer.store.jpa.LogicalTypeConverter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.Tuple;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CatalogColumnTypes {
    /**
     * Upper bound on the caller's selection, checked in read before any query runs.
     */
    private static final int MAX_SELECTION = 100;
    /**
     * Number of ids bound into one IN list of the types query, so the widened id set is read in
     * slices.
     */
    private static final int COLUMN_BATCH = 500;
    /**
     * Returns a column row only when both the column and its parent table pass the
     * active-at-revision predicate from active, and the parent is a TABLE of the same source. Rows
     * are ordered by column id.
     */
    private static final String TYPES =
            "select o.id, o.name, c.native_type, c.logical_type\n"
                    + "from ind_db_object_aud o\n"
                    + "join ind_db_column_aud c on c.id = o.id and c.rev = o.rev\n"
                    + "join ind_db_object_aud t on t.id = o.parent_id and t.source_id = o.source_id\n"
                    + "where o.source_id = :source and o.kind = 'COLUMN' and t.kind = 'TABLE'\n"
                    + "  and %s and %s and o.id in (:ids)\n"
                    .formatted(active("o"), active("t")) + "order by o.id\n";

    private final EntityManager em;
    private final CatalogSnapshotReader snapshots;
    private final StructureQueries structures;
    private final LogicalTypeConverter types = new LogicalTypeConverter();

    /** A catalog column with its native and logical type. */
    public record Column(UUID id, String name, String nativeType, LogicalType logicalType) {}

    /** A foreign-key column pair, from the child column to the referenced parent column. */
    public record Pair(UUID childColumnId, UUID parentColumnId) {}

    /** Selected columns plus, when requested, their active catalog relationships. */
    public record Context(long revision, List<Column> columns, List<Pair> foreignKeys) {}

    CatalogColumnTypes(EntityManager em, CatalogSnapshotReader snapshots, StructureQueries structures) {
        this.em = em;
        this.snapshots = snapshots;
        this.structures = structures;
    }

    /** Reads exact relationships and both endpoint types in one transactional catalog revision. */
    public Context read(UUID source, Long revision, List<UUID> columnIds, boolean foreignKeys) {
        // Rejects a null or empty list, more than 100 ids, any null id and any repeat. For
        // example, [a, b, a] fails because the set of 2 differs from the list size of 3.
        if (columnIds == null || columnIds.isEmpty() || columnIds.size() > MAX_SELECTION
                || columnIds.stream().anyMatch(Objects::isNull)
                || new HashSet<>(columnIds).size() != columnIds.size()) {
            throw new StoreException("INVALID_REQUEST", "Choose 1 to 100 distinct column IDs");
        }
        // Every later query binds this one resolved value, so the pairs and the column types come
        // from the same revision.
        long at = snapshots.revision(revision);
        List<Pair> pairs = foreignKeys ? pairs(source, at, Set.copyOf(columnIds)) : List.of();
        // The selection grows by both endpoints of every pair. It can exceed MAX_SELECTION, which
        // is why columns reads in batches.
        LinkedHashSet<UUID> ids = new LinkedHashSet<>(columnIds);
        pairs.forEach(pair -> { ids.add(pair.childColumnId()); ids.add(pair.parentColumnId()); });
        Map<UUID, Column> columns = columns(source, at, List.copyOf(ids));
        LinkedHashSet<UUID> present = new LinkedHashSet<>(columnIds);
        // A pair is dropped when either endpoint did not come back from the types query, for
        // example because it is not active at the revision.
        List<Pair> usable = pairs.stream()
                .filter(pair -> columns.containsKey(pair.childColumnId())
                        && columns.containsKey(pair.parentColumnId())).toList();
        // Only endpoints of kept pairs are appended, so a dropped pair adds no stray column.
        // Selected ids that were not found are removed by the nonNull filter.
        usable.forEach(pair -> { present.add(pair.childColumnId()); present.add(pair.parentColumnId()); });
        return new Context(at, present.stream().map(columns::get).filter(Objects::nonNull).toList(), usable);
    }

    /**
     * If any member of a constraint has no referenced column, the whole constraint is skipped.
     * Otherwise a member becomes a pair when its own column or its referenced column is selected.
     * For a composite key (a→x, b→y) with only a selected, only a→x is returned. The linked set
     * drops repeated pairs and keeps the order in which they were first seen.
     */
    private List<Pair> pairs(UUID source, long revision, Set<UUID> selected) {
        List<UUID> constraints = structures.foreignKeysAtColumns(source, revision, selected, true);
        Map<UUID, List<StructureQueries.ConstraintMember>> members =
                structures.constraintMembers(constraints, revision);
        LinkedHashSet<Pair> pairs = new LinkedHashSet<>();
        for (UUID id : constraints) {
            var columns = members.getOrDefault(id, List.of());
            if (columns.stream().anyMatch(member -> member.referencedColumnId() == null)) continue;
            for (var member : columns) {
                if (member.columnId() != null
                        && (selected.contains(member.columnId())
                        || selected.contains(member.referencedColumnId()))) {
                    pairs.add(new Pair(member.columnId(), member.referencedColumnId()));
                }
            }
        }
        return List.copyOf(pairs);
    }

    /**
     * Runs one query per slice. For 1200 ids that is three queries, of 500, 500 and 200 ids, and
     * their rows merge into one map keyed by column id.
     */
    private Map<UUID, Column> columns(UUID source, long revision, List<UUID> ids) {
        HashMap<UUID, Column> columns = new HashMap<>();
        for (int from = 0; from < ids.size(); from += COLUMN_BATCH) {
            Query query = em.createNativeQuery(TYPES, Tuple.class)
                    .setParameter("source", source).setParameter("rev", revision)
                    .setParameter("ids", ids.subList(from, Math.min(from + COLUMN_BATCH, ids.size())));
            for (NativeRow row : NativeRow.of(query.getResultList())) {
                UUID id = row.uuid("id");
                columns.put(id, new Column(id, row.str("name"), row.str("native_type"),
                        types.convertToEntityAttribute(row.str("logical_type"))));
            }
        }
        return columns;
    }

    /**
     * Builds the active-at-revision condition for one alias: lifecycle ACTIVE, revtype not 2, and
     * a validity window in which rev is at or before :rev and revend is after :rev or still open.
     */
    private static String active(String alias) {
        return ("%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2"
                + " and %1$s.rev <= :rev and (%1$s.revend > :rev or %1$s.revend is null)")
                .formatted(alias);
    }
}
