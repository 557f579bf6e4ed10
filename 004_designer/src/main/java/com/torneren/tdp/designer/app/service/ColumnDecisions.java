/*
 * Builds column review rows from published source facts, saved treatments, classifications and
 * rules, and writes column decisions against those rows. Reads take one request snapshot
 * (published facts, algorithm catalog and recognized formats) and derive rows through reviewRows.
 * Writes first validate the request and run-check the fitted rules, then take the write lock,
 * rebuild the rows, change each column and record its prior state in one undo batch. Stale edits
 * are caught by per-column treatment tokens and by selection fingerprints. Policy preview, apply
 * and removal reuse the same row building and per-column apply, and undo replays a batch's
 * recorded prior state.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.dbmodel.types.TypeOverride;
import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.store.ColumnPolicyEntity;
import com.torneren.tdp.designer.app.store.ColumnTreatment;
import com.torneren.tdp.designer.app.store.ColumnTreatments;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.IdBatches;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.rules.Algorithm;
import com.torneren.tdp.designer.core.rules.RuleCheck;
import com.torneren.tdp.designer.core.rules.RuleFitting;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;
import com.torneren.tdp.designer.core.treatment.ColumnReview;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Column review: list and apply column treatments with the undo batches they need.
 *
 * <p>Apply runs in one transaction, checks each rule against the column and the run check,
 * and records the previous state of each column in a batch so undo can put it back.
 */
@Service
public class ColumnDecisions {

    /**
     * Logs key=value events for applies, policy changes, undos and failures to build rule-decided
     * columns.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ColumnDecisions.class);

    /** Maximum selected columns in one review request. */
    private static final int MAX_SELECTED_REVIEW = 100;

    /** Maximum optional decision reason length. */
    private static final int MAX_REASON_LENGTH = 2000;

