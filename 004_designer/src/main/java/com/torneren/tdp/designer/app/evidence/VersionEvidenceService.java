/*
 * Writes one audit evidence row for each column whose table appears in the source facts when a
 * plan version is published, and works out the live review dates of columns kept with a reason.
 * freeze must join a transaction that is already open. It turns the resolver result, findings,
 * classifications, treatments, applied proposals and review rows into maps keyed by column id. It
 * then walks the columns in a fixed order and persists rows in batches, using origin to say where
 * each final value came from. lastReviews and reviewBy feed overdueReviews and keptColumns, which
 * compare due dates with today from the injected clock in UTC. review adds a review whose due date
 * is now plus the configured period.
 */
package com.torneren.tdp.designer.app.evidence;

import com.torneren.tdp.designer.app.service.ColumnDecisions;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.service.ReleaseService;
import com.torneren.tdp.designer.app.store.ColumnTreatment;
import com.torneren.tdp.designer.app.store.ColumnTreatments;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.EvidenceEntities;
import com.torneren.tdp.designer.app.store.IdBatches;
import com.torneren.tdp.designer.app.store.PlanVersionEntity;
import com.torneren.tdp.designer.app.store.PrivacyKeep;
import com.torneren.tdp.designer.app.store.WorkEntities;
import com.torneren.tdp.designer.app.store.WorkRepositories;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.evidence.ColumnEvidence;
import com.torneren.tdp.designer.core.evidence.EvidenceRecords;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.PrivacyCoverage;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;
import com.torneren.tdp.designer.core.treatment.ColumnReview;

