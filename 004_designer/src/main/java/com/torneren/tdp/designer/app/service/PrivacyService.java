/*
 * Records privacy keep decisions per plan and column, each with a reason, the source revision it
 * was made against, and an authorization basis hash. The basis combines a hash of the plan's scope
 * with the column's version in the source snapshot, its sensitive findings and its accepted
 * classifications that are not NONE. put checks the caller's revision against a fresh snapshot and
 * hands off to putVerified, which must run inside an existing transaction. current later
 * recomputes the bases and drops decisions whose stored basis no longer matches, so any change to
 * those inputs retires a decision. Writes take the draft write guard and then the plan lock.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.app.store.PrivacyKeep;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.PrivacyCoverage;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.shared.json.CanonicalJson;

import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.json.JsonMapper;

/** Authorizes one isolated column for the current source and scoped choices. */
@Service
public class PrivacyService {

    /**
     * The limit applies to the stripped reason, so surrounding whitespace does not count: 2,000
     * characters after strip pass and 2,001 fail.
     */
    public static final int MAX_REASON_LENGTH = 2000;

    /**
     * Used only by hash.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private final EditorRepositories.PlanQueries plans;
    private final EditorRepositories.PrivacyKeeps keeps;
    private final SourceSnapshots snapshots;
    private final Clock clock;
    private final DraftWriteGuard writeGuard;
    private final EditorRepositories.SubsetTables tables;
    private final EditorRepositories.SubsetEdges edges;
    private final EditorRepositories.Classifications classifications;
    private final SharedDecisions shared;

    public PrivacyService(EditorRepositories.PlanQueries plans, EditorRepositories.PrivacyKeeps keeps,
                          SourceSnapshots snapshots, Clock clock, DraftWriteGuard writeGuard,
                          EditorRepositories.SubsetTables tables, EditorRepositories.SubsetEdges edges,
                          EditorRepositories.Classifications classifications, SharedDecisions shared) {
        this.plans = plans;
        this.keeps = keeps;
        this.snapshots = snapshots;
        this.clock = clock;
        this.writeGuard = writeGuard;
        this.tables = tables;
        this.edges = edges;
        this.classifications = classifications;
        this.shared = shared;
    }

    @Transactional(readOnly = true)
    public List<PrivacyKeep> list(UUID planId) {
        // The plan is checked first, so an unknown plan is NOT_FOUND rather than an empty list.
        plans.findById(planId).orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
        return keeps.findByPlanIdOrderByColumnId(planId);
    }

    @Transactional
    public PrivacyKeep put(UUID planId, UUID columnId, String reason, long revision, String actor) {
        if (reason == null || reason.isBlank() || reason.strip().length() > MAX_REASON_LENGTH) {
            throw new DesignerException("INVALID_REQUEST", "Give a reason of 1 to 2,000 characters");
        }
        // An empty sourceId result for the plan is NOT_FOUND; otherwise the snapshot comes from
        // snapshots.fresh for that source.
        SourceSnapshot source = snapshots.fresh(plans.sourceId(planId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found")));
        SourceFacts facts = source.facts();
        // The caller must name the revision they reviewed; e.g. revision 7 against facts at
        // revision 8 is STATUS_CONFLICT.
        if (revision != facts.revision()) {
            throw new DesignerException("STATUS_CONFLICT",
                    "The source changed; review the current column and retry");
        }
        PrivacyKeep saved = putVerified(planId, columnId, reason, source, actor);
        // Checked after the write and in the same transaction, so the snapshot the decision was
        // built from is confirmed as current before put returns.
        snapshots.requireCurrent(source);
        return saved;
    }

    /**
     * With MANDATORY, Spring throws IllegalTransactionStateException when no transaction is
     * active, so callers must already be in one, as put is.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public PrivacyKeep putVerified(UUID planId, UUID columnId, String reason, SourceSnapshot snapshot,
                                   String actor) {
        // The write guard is taken before the plan lock; delete uses the same order.
        writeGuard.lock();
        PlanEntity plan = lock(planId);
        SourceFacts facts = snapshot.facts();
        if (!plan.getSourceId().equals(facts.sourceId())) {
            throw new DesignerException("INVALID_REQUEST", "The facts belong to another source");
        }
        // Repeated from put because callers can reach this method without going through put.
        if (reason == null || reason.isBlank() || reason.strip().length() > MAX_REASON_LENGTH) {
            throw new DesignerException("INVALID_REQUEST", "Give a reason of 1 to 2,000 characters");
        }
        if (!snapshot.columnsById().containsKey(columnId)) {
            throw new DesignerException("NOT_FOUND", "Column not found in this source");
        }
        // There is at most one decision per plan and column: an existing one is updated in place,
        // otherwise a new one is made with an id from Ids.uuidV7.
        PrivacyKeep decision = keeps.findByPlanIdAndColumnId(planId, columnId)
                .orElseGet(() -> new PrivacyKeep(Ids.uuidV7(), planId, columnId));
        decision.set(reason.strip(), facts.revision());
        // Classifications here come from storage and sensitive domains from shared decisions,
        // while current takes both from the draft. The two must give the same basis for a fresh
        // decision to survive current.
        List<Draft.Classification> choices = classifications.findByColumnId(columnId).stream()
                .map(c -> new Draft.Classification(c.getSemanticTypeId(),
                        c.getSensitivity(), c.getStatus()))
                .toList();
        decision.authorize(authorizationBases(scope(plan), snapshot,
                Set.of(columnId), Map.of(columnId, choices), shared.sensitiveDomains()).get(columnId));
        decision.decided(actor, clock.instant(), null);
        return keeps.save(decision);
    }

    @Transactional
    public void delete(UUID planId, UUID columnId) {
        writeGuard.lock();
        lock(planId);
        // Deleting a decision that does not exist does nothing, but an unknown plan still fails
        // with NOT_FOUND from lock.
        keeps.findByPlanIdAndColumnId(planId, columnId).ifPresent(keeps::delete);
    }

    private PlanEntity lock(UUID id) {
        return plans.lockById(id)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
    }

    /**
     * Keeps only the decisions whose authorization basis still matches the
     * current source, scope and classifications.
     */
    List<PrivacyKeep> current(PlanEntity plan, SourceSnapshot snapshot, Draft draft,
                              List<PrivacyKeep> decisions) {
        // An empty list is returned as is, without running the scope queries.
        if (decisions.isEmpty()) {
            return decisions;
        }
        // The TreeSet removes duplicate column ids.
        TreeSet<UUID> columns = new TreeSet<>();
        decisions.forEach(decision -> columns.add(decision.getColumnId()));
        Map<UUID, String> bases = authorizationBases(scope(plan), snapshot, columns, draft.classifications(),
                PrivacyCoverage.sensitiveDomains(draft.types().values()));
        // Decisions with a null basis are dropped, and so are those for columns no longer in the
        // snapshot, since such columns get no basis.
        return decisions.stream()
                .filter(decision -> decision.getAuthorizationBasis() != null
                        && decision.getAuthorizationBasis().equals(bases.get(decision.getColumnId())))
                .toList();
    }