    /** Stable JSON for fingerprinting a visible review selection. */
    private static final JsonMapper SELECTION_JSON = JsonMapper.builder()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).build();

    /**
     * Action used for policy accepts. It is not in ACTIONS, so only applyPolicy can reach apply
     * with it, and apply stores the result as ACCEPTED and marked as decided by policy.
     */
    private static final String POLICY_ACCEPT = "POLICY";

    /**
     * Action used when a policy only chooses its proposals. apply stores these as CHOSEN rather
     * than ACCEPTED, and byPolicy always marks them as decided by policy.
     */
    private static final String POLICY_CHOOSE = "POLICY_PROPOSE";

    /** Allowed action values. */
    private static final Set<String> ACTIONS = Set.of("ACCEPT", "SET_TREATMENT", "KEEP", "REOPEN", "BACK_TO_PROPOSAL",
            "SET_TYPE", "SET_TARGET_TYPE", "CLEAR_TARGET_TYPE");

    private final ColumnTreatments treatments;

    /**
     * Undo batches; every write path saves its batch only when at least one column changed.
     */
    private final ColumnTreatments.Batches batches;

    /**
     * Rule store; reviewRows reads the global rules from it, apart from the system defaults.
     */
    private final EditorRepositories.Rules rules;

    private final EditorRepositories.Classifications classifications;

    private final EditorRepositories.SemanticTypes types;

    /**
     * Verdicts on indexer objects; reviewRows reads them to decide which inferred links and keys
     * may be used.
     */
    private final EditorRepositories.Decisions verdicts;

    /**
     * Supplies manual review links and manual keys, which reviewRows merges with the published
     * facts.
     */
    private final SharedDecisions shared;

    private final IndexerClient indexer;

    /**
     * Publication access: browse for reads, fresh for writes, plus requireCurrent and
     * contradicted.
     */
    private final SourceSnapshots snapshots;

    private final RecognizedFormats formats;

    private final ProvisionerClient provisioner;

    /**
     * Taken by each write after its read-side checks and before the rows it writes from are
     * rebuilt.
     */
    private final DraftWriteGuard writeGuard;

    /**
     * Per-column change marks; applies report the accepted columns to it and undo reopens them.
     */
    private final SourceChanges sourceChanges;

    /**
     * Stored column policies keyed by source ID; the settings found here shape the review rows.
     */
    private final ColumnPolicyEntity.Repository policies;

    /**
     * Source of every batch, decision and undo timestamp, so time can be controlled from outside.
     */
    private final Clock clock;

    /**
     * Built in the constructor from the provisioner rather than injected; it checks fitted rules
     * against a publication.
     */
    private final RunRuleCheck runRules;

    /**
     * Spring supplies every collaborator except runRules, which is derived from the provisioner.
     */
    public ColumnDecisions(ColumnTreatments treatments, ColumnTreatments.Batches batches,
                           EditorRepositories.Rules rules, EditorRepositories.Classifications classifications,
                           EditorRepositories.SemanticTypes types, EditorRepositories.Decisions verdicts,
                           SharedDecisions shared, IndexerClient indexer, SourceSnapshots snapshots,
                           RecognizedFormats formats, ProvisionerClient provisioner,
                           DraftWriteGuard writeGuard, Clock clock,
                           SourceChanges sourceChanges, ColumnPolicyEntity.Repository policies) {
        this.sourceChanges = sourceChanges;
        this.policies = policies;
        this.treatments = treatments;
        this.batches = batches;
        this.rules = rules;
        this.classifications = classifications;
        this.types = types;
        this.verdicts = verdicts;
        this.shared = shared;
        this.indexer = indexer;
        this.snapshots = snapshots;
        this.formats = formats;
        this.provisioner = provisioner;
        this.runRules = new RunRuleCheck(provisioner);
        this.writeGuard = writeGuard;
        this.clock = clock;
    }

    /** One column that was not changed. */
    public record Skipped(UUID columnId, String code, String message) {
    }

    /** A column's saved target type with its treatment token. */
    public record ColumnTargetType(UUID columnId, String column, String nativeType,
                                   LogicalType sourceLogicalType, TargetType targetType,
                                   String treatmentToken) {
    }

    /** Load the current target type for one column. */
    @Transactional(readOnly = true)
    public ColumnTargetType targetType(UUID sourceId, UUID columnId) {
        // A one-element list because the repository lookup takes a collection of column IDs.
        var ids = List.of(columnId);
        // The column must exist in the browsed publication; a saved treatment for an unknown
        // column is not enough.
        var column = snapshots.browse(sourceId).columnsById().get(columnId);
        if (column == null) {
            throw new DesignerException("NOT_FOUND", "Column not found in this source");
        }
        // With no saved treatment the result has a null target type and the token none.
        var saved = treatments.findBySourceIdAndColumnIdIn(sourceId, ids).stream()
                .findFirst().orElse(null);
        return targetType(column, saved);
    }

    /**
     * Shared by the single-column read and applySelectedTargetTypes, so both report the same token
     * format for the same row.
     */
    private static ColumnTargetType targetType(SourceFacts.Column column, ColumnTreatment saved) {
        return new ColumnTargetType(column.id(), column.name(), column.nativeType(), column.logicalType(),
                saved == null ? null : saved.getTargetType(), treatmentToken(saved));
    }

    /** Result of one apply or undo call. */
    public record Applied(UUID batchId, int changed, List<Skipped> skipped,
                          Map<UUID, ColumnReview.TargetFit> targetTypeFits) {
        /**
         * Used by every path that reports no per-column target fits, which leaves the fits map
         * empty.
         */
        public Applied(UUID batchId, int changed, List<Skipped> skipped) {
            this(batchId, changed, skipped, Map.of());
        }
    }

    /**
     * The change request.
     *
     * @param action          one of {@link #ACTIONS};
     * @param columnIds       listed columns, or {@code null} to use {@code matching};
     * @param matching        the query a list click carries;
     * @param treatment       required for {@code SET_TREATMENT};
     * @param reason          required for {@code KEEP} on a sensitive column
     * @param semanticTypeId  required for {@code SET_TYPE}
     * @param sensitivity     optional for {@code SET_TYPE}
     * @param expectedTreatments optional visible treatment token per column for stale edits
     * @param targetType      required for {@code SET_TARGET_TYPE}
     * @param expectedSelection fingerprint of the visible, full matching selection
     */
    public record Change(String action, List<UUID> columnIds, ColumnReview.Query matching,
                         RuleSpec treatment, String reason, UUID semanticTypeId, String sensitivity,
                         Map<UUID, String> expectedTreatments, TargetType targetType,
                         String expectedSelection) {
        /**
         * Short form used by applyPolicy for policy and BACK_TO_PROPOSAL calls. The semantic type,
         * sensitivity, expected tokens, target type and expected selection all stay null.
         */
        public Change(String action, List<UUID> columnIds, ColumnReview.Query matching,
                      RuleSpec treatment, String reason) {
            this(action, columnIds, matching, treatment, reason, null, null, null, null, null);
        }
    }

    /** Build the column list: effective rules and sensitive columns from the published facts. */
    @Transactional(readOnly = true)
    public Listed list(UUID sourceId, ColumnReview.Query query, List<UUID> columnIds) {
        // Rejects a limit outside 1 to 500 or a negative offset before anything is read.
        check(query);
        // A null list means the whole source. A given list is capped at 100 IDs and may hold no
        // null, which Set.copyOf would otherwise reject with an exception.
        if (columnIds != null && (columnIds.size() > MAX_SELECTED_REVIEW
                || columnIds.stream().anyMatch(Objects::isNull))) {
            throw PlanEditor.invalid("Give at most " + MAX_SELECTED_REVIEW + " non-null column IDs");
        }
        // An IllegalArgumentException from the selection or paging logic below is reported as an
        // invalid request.
        try {
            // Set.copyOf also collapses duplicate IDs, so repeating a column in the request has no
            // effect.
            Set<UUID> selected = columnIds == null ? null : Set.copyOf(columnIds);
            // fresh is false, so reads use the browsed publication rather than snapshots.fresh.
            var context = reviewContext(sourceId, selected, false);
            var snapshot = context.snapshot();
            snapshots.awaitChanges(snapshot.publication());
            // For a selection the rows also include referenced parent columns (see reviewRows), so
            // they are narrowed back to exactly the selected IDs.
            var rows = rows(sourceId, snapshot, selected, context.manualLinks());
            if (selected != null) {
                rows = rows.stream().filter(row -> selected.contains(row.columnId())).toList();
            }
            // Comment hits cover the whole published scope, not only the page; if the indexer is
            // unavailable they become empty and the limited flag is set.
            var matches = commentMatches(snapshot.publication(), query.search(), false);
            var page = ColumnReview.page(rows, query, snapshot.revision(), matches.ids());
            // Selection fingerprints are built only for unselected lists, since only a matching
            // apply sends expectedSelection back. Classification bases cover only the rows on the
            // returned page.
            return new Listed(page, matches.limited(), snapshot.publication().staleProfiles(),
                    snapshot.publication().profiledColumns(), snapshot.publication().reviewedPublication(),
                    snapshot.publication().classificationBases(page.rows().stream()
                            .map(ColumnReview.Row::columnId).toList()),
                    selected == null ? selectionBases(rows, query, matches.ids(),
                            snapshot.publication()) : Collections.emptyMap());
        } catch (IllegalArgumentException e) {
            throw PlanEditor.invalid(e.getMessage());
        }
    }

    /** One page plus whether comment search was limited. */
    public record Listed(ColumnReview.Page page, boolean commentSearchLimited,
                         Set<UUID> outdatedProfiles, Set<UUID> profiledColumns,
                         String publication, Map<UUID, String> classificationBases,
                         Map<String, SelectionBasis> selectionBases) {
    }

    /** Fingerprints of all matching rows and of the high-certainty ones. */
    public record SelectionBasis(String all, String high) {
    }

    /** Selection fingerprints per group and, under the {@code null} key, for the whole matching list. */
    private static Map<String, SelectionBasis> selectionBases(List<ColumnReview.Row> rows, ColumnReview.Query query,
                                                             Set<UUID> commentHits,
                                                             SourceSnapshot snapshot) {
        // A copy of the query that keeps only tab, filter, search and groupBy from the caller's
        // query, so the fingerprint does not depend on which page the caller was on.
        var matching = ColumnReview.matchingRows(rows,
                new ColumnReview.Query(query.tab(), query.filter(), query.search(), query.groupBy(),
                        null, null, 1, 0), commentHits);
        var bases = new HashMap<String, SelectionBasis>();
        // With grouping, each group gets its own basis under its group key, so an apply on one
        // group can be checked on its own.
        if (query.groupBy() != null) {
            matching.stream().collect(Collectors.groupingBy(row -> ColumnReview.groupKey(row, query.groupBy())))
                    .forEach((key, group) -> bases.put(key, selectionBasis(group, snapshot)));
        }
        // The null key holds the basis of the whole matching list; HashMap permits a null key.
        bases.put(null, selectionBasis(matching, snapshot));
        return bases;
    }

    /**
     * all fingerprints every row given; high fingerprints only the rows ColumnReview::high
     * accepts, so each of the two selections can be checked separately.
     */
    private static SelectionBasis selectionBasis(List<ColumnReview.Row> rows, SourceSnapshot snapshot) {
        return new SelectionBasis(fingerprint(rows, snapshot),
                fingerprint(rows.stream().filter(ColumnReview::high).toList(), snapshot));
    }

    /**
     * Hashes a JSON list of the source ID and the rows sorted by column ID. Each row contributes
     * its column version and review fields, and map entries are written in key order. The same
     * rows in any order give the same hex string, while a change in any listed field, such as a
     * new column version or treatment token, gives a different one.
     */
    private static String fingerprint(List<ColumnReview.Row> rows, SourceSnapshot snapshot) {
        var digest = IndexerClient.newFactsDigest();
        // Bytes go through a DigestOutputStream into a null stream, so nothing is buffered and
        // only the digest is kept.
        SELECTION_JSON.writeValue(new DigestOutputStream(OutputStream.nullOutputStream(),
                        digest), List.of(snapshot.facts().sourceId(),
                rows.stream().sorted(Comparator.comparing(ColumnReview.Row::columnId))
                        .map(row -> Arrays.asList(row.columnId(),
                                snapshot.columnsById().get(row.columnId()).version(),
                                row.state(), row.effective(), row.treatmentToken(), row.sensitive(),
                                row.certainty(), row.ruleReason(), row.sourceChange()))
                        .toList()));
        // The digest bytes become lowercase hex; apply compares this string with the caller's
        // expectedSelection.
        return HexFormat.of().formatHex(digest.digest());
    }

    /** The snapshot, manual links and whether a small scope was given, as needed to build rows. */
    private record ReviewContext(Snapshot snapshot, List<SourceFacts.Link> manualLinks,
                                 boolean scoped) {
    }

    /**
     * scoped records whether a selection was given, so apply can tell whether the manual links
     * read before the lock still hold after it.
     */
    private ReviewContext reviewContext(UUID sourceId, Set<UUID> selected, boolean fresh) {
        return new ReviewContext(snapshot(sourceId, fresh), shared.manualReviewLinks(sourceId),
                selected != null);
    }

    /** The review rows for the current status model. */
    public List<ColumnReview.Row> rows(UUID sourceId) {
        // Whole-source rows from the browsed publication, with the stored policy applied.
        return rows(sourceId, snapshot(sourceId, false));
    }

    /** Review rows for selected columns from one prepared request snapshot. */
    public List<ColumnReview.Row> rowsForEvidence(ReleaseService.Checked checked, Set<UUID> selected) {
        // An empty selection returns at once, before the provisioner is asked for algorithms.
        if (selected.isEmpty()) {
            return List.of();
        }
        // The checked facts are passed as the Snapshot facts, so no recognized-format load happens
        // here.
        return rows(checked.facts().sourceId(),
                new Snapshot(checked.snapshot(), provisioner.algorithms(), checked.facts()), selected);
    }

    /** Facts reduced to the tables needed for a small review selection. */
    private static SourceFacts reviewTables(Snapshot snapshot, Set<UUID> tables) {
        // Keeps only the given tables and their columns from the publication's columnsByTable.
        // Keys, links and the other facts pass through unchanged, and reviewRows filters the keys
        // itself.
        var facts = snapshot.facts();
        var selected = facts.tables().stream().filter(table -> tables.contains(table.id())).toList();
        return new SourceFacts(facts.sourceId(), facts.revision(), facts.engine(), selected,
                selected.stream().flatMap(table -> snapshot.publication().columnsByTable()
                        .getOrDefault(table.id(), List.of()).stream()).toList(), facts.keys(), facts.links(),
                facts.sourceFingerprint(), facts.recognized(), facts.checked());
    }

    /**
     * Paging bounds for list: for example, limit 0 or 501 fails, and limit 500 with offset 0
     * passes.
     */
    private static void check(ColumnReview.Query query) {
        if (query.limit() < 1 || query.limit() > 500) {
            throw PlanEditor.invalid("limit must be 1 to 500");
        }
        if (query.offset() < 0) {
            throw PlanEditor.invalid("offset must not be negative");
        }
    }

    /** Published facts, algorithms, and recognized formats read as one request snapshot. */
    private Snapshot snapshot(UUID sourceId, boolean fresh) {
        // Writes read fresh and reads browse; the catalog and the recognized formats are loaded
        // against that same published value, so all three agree.
        var published = fresh ? snapshots.fresh(sourceId) : snapshots.browse(sourceId);
        var catalog = provisioner.algorithms();
        return new Snapshot(published, catalog, formats.load(published, catalog));
    }

    /** Whole-scope comment hits, degraded only for read-only projections while indexing is unavailable. */
    private record CommentMatches(Set<UUID> ids, boolean limited) {
    }

    /**
     * A null search, a blank search or a publication without cut comments never calls the indexer.
     */
    private CommentMatches commentMatches(SourceSnapshot snapshot, String search, boolean fresh) {
        if (search == null || search.isBlank() || snapshot.cutComments().isEmpty()) {
            return new CommentMatches(Set.of(), false);
        }
        try {
            // The search is stripped and tied to the publication's generation.
            var matches = indexer.publishedCommentMatches(snapshot.facts().sourceId(),
                    snapshot.state().generation(), search.strip());
            // Every hit must be a known column; otherwise the publication is reported as
            // contradicted and the caller is told the facts are being prepared.
            if (!snapshot.columnsById().keySet().containsAll(matches)) {
                snapshots.contradicted(snapshot);
                throw new DesignerException("FACTS_PREPARING", "The published source facts are being prepared");
            }
            return new CommentMatches(matches, false);
        } catch (DesignerException failure) {
            // Writes (fresh) always rethrow. Reads swallow only INDEXER_UNAVAILABLE and
            // CATALOG_CHANGING, returning no hits with limited set. The FACTS_PREPARING thrown
            // above is caught here but rethrown, since its code is not in that set.
            if (fresh || !Set.of("INDEXER_UNAVAILABLE", "CATALOG_CHANGING").contains(failure.code())) {
                throw failure;
            }
            return new CommentMatches(Set.of(), true);
        }
    }

    /** Columns decided by the engine's rule; empty when the rows cannot be built. */
    Set<UUID> byRule(SourceSnapshot publication) {
        // The whole source, without a selection.
        return byRule(publication, null);
    }

    /**
     * Rule-decided columns inside {@code selected}, or across the source when {@code selected}
     * is {@code null}.
     */
    Set<UUID> byRule(SourceSnapshot publication, Set<UUID> selected) {
        // An empty selection has no rule-decided columns; null means the whole source.
        if (selected != null && selected.isEmpty()) {
            return Set.of();
        }
        var sourceId = publication.facts().sourceId();
        try {
            // Uses the publication's own facts as the Snapshot facts, without loading recognized
            // formats.
            var snapshot = new Snapshot(publication, provisioner.algorithms(), publication.facts());
            // The result is filtered to the selection again because the built rows also include
            // referenced parent columns.
            return rows(sourceId, snapshot, selected).stream()
                    .filter(row -> "BY_RULE".equals(row.state())).map(ColumnReview.Row::columnId)
                    .filter(id -> selected == null || selected.contains(id))
                    .collect(Collectors.toSet());
        } catch (RuntimeException e) {
            LOG.warn("event=rule_decisions_unavailable source={} error={}", sourceId,
                    e instanceof DesignerException d ? d.code() : e.getClass().getSimpleName());
            return Set.of();
        }
    }

    private List<ColumnReview.Row> rows(UUID sourceId, Snapshot snapshot) {
        return rows(sourceId, snapshot, null);
    }

    private List<ColumnReview.Row> rows(UUID sourceId, Snapshot snapshot, Set<UUID> selected) {
        // Reads the manual review links again on every call.
        return rows(sourceId, snapshot, selected, shared.manualReviewLinks(sourceId));
    }

    private List<ColumnReview.Row> rows(UUID sourceId, Snapshot snapshot, Set<UUID> selected,
                                        List<SourceFacts.Link> manualLinks) {
        return reviewRows(sourceId, snapshot, selected, manualLinks).rows();
    }

    /** Review rows plus the exact saved treatments used to build them. */
    private record ReviewRows(List<ColumnReview.Row> rows, List<ColumnTreatment> treatments) {
    }

    private ReviewRows reviewRows(UUID sourceId, Snapshot snapshot, Set<UUID> selected,
                                  List<SourceFacts.Link> manualLinks) {
        // A source without a stored policy passes a null policy to the row builder.
        var policy = policies.findById(sourceId).map(ColumnPolicyEntity::settings).orElse(null);
        return reviewRows(sourceId, snapshot, selected, manualLinks, policy, false);
    }

    /**
     * Review rows under the given policy; with {@code policyDecidedOpen} the treatments the
     * policy decided are left out of the decisions.
     */
    private ReviewRows reviewRows(UUID sourceId, Snapshot snapshot, Set<UUID> selected,
                                  List<SourceFacts.Link> manualLinks, ColumnPolicy.Settings policy,
                                  boolean policyDecidedOpen) {
        // Replaced by table-reduced facts when a selection is given.
        var facts = snapshot.facts();
        // Inferred links and keys count only once accepted.
        var inferred = new ArrayList<UUID>();
        // IDs of inferred links and keys are gathered together, so one verdict lookup covers both.
        facts.links().stream().filter(l -> l.origin().equals("INFERRED")).forEach(l -> inferred.add(l.id()));
        facts.keys().stream().filter(k -> k.origin().equals("INFERRED")).forEach(k -> inferred.add(k.id()));
        var usable = new HashSet<UUID>();
        // Skipped when nothing is inferred; otherwise an inferred ID becomes usable only when its
        // verdict has status ACCEPTED.
        if (!inferred.isEmpty()) {
            IdBatches.read(inferred, verdicts::findByIndexerObjectIdIn).stream()
                    .filter(d -> "ACCEPTED".equals(d.getStatus()))
                    .forEach(d -> usable.add(d.getIndexerObjectId()));
        }
        var links = new ArrayList<SourceFacts.Link>();
        // Links of any other origin always pass; inferred ones pass only when usable.
        facts.links().stream()
                .filter(l -> !l.origin().equals("INFERRED") || usable.contains(l.id()))
                .forEach(links::add);
        // Stable order by name and ID; manual links come last.
        links.sort(Comparator.comparing(SourceFacts.Link::name).thenComparing(SourceFacts.Link::id));
        links.addAll(manualLinks);
        // References is built from the filtered links plus the manual ones, so parent expansion
        // follows only links that count.
        var references = new ColumnReview.References(links);
        // needed stays null for a whole-source build. For a selection it collects the selected
        // columns and their referenced parents that exist in the publication, and tables collects
        // their tables.
        HashSet<UUID> needed = selected == null ? null : new HashSet<>();
        var tables = new HashSet<UUID>();
        if (needed != null) {
            // withParents expands the selection; IDs the publication does not know are dropped
            // without error.
            for (var id : references.withParents(selected)) {
                var column = snapshot.publication().columnsById().get(id);
                if (column != null) {
                    needed.add(column.id());
                    tables.add(column.tableId());
                }
            }
            // A selection made only of unknown IDs yields no rows and skips every later read.
            if (needed.isEmpty()) {
                return new ReviewRows(List.of(), List.of());
            }
            // The facts are cut down to the tables that hold needed columns.
            facts = reviewTables(snapshot, tables);
        }
        var tableIds = facts.tables().stream().map(SourceFacts.Table::id).toList();
        var keys = new ArrayList<SourceFacts.Key>();
        // For a selection, keys of other tables are dropped; inferred keys also need an accepted
        // verdict.
        facts.keys().stream().filter(k -> selected == null || tables.contains(k.tableId()))
                .filter(k -> !k.origin().equals("INFERRED") || usable.contains(k.id()))
                .forEach(keys::add);
        // Manual keys are added as UK keys with origin MANUAL for the tables in scope; none are
        // read when no table is in scope.
        if (!tableIds.isEmpty()) {
            shared.manualKeys(tableIds).forEach(v -> keys.add(new SourceFacts.Key(v.key().getId(),
                    v.key().getTableId(), "UK",
                    v.columns().stream().map(c -> c.getColumnId()).toList(), "MANUAL")));
        }
        // Every semantic type is loaded, whatever the scope.
        var typeRows = types.findAll();
        var typeMap = new HashMap<UUID, ColumnReview.Type>();
        typeRows.forEach(t -> typeMap.put(t.getId(), new ColumnReview.Type(t.getId(), t.getCode(), t.getName(),
                t.getDomainCode(), t.getParentId(), t.getSensitivity())));
        var accepted = new HashMap<UUID, List<UUID>>();
        var classifiedSensitive = new HashSet<UUID>();
        // Accepted classifications are read for all fact columns, or only for the needed ones for
        // a selection.
        Collection<UUID> classificationColumns = selected == null
                ? facts.columns().stream().map(SourceFacts.Column::id).toList()
                : needed;
        classifications.findByColumnIdInAndStatusOrderByColumnIdAscSemanticTypeIdAsc(classificationColumns,
                "ACCEPTED").forEach(c -> {
            accepted.computeIfAbsent(c.getColumnId(), k -> new ArrayList<>())
                    .add(c.getSemanticTypeId());
            // A classification whose sensitivity is not NONE marks its column sensitive; a null
            // sensitivity also counts, since it does not equal NONE.
            if (!"NONE".equals(c.getSensitivity())) {
                classifiedSensitive.add(c.getColumnId());
            }
        });
        var marks = sourceChanges.marks(sourceId, snapshot.revision(), needed);
        var global = new HashMap<UUID, RuleSpec>();
        // System defaults are left out. The stored version text goes through Integer.parseInt, so
        // a global rule with a non-numeric version throws here.
        rules.findGlobal().stream().filter(r -> !Seed.isSystemDefault(r))
                .forEach(r -> global.put(r.getTargetId(), new RuleSpec(r.getAlgorithmCode(),
                        Integer.parseInt(r.getAlgorithmVersion()), r.getParameters(),
                        r.getConsistencyKey())));
        // Saved treatments for the needed columns, or for the whole source. Their target types
        // reach the rows even when they hold no rule.
        var saved = readTreatments(sourceId, needed);
        var targetTypes = saved.stream().filter(t -> t.getTargetType() != null)
                .collect(Collectors.toMap(ColumnTreatment::getColumnId, ColumnTreatment::getTargetType));
        // With policyDecidedOpen, treatments holding a rule the policy decided are left out, so
        // those columns show as open to the policy again. toMap throws if two treatments share a
        // column.
        var decisions = saved.stream()
                .filter(t -> !policyDecidedOpen || !t.hasTreatment() || !t.isByPolicy())
                .map(ColumnDecisions::decision)
                .collect(Collectors.toMap(ColumnReview.Decision::columnId, java.util.function.Function.identity()));
        // For a selection, findings are narrowed to the needed columns.
        var rows = ColumnReview.rows(new ColumnReview.Inputs(facts,
                needed == null ? snapshot.findings()
                        : snapshot.findings().stream().filter(f -> needed.contains(f.columnId())).toList(),
                accepted, classifiedSensitive, keys, links,
                typeMap, global, decisions, snapshot.empty(), marks.added(), snapshot.catalog(),
                snapshot.stats(), targetTypes, marks.marks(), policy), references, needed);
        // The treatments are returned with the rows, so writers compare against exactly the state
        // the rows were built from.
        return new ReviewRows(rows, saved);
    }

    private static Set<UUID> reviewSelection(Set<UUID> selected) {
        // Over 100 columns the build covers the whole source: for example, 101 IDs give a null
        // scope while 100 stay scoped.
        return selected == null || selected.size() > MAX_SELECTED_REVIEW ? null : selected;
    }

    private List<ColumnTreatment> readTreatments(UUID sourceId, Set<UUID> selected) {
        // A null selection reads every treatment of the source.
        return selected == null ? treatments.findBySourceId(sourceId)
                : treatments.findBySourceIdAndColumnIdIn(sourceId, selected);
    }

    /**
     * A treatment without a rule gives a null spec but still carries its state, keep reason,
     * decider, time and token.
     */
    private static ColumnReview.Decision decision(ColumnTreatment t) {
        return new ColumnReview.Decision(t.getColumnId(), t.getState(),
                t.hasTreatment() ? spec(t) : null, t.getKeepReason(), t.getDecidedBy(), t.getDecidedAt(),
                treatmentToken(t));
    }

    /** The saved treatment's ID and version, or {@code "none"}, to detect stale edits. */
    private static String treatmentToken(ColumnTreatment t) {
        // For example, a treatment at version 3 gives its ID, a colon and 3; a missing treatment
        // gives none.
        return t == null ? "none" : t.getId() + ":" + t.getVersion();
    }

    /** The rule stored on a treatment. */
    public static RuleSpec spec(ColumnTreatment t) {
        // The version is read as the treatment stores it, unlike global rules, whose version text
        // is parsed in reviewRows.
        return new RuleSpec(t.getAlgorithmCode(), t.getAlgorithmVersion(), t.getParameters(),
                t.getConsistencyKey());
    }

    /** Apply one change to the listed or matching columns in a single transaction and batch. */
    @Transactional
    public Applied apply(UUID sourceId, Change change, String actor) {
        // String.valueOf turns a null action into the text null, which is not in ACTIONS, so a
        // null action is rejected here.
        if (!ACTIONS.contains(String.valueOf(change.action()))) {
            throw PlanEditor.invalid("action must be one of " + ACTIONS);
        }
        // An empty list counts as not listed. Exactly one of a non-empty list and a matching query
        // must be given: both or neither fails.
        var listed = change.columnIds() != null && !change.columnIds().isEmpty();
        if (listed == (change.matching() != null)) {
            throw PlanEditor.invalid("Give either columnIds or matching");
        }
        // Policy-only actions never pass this check, so SET_TREATMENT is the only action that
        // needs a treatment.
        if (change.action().equals("SET_TREATMENT") && change.treatment() == null) {
            throw PlanEditor.invalid("A treatment is required");
        }
        var targetAction = targetTypeAction(change.action());
        if (change.action().equals("SET_TARGET_TYPE")) {
            if (change.targetType() == null) {
                throw PlanEditor.invalid("A target type is required");
            }
            // logical() is called only to validate the target type; an IllegalArgumentException
            // from it becomes an invalid request.
            try {
                change.targetType().logical();
            } catch (IllegalArgumentException e) {
                throw PlanEditor.invalid(e.getMessage());
            }
        } else if (change.targetType() != null) {
            throw PlanEditor.invalid("Give a target type with SET_TARGET_TYPE");
        }
        String typeSensitivity = null;
        if (change.action().equals("SET_TYPE")) {
            if (change.semanticTypeId() == null) {
                throw PlanEditor.invalid("A semantic type is required");
            }
            var type = types.findById(change.semanticTypeId())
                    .orElseThrow(() -> new DesignerException("NOT_FOUND", "Semantic type not found"));
            if (!type.active()) {
                throw new DesignerException("TYPE_DISABLED", "This type is disabled");
            }
            // Sensitivity comes from the request, else from the type, else SENSITIVE; whichever is
            // chosen must be one of the four shared values.
            typeSensitivity = change.sensitivity() != null ? change.sensitivity()
                    : type.getSensitivity() != null ? type.getSensitivity() : "SENSITIVE";
            if (!SharedDecisions.SENSITIVITIES.contains(typeSensitivity)) {
                throw PlanEditor.invalid("sensitivity must be DIRECT_ID, QUASI_ID, SENSITIVE or NONE");
            }
        }
        // The reason is stripped, and an all-blank reason is rejected rather than treated as
        // absent, unlike in applyPolicy.
        var reason = change.reason() == null ? null : change.reason().strip();
        if (reason != null && (reason.isEmpty() || reason.length() > MAX_REASON_LENGTH)) {
            throw PlanEditor.invalid("Give a reason of 1 to 2,000 characters");
        }
        // Listed target-type changes take their own path, which also loads foreign-key partners;
        // matching target-type changes continue below.
        if (targetAction && listed) {
            return applySelectedTargetTypes(sourceId, change, actor);
        }
        // The run checks happen before the write lock; the rows are rebuilt under it.
        var selected = listed ? Set.copyOf(change.columnIds()) : null;
        // Selections over 100 columns are built as a whole-source review, but later steps still
        // act only on the selected IDs.
        var scope = reviewSelection(selected);
        var context = reviewContext(sourceId, scope, true);
        var snapshot = context.snapshot();
        // Listed changes need no comment search. A matching change searches in fresh mode, so
        // indexer trouble fails the write instead of narrowing it.
        var commentHits = listed ? Set.<UUID>of()
                : commentMatches(snapshot.publication(), change.matching().search(), true).ids();
        // Run checks use rows built before the lock; apply later demands that the rebuilt rows fit
        // to the same rules.
        var runChecked = runChecks(sourceId, change, selected, scope, context, commentHits);
        writeGuard.lock();
        var manualLinks = shared.manualReviewLinks(sourceId);
        // For a scoped build, manual links that changed since the read may change the parent
        // expansion, so the write stops with STATUS_CONFLICT.
        if (context.scoped() && !manualLinks.equals(context.manualLinks())) {
            throw new DesignerException("STATUS_CONFLICT", "The source relationships changed; reload the column");
        }
        // Rows are rebuilt under the lock from the same snapshot, with the current manual links
        // and saved treatments.
        var review = reviewRows(sourceId, snapshot, scope, manualLinks);
        var rows = review.rows();
        var byId = new HashMap<UUID, ColumnReview.Row>();
        rows.forEach(r -> byId.put(r.columnId(), r));
        List<UUID> ids;
        try {
            if (listed) {
                ids = List.copyOf(selected);
            } else {
                var matches = ColumnReview.matchingRows(rows, change.matching(), commentHits);
                // When the caller sent the fingerprint of the list it saw, the matching rows must
                // hash the same; otherwise the write stops before any change.
                if (change.expectedSelection() != null && !change.expectedSelection()
                        .equals(fingerprint(matches, snapshot.publication()))) {
                    throw new DesignerException("STATUS_CONFLICT",
                            "The matching columns changed. Review the list again.");
                }
                ids = matches.stream().map(ColumnReview.Row::columnId).toList();
            }
        } catch (IllegalArgumentException e) {
            throw PlanEditor.invalid(e.getMessage());
        }
        // Saved treatments that the rebuilt rows came from, keyed by column, used as each column's
        // before state.
        var current = review.treatments().stream()
                .collect(Collectors.toMap(ColumnTreatment::getColumnId, t -> t));
        var now = clock.instant();
        // One batch per call with a time-ordered ID; it is saved only when something changed.
        var batch = new ColumnTreatment.Batch(Ids.uuidV7(), sourceId, change.action(), actor, now);
        if (targetAction) {
            var columns = new HashMap<UUID, ColumnTargetType>();
            // Target-type rows come from the rebuilt review rows, and only declared foreign-key
            // pairs are checked.
            rows.forEach(r -> columns.put(r.columnId(), new ColumnTargetType(r.columnId(), r.column(),
                    r.nativeType(), r.sourceLogicalType(), r.targetType(), r.treatmentToken())));
            var result = applyTargetTypes(change, snapshot.revision(), ids, columns, current,
                    declaredPairs(snapshot.facts()), batch);
            // Runs after the writes, within the same transaction.
            snapshots.requireCurrent(snapshot.publication());
            return result;
        }
        // Facts of the selected columns, or of all columns for a matching query.
        var facts = new HashMap<UUID, SourceFacts.Column>();
        // A matching query keeps every column's facts, since its IDs come from the matching rows.
        for (var column : snapshot.facts().columns()) {
            if (selected == null || selected.contains(column.id())) {
                facts.put(column.id(), column);
            }
        }
        var catalog = catalog(snapshot);
        // single allows overriding a rule-decided column when exactly one column is listed.
        var single = listed && ids.size() == 1;
        var skipped = new ArrayList<Skipped>();
        var acceptedBefore = new HashMap<UUID, String>();
        // Only ACCEPT and KEEP report accepted columns and their previous rule to sourceChanges.
        var accepting = change.action().equals("ACCEPT") || change.action().equals("KEEP");
        var changed = 0;
        // For SET_TYPE, each column's existing classification of the requested type is preloaded;
        // toMap throws if a column has two of them.
        var typed = change.action().equals("SET_TYPE")
                ? classifications.findByColumnIdIn(ids).stream()
                .filter(c -> c.getSemanticTypeId().equals(change.semanticTypeId()))
                .collect(Collectors.toMap(c -> c.getColumnId(), java.util.function.Function.identity()))
                : Map.<UUID, DraftEntities.Classification>of();
        for (var id : ids) {
            var row = byId.get(id);
            // IDs not among the rebuilt rows, such as unknown or out-of-scope columns, are
            // reported NOT_FOUND.
            if (row == null) {
                skipped.add(new Skipped(id, "NOT_FOUND", "The column is not in this source"));
                continue;
            }
            // SET_TYPE skips the treatment token and rule checks below and counts or skips on its
            // own.
            if (change.action().equals("SET_TYPE")) {
                var problem = setType(id, change.semanticTypeId(), typeSensitivity, typed.get(id),
                        batch, snapshot.revision(), now, actor);
                if (problem == null) {
                    changed++;
                } else {
                    skipped.add(new Skipped(id, problem.code(), problem.message()));
                }
                continue;
            }
            var before = current.get(id);
            // Only columns the caller sent a token for are checked: for example, an expected
            // version 3 against a saved version 4 gives TREATMENT_CHANGED.
            if (change.expectedTreatments() != null && change.expectedTreatments().containsKey(id)
                    && !treatmentToken(before).equals(change.expectedTreatments().get(id))) {
                skipped.add(new Skipped(id, "TREATMENT_CHANGED",
                        "Someone changed this treatment. Reload it before editing again."));
                continue;
            }
            // Rule-decided columns are skipped unless this is a single listed column whose row is
            // overridable.
            if (row.state().equals("BY_RULE") && (!single || !row.overridable())) {
                skipped.add(new Skipped(id, "DECIDED_BY_RULE", "The engine's rule decides this column"));
                continue;
            }
            // The previous rule as code@version, or null when there was none, is what
            // sourceChanges receives for accepted columns.
            var token = before != null && before.hasTreatment()
                    ? before.getAlgorithmCode() + "@" + before.getAlgorithmVersion() : null;
            var problem = apply(change, reason, row, before, facts.get(id), snapshot, catalog,
                    runChecked, batch, now, actor);
            if (problem == null) {
                changed++;
                if (accepting) {
                    acceptedBefore.put(id, token);
                }
            } else {
                skipped.add(new Skipped(id, problem.code(), problem.message()));
            }
        }
        if (changed > 0) {
            batches.save(batch);
        }
        // Called even when nothing changed; acceptedBefore is then empty.
        sourceChanges.accepted(sourceId, acceptedBefore, actor, now, snapshot.revision());
        snapshots.requireCurrent(snapshot.publication());
        LOG.info("event=column_decisions source={} action={} changed={} skipped={}",
                sourceId, change.action(), changed, skipped.size());
        // The batch ID is null when nothing changed, so there is nothing to undo.
        return new Applied(changed > 0 ? batch.getId() : null, changed, List.copyOf(skipped));
    }

    private static boolean targetTypeAction(String action) {
        return "SET_TARGET_TYPE".equals(action) || "CLEAR_TARGET_TYPE".equals(action);
    }

    /** Load listed targets and FK partners in one request snapshot, then apply the target type. */
    private Applied applySelectedTargetTypes(UUID sourceId, Change change, String actor) {
        // A LinkedHashSet keeps the request order and removes duplicates, and unlike Set.copyOf it
        // accepts null, which is rejected just below.
        var selected = new java.util.LinkedHashSet<>(change.columnIds());
        if (selected.contains(null)) {
            throw PlanEditor.invalid("Column IDs must not be null");
        }
        var ids = List.copyOf(selected);
        // Fresh publication, read before the lock like the other write paths.
        var snapshot = snapshots.fresh(sourceId);
        var facts = snapshot.facts();
        // The lock is taken before the treatments are read, so the tokens compared below are the
        // ones the write replaces.
        writeGuard.lock();
        var current = new HashMap<UUID, ColumnTreatment>();
        // Only declared pairs touching a selected column matter. Their other sides are loaded too,
        // so a selected child can be compared with an unselected parent's current type.
        var pairs = declaredPairs(facts).stream()
                .filter(pair -> selected.contains(pair.childColumnId())
                        || selected.contains(pair.parentColumnId()))
                .toList();
        var related = new java.util.LinkedHashSet<>(selected);
        pairs.forEach(pair -> {
            related.add(pair.childColumnId());
            related.add(pair.parentColumnId());
        });
        // Columns the publication lacks are dropped here and later reported NOT_FOUND.
        var columnIds = related.stream().filter(snapshot.columnsById()::containsKey).toList();
        // Reads in chunks of 500 IDs: for example, 1,200 IDs are read as 0 to 499, 500 to 999 and
        // 1,000 to 1,199.
        for (var at = 0; at < columnIds.size(); at += 500) {
            treatments.findBySourceIdAndColumnIdIn(sourceId, columnIds.subList(at,
                            Math.min(at + 500, columnIds.size())))
                    .forEach(t -> current.put(t.getColumnId(), t));
        }
        var columns = new HashMap<UUID, ColumnTargetType>();
        for (var id : columnIds) {
            columns.put(id, targetType(snapshot.columnsById().get(id), current.get(id)));
        }
        var batch = new ColumnTreatment.Batch(Ids.uuidV7(), sourceId, change.action(), actor,
                clock.instant());
        // ids holds only the requested columns; the partners only supply their current types to
        // the pair check.
        var result = applyTargetTypes(change, facts.revision(), ids, columns, current, pairs, batch);
        snapshots.requireCurrent(snapshot);
        return result;
    }

    private static List<SourceFacts.Pair> declaredPairs(SourceFacts source) {
        return source.links().stream()
                .filter(link -> "DECLARED".equals(link.origin()))
                .flatMap(link -> link.pairs().stream())
                .toList();
    }

    /**
     * Checks each requested column, then removes foreign-key pairs whose key types would no longer
     * match, then writes the remaining columns. The requested type is null for CLEAR_TARGET_TYPE,
     * and fits are returned only for columns still pending.
     */
    private Applied applyTargetTypes(Change change, long revision, List<UUID> ids,
                                     Map<UUID, ColumnTargetType> rows,
                                     Map<UUID, ColumnTreatment> current,
                                     List<SourceFacts.Pair> foreignKeys,
                                     ColumnTreatment.Batch batch) {
        var skipped = new ArrayList<Skipped>();
        var pending = new java.util.LinkedHashSet<UUID>();
        var fits = new java.util.LinkedHashMap<UUID, ColumnReview.TargetFit>();
        var requested = change.targetType();
        for (var id : ids) {
            var row = rows.get(id);
            if (row == null) {
                skipped.add(new Skipped(id, "NOT_FOUND", "The column is not in this source"));
                continue;
            }
            if (change.expectedTreatments() != null && change.expectedTreatments().containsKey(id)
                    && !row.treatmentToken().equals(change.expectedTreatments().get(id))) {
                skipped.add(new Skipped(id, "TREATMENT_CHANGED", "Reload the column before editing again"));
                continue;
            }
            // Requesting the type already saved is NOTHING_TO_DO; for example, clearing a column
            // that has no target type.
            if (Objects.equals(row.targetType(), requested)) {
                skipped.add(new Skipped(id, "NOTHING_TO_DO", "The column already has this target type"));
                continue;
            }
            // A fit of level NONE rejects the column; a fit of any other level is kept and
            // reported with the result.
            var fit = ColumnReview.TargetFit.assess(row.sourceLogicalType(), requested);
            if (fit != null && "NONE".equals(fit.level())) {
                skipped.add(new Skipped(id, "TARGET_TYPE_INVALID", fit.reason()));
                continue;
            }
            pending.add(id);
            if (fit != null) {
                fits.put(id, fit);
            }
        }
        // Drop both sides of a foreign key whose types would no longer match, until nothing changes.
        boolean changed;
        // Dropping a column changes what its other pairs compare against, since it then counts
        // with its saved type, so passes repeat until one removes nothing.
        do {
            changed = false;
            for (var pair : foreignKeys) {
                var child = pair.childColumnId();
                var parent = pair.parentColumnId();
                // Pairs with no pending side, or with a side that was not loaded, are not checked.
                if ((!pending.contains(child) && !pending.contains(parent))
                        || !rows.containsKey(child) || !rows.containsKey(parent)) {
                    continue;
                }
                // A child with neither a requested nor a saved target type is not checked.
                var childType = pending.contains(child) ? requested : rows.get(child).targetType();
                if (childType == null) {
                    continue;
                }
                var parentRow = rows.get(parent);
                var parentType = pending.contains(parent) ? requested : parentRow.targetType();
                // A parent without a target type is compared by its source logical type.
                var parentLogical = parentType == null
                        ? parentRow.sourceLogicalType() : parentType.logical();
                if (TypeOverride.sameKeyType(childType.logical(), parentLogical)) {
                    continue;
                }
                // Both sides are dropped and reported; remove returns false for a column already
                // dropped, so none is reported twice.
                for (var id : List.of(child, parent)) {
                    if (pending.remove(id)) {
                        fits.remove(id);
                        skipped.add(new Skipped(id, "FOREIGN_KEY_TYPE_MISMATCH",
                                "A foreign key and its referenced key need the same target type"));
                        changed = true;
                    }
                }
            }
        } while (changed);
        for (var id : pending) {
            var before = current.get(id);
            // The batch keeps each column's previous target type, null if none, before the new one
            // is saved.
            batch.addTargetType(id, before == null ? null : before.getTargetType());
            saveTargetType(batch.getSourceId(), id, before, requested, revision);
        }
        if (!pending.isEmpty()) {
            batches.save(batch);
        }
        // changed is the number of columns written, and the fits cover exactly those columns.
        return new Applied(pending.isEmpty() ? null : batch.getId(), pending.size(),
                List.copyOf(skipped), Map.copyOf(fits));
    }

    private void saveTargetType(UUID source, UUID column, ColumnTreatment current,
                                TargetType type, long revision) {
        // Without a saved row, clearing does nothing and setting creates a row with no rule; a row
        // left with neither a target type nor a rule is deleted.
        if (current == null) {
            if (type == null) {
                return;
            }
            current = new ColumnTreatment(Ids.uuidV7(), source, column);
            current.clearTreatment(revision);
        }
        current.targetType(type);
        if (type == null && !current.hasTreatment()) {
            treatments.delete(current);
        } else {
            treatments.save(current);
        }
    }

    /** The fitted rule and the run check's problem, if any. */
    private record RunChecked(RuleSpec fitted, RuleCheck.Problem problem) {
    }

    /** The rule fitted to this column, as the run check and the write both see it. */
    private static RuleSpec fit(RuleSpec spec, ColumnReview.Row row, Snapshot snapshot,
                                Map<String, Algorithm> catalog) {
        // The algorithm is looked up by code#version. runChecks stores the fitted rule and apply
        // compares its own fit with it, so both must see the same inputs.
        return RuleFitting.apply(spec, catalog.get(spec.code() + "#" + spec.version()),
                snapshot.facts().recognized().get(row.columnId()), row.key());
    }

    private static Map<String, Algorithm> catalog(Snapshot snapshot) {
        // Keys take the form code#version, so code X at version 2 gives X#2; toMap throws on a
        // duplicate key.
        return snapshot.catalog().stream()
                .collect(Collectors.toMap(a -> a.code() + "#" + a.version(), Function.identity()));
    }

    /** Run check of the fitted rules, one result per column. */
    private Map<UUID, RunChecked> checkRules(Snapshot snapshot, Map<UUID, RuleSpec> specs) {
        Map<UUID, RuleCheck.Problem> problems = runRules.problems(snapshot.publication(), specs);
        var result = new HashMap<UUID, RunChecked>();
        // A column without a problem gets a null problem, which apply treats as passed.
        specs.forEach((id, spec) -> result.put(id, new RunChecked(spec, problems.get(id))));
        return result;
    }

    private Map<UUID, RunChecked> runChecks(UUID sourceId, Change change, Set<UUID> selected,
                                            Set<UUID> scope, ReviewContext context,
                                            Set<UUID> commentHits) {
        // Only ACCEPT and SET_TREATMENT are run-checked here; for any other action the map is
        // empty.
        if (!Set.of("ACCEPT", "SET_TREATMENT").contains(change.action())) {
            return Map.of();
        }
        // Rows are built from the pre-lock snapshot with the manual links read with it.
        var rows = rows(sourceId, context.snapshot(), scope, context.manualLinks());
        List<UUID> ids;
        try {
            ids = selected != null ? List.copyOf(selected)
                    : ColumnReview.matching(rows, change.matching(), commentHits);
        } catch (IllegalArgumentException e) {
            return Map.of(); // The write revalidates and reports the selection problem once.
        }
        var wanted = new HashSet<>(ids);
        var snapshot = context.snapshot();
        var algorithms = catalog(snapshot);
        var specs = new HashMap<UUID, RuleSpec>();
        for (var r : rows) {
            if (!wanted.contains(r.columnId())) {
                continue;
            }
            // SET_TREATMENT checks the requested rule and ACCEPT the row's effective rule. Rows
            // without a rule are left unchecked, and apply rejects them with NO_TREATMENT.
            var spec = change.action().equals("SET_TREATMENT") ? change.treatment() : r.effective();
            if (spec != null) {
                specs.put(r.columnId(), fit(spec, r, snapshot, algorithms));
            }
        }
        return checkRules(snapshot, specs);
    }

    /** Set one column's semantic type and record its previous classification in the batch. */
    private RuleCheck.Problem setType(UUID columnId, UUID typeId, String sensitivity,
                                      DraftEntities.Classification before, ColumnTreatment.Batch batch,
                                      long revision, Instant now, String actor) {
        // An accepted classification of this type with the same sensitivity is NOTHING_TO_DO; any
        // other status or sensitivity is rewritten.
        if (before != null && "ACCEPTED".equals(before.getStatus())
                && sensitivity.equals(before.getSensitivity())) {
            return new RuleCheck.Problem("NOTHING_TO_DO", "The column has this type already");
        }
        // A new classification records null previous values, which undo reads as a row to delete.
        if (before == null) {
            batch.addType(columnId, typeId, null, null, null);
        } else {
            batch.addType(columnId, typeId, before.getStatus(), before.getSensitivity(),
                    before.getOrigin());
        }
        // A new row starts as MANUAL and ACCEPTED; both paths then set and stamp it the same way.
        var row = before != null ? before
                : new DraftEntities.Classification(Ids.uuidV7(), columnId, typeId, sensitivity,
                        "MANUAL", "ACCEPTED", revision);
        row.set(sensitivity, "MANUAL", "ACCEPTED", revision);
        row.decided(actor, now, null);
        classifications.save(row);
        return null;
    }

    /** Revalidate one column change and store it with matching batch state. */
    private RuleCheck.Problem apply(Change change, String reason, ColumnReview.Row row,
                                    ColumnTreatment before, SourceFacts.Column column, Snapshot snapshot,
                                    Map<String, Algorithm> catalog, Map<UUID, RunChecked> runChecked,
                                    ColumnTreatment.Batch batch, Instant now, String actor) {
        // BACK_TO_PROPOSAL and REOPEN return from this switch; every other action falls through to
        // the rule checks.
        switch (change.action()) {
            case "BACK_TO_PROPOSAL" -> {
                // A treatment with a target type keeps its row and loses only its rule; otherwise
                // the row is deleted.
                if (before != null && before.hasTreatment()) {
                    batch.add(row.columnId(), before);
                    if (before.getTargetType() == null) {
                        treatments.delete(before);
                    } else {
                        before.clearTreatment(snapshot.revision());
                        treatments.save(before);
                    }
                    return null;
                }
                return new RuleCheck.Problem("NOTHING_TO_DO", "The column follows the proposal");
            }
            case "REOPEN" -> {
                // REOPEN turns ACCEPTED into CHOSEN and keeps the rule; any other state is
                // NOTHING_TO_DO.
                if (before != null && before.getState().equals("ACCEPTED")) {
                    batch.add(row.columnId(), before);
                    before.state("CHOSEN");
                    before.decided(actor, now, null);
                    treatments.save(before);
                    return null;
                }
                return new RuleCheck.Problem("NOTHING_TO_DO", "The column is not accepted");
            }
            default -> {
            }
        }
        // KEEP uses the keep rule, SET_TREATMENT and the policy actions use the given rule, and
        // ACCEPT uses the row's effective rule.
        var spec = switch (change.action()) {
            case "KEEP" -> RuleSpec.keep();
            case "SET_TREATMENT", POLICY_ACCEPT, POLICY_CHOOSE -> change.treatment();
            default -> row.effective(); // ACCEPT: accept the current rule.
        };
        // ACCEPT on a row with no effective rule fails here with NO_TREATMENT.
        if (spec == null) {
            return new RuleCheck.Problem("NO_TREATMENT", "Choose a treatment for this column first");
        }
        // Check the rule as fitted to this column.
        var fitted = fit(spec, row, snapshot, catalog);
        var problems = RuleCheck.problems(fitted, catalog.get(fitted.code() + "#" + fitted.version()),
                ColumnReview.columnFacts(snapshot.facts().engine(), column, null, row.key()));
        if (!problems.isEmpty()) {
            // Only the first static problem is reported per column.
            return problems.get(0);
        }
        // Rules other than KEEP must equal the rule runChecks fitted before the lock; any other
        // value means the row changed between the two builds.
        var run = runChecked.get(row.columnId());
        if (!fitted.code().equals("KEEP")) {
            if (run == null || !run.fitted().equals(fitted)) {
                return new RuleCheck.Problem("TREATMENT_CHANGED",
                        "The column rule changed. Review the column again.");
            }
            if (run.problem() != null) {
                return run.problem();
            }
        }
        // The keep reason is the given one, else the saved one; a rule other than KEEP stores no
        // reason.
        var keepReason = spec.code().equals("KEEP")
                ? (reason != null ? reason : before == null ? null : before.getKeepReason()) : null;
        // SET_TREATMENT and POLICY_CHOOSE store CHOSEN; ACCEPT, KEEP and POLICY store ACCEPTED.
        boolean accepts = !change.action().equals("SET_TREATMENT")
                && !change.action().equals(POLICY_CHOOSE);
        // Only accepting KEEP on a sensitive row needs a reason, which may come from the saved
        // treatment.
        if (accepts && spec.code().equals("KEEP") && row.sensitive() && keepReason == null) {
            return new RuleCheck.Problem("REASON_REQUIRED",
                    "Keeping detected sensitive data needs a reason");
        }
        var byPolicy = byPolicy(change.action(), row, before, spec);
        // The previous state is recorded in the batch before the treatment is changed or created.
        batch.add(row.columnId(), before);
        var treatment = before != null ? before
                : new ColumnTreatment(Ids.uuidV7(), batch.getSourceId(), row.columnId());
        treatment.set(accepts ? "ACCEPTED" : "CHOSEN", spec.code(), spec.version(),
                spec.parameters(), spec.consistencyKey(), keepReason, snapshot.revision());
        treatment.byPolicy(byPolicy);
        // The column version is null when the column is not in the facts map given.
        treatment.columnVersion(column == null ? null : column.version());
        treatment.decided(actor, now, null);
        treatments.save(treatment);
        return null;
    }

    /** Whether the stored treatment counts as decided by the policy. */
    private static boolean byPolicy(String action, ColumnReview.Row row, ColumnTreatment before,
                                    RuleSpec spec) {
        // Policy actions always mark the stored treatment as decided by policy.
        if (action.equals(POLICY_ACCEPT) || action.equals(POLICY_CHOOSE)) {
            return true;
        }
        // A saved rule keeps its policy mark only if the new rule equals it: accepting the same
        // policy rule keeps the mark, setting another drops it.
        if (before != null && before.hasTreatment()) {
            return before.isByPolicy() && spec(before).equals(spec);
        }
        // A new treatment counts as policy-decided when the row's proposal came from the policy
        // and equals the stored rule.
        return "POLICY".equals(row.proposalSource()) && spec.equals(row.proposal());
    }

    /** Undo one batch; a second undo is rejected by {@code undoneAt}, not the item content. */
    @Transactional
    public Applied undo(UUID batchId, String actor) {
        // Locks first, then reads the batch and checks undoneAt.
        writeGuard.lock();
        var batch = batches.findById(batchId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Batch not found"));
        if (batch.getUndoneAt() != null) {
            throw new DesignerException("STATUS_CONFLICT", "This batch was undone already");
        }
        var now = clock.instant();
        var changed = 0;
        // Items without a type ID are treatment items; items with one restore classifications.
        var columns = batch.getItems().stream().filter(i -> i.getTypeId() == null)
                .map(ColumnTreatment.BatchItem::getColumnId).collect(Collectors.toSet());
        // More than 100 columns read every treatment of the source.
        var byColumn = columns.isEmpty() ? Map.<UUID, ColumnTreatment>of()
                : readTreatments(batch.getSourceId(), reviewSelection(columns)).stream()
                .collect(Collectors.toMap(ColumnTreatment::getColumnId, java.util.function.Function.identity()));
        var typeItems = batch.getItems().stream().filter(i -> i.getTypeId() != null).toList();
        if (!typeItems.isEmpty()) {
            var rows = classifications
                    .findByColumnIdIn(typeItems.stream().map(ColumnTreatment.BatchItem::getColumnId).toList())
                    .stream().toList();
            for (var item : typeItems) {
                // Matched by column and by the semantic type the batch set.
                var current = rows.stream()
                        .filter(c -> c.getColumnId().equals(item.getColumnId())
                                && c.getSemanticTypeId().equals(item.getTypeId()))
                        .findFirst();
                if (item.getPreviousTypeStatus() == null) {
                    current.ifPresent(classifications::delete); // The batch created this row.
                } else {
                    // Otherwise the previous sensitivity, origin and status come back, with the
                    // current based-on revision kept.
                    current.ifPresent(c -> {
                        c.set(item.getPreviousTypeSensitivity(), item.getPreviousTypeOrigin(),
                                item.getPreviousTypeStatus(), c.getBasedOnRevision());
                        c.decided(actor, now, "Undo");
                        classifications.save(c);
                    });
                }
                // Counted even when the classification no longer exists.
                changed++;
            }
        }
        for (var item : batch.getItems()) {
            if (item.getTypeId() != null) {
                continue;
            }
            var current = byColumn.get(item.getColumnId());
            // Target-type batches restore only the previous target type; if a row must be created,
            // revision 0 is used.
            if (targetTypeAction(batch.getAction())) {
                saveTargetType(batch.getSourceId(), item.getColumnId(), current,
                        item.previousTargetType(), current == null ? 0 : current.getBasedOnRevision());
            } else if (!item.existed()) {
                if (current != null && current.getTargetType() == null) {
                    treatments.delete(current);
                } else if (current != null) {
                    current.clearTreatment(current.getBasedOnRevision());
                    treatments.save(current);
                }
            } else {
                // A row that existed is restored from the item, recreated if it was deleted after
                // the batch.
                var treatment = current != null ? current
                        : new ColumnTreatment(Ids.uuidV7(), batch.getSourceId(), item.getColumnId());
                item.restore(treatment);
                treatment.decided(actor, now, "Undo");
                treatments.save(treatment);
            }
            changed++;
        }
        // undoneAt is set, so a later undo of the same batch is rejected.
        batch.undone(now);
        // Every column in the batch is reopened for the batch's original decider and time.
        sourceChanges.reopenAccepted(batch.getSourceId(), batch.getItems().stream()
                .map(ColumnTreatment.BatchItem::getColumnId).collect(Collectors.toSet()),
                batch.getDecidedBy(), batch.getDecidedAt());
        LOG.info("event=column_decisions_undone batch={} changed={}", batchId, changed);
        return new Applied(batchId, changed, List.of());
    }

    /** Published facts, the algorithm catalog and the recognized-format facts read together. */
    private record Snapshot(SourceSnapshot publication, List<Algorithm> catalog,
                            SourceFacts facts) {

        long revision() {
            return facts.revision();
        }

        List<ColumnReview.Finding> findings() {
            return publication.reviewFindings();
        }

        Map<UUID, Boolean> empty() {
            return publication.emptyTables();
        }

        java.util.Map<UUID, com.torneren.tdp.designer.core.treatment.FormatProposal.Stats> stats() {
            return publication.columnStats();
        }
    }

    /** The columns a policy covers: listed, matching, or the whole source. */
    public record Scope(List<UUID> columnIds, ColumnReview.Query matching, boolean policyDecided) {
        /**
         * The whole source, without policy-decided handling.
         */
        public static final Scope SOURCE = new Scope(null, null);

        public Scope(List<UUID> columnIds, ColumnReview.Query matching) {
            this(columnIds, matching, false);
        }

        /**
         * Source scope means no listed columns and no matching query; only then does applyPolicy
         * store the policy.
         */
        boolean source() {
            return (columnIds == null || columnIds.isEmpty()) && matching == null;
        }
    }

    /**
     * The policy a source was decided under, with the present state of its apply:
     * how many columns the batch set and how many of them were changed by hand later.
     */
    public record StoredPolicy(ColumnPolicy.Settings settings, boolean accepted, String reason,
                               String decidedBy, Instant decidedAt, UUID batchId, int applied,
                               int changedByHand) {
    }

    @Transactional(readOnly = true)
    public StoredPolicy policy(UUID sourceId) {
        // A source without a stored policy returns null.
        var entity = policies.findById(sourceId).orElse(null);
        if (entity == null) {
            return null;
        }
        var applied = 0;
        var changed = 0;
        var batch = entity.getBatchId() == null ? null : batches.findById(entity.getBatchId());
        // A missing or undone batch reports zero applied and zero changed by hand.
        if (batch != null && batch.isPresent() && batch.get().getUndoneAt() == null) {
            var items = batch.get().getItems().stream().map(ColumnTreatment.BatchItem::getColumnId)
                    .collect(Collectors.toSet());
            applied = items.size();
            var at = batch.get().getDecidedAt();
            // A batch column counts as changed by hand when its treatment was decided after the
            // batch, at any later instant.
            for (var t : treatments.findBySourceId(sourceId)) {
                if (items.contains(t.getColumnId()) && t.getDecidedAt() != null
                        && t.getDecidedAt().isAfter(at)) {
                    changed++;
                }
            }
        }
        return new StoredPolicy(entity.settings(), entity.isAccepted(), entity.getReason(),
                entity.getDecidedBy(), entity.getDecidedAt(), entity.getBatchId(), applied, changed);
    }

    /** Plan plus the facts generation the apply expects. */
    public record PolicyPreview(ColumnPolicy.Preview policy, long generation,
                                boolean commentSearchLimited, long policyDecided) {
    }

    /** Fold the draft policy over the current rows and run-check whatever it would set. */
    @Transactional(readOnly = true)
    public PolicyPreview previewPolicy(UUID sourceId, ColumnPolicy.Settings settings, Scope scope) {
        var selected = listedColumns(scope);
        // Selections over 100 columns build whole-source rows that policyRows narrows again.
        var context = reviewContext(sourceId, reviewSelection(selected), false);
        var snapshot = context.snapshot();
        snapshots.awaitChanges(snapshot.publication());
        // Comment search runs only for a matching scope; reads fall back to no hits when the
        // indexer is unavailable.
        var matches = scope.matching() == null ? new CommentMatches(Set.of(), false)
                : commentMatches(snapshot.publication(), scope.matching().search(), false);
        var planned = policyRows(sourceId, snapshot, scope, selected, context.manualLinks(),
                settings, matches.ids());
        // Every rule the policy would set is run-checked; rows with a problem are flagged as
        // conflicts, not dropped.
        var problems = runRules.problems(snapshot.publication(), policySpecs(settings, planned));
        var checkedRows = planned.rows().stream()
                .map(row -> problems.containsKey(row.columnId()) ? row.withPolicyConflict() : row)
                .toList();
        // The generation is returned so applyPolicy can require that the facts did not change.
        return new PolicyPreview(ColumnPolicy.preview(settings, checkedRows),
                snapshot.publication().state().generation(), matches.limited(),
                planned.byPolicy().size());
    }

    /**
     * Accept the policy defaults (or only choose the proposal when {@code accept} is false)
     * over the source or a listed/matching column selection. One undo batch per call; source
     * scope also persists the policy.
     */
    @Transactional
    public Applied applyPolicy(UUID sourceId, ColumnPolicy.Settings settings, Scope scope,
                               Long expectedGeneration, boolean accept, String reason,
                               String actor) {
        // A blank reason becomes null here, unlike apply, where it is rejected.
        var why = reason == null ? null : reason.strip();
        if (why != null && why.isEmpty()) {
            why = null;
        }
        if (why != null && why.length() > MAX_REASON_LENGTH) {
            throw PlanEditor.invalid("Give a reason of 1 to 2,000 characters");
        }
        var selected = listedColumns(scope);
        var reviewScope = reviewSelection(selected);
        var context = reviewContext(sourceId, reviewScope, true);
        var snapshot = context.snapshot();
        // Comparing against the fresh generation ensures that the apply acts on the facts the
        // preview showed.
        if (expectedGeneration != null
                && expectedGeneration != snapshot.publication().state().generation()) {
            throw new DesignerException("FACTS_PREPARING",
                    "Source facts changed. Preview the policy again.");
        }
        var matches = scope.matching() == null ? Set.<UUID>of()
                : commentMatches(snapshot.publication(), scope.matching().search(), true).ids();
        var plan = policyRows(sourceId, snapshot, scope, selected, context.manualLinks(),
                settings, matches);
        var planned = plan.rows();
        var preview = ColumnPolicy.preview(settings, planned);
        // Accepting while sensitive columns are kept needs a reason; choosing does not.
        if (accept && preview.keptSensitive() > 0 && why == null) {
            throw PlanEditor.invalid("Give a reason: " + preview.keptSensitive()
                    + " columns with a sensitive finding are kept");
        }
        var specs = policySpecs(settings, plan);
        // Earlier policy choices the settings no longer cover give their columns back.
        var reopen = new java.util.LinkedHashSet<UUID>();
        for (var row : planned) {
            // Only when the scope asks for it: policy-decided columns that the new settings no
            // longer cover are given back.
            var earlier = scope.policyDecided() && plan.byPolicy().contains(row.columnId());
            if (earlier && !specs.containsKey(row.columnId())) {
                reopen.add(row.columnId());
            }
        }
        // Run checks happen before the lock, against the rules planned from the pre-lock rows.
        var runChecked = checkRules(snapshot, specs);
        writeGuard.lock();
        // Rebuild the rows under the write lock.
        var manualLinks = shared.manualReviewLinks(sourceId);
        // The rows are rebuilt under the lock with the current manual links, from the same
        // snapshot.
        var rows = policyRows(sourceId, snapshot, scope, selected, manualLinks,
                settings, matches).rows().stream()
                .collect(Collectors.toMap(ColumnReview.Row::columnId, r -> r));
        var current = readTreatments(sourceId, reviewScope).stream()
                .collect(Collectors.toMap(ColumnTreatment::getColumnId, t -> t));
        // Facts are kept only for the columns that will be set or given back.
        var facts = new HashMap<UUID, SourceFacts.Column>();
        for (var column : snapshot.facts().columns()) {
            if (specs.containsKey(column.id()) || reopen.contains(column.id())) {
                facts.put(column.id(), column);
            }
        }
        var catalog = catalog(snapshot);
        var now = clock.instant();
        var action = accept ? POLICY_ACCEPT : POLICY_CHOOSE;
        var batch = new ColumnTreatment.Batch(Ids.uuidV7(), sourceId, action, actor, now);
        var skipped = new ArrayList<Skipped>();
        var acceptedBefore = new HashMap<UUID, String>();
        var changed = 0;
        // Only a source-wide scope stores the policy entity.
        var store = scope.source();
        var target = accept ? "ACCEPTED" : "CHOSEN";
        // Proposing again over the whole source gives earlier policy choices back to the proposal.
        var back = new java.util.LinkedHashSet<>(reopen);
        // Choosing over the source with policyDecided gives each policy-decided column that has a
        // spec back to the proposal, instead of choosing it again.
        if (store && !accept && scope.policyDecided()) {
            specs.keySet().stream().filter(plan.byPolicy()::contains).forEach(back::add);
        }
        // A source-wide choose writes no rules; it runs only the give-back loop below.
        if (!store || accept)
            for (var entry : specs.entrySet()) {
                var id = entry.getKey();
                var row = rows.get(id);
                if (row == null) {
                    skipped.add(new Skipped(id, "NOT_FOUND", "The column is not in this source"));
                    continue;
                }
                // Text keys take KEEP; other rows need a policy result.
                var textKey = row.overridable();
                // A row that is not a text key and has no policy result was decided after the
                // plan.
                if (!textKey && row.policyResult() == null) {
                    skipped.add(new Skipped(id, "STATUS_CONFLICT", "Someone decided this column"));
                    continue;
                }
                var spec = textKey ? RuleSpec.keep() : row.proposal();
                // The rebuilt row's rule must equal the planned spec; otherwise the column changed
                // after the preview or plan.
                if (spec == null || !spec.equals(entry.getValue())) {
                    skipped.add(new Skipped(id, "TREATMENT_CHANGED",
                            "The column changed. Review the policy again."));
                    continue;
                }
                var before = current.get(id);
                if (before != null && before.hasTreatment() && before.isByPolicy()
                        && target.equals(before.getState()) && spec(before).equals(spec)) {
                    continue; // Already decided this way by the policy.
                }
                var token = before != null && before.hasTreatment() ? before.getAlgorithmCode() + "@"
                        + before.getAlgorithmVersion() : null;
                // Each column goes through the same apply as a manual change, under the policy
                // action, so it is checked, run-checked and batched.
                var problem = apply(new Change(action, List.of(id), null, spec, why), why, row,
                        before, facts.get(id), snapshot, catalog, runChecked, batch, now, actor);
                if (problem == null) {
                    changed++;
                    if (accept) {
                        acceptedBefore.put(id, token);
                    }
                } else {
                    skipped.add(new Skipped(id, problem.code(), problem.message()));
                }
            }
        // Only rows whose saved treatment is still a policy decision are given back to the
        // proposal.
        for (var id : back) {
            var row = rows.get(id);
            var before = current.get(id);
            if (row == null || before == null || !before.hasTreatment() || !before.isByPolicy()) {
                continue;
            }
            var problem = apply(new Change("BACK_TO_PROPOSAL", List.of(id), null, null, why), why,
                    row, before, facts.get(id), snapshot, catalog, runChecked, batch, now, actor);
            if (problem == null) {
                changed++;
            } else {
                skipped.add(new Skipped(id, problem.code(), problem.message()));
            }
        }
        if (changed > 0) {
            batches.save(batch);
        }
        // The policy is saved with this call's batch ID, or null when nothing changed.
        if (store) {
            var entity = policies.findById(sourceId).orElseGet(() -> new ColumnPolicyEntity(sourceId));
            entity.set(settings, accept, why, changed > 0 ? batch.getId() : null);
            entity.decided(actor, now, null);
            policies.save(entity);
        }
        // Accepted columns are reported even for a column scope, where no policy is stored.
        sourceChanges.accepted(sourceId, acceptedBefore, actor, now, snapshot.revision());
        snapshots.requireCurrent(snapshot.publication());
        LOG.info("event=column_policy source={} preset={} accept={} scope={} changed={} skipped={}",
                sourceId, settings.preset(), accept, store ? "SOURCE" : "COLUMNS", changed, skipped.size());
        return new Applied(changed > 0 ? batch.getId() : null, changed, List.copyOf(skipped));
    }

    /** Take a policy away, optionally giving back what its batch decided. */
    @Transactional
    public Applied removePolicy(UUID sourceId, boolean undo, String actor) {
        var entity = policies.findById(sourceId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "The source has no policy"));
        var result = new Applied(null, 0, List.of());
        // With undo, a live batch is undone first; a missing or already undone batch is passed
        // over.
        if (undo && entity.getBatchId() != null) {
            var batch = batches.findById(entity.getBatchId());
            if (batch.isPresent() && batch.get().getUndoneAt() == null) {
                result = undo(entity.getBatchId(), actor);
            }
        }
        // undo locks on its own when it runs; the lock is taken here for the delete either way.
        writeGuard.lock();
        policies.delete(entity);
        LOG.info("event=column_policy_removed source={} undo={}", sourceId, undo);
        return result;
    }

    /** Exactly the set a listed apply acts on; rejects null IDs and mixed selections. */
    private static Set<UUID> listedColumns(Scope scope) {
        // No IDs means not listed; null tells the callers to use matching or source scope.
        if (scope.columnIds() == null || scope.columnIds().isEmpty()) {
            return null;
        }
        if (scope.matching() != null) {
            throw PlanEditor.invalid("Give either columnIds or matching");
        }
        if (scope.columnIds().contains(null)) {
            throw PlanEditor.invalid("Column IDs must not be null");
        }
        return Set.copyOf(scope.columnIds());
    }

    /** Rows in the policy's scope, plus those among them whose treatment the policy decided. */
    private record PolicyRows(List<ColumnReview.Row> rows, Set<UUID> byPolicy) {
    }

    /**
     * The rules a policy apply would set: the row's policy proposal where it has one,
     * KEEP for text keys when the settings keep them.
     */
    private static Map<UUID, RuleSpec> policySpecs(ColumnPolicy.Settings settings, PolicyRows plan) {
        // A LinkedHashMap keeps the row order, so the apply loop follows it.
        var specs = new LinkedHashMap<UUID, RuleSpec>();
        for (var row : plan.rows()) {
            // A row with a policy result and a proposal takes that proposal.
            if (row.policyResult() != null && row.proposal() != null) {
                specs.put(row.columnId(), row.proposal());
                continue;
            }
            // Text-key rows take KEEP only when the settings keep text keys and choose KEEP for
            // text.
            if (settings.keepTextKeys() && settings.choice(ColumnPolicy.Kind.TEXT)
                    == ColumnPolicy.Choice.KEEP && row.overridable()) {
                specs.put(row.columnId(), RuleSpec.keep());
            }
        }
        return specs;
    }

    /** Review rows narrowed to the policy's scope, with the columns the policy decided. */
    private PolicyRows policyRows(UUID sourceId, Snapshot snapshot, Scope scope,
                                  Set<UUID> selected, List<SourceFacts.Link> manualLinks,
                                  ColumnPolicy.Settings settings, Set<UUID> fullCommentMatches) {
        // policyDecided leaves policy-set treatments out of the decisions, so those rows show the
        // policy's fresh proposal.
        var review = reviewRows(sourceId, snapshot, reviewSelection(selected), manualLinks, settings,
                scope.policyDecided());
        var rows = review.rows();
        if (selected != null) {
            rows = rows.stream().filter(row -> selected.contains(row.columnId())).toList();
        } else if (scope.matching() != null) {
            try {
                // Matching uses the comment hits of the whole scope; a bad query becomes an
                // invalid request.
                var ids = java.util.Set.copyOf(ColumnReview.matching(rows, scope.matching(),
                        fullCommentMatches));
                rows = rows.stream().filter(row -> ids.contains(row.columnId())).toList();
            } catch (IllegalArgumentException e) {
                throw PlanEditor.invalid(e.getMessage());
            }
        }
        var ids = rows.stream().map(ColumnReview.Row::columnId).collect(Collectors.toSet());
        // Columns in scope whose treatment the policy decided.
        var byPolicy = review.treatments().stream()
                .filter(t -> t.hasTreatment() && t.isByPolicy())
                .map(ColumnTreatment::getColumnId).filter(ids::contains)
                .collect(Collectors.toSet());
        return new PolicyRows(rows, byPolicy);
    }

}