import jakarta.persistence.EntityManager;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Freezes the audit evidence of a published version, and holds the
 * keep-review operations.
 *
 * <p>The evidence is written once, inside the publish transaction. The live
 * keep-review dates are computed separately ({@link #reviewBy}).
 */
@Service
public class VersionEvidenceService {

    /**
     * Used for the summary line after freeze and for the warning when review rows cannot be read.
     */
    private static final Logger LOG = LoggerFactory.getLogger(VersionEvidenceService.class);

    /** Number of evidence rows written between flushes. */
    private static final int EVIDENCE_BATCH = 1000;

    private final EntityManager entityManager;
    private final EvidenceEntities.Reviews reviews;
    private final EditorRepositories.Classifications classifications;
    private final EditorRepositories.SemanticTypes types;
    private final ColumnTreatments treatments;
    private final ColumnDecisions decisions;
    private final WorkRepositories.Proposals proposals;
    private final EditorRepositories.Rules draftRules;
    private final EvidenceSettings settings;
    /**
     * Every date here comes from this clock's instant taken in UTC, so tests can fix today.
     */
    private final Clock clock;

    public VersionEvidenceService(
            EntityManager entityManager,
            EvidenceEntities.Reviews reviews,
            EditorRepositories.Classifications classifications,
            EditorRepositories.SemanticTypes types,
            ColumnTreatments treatments,
            ColumnDecisions decisions,
            WorkRepositories.Proposals proposals,
            EditorRepositories.Rules draftRules,
            EvidenceSettings settings,
            Clock clock) {
        // The settings supply the review period and whether overdue reviews block.
        this.entityManager = entityManager;
        this.reviews = reviews;
        this.classifications = classifications;
        this.types = types;
        this.treatments = treatments;
        this.decisions = decisions;
        this.proposals = proposals;
        this.draftRules = draftRules;
        this.settings = settings;
        this.clock = clock;
    }

    /**
     * Writes the evidence of the version, in the publish transaction.
     *
     * <p>The persistence context is flushed and cleared every
     * {@link #EVIDENCE_BATCH} columns.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void freeze(
            PlanVersionEntity version,
            ReleaseService.Checked checked,
            List<PrivacyKeep> keeps) {
        // The source id keys both the treatments and the keep reviews of this version.
        var facts = checked.facts();
        var result = checked.result();
        UUID sourceId = checked.plan().getSourceId();

        // What the run actually touched, and where final values came from.
        HashSet<UUID> reached = new HashSet<>();
        // A column counts as copied only when the walk reached its table.
        result.walk().reached().forEach(table -> reached.add(table.tableId()));
        HashMap<UUID, Resolver.ResolvedColumn> rules = new HashMap<>();
        // Keyed by column id; if the result lists a column twice, the later entry wins.
        result.columns().forEach(column -> rules.put(column.columnId(), column));

        // Columns the resolver marks as sensitive.
        HashSet<UUID> sensitive = new HashSet<>();
        result.privacy().forEach(column -> sensitive.add(column.columnId()));

        // Findings per column, scores in permille, sorted by domain then by
        // descending score.
        HashMap<UUID, List<EvidenceEntities.FindingValues>> findings = new HashMap<>();
        for (PrivacyCoverage.Finding finding : checked.findings()) {
            // Scores become integer permille with rounding: a score of 0.25 is stored as 250 and
            // 0.8764 as 876.
            findings.computeIfAbsent(finding.columnId(), k -> new ArrayList<>())
                    .add(new EvidenceEntities.FindingValues(
                            finding.domainCode(),
                            (int) Math.round(finding.score() * 1000),
                            finding.id(),
                            finding.runId(),
                            finding.detectorVersion()));
        }
        // Per column, findings are sorted by domain ascending, then by score descending: (EMAIL
        // 600), (EMAIL 900), (ADDRESS 400) become ADDRESS 400, EMAIL 900, EMAIL 600.
        findings.values().forEach(list -> list.sort(Comparator
                .comparing(EvidenceEntities.FindingValues::domainCode)
                .thenComparing(EvidenceEntities.FindingValues::scorePermille,
                        Comparator.reverseOrder())));

        // Accepted classifications and semantic type codes.
        List<UUID> ids = facts.columns().stream().map(SourceFacts.Column::id).toList();
        // At most one accepted classification per column; see accepted for which one wins.
        Map<UUID, DraftEntities.Classification> classes = accepted(ids);
        HashMap<UUID, String> typeCodes = new HashMap<>();
        // Maps every semantic type id to its code. It is used when the draft gives the column no
        // type of its own.
        types.findAll().forEach(t -> typeCodes.put(t.getId(), t.getCode()));

        // The draft's copy policy and its direct column rules.
        ColumnPolicy.Selection selection = checked.draft().copyPolicy();
        HashMap<UUID, DraftEntities.Rule> overrides = new HashMap<>();
        // Overrides are loaded only with a copy policy. Without one the map stays empty, so no
        // override is ever recorded.
        if (selection != null) {
            draftRules.findByPlanId(checked.plan().getId()).stream()
                    .filter(rule -> "COLUMN".equals(rule.getTargetKind()))
                    .forEach(rule -> overrides.put(rule.getTargetId(), rule));
        }

        // Columns whose accepted treatment still decides the final value.
        HashMap<UUID, ColumnTreatment> treatmentsBy = new HashMap<>();
        // If a source has two treatments for one column, the later one wins.
        treatments.findBySourceId(sourceId).forEach(t -> treatmentsBy.put(t.getColumnId(), t));
        java.util.HashSet<UUID> originIds = new java.util.HashSet<>();
        // A column becomes a treatment origin only when its treatment is ACCEPTED, its rule source
        // is not an engine source and, under a copy policy, its rule source is COLUMN_RULE with no
        // direct override. For example, under a policy a column resolved by a policy rule is
        // skipped even with an accepted treatment.
        for (UUID id : ids) {
            ColumnTreatment treatment = treatmentsBy.get(id);
            Resolver.ResolvedColumn rule = rules.get(id);
            if (treatment == null || !"ACCEPTED".equals(treatment.getState())) continue;
            // With a copy policy, only column rules without a direct override count.
            if (selection != null &&
                    !("COLUMN_RULE".equals(rule == null ? null : rule.source())
                            && !overrides.containsKey(id))) continue;
            // Engine-sourced rules are not treatment origins.
            if (rule != null && ColumnEvidence.ENGINE_SOURCES.contains(rule.source()))
                continue;
            originIds.add(id);
        }
        // This snapshot is taken before AI-applied treatments are removed, so those treatments are
        // still recorded in the evidence under a copy policy.
        Set<UUID> sourceTreatmentIds = Set.copyOf(originIds);
        Map<UUID, Set<String>> aiCodes = aiCodes(List.copyOf(originIds));
        // An accepted treatment whose algorithm code matches an applied proposal is attributed to
        // AI by origin, so only the remaining columns need review rows.
        originIds.removeIf(originId -> {
            Set<String> codes = aiCodes.get(originId);
            return codes != null && codes.contains(treatmentsBy.get(originId).getAlgorithmCode());
        });
        Map<UUID, ColumnReview.Row> reviewRows = reviewRows(checked, originIds);
        HashMap<UUID, PrivacyKeep> keepsBy = new HashMap<>();
        keeps.forEach(keep -> keepsBy.put(keep.getColumnId(), keep));
        // The latest review of each column, used for the due date of kept columns.
        Map<UUID, EvidenceEntities.ExceptionReview> reviewed = lastReviews(sourceId);

        HashMap<UUID, SourceFacts.Table> tables = new HashMap<>();
        facts.tables().forEach(t -> tables.put(t.id(), t));
        // Deterministic order: table schema, table name, column position, then
        // column name. A column whose table is missing from the facts is skipped.
        ArrayList<SourceFacts.Column> columns = new ArrayList<>(facts.columns());
        // The missing tables are removed before sorting, because the comparator looks up each
        // column's table and would fail on a null.
        columns.removeIf(column -> !tables.containsKey(column.tableId()));
        // Example: public.a before public.b; within a table, position 1 before position 2; equal
        // positions fall back to the column name.
        columns.sort(Comparator
                .comparing((SourceFacts.Column column) -> tables.get(column.tableId()).schema())
                .thenComparing(column -> tables.get(column.tableId()).name())
                .thenComparingInt(SourceFacts.Column::position)
                .thenComparing(SourceFacts.Column::name));

        // The row ordinal within the version, also the count of rows written and the batch
        // trigger.
        int position = 0;
        // The id is read once before the loop, because clear below also detaches the version
        // entity.
        UUID versionId = version.getId();
        for (SourceFacts.Column c : columns) {
            SourceFacts.Table table = tables.get(c.tableId());
            boolean copied = reached.contains(c.tableId());
            Resolver.ResolvedColumn rule = rules.get(c.id());
            String source = rule == null ? null : rule.source();
            // Without a rule the column keeps its real value.
            boolean keepsReal = rule == null
                    || (selection == null
                            ? PrivacyCoverage.keepsRealValue(rule.spec())
                            : ColumnPolicy.retainsOriginals(rule.spec()));
            boolean isSensitive = sensitive.contains(c.id());
            String status = ColumnEvidence.status(copied, source, keepsReal, isSensitive);
            DraftEntities.Classification cls = classes.get(c.id());
            // The draft's semantic type is looked up only under a copy policy. Otherwise the
            // classification supplies the type.
            UUID semanticId = selection == null ? null : selection.typeOf(checked.draft(), c.id());
            Draft.Type semantic = semanticId == null ? null : checked.draft().types().get(semanticId);
            // With a copy policy, only treatments that still decide the final
            // value are recorded.
            ColumnTreatment treatment = selection == null || sourceTreatmentIds.contains(c.id())
                    ? treatmentsBy.get(c.id())
                    : null;
            // Only a column resolved by a direct column rule can report an override.
            DraftEntities.Rule override = "COLUMN_RULE".equals(source) ? overrides.get(c.id()) : null;
            boolean accepted = treatment != null && "ACCEPTED".equals(treatment.getState());
            // A keep decision is attached only to columns whose status is KEPT_WITH_APPROVAL.
            PrivacyKeep keep = status.equals("KEPT_WITH_APPROVAL") ? keepsBy.get(c.id()) : null;

            // Field rules: the draft's type code comes before the classification's. Sensitivity
            // and origin come from the classification first, and origin is INFERRED when only a
            // draft type exists. The decided-by and decided-at fields prefer a direct override and
            // then an accepted treatment. The native type is truncated to 400 characters.
            EvidenceEntities.Values values = new EvidenceEntities.Values(
                    c.tableId(),
                    c.id(),
                    table.schema(),
                    table.name(),
                    c.name(),
                    c.nativeType() == null ? null : cut(c.nativeType(), 400),
                    copied,
                    semantic == null
                            ? (cls == null ? null : typeCodes.get(cls.getSemanticTypeId()))
                            : semantic.code(),
                    cls == null ? (semantic == null ? null : semantic.sensitivity()) : cls.getSensitivity(),
                    cls == null ? (semantic == null ? null : "INFERRED") : cls.getOrigin(),
                    cls == null ? null : cls.getDecidedBy(),
                    cls == null ? null : cls.getDecidedAt(),
                    rule == null ? null : rule.spec().code(),
                    rule == null ? null : rule.spec().version(),
                    rule == null ? null : rule.spec().consistencyKey(),
                    source,
                    origin(source, treatment, reviewRows.get(c.id()), aiCodes.getOrDefault(c.id(), Set.of())),
                    override != null ? override.getDecidedBy() : (accepted ? treatment.getDecidedBy() : null),
                    override != null ? override.getDecidedAt() : (accepted ? treatment.getDecidedAt() : null),
                    status,
                    isSensitive,
                    keep == null ? null : keep.getReason(),
                    keep == null ? null : keep.getDecidedBy(),
                    keep == null ? null : keep.getDecidedAt(),
                    keep == null ? null : reviewBy(keep.getDecidedAt(), reviewed.get(c.id())),
                    findings.getOrDefault(c.id(), List.of()));
            // Each row gets a new time-ordered id and the next position, so the stored order
            // matches the sort above.
            entityManager.persist(new EvidenceEntities.VersionEvidence(Ids.uuidV7(), versionId, position++, values));
            // After every 1000 rows, flush writes the pending inserts and clear detaches all
            // managed entities, which keeps the persistence context small. Entities loaded earlier
            // are only read after this point.
            if (position % EVIDENCE_BATCH == 0) {
                entityManager.flush();
                entityManager.clear();
            }
        }
        // position now equals the number of rows persisted.
        LOG.info("event=version_evidence_frozen version={} columns={}", versionId, position);
    }

    /**
     * The origin of a column's final value: engine and policy rule sources
     * first, then an accepted treatment (by policy, by AI, the unchanged
     * proposal's source, or a person), then the rule source itself.
     */
    static String origin(
            String ruleSource,
            ColumnTreatment treatment,
            ColumnReview.Row row,
            java.util.Set<String> ai) {
        // Checks run in order and the first match wins. An engine rule source beats everything,
        // and any source starting with POLICY comes next, even over an accepted treatment.
        if (ruleSource != null && ColumnEvidence.ENGINE_SOURCES.contains(ruleSource)) return "ENGINE";
        if (ruleSource != null && ruleSource.startsWith("POLICY")) return "POLICY";
        if (treatment != null && "ACCEPTED".equals(treatment.getState())) {
            if (treatment.isByPolicy()) return "POLICY";
            // The ai set holds the algorithm codes of proposals applied to this column, so a match
            // means the treatment came from a proposal.
            if (ai.contains(treatment.getAlgorithmCode())) return "AI";
            // The proposal was accepted unchanged: its source is the origin.
            if (row != null && !row.changedFromProposal() && row.proposalSource() != null) {
                // ENGINE, FORMAT and POLICY keep their names; any other proposal source is
                // reported as RULE.
                return switch (row.proposalSource()) {
                    case "ENGINE" -> "ENGINE";
                    case "FORMAT" -> "FORMAT";
                    case "POLICY" -> "POLICY";
                    default -> "RULE";
                };
            }
            // An accepted treatment that was changed from its proposal, or that has no review row,
            // is a person's choice.
            return "PERSON";
        }
        // A direct column rule without an accepted treatment.
        if ("COLUMN_RULE".equals(ruleSource)) return "PERSON";
        // A null rule source and no accepted treatment give a null origin.
        return ruleSource == null ? null : "RULE";
    }

    private Map<UUID, DraftEntities.Classification> accepted(List<UUID> ids) {
        HashMap<UUID, DraftEntities.Classification> out = new HashMap<>();
        // Only ACCEPTED classifications count. In read order, the first class that is not NONE
        // stays; a NONE class is replaced by a later one. For example, NONE then HIGH keeps HIGH,
        // and HIGH then LOW keeps HIGH.
        for (DraftEntities.Classification c : IdBatches.read(ids, classifications::findByColumnIdIn)) {
            if (!"ACCEPTED".equals(c.getStatus())) continue;
            DraftEntities.Classification known = out.get(c.getColumnId());
            // A non-NONE class, once seen, is kept; a NONE class may be replaced.
            if (known != null && !"NONE".equals(known.getSensitivity())) continue;
            out.put(c.getColumnId(), c);
        }
        return out;
    }

    /**
     * Review rows of the given columns, used to trace an accepted treatment
     * back to its proposal.
     */
    private Map<UUID, ColumnReview.Row> reviewRows(ReleaseService.Checked checked, Set<UUID> columns) {
        // With no candidate columns the decisions service is not called at all.
        if (columns.isEmpty()) {
            return Map.of();
        }
        HashMap<UUID, ColumnReview.Row> out = new HashMap<>();
        try {
            // Rows for other columns are dropped, and the last row per column wins.
            decisions.rowsForEvidence(checked, columns).stream()
                    .filter(row -> columns.contains(row.columnId()))
                    .forEach(row -> out.put(row.columnId(), row));
        } catch (DesignerException be) {
            // Without review rows the evidence is still written; only the code
            // is logged.
            LOG.warn("event=version_evidence_review_rows_failed code={}", be.code());
        }
        return out;
    }

    /** Algorithm codes of the proposals applied to each column. */
    private Map<UUID, java.util.Set<String>> aiCodes(List<UUID> columnIds) {
        // Proposals without an algorithm code are ignored. Each code is filed under the proposal's
        // target id, which is the column.
        HashMap<UUID, java.util.Set<String>> out = new HashMap<>();
        for (WorkEntities.Proposal p : IdBatches.read(columnIds, proposals::appliedToColumns)) {
            if (p.algorithmCode != null) {
                out.computeIfAbsent(p.targetId, k -> new HashSet<>()).add(p.algorithmCode);
            }
        }
        return out;
    }

    private static String cut(String text, int length) {
        // Keeps the first length characters, so a 450-character native type is stored as its first
        // 400.
        return text.length() <= length ? text : text.substring(0, length);
    }

    /** The live keep reviews of a source: the last review of each column wins. */
    public Map<UUID, EvidenceEntities.ExceptionReview> lastReviews(UUID sourceId) {
        HashMap<UUID, EvidenceEntities.ExceptionReview> out = new HashMap<>();
        // Later reviews in the repository's order overwrite earlier ones for the same column.
        for (EvidenceEntities.ExceptionReview review : reviews.findBySource(sourceId)) {
            out.put(review.getColumnId(), review);
        }
        return out;
    }

    /** The live review date of a kept column: the last review, else the decision plus the period. */
    public LocalDate reviewBy(Instant decidedAt, EvidenceEntities.ExceptionReview last) {
        // An existing review's date replaces the decision-based date completely, whether it is
        // earlier or later. Without a review or a decision time there is no due date.
        if (last != null) return last.getReviewBy();
        if (decidedAt == null) return null;
        // The decision instant is taken as a UTC date before the period is added. A decision at
        // 23:30 in a UTC+2 zone is 21:30 UTC, still the same day.
        return LocalDate.ofInstant(decidedAt, ZoneOffset.UTC).plus(settings.reviewPeriod());
    }

    public LocalDate today() {
        // UTC matches reviewBy, so due dates and today are compared on the same calendar.
        return LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC);
    }

    /**
     * Problems for kept sensitive columns whose review date has passed; the
     * settings decide whether they block.
     */
    public List<Resolver.Problem> overdueReviews(
            UUID sourceId,
            List<PrivacyCoverage.Column> coverage,
            Map<UUID, Instant> keptAt) {
        // Only coverage columns with status KEPT_WITH_REASON are checked, which is a different
        // status from the KEPT_WITH_APPROVAL used in the evidence.
        List<PrivacyCoverage.Column> kept =
                coverage.stream().filter(c -> c.status().equals("KEPT_WITH_REASON")).toList();
        // The early return skips the review query when nothing is kept.
        if (kept.isEmpty()) return List.of();
        Map<UUID, EvidenceEntities.ExceptionReview> last = lastReviews(sourceId);
        LocalDate today = today();
        ArrayList<Resolver.Problem> problems = new ArrayList<>();
        for (PrivacyCoverage.Column c : kept) {
            // A column missing from keptAt has no decision time, so its due date comes only from a
            // review, if one exists.
            LocalDate due = reviewBy(keptAt.get(c.columnId()), last.get(c.columnId()));
            if (ColumnEvidence.overdue(due, today)) {
                // Severity is BLOCKING when the settings block overdue reviews, otherwise REVIEW.
                // Each overdue column yields one problem.
                problems.add(new Resolver.Problem(
                        settings.blockOverdue() ? "BLOCKING" : "REVIEW",
                        "KEEP_REVIEW_OVERDUE",
                        "The review date of a kept sensitive column has passed",
                        c.columnId(),
                        "Review the reason on the source's audit evidence page"));
            }
        }
        return problems;
    }

    /** The kept columns of the given evidence, with their live review dates. */
    public List<EvidenceRecords.KeptColumn> keptColumns(List<EvidenceRecords.Column> columns, UUID sourceId) {
        // The early return avoids loading reviews when the evidence holds no kept columns.
        if (columns.stream().noneMatch(c -> "KEPT_WITH_APPROVAL".equals(c.status()))) return List.of();
        Map<UUID, EvidenceEntities.ExceptionReview> last = lastReviews(sourceId);
        LocalDate today = today();
        ArrayList<EvidenceRecords.KeptColumn> out = new ArrayList<>();
        for (EvidenceRecords.Column c : columns) {
            if (!c.status().equals("KEPT_WITH_APPROVAL")) continue;
            // The TreeSet removes duplicate finding types and sorts them, together with the
            // classification's semantic type.
            TreeSet<String> types = new TreeSet<>();
            c.findings().forEach(finding -> types.add(finding.type()));
            if (c.classification() != null) types.add(c.classification().semanticType());
            EvidenceEntities.ExceptionReview review = last.get(c.columnId());
            EvidenceRecords.Keep keep = c.keep();
            // The due date is worked out live here rather than read from the frozen evidence, so
            // later reviews move it.
            LocalDate due = reviewBy(keep == null ? null : keep.decidedAt(), review);
            out.add(new EvidenceRecords.KeptColumn(
                    c.columnId(),
                    c.schema() + "." + c.table(),
                    c.column(),
                    List.copyOf(types),
                    keep == null ? null : keep.reason(),
                    keep == null ? null : keep.decidedBy(),
                    keep == null ? null : keep.decidedAt(),
                    due,
                    ColumnEvidence.overdue(due, today),
                    review == null ? null : review.getReviewedBy(),
                    review == null ? null : review.getReviewedAt()));
        }
        return out;
    }

    /** Records that a kept column's reason was reviewed. */
    @Transactional
    public EvidenceEntities.ExceptionReview review(UUID sourceId, UUID columnId, String note, String actor, String issuer) {
        // The note must not be empty or blank and must be at most 2000 characters. Length is
        // counted before stripping, so surrounding spaces count too.
        if (note == null || note.isBlank() || note.length() > 2000) {
            throw new DesignerException("INVALID_REQUEST", "Record what was reviewed (at most 2000 characters)");
        }
        // One instant serves as both the review time and the base of the next due date, which is
        // the review's UTC date plus the configured period.
        Instant now = clock.instant();
        return reviews.save(new EvidenceEntities.ExceptionReview(
                Ids.uuidV7(),
                sourceId,
                columnId,
                actor,
                issuer,
                now,
                LocalDate.ofInstant(now, ZoneOffset.UTC).plus(settings.reviewPeriod()),
                note.strip()));
    }
}