    private String scope(PlanEntity plan) {
        // TreeMaps keyed by id text give a fixed order, so the same choices always hash alike.
        // Arrays.asList accepts null elements, which List.of would reject with a
        // NullPointerException.
        TreeMap<String, java.util.List<Object>> tableChoices = new TreeMap<>();
        for (DraftEntities.SubsetTable row : tables.findByPlanId(plan.getId())) {
            tableChoices.put(row.getTableId().toString(), java.util.Arrays.asList(row.getTableMode(),
                    row.getSelector(), row.getRowExclusions()));
        }
        TreeMap<String, java.util.List<Object>> edgeChoices = new TreeMap<>();
        for (DraftEntities.SubsetEdge row : edges.findByPlanId(plan.getId())) {
            edgeChoices.put(row.getLinkId().toString(), java.util.Arrays.asList(row.getChildMode(),
                    row.getChildSelector(), row.getChildFilter(), row.getForParentRows()));
        }
        // Any change to purpose, row budget or any subset choice changes this hash and so the
        // basis of every column in the plan.
        return hash(java.util.Arrays.asList(plan.getId(), plan.getPurpose(),
                plan.getRowBudget(), tableChoices, edgeChoices));
    }

    static Map<UUID, String> authorizationBases(String scope, SourceSnapshot snapshot, Set<UUID> columns,
                                                Map<UUID, java.util.List<Draft.Classification>> classifications,
                                                java.util.Set<String> sensitiveDomains) {
        HashMap<UUID, java.util.Set<String>> findings = new HashMap<>();
        // Keeps only findings on the requested columns that PrivacyCoverage counts as sensitive
        // for the given domains, grouped per column as sorted domain codes.
        for (PrivacyCoverage.Finding finding : snapshot.sensitiveFindings()) {
            if (columns.contains(finding.columnId())
                    && PrivacyCoverage.sensitiveFinding(finding, sensitiveDomains)) {
                findings.computeIfAbsent(finding.columnId(), columnId -> new TreeSet<>())
                        .add(finding.domainCode());
            }
        }
        HashMap<UUID, String> bases = new HashMap<>();
        for (UUID id : columns) {
            SourceFacts.Column column = snapshot.columnsById().get(id);
            // Columns absent from the snapshot get no entry, so looking them up in the result
            // yields null.
            if (column == null) {
                continue;
            }
            TreeSet<String> accepted = new TreeSet<>();
            for (Draft.Classification choice : classifications.getOrDefault(id, List.of())) {
                // Only accepted choices whose sensitivity is not NONE count, written as
                // semanticTypeId/sensitivity; e.g. type t accepted as S adds "t/S". An accepted
                // NONE or any unaccepted choice leaves the basis unchanged.
                if (choice.accepted() && !"NONE".equals(choice.sensitivity())) {
                    accepted.add(choice.semanticTypeId() + "/" + choice.sensitivity());
                }
            }
            // Hashes the scope, column id, column version, finding domains and accepted choices,
            // with the sets in sorted order.
            bases.put(id, hash(List.of(scope, id, column.version(),
                    findings.getOrDefault(id, java.util.Set.of()), accepted)));
        }
        return bases;
    }

    /**
     * Jackson serializes the value, and CanonicalJson.sha256Json hashes that text.
     */
    private static String hash(Object value) {
        return CanonicalJson.sha256Json(JSON.writeValueAsString(value));
    }
}
