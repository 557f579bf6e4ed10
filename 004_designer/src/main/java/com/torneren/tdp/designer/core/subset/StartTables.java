/*
 * Proposes tables from which to start a subset. suggest first builds parent, child and detail
 * relations from the links and keys in use. It then gives each eligible table a purpose-match
 * count and a structural score. The twelve best, ordered by matches and then score, are each
 * estimated by SubsetAnalysis as a sampled root, and warnings from that estimate lower the score.
 * At most five are returned, ordered by matches and then the adjusted score.
 */
package com.torneren.tdp.designer.core.subset;

import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.designer.core.release.SourceFacts;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Suggests starting tables, ranked by purpose terms, links and the estimated subset.
 */
public final class StartTables {
    public static final int SAMPLE_PERCENT = 1;

    private StartTables() {
    }

    /**
     * Each trial root keeps 1 row in every 100.
     */
    public static final Map<String, Object> SELECTOR = Map.of("sample", Map.of("keep", SAMPLE_PERCENT, "per", 100));
    /**
     * Caps how many top-ranked candidates are analysed; the rest only count toward
     * candidateTables.
     */
    private static final int MAX_ANALYSES = 12;

    public record Suggestion(SourceFacts.Table table, int children, int details, int parents, List<String> reasons,
                             List<String> warnings, SubsetAnalysis.Summary estimate) {
    }

    public record Result(int candidateTables, int comparedTables, List<Suggestion> suggestions) {
    }

    private record Candidate(SourceFacts.Table table, int children, int details, int parents, int matches,
                             int score, boolean referenceHub) {
    }

    private record Compared(Candidate candidate, Suggestion suggestion, double score) {
    }

