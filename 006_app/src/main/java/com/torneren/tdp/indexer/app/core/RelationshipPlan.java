/*
 * Builds the work list for a relationship run from an inference result and the stored snapshot.
 * Each key and link candidate is matched to a stored inferred constraint by table and natural key,
 * and gets its check spec. New links that are polymorphic or have a blocking reason are marked
 * skipped. Stored inferred constraints and declared links that no candidate matched are turned
 * into work with "stored:" spec ids, so they are checked again. The plan then narrows column
 * metadata to what the checks use and captures summary counts. valueState stays mutable for
 * summary().
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.engine.InferredConstraint;
import com.torneren.tdp.indexer.inference.InferenceResult;
import com.torneren.tdp.indexer.inference.InferenceStats;
import com.torneren.tdp.indexer.inference.KeyCandidate;
import com.torneren.tdp.indexer.inference.LinkCandidate;
import com.torneren.tdp.indexer.inference.Reason;
import com.torneren.tdp.indexer.inference.check.KeyCheckSpec;
import com.torneren.tdp.indexer.inference.check.KeyMetric;
import com.torneren.tdp.indexer.inference.check.LinkCheckSpec;
import com.torneren.tdp.indexer.inference.check.LinkMetric;
import com.torneren.tdp.indexer.inference.check.ParentLookup;
import com.torneren.tdp.indexer.inference.check.SampleSpec;
import com.torneren.tdp.indexer.inference.evidence.EvidenceEvaluator;
import com.torneren.tdp.indexer.spi.check.Conversion;
import com.torneren.tdp.indexer.spi.scan.NameRules;
import com.torneren.tdp.indexer.store.RelationshipStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class RelationshipPlan {
    /**
     * candidate is null for work built only from a stored constraint. existing is null when a
     * candidate matched no stored row, and spec is whatever the result listed for that candidate
     * id.
     */
    record KeyWork(KeyCandidate candidate, RelationshipStore.ConstraintRow existing,
                   InferredConstraint constraint, KeyCheckSpec spec) {
    }

    /**
     * group is the comma-joined child column ids. skip holds a reason name when the link must not
     * be checked, and is null otherwise.
     */
    record LinkWork(LinkCandidate candidate, RelationshipStore.ConstraintRow existing,
                    InferredConstraint constraint, LinkCheckSpec spec, String group, String skip) {
    }

    /**
     * Synchronized wrappers keep the insertion order of tables. The per-table lists inside are
     * plain ArrayLists.
     */
    final Map<UUID, List<KeyWork>> keys = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<UUID, List<LinkWork>> links = Collections.synchronizedMap(new LinkedHashMap<>());
    // Key candidate ids resolved to their table and natural key.
    record ParentKey(UUID tableId, String naturalKey) {
    }

    /**
     * Filled only from inference key candidates, never from stored rows.
     */
    final Map<String, ParentKey> parents = new HashMap<>();
    RelationshipSnapshot.Checks checks;
    private Map<String, Object> counts;
    /**
     * Starts as "DISABLED" and is reported under "values" by summary().
     */
    String valueState = "DISABLED";

    static RelationshipPlan of(RelationshipSnapshot snapshot, InferenceResult result, SampleSpec sample, NameRules names) {
        RelationshipPlan out = new RelationshipPlan();
        // Stored rows are keyed as "tableId/naturalKey", the same form built for candidates below.
        // Both sides therefore depend on the same NameRules, and a later duplicate row replaces an
        // earlier one.
        Map<String, RelationshipStore.ConstraintRow> stored = new HashMap<>();
        for (RelationshipStore.ConstraintRow row : snapshot.inferred)
            stored.put(row.tableId() + "/" + row.naturalKey(), row);
        // Ids of stored rows claimed by any candidate; these are excluded from the stored recheck
        // below.
        Set<UUID> matched = new HashSet<>();
        Map<String, KeyCheckSpec> keyChecks = new HashMap<>();
        result.keyChecks().forEach(spec -> keyChecks.put(spec.candidateId(), spec));
        for (KeyCandidate candidate : result.keys()) {
            UUID table = UUID.fromString(candidate.tableId());
            InferredConstraint key = key(snapshot, table, candidate.columnIds());
            String naturalKey = key.naturalKey(names);
            out.parents.put(candidate.id(), new ParentKey(table, naturalKey));
            RelationshipStore.ConstraintRow row = stored.get(table + "/" + naturalKey);
            if (row != null) matched.add(row.id());
            out.keys.computeIfAbsent(table, id -> new ArrayList<>()).add(new KeyWork(candidate, row,
                    key, keyChecks.get(candidate.id())));
        }
        Map<String, LinkCheckSpec> linkChecks = new HashMap<>();
        result.linkChecks().forEach(spec -> linkChecks.put(spec.candidateId(), spec));
        List<LinkCandidate> ordered = new ArrayList<>(result.links());
        // The sort key joins the table id with the list's toString, for example "t1[c1, c2]".
        // Candidates on the same child columns therefore sit together, ordered by rank.
        ordered.sort(Comparator.comparing(
                        (LinkCandidate candidate) -> candidate.childTableId() + candidate.childColumnIds())
                .thenComparingInt(LinkCandidate::rank));
        for (LinkCandidate candidate : ordered) {
            UUID table = UUID.fromString(candidate.childTableId());
            InferredConstraint column = link(snapshot, table, candidate.childColumnIds(),
                    candidate.parent().tableId(), candidate.parent().columnIds());
            RelationshipStore.ConstraintRow row = stored.get(table + "/" + column.naturalKey(names));
            if (row != null) matched.add(row.id());
            String skip = null;
            // Only candidates without a stored match can be skipped; matched ones are always kept
            // for checking.
            if (row == null) {
                // New candidates that are polymorphic or carry a blocking reason are skipped.
                if (candidate.polymorphic()) {
                    skip = Reason.POLYMORPHIC_HINT.name();
                } else {
                    // The first blocking reason in the candidate's order is the one recorded.
                    for (Reason reason : candidate.reasons())
                        if (EvidenceEvaluator.BLOCKING_CANDIDATE_REASONS.contains(reason)) {
                            skip = reason.name();
                            break;
                        }
                }
            }
            out.links.computeIfAbsent(table, id -> new ArrayList<>()).add(new LinkWork(candidate,
                    row, column, linkChecks.get(candidate.id()),
                    String.join(",", candidate.childColumnIds()), skip));
        }
        // Inferred rows come before declared links. A row whose member or referenced column is
        // null or unknown to the snapshot is dropped without notice.
        List<RelationshipStore.ConstraintRow> rows = new ArrayList<>(snapshot.inferred);
        rows.addAll(snapshot.declaredLinks);
        for (RelationshipStore.ConstraintRow row : rows) {
            if (matched.contains(row.id())) continue;
            List<UUID> columns = row.members().stream().map(member -> member.columnId()).toList();
            if (columns.stream().anyMatch(id -> id == null || !snapshot.columns.containsKey(id)))
                continue;
            List<String> ids = columns.stream().map(RelationshipSnapshot::id).toList();
            // Any type other than "UK" is treated as a link. Key work asks for every KeyMetric.
            if (row.type().equals("UK")) {
                KeyCheckSpec spec = new KeyCheckSpec("stored:" + row.id(), RelationshipSnapshot.id(row.tableId()),
                        ids, sample, List.of(KeyMetric.values()));
                out.keys.computeIfAbsent(row.tableId(), id -> new ArrayList<>()).add(new KeyWork(null,
                        row, key(snapshot, row.tableId(), ids), spec));
                continue;
            }
            List<UUID> parentColumns = row.members().stream().map(member -> member.referencedColumnId()).toList();
            if (parentColumns.stream().anyMatch(id -> id == null || !snapshot.columns.containsKey(id)))
                continue;
            List<String> parentIds = parentColumns.stream().map(RelationshipSnapshot::id).toList();
            // The parent table is taken from the first referenced column.
            String parent = RelationshipSnapshot.id(snapshot.columns.get(parentColumns.getFirst()).tableId());
            List<Conversion> conversions = new ArrayList<>();
            // Child and parent columns are paired by position. Both lists come from the same
            // members, so their sizes match.
            for (int i = 0; i < columns.size(); i++)
                conversions.add(conversion(snapshot, columns.get(i), parentColumns.get(i)));
            LinkCheckSpec spec = new LinkCheckSpec("stored:" + row.id(), RelationshipSnapshot.id(row.tableId()), ids,
                    parent, parentIds, conversions, sample, ParentLookup.FULL_TABLE, List.of(LinkMetric.values()));
            out.links.computeIfAbsent(row.tableId(), id -> new ArrayList<>()).add(new LinkWork(null,
                    row, link(snapshot, row.tableId(), ids, parent, parentIds), spec, String.join(",", ids), null));
        }
        // This order is required: checkMetadata reads the finished keys and links, and counts
        // reports their sizes.
        out.checks = out.checkMetadata(snapshot);
        out.counts = out.counts(snapshot, result);
        return out;
    }

    /**
     * Only columns named by check specs are kept. Links with no spec or with a skip add nothing,
     * while every key work's spec is read without a null check. The known-id set still covers all
     * snapshot columns.
     */
    private RelationshipSnapshot.Checks checkMetadata(RelationshipSnapshot snapshot) {
        Map<UUID, RelationshipStore.ColumnRow> columns = new HashMap<>();
        keys.values().forEach(work -> work.forEach(plan -> plan.spec().columnIds().forEach(id -> keepColumn(snapshot, columns, id))));
        links.values().forEach(work -> work.forEach(plan -> {
            if (plan.spec() == null || plan.skip() != null) return;
            plan.spec().childColumnIds().forEach(id -> keepColumn(snapshot, columns, id));
            plan.spec().parentColumnIds().forEach(id -> keepColumn(snapshot, columns, id));
        }));
        return new RelationshipSnapshot.Checks(snapshot.tables, columns, snapshot.integerKeys, snapshot.rowCounts, Set.copyOf(snapshot.columns.keySet()));
    }

    /**
     * The id must parse as a UUID. Whatever the snapshot holds for it is stored, including null.
     */
    private static void keepColumn(RelationshipSnapshot snapshot, Map<UUID, RelationshipStore.ColumnRow> out, String id) {
        UUID uuid = UUID.fromString(id);
        out.put(uuid, snapshot.columns.get(uuid));
    }

    /**
     * TEXT_AS_NUMBER is chosen when exactly one side is textual. A STRING child against a numeric
     * parent converts, while two STRING columns get NONE.
     */
    static Conversion conversion(RelationshipSnapshot snapshot, UUID child, UUID parent) {
        boolean childText = text(snapshot.columns.get(child).typeFamily());
        boolean parentText = text(parent == null ? null : snapshot.columns.get(parent).typeFamily());
        return childText != parentText ? Conversion.TEXT_AS_NUMBER : Conversion.NONE;
    }

    private static boolean text(String family) {
        TypeFamily value = RelationshipSnapshot.family(family);
        return value == TypeFamily.STRING || value == TypeFamily.ENUM || value == TypeFamily.CLOB;
    }

    /**
     * Ids and names are built as parallel lists in the given column order.
     */
    static InferredConstraint key(RelationshipSnapshot snapshot, UUID table, List<String> columns) {
        return InferredConstraint.key(table, columns.stream().map(UUID::fromString).toList(),
                columns.stream().map(id -> snapshot.column(id).name()).toList());
    }

    static InferredConstraint link(RelationshipSnapshot snapshot, UUID table, List<String> columns,
                                   String parentTable, List<String> parentColumns) {
        // The parent table supplies only the schema and name of the link target.
        RelationshipStore.TableRow parent = snapshot.table(parentTable);
        return InferredConstraint.link(table, columns.stream().map(UUID::fromString).toList(),
                columns.stream().map(id -> snapshot.column(id).name()).toList(), parent.schema(), parent.name(),
                parentColumns.stream().map(UUID::fromString).toList(),
                parentColumns.stream().map(id -> snapshot.column(id).name()).toList(), null);
    }

    /**
     * Returns a copy, so adding "values" never changes the stored counts. It requires counts to
     * have been set by of().
     */
    Map<String, Object> summary() {
        Map<String, Object> out = new LinkedHashMap<>(counts);
        out.put("values", valueState);
        return out;
    }

    /**
     * Mostly inference statistics. activeInferred* count stored rows by type "UK" or "FK", and
     * keyTables and linkTables include tables that only have stored rechecks.
     */
    private Map<String, Object> counts(RelationshipSnapshot snapshot, InferenceResult result) {
        Map<String, Object> out = new LinkedHashMap<>();
        InferenceStats stats = result.stats();
        out.put("tables", stats.tables());
        out.put("columns", stats.columns());
        out.put("statsColumns", snapshot.statsColumns);
        out.put("rangeColumns", snapshot.rangeColumns);
        out.put("typeValueColumns", snapshot.snapshot.typeValues().size());
        out.put("parentKeys", stats.parentKeys());
        out.put("comparisons", stats.comparisons());
        out.put("keyCandidates", stats.keyCandidates());
        out.put("linkCandidates", stats.linkCandidates());
        out.put("droppedByCap", stats.droppedByCap());
        out.put("activeInferredKeys", snapshot.inferred.stream().filter(row -> row.type().equals("UK")).count());
        out.put("activeInferredLinks", snapshot.inferred.stream().filter(row -> row.type().equals("FK")).count());
        out.put("keyTables", keys.size());
        out.put("linkTables", links.size());
        out.put("elapsedMs", stats.elapsed().toMillis());
        return out;
    }
}