    public static Result suggest(SourceFacts facts, Draft draft, Measurements measurements, String purpose) {
        HashMap<UUID, Set<UUID>> children = new HashMap<>();
        HashMap<UUID, Set<UUID>> parents = new HashMap<>();
        HashMap<UUID, Set<UUID>> details = new HashMap<>();
        HashSet<UUID> detailParents = new HashSet<>();
        HashMap<UUID, Set<UUID>> primary = new HashMap<>();
        List<SourceFacts.Key> keys = Resolver.keysInUse(facts, draft);
        Set<UUID> samplingTables = Resolver.samplingTables(facts, keys);
        keys.stream().filter(key -> key.kind().equals("PK"))
                .forEach(key -> primary.computeIfAbsent(key.tableId(), ignored -> new HashSet<>()).addAll(key.columnIds()));
        HashSet<UUID> known = new HashSet<>();
        facts.tables().forEach(table -> known.add(table.id()));
        for (SourceFacts.Link link : Resolver.linksInUse(facts, draft)) {
            // Self-references and links to tables absent from the facts are skipped and affect no
            // count.
            if (!link.selfReference() && known.contains(link.parentTableId()) && known.contains(link.childTableId())) {
                children.computeIfAbsent(link.parentTableId(), ignored -> new HashSet<>()).add(link.childTableId());
                parents.computeIfAbsent(link.childTableId(), ignored -> new HashSet<>()).add(link.parentTableId());
                Set<UUID> key = primary.getOrDefault(link.childTableId(), Set.of());
                // Because && binds before ||, a link marks a detail when it is a declared cascade
                // delete, or when the child has a primary key and every child column of a
                // non-empty link lies in that key.
                if (link.origin().equals("DECLARED") && link.cascadeDelete()
                        || !key.isEmpty() && !link.pairs().isEmpty()
                        && link.pairs().stream().allMatch(pair -> key.contains(pair.childColumnId()))) {
                    details.computeIfAbsent(link.parentTableId(), ignored -> new HashSet<>()).add(link.childTableId());
                    // The child table, not the parent, is recorded here. Such a table loses 6
                    // points later if it has no children of its own.
                    detailParents.add(link.childTableId());
                }
            }
        }
        Set<String> terms = terms(purpose);
        HashMap<UUID, StringBuilder> columnText = new HashMap<>();
        for (SourceFacts.Column column : facts.columns()) {
            columnText.computeIfAbsent(column.tableId(), ignored -> new StringBuilder()).append(' ')
                    .append(normalize(column.name())).append(' ').append(normalize(column.comment()));
        }
        ArrayList<Candidate> candidates = new ArrayList<>();
        for (SourceFacts.Table table : facts.tables()) {
            // Only tables of kind TABLE that are not yet in the draft and that Resolver lists as
            // sampling tables become candidates.
            if (!table.kind().equals("TABLE") || draft.tables().containsKey(table.id())
                    || !samplingTables.contains(table.id())) {
                continue;
            }
            Measurements.Reading rows = measurements.rowCount(table.id());
            // A known count of zero rows excludes the table; an unknown count keeps it.
            if (rows.known() && rows.value() == 0) {
                continue;
            }
            int childCount = children.getOrDefault(table.id(), Set.of()).size();
            int parentCount = parents.getOrDefault(table.id(), Set.of()).size();
            int detailCount = details.getOrDefault(table.id(), Set.of()).size();
            String name = normalize(table.path());
            String comment = normalize(table.comment());
            String columns = columnText.getOrDefault(table.id(), new StringBuilder()).toString();
            // Each term scores 2 if it occurs in the table path, or else 1 if it occurs in the
            // comment or any column text. Matching is by substring, so "order" also hits "orders".
            int matches = terms.stream().mapToInt(term -> name.contains(term) ? 2
                    : comment.contains(term) || columns.contains(term) ? 1 : 0).sum();
            // Only a known row count of at most 1,000 can make a hub, so tables with unknown
            // counts are never flagged.
            boolean hub = childCount >= 3 && parentCount == 0 && detailCount == 0
                    && rows.known() && rows.value() <= 1_000;
            // For example, 2 details, 3 children, 1 parent and a primary key score 2 × 6 + 4 + 4 +
            // 2 = 22. Details count at most 5 times, and a hub loses 12.
            int score = Math.min(detailCount, 5) * 6 + (childCount > 0 ? 4 : 0)
                    + (parentCount > 0 ? 4 : 0) + (primary.containsKey(table.id()) ? 2 : 0)
                    - (detailParents.contains(table.id()) && childCount == 0 ? 6 : 0)
                    - (hub ? 12 : 0);
            candidates.add(new Candidate(table, childCount, detailCount, parentCount, matches, score, hub));
        }
        // Purpose matches dominate, structure breaks ties, and path and then id make the order
        // deterministic.
        candidates.sort(Comparator.comparingInt(Candidate::matches).reversed()
                .thenComparing(Comparator.comparingInt(Candidate::score).reversed())
                .thenComparing(candidate -> candidate.table().path())
                .thenComparing(candidate -> candidate.table().id()));
        ArrayList<Compared> compared = new ArrayList<>();
        for (Candidate candidate : candidates.stream().limit(MAX_ANALYSES).toList()) {
            // Each analysis runs on a copy of the draft in which this table is a sampled ROOT.
            SubsetAnalysis analysis = SubsetAnalysis.of(facts, withStart(draft, candidate.table().id()),
                    measurements, true);
            SubsetAnalysis.Summary estimate = analysis.summary();
            ArrayList<String> reasons = new ArrayList<>();
            ArrayList<String> warnings = new ArrayList<>();
            if (candidate.matches() > 0) {
                reasons.add("PURPOSE_MATCH");
            }
            if (candidate.details() > 0) {
                reasons.add("RELATED_DETAILS");
            }
            if (candidate.children() > 0) {
                reasons.add("RELATED_TABLES");
            }
            if (candidate.parents() > 0) {
                reasons.add("REQUIRED_PARENTS");
            }
            if (candidate.children() == 0 && candidate.parents() == 0) {
                reasons.add("SEPARATE_TABLE");
            }
            if (candidate.referenceHub()) {
                warnings.add("REFERENCE_HUB");
            }
            if (estimate.budgetStatus().equals("EXCEEDED")) {
                warnings.add("BUDGET_EXCEEDED");
            }
            if (estimate.unknownRowTables() > 0) {
                warnings.add("UNKNOWN_ROWS");
            }
            // Blocking issues with code LINK_WITHOUT_DECISION do not raise this warning.
            if (analysis.issues().stream().anyMatch(issue -> issue.severity().equals("BLOCKING")
                    && !issue.code().equals("LINK_WITHOUT_DECISION"))) {
                warnings.add("BLOCKING_PROBLEMS");
            }
            if (analysis.issues().stream().anyMatch(issue -> issue.code().equals("EXPANSION"))) {
                warnings.add("EXPANSION");
            }
            // For example, score 22 with BUDGET_EXCEEDED and an estimate of 9,999 rows gives 22 −
            // 20 − ln(10,000) / 4 ≈ −0.30. When the row estimate is known, a larger estimate costs
            // a little more.
            double score = candidate.score()
                    - (warnings.contains("BLOCKING_PROBLEMS") ? 30 : 0)
                    - (warnings.contains("BUDGET_EXCEEDED") ? 20 : 0)
                    - (warnings.contains("UNKNOWN_ROWS") ? 4 : 0)
                    - (warnings.contains("EXPANSION") ? 8 : 0)
                    - (estimate.totalRows().known() ? Math.log1p(estimate.totalRows().amount()) / 4.0 : 0.0);
            compared.add(new Compared(candidate, new Suggestion(candidate.table(), candidate.children(),
                    candidate.details(), candidate.parents(), List.copyOf(reasons), List.copyOf(warnings), estimate), score));
        }
        // Match count still leads, so a table matching more purpose terms ranks above one matching
        // fewer, whatever its penalties.
        compared.sort(Comparator.comparingInt((Compared value) -> value.candidate().matches()).reversed()
                .thenComparing(Comparator.comparingDouble(Compared::score).reversed())
                .thenComparing(value -> value.candidate().table().path())
                .thenComparing(value -> value.candidate().table().id()));
        // candidateTables counts every eligible table, and comparedTables counts at most
        // MAX_ANALYSES of them.
        return new Result(candidates.size(), compared.size(), compared.stream().limit(5).map(Compared::suggestion).toList());
    }

    private static Draft withStart(Draft draft, UUID table) {
        // Only the copied table map is changed, so the caller's draft keeps its roots; every other
        // field is passed through.
        HashMap<UUID, Draft.TableSetting> tables = new HashMap<>(draft.tables());
        tables.put(table, new Draft.TableSetting("ROOT", SELECTOR, List.of()));
        return new Draft(draft.planId(), draft.sourceId(), draft.unknownColumnAction(), draft.rowBudget(),
                tables, draft.edges(), draft.rules(), draft.classifications(), draft.types(), draft.verdicts(),
                draft.manualLinks(), draft.manualKeys(), draft.openItems());
    }

    private static String normalize(String value) {
        // NFKC folds compatibility forms such as full-width letters before lower-casing in the
        // root locale. A null value becomes empty.
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }

    private static Set<String> terms(String value) {
        HashSet<String> result = new HashSet<>();
        // Splits on runs of anything other than letters and digits and keeps terms of at least two
        // code points. For example, "Order lines, EU" gives order, lines and eu.
        for (String term : normalize(value).split("[^\\p{L}\\p{N}]+")) {
            if (term.codePointCount(0, term.length()) >= 2) {
                result.add(term);
            }
        }
        return result;
    }
}
