/*
 * Exposes the plan designer's REST endpoints and turns each request into a call on the plan
 * editor, the shared-decision service, the release service or the subset analyses, then maps the
 * returned entities into EditorViews records. Write endpoints run their service call through
 * asCaller, so the work happens under the identity from Roles.caller(). Most writes that take an
 * expected version also pass it through ExpectedVersion.with or ExpectedVersion.run, around the
 * service call and inside asCaller. Some writes hand their version or basis values to the service
 * as plain arguments instead. Lookups such as getPlan, getSubset and checkRelease call the
 * services directly, without asCaller.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.service.ExpectedVersion;
import com.torneren.tdp.designer.app.service.PlanEditor;
import com.torneren.tdp.designer.app.service.ReleaseService;
import com.torneren.tdp.designer.app.service.SharedDecisions;
import com.torneren.tdp.designer.app.service.SubsetAnalyses;
import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.core.plan.PlanVersionStatus;
import com.torneren.tdp.designer.core.release.Resolver;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RestController;

/** Endpoints for plans, subset, shared decisions, release and approval. */
@RestController @ConditionalOnWebApplication
class EditorController implements PlansApi, SharedApi, ReleaseApi, AlgorithmsApi {

    private final PlanEditor editor;
    private final SharedDecisions shared;
    private final ReleaseService release;
    private final SubsetAnalyses analyses;
    /**
     * Used only by plan(), to fill in the open review count.
     */
    private final EditorRepositories.ReviewItems reviewItems;
    /**
     * Used only by plan(), to fetch the newest version header.
     */
    private final EditorRepositories.VersionQueries versions;
    private final IndexerClient indexer;
    private final ProvisionerClient provisioner;
    /**
     * Builds the release overview and the paged problem and original-column lists that
     * checkRelease, releaseProblems and releaseOriginals return.
     */
    private final ReleaseCheckPages releasePages;

    EditorController(PlanEditor editor, SharedDecisions shared, ReleaseService release,
                     SubsetAnalyses analyses,
                     EditorRepositories.ReviewItems reviewItems,
                     EditorRepositories.VersionQueries versions, IndexerClient indexer,
                     ProvisionerClient provisioner, ReleaseCheckPages releasePages) {
        this.editor = editor; this.shared = shared; this.release = release; this.analyses = analyses;
        this.reviewItems = reviewItems; this.versions = versions; this.indexer = indexer;
        this.provisioner = provisioner;
        this.releasePages = releasePages;
    }

    /** Run a service call as the request's caller. */
    static <T> T asCaller(Supplier<T> action) {
        // Returns whatever Actor.as returns for the current caller and the given action, so a
        // service result passes back to the endpoint unchanged.
        return Actor.as(Roles.caller(), action);
    }
    /**
     * Adapts a void action to the Supplier form by returning null, so delete endpoints share the
     * same caller wrapping as the value-returning writes.
     */
    private static void asCaller(Runnable action) {
        Actor.as(Roles.caller(), () -> { action.run(); return null; });
    }

    // ---- plans ----
    @Override public List<EditorViews.Plan> listPlans(UUID sourceId) {
        // Each plan goes through plan(), which makes a header query, an open-review count and a
        // preset lookup per plan, so the cost of this list grows with the number of plans.
        return editor.list(sourceId).stream().map(this::plan).toList();
    }

    @Override public EditorViews.Plan createPlan(EditorViews.CreatePlan r) {
        // Checked before any other work, so the indexer is never asked about a null source.
        if (r.sourceId() == null) throw new DesignerException("INVALID_REQUEST", "A source is required");
        var settings = settings(r.name(), r.purpose(), r.unknownColumnAction(),
                r.approval(), r.rowBudget());
        // Boolean.TRUE.equals treats a null flag as false. The whole-database path reads no
        // indexer revision, and its copy source falls back from copyFrom to copyRowsFrom: copyFrom
        // null and copyRowsFrom X gives X.
        if (Boolean.TRUE.equals(r.wholeDatabase())) {
            return plan(asCaller(() -> editor.createWholeDatabase(r.sourceId(), settings,
                    r.copyFrom() == null ? r.copyRowsFrom() : r.copyFrom(),
                    Roles.caller(), Roles.has("Approver"), r.copyPolicyPreset())));
        }
        // The published revision is read outside asCaller, before the plan is created, and then
        // handed to editor.create.
        long revision = indexer.publishedState(r.sourceId()).revision();
        // A row-copy source selects the editor.create overload that takes copyRowsFrom as an extra
        // last argument. Otherwise the shorter overload below is used.
        if (r.copyRowsFrom() != null) {
            return plan(asCaller(() -> editor.create(r.sourceId(), settings,
                    r.copyFrom(), Roles.caller(), revision, Roles.has("Approver"),
                    r.copyPolicyPreset(), r.copyRowsFrom())));
        }
        var plan = asCaller(() -> editor.create(r.sourceId(), settings,
                r.copyFrom(), Roles.caller(), revision, Roles.has("Approver"),
                r.copyPolicyPreset()));
        return plan(plan);
    }

    /**
     * A plain read with no caller wrapping and no version check.
     */
    @Override public EditorViews.Plan getPlan(UUID planId) { return plan(editor.get(planId)); }

    @Override public EditorViews.Plan updatePlan(UUID planId, EditorViews.PlanUpdate r) {
        // asCaller is the outer wrapper and ExpectedVersion.with the inner one, so the expected
        // version is in effect exactly while editor.update runs. The settings are built inside
        // that scope.
        return plan(asCaller(() -> ExpectedVersion.with(r.expectedVersion(), () -> editor.update(planId,
                settings(r.name(), r.purpose(), r.unknownColumnAction(),
                        r.approval(), r.rowBudget()), Roles.caller(), Roles.has("Approver")))));
    }

    /**
     * Keeps the argument order name, purpose, unknown-column action, approval, row budget the same
     * for create and update.
     */
    private static PlanEditor.Settings settings(String name, String purpose, String unknown,
                                                String approval, Long budget) {
        return new PlanEditor.Settings(name, purpose, unknown, approval, budget);
    }

    /** The first version header is shown as the plan's latest version. */
    private EditorViews.Plan plan(PlanEntity p) {
        // Asks for a page of size one, so only the first header is loaded. A plan with no version
        // headers maps to a null latest summary.
        EditorViews.VersionSummary latest = versions.headers(p.getId(),
                Pageable.ofSize(1)).stream()
                .findFirst().map(EditorController::summary).orElse(null);
        // Ends with the entity version, the open review count and the copy policy preset, which
        // each need a separate lookup besides the entity itself.
        return new EditorViews.Plan(p.getId(), p.getName(), p.getSourceId(), p.getPurpose(),
                p.getUnknownColumnAction(), p.getApproval(), p.getRowBudget(),
                p.getDecidedBy(), p.getDecidedAt(), latest,
                reviewItems.countOpen(p.getId()), p.getVersion(),
                editor.copyPolicyPreset(p.getId()));
    }

    // ---- subset ----
    @Override public EditorViews.Subset getSubset(UUID planId) {
        // Tables and edges come from two separate editor calls and are mapped on their own.
        return new EditorViews.Subset(
                editor.subsetTables(planId).stream().map(EditorController::table).toList(),
                editor.subsetEdges(planId).stream().map(EditorController::edge).toList());
    }

    @Override public EditorViews.SubsetTable putSubsetTable(UUID planId, UUID tableId,
                                                            EditorViews.SubsetTableRequest r) {
        // Runs before asCaller and before any editor call, so a request it rejects changes
        // nothing.
        SqlConditions.check(r);
        // The selector goes through EditorMapping.map and the row exclusions through
        // EditorMapping.list before reaching the editor.
        return table(asCaller(() -> ExpectedVersion.with(r.expectedVersion(), () ->
                editor.putTable(planId, tableId, r.mode(), EditorMapping.map(r.selector()),
                        EditorMapping.list(r.rowExclusions()), r.note(), Roles.caller()))));
    }

    /**
     * The block lambda makes this a Runnable for the private asCaller overload, and
     * ExpectedVersion.run is the void counterpart of ExpectedVersion.with.
     */
    @Override public void deleteSubsetTable(UUID planId, UUID tableId, Long expectedVersion) {
        asCaller(() -> {
            ExpectedVersion.run(expectedVersion,
                    () -> editor.deleteTable(planId, tableId));
        });
    }

    @Override public EditorViews.SubsetEdge putSubsetEdge(UUID planId, UUID linkId,
                                                          EditorViews.SubsetEdgeRequest r) {
        // Same ordering as putSubsetTable: the conditions are checked before the write.
        SqlConditions.check(r);
        // The child selector and child filter both go through EditorMapping.map, and forParentRows
        // passes through unchanged.
        return edge(asCaller(() -> ExpectedVersion.with(r.expectedVersion(), () -> editor.putEdge(
                planId, linkId, r.childMode(), EditorMapping.map(r.childSelector()),
                EditorMapping.map(r.childFilter()), r.forParentRows(), r.note(), Roles.caller()))));
    }

    @Override public void deleteSubsetEdge(UUID planId, UUID linkId, Long expectedVersion) {
        asCaller(() -> {
            ExpectedVersion.run(expectedVersion,
                    () -> editor.deleteEdge(planId, linkId));
        });
    }

    /**
     * Plan-scoped rules use the same rule mapper as the global rule list.
     */
    @Override public List<EditorViews.Rule> listPlanRules(UUID planId) {
        return shared.planRules(planId).stream().map(EditorController::rule).toList();
    }

    /**
     * Turns stored selector and exclusions back into view form with EditorMapping.rootSelector and
     * EditorMapping.conditions.
     */
    private static EditorViews.SubsetTable table(DraftEntities.SubsetTable t) {
        return new EditorViews.SubsetTable(t.getTableId(), t.getTableMode(),
                EditorMapping.rootSelector(t.getSelector()),
                EditorMapping.conditions(t.getRowExclusions()),
                t.getDecidedBy(), t.getDecidedAt(), t.getNote(), t.getVersion());
    }
    /**
     * The child selector is rebuilt with EditorMapping.childSelector and the filter with
     * EditorMapping.condition.
     */
    private static EditorViews.SubsetEdge edge(DraftEntities.SubsetEdge e) {
        return new EditorViews.SubsetEdge(e.getLinkId(), e.getChildMode(),
                EditorMapping.childSelector(e.getChildSelector()),
                EditorMapping.condition(e.getChildFilter()),
                e.getForParentRows(), e.getDecidedBy(), e.getDecidedAt(), e.getNote(),
                e.getVersion());
    }

    // ---- semantic types ----
    @Override public List<EditorViews.SemanticType> listSemanticTypes() {
        return shared.types().stream().map(EditorController::type).toList();
    }
    @Override public EditorViews.SemanticType createSemanticType(EditorViews.SemanticTypeRequest r) {
        // Type creation has no expected version. The caller is passed explicitly as well as set
        // through asCaller.
        return type(asCaller(() -> shared.createType(r.code(), r.name(),
                r.parentId(), r.domainCode(), r.description(), r.sensitivity(), Roles.caller())));
    }
    @Override public List<String> listSensitiveDomains() {
        // List.copyOf returns an unmodifiable list and throws if the collection holds a null.
        return List.copyOf(shared.sensitiveDomains());
    }
    @Override public EditorViews.SemanticType updateSemanticType(UUID typeId, EditorViews.SemanticTypeChange c) {
        // The expected version goes to shared.updateType as an argument, not through
        // ExpectedVersion.
        return type(asCaller(() -> shared.updateType(typeId, c.name(), c.description(),
                c.parentId(), c.domainCode(), c.sensitivity(), c.status(),
                c.expectedVersion(), Roles.caller())));
    }

    // ---- rules ----
    @Override public List<EditorViews.Rule> listGlobalRules() {
        return shared.globalRules().stream().map(EditorController::rule).toList();
    }

    /** A rule must name an algorithm and version listed in the Provisioner catalog. */
    @Override public EditorViews.Rule putRule(EditorViews.RuleRequest r) {
        // The catalog is fetched from the Provisioner on every call. The catalog version is turned
        // into a string and compared as text, so a catalog version 2 matches "2" but not "2.0". A
        // null algorithm code in the request matches no entry.
        boolean known = provisioner.algorithms().stream().anyMatch(a ->
                a.code().equals(r.algorithmCode())
                        && String.valueOf(a.version()).equals(r.algorithmVersion()));
        if (!known) throw new DesignerException("INVALID_REQUEST", "The algorithm is not in the Provisioner catalog");
        // The catalog check has already run outside asCaller, so an unknown algorithm fails before
        // any write or version check.
        return rule(asCaller(() -> ExpectedVersion.with(r.expectedVersion(), () -> shared.putRule(
                r.planId(), r.targetKind(), r.targetId(), r.algorithmCode(), r.algorithmVersion(),
                r.parameters(), r.consistencyKey(), r.note(), Roles.caller()))));
    }

    @Override public void deleteRule(UUID ruleId, Long expectedVersion) {
        asCaller(() -> {
            ExpectedVersion.run(expectedVersion, () -> shared.deleteRule(ruleId));
        });
    }

    @Override public AlgorithmCatalog algorithmCatalog() {
        // Combines three separate Provisioner calls: algorithms, masking key names and the default
        // masking key.
        return new AlgorithmCatalog(provisioner.algorithms(),
                provisioner.maskingKeyNames(), provisioner.defaultMaskingKey());
    }

    // ---- classifications, decisions, manual links ----
    @Override public List<EditorViews.Classification> listClassifications(
            UUID sourceId, List<UUID> columnIds) {
        return shared.classifications(sourceId, columnIds).stream()
                .map(EditorController::classification).toList();
    }
    @Override public List<EditorViews.Classification> putClassifications(
            UUID columnId, EditorViews.ClassificationRequest r) {
        // A null type list is passed on as null. Otherwise each entry becomes a TypeChoice, and an
        // empty list stays empty.
        List<SharedDecisions.TypeChoice> choices = r.types() == null ? null :
                r.types().stream()
                        .map(t -> new SharedDecisions.TypeChoice(t.semanticTypeId(),
                                t.sensitivity(), t.origin(), t.status())).toList();
        // Instead of an expected version, this write carries the revision, publication and basis
        // the caller's choices were based on.
        return asCaller(() -> shared.putClassifications(columnId, choices,
                r.basedOnRevision(), r.basedOnPublication(), r.basedOnBasis(),
                r.note(), Roles.caller())).stream()
                .map(EditorController::classification).toList();
    }
    @Override public EditorViews.Classification patchClassification(
            UUID columnId, EditorViews.ClassificationChoiceRequest r) {
        // A missing type gives a null choice, which is handed to the service as is.
        SharedDecisions.TypeChoice choice = r.type() == null ? null :
                new SharedDecisions.TypeChoice(r.type().semanticTypeId(),
                        r.type().sensitivity(), r.type().origin(), r.type().status());
        return classification(asCaller(() -> shared.patchClassification(columnId,
                choice,
                r.basedOnRevision(), r.basedOnPublication(), r.basedOnBasis(), r.note(),
                Roles.caller())));
    }
    @Override public List<EditorViews.Decision> listDecisions(UUID sourceId, List<UUID> objectIds) {
        return shared.decisions(sourceId, objectIds).stream()
                .map(EditorController::decision).toList();
    }
    /**
     * Looks decisions up by object id alone, unlike listDecisions, which is scoped to a source.
     */
    @Override public List<EditorViews.Decision> lookupDecisions(List<UUID> objectIds) {
        return shared.lookupDecisions(objectIds).stream()
                .map(EditorController::decision).toList();
    }
    @Override public EditorViews.Decision putDecision(UUID indexerObjectId,
                                                      EditorViews.DecisionRequest r) {
        // The decision records the indexer revision the caller saw, and the entity version is
        // checked through ExpectedVersion.
        return decision(asCaller(() -> ExpectedVersion.with(r.expectedVersion(),
                () -> shared.putDecision(indexerObjectId, r.kind(), r.status(),
                        r.basedOnRevision(), r.note(), Roles.caller()))));
    }
    @Override public void deleteDecision(UUID indexerObjectId, Long expectedVersion) {
        asCaller(() -> {
            ExpectedVersion.run(expectedVersion,
                    () -> shared.deleteDecision(indexerObjectId));
        });
    }
    @Override public List<EditorViews.ManualLink> listManualLinks(UUID sourceId) {
        return shared.manualLinks(sourceId).stream().map(EditorController::manualLink).toList();
    }
    @Override public EditorViews.ManualLink createManualLink(UUID sourceId, EditorViews.ManualLinkRequest r) {
        // Each pair becomes a two-element array with the child column first and the parent second.
        // A null pair list stays null.
        List<UUID[]> pairs = r.pairs() == null ? null :
                r.pairs().stream().map(p -> new UUID[]{p.childColumnId(), p.parentColumnId()}).toList();
        return manualLink(asCaller(() -> shared.createManualLink(sourceId,
                r.childTableId(), r.parentTableId(), pairs,
                r.basedOnRevision(), r.note(), Roles.caller())));
    }
    @Override public void deleteManualLink(UUID manualLinkId, Long expectedVersion) {
        asCaller(() -> {
            ExpectedVersion.run(expectedVersion,
                    () -> shared.deleteManualLink(manualLinkId));
        });
    }

    @Override public List<EditorViews.ManualKey> listManualKeys(List<UUID> tableIds) {
        return shared.manualKeys(tableIds).stream()
                .map(EditorController::manualKey).toList();
    }
    @Override public EditorViews.ManualKey createManualKey(EditorViews.ManualKeyRequest r) {
        // Like createManualLink, this takes a based-on revision and no expected version, because
        // it creates a new record.
        return manualKey(asCaller(() -> shared.createManualKey(r.sourceId(), r.tableId(),
                r.columnIds(), r.basedOnRevision(), r.note(), Roles.caller())));
    }
    @Override public void deleteManualKey(UUID manualKeyId, Long expectedVersion) {
        asCaller(() -> {
            ExpectedVersion.run(expectedVersion,
                    () -> shared.deleteManualKey(manualKeyId));
        });
    }

    /**
     * The view copies the stored origin and status, which the create and update requests above do
     * not set directly.
     */
    private static EditorViews.SemanticType type(DraftEntities.SemanticType t) {
        return new EditorViews.SemanticType(t.getId(), t.getCode(), t.getName(), t.getParentId(),
                t.getDomainCode(),
                t.getOrigin(), t.getStatus(), t.getDescription(), t.getSensitivity(),
                t.getVersion());
    }
    private static EditorViews.Rule rule(DraftEntities.Rule r) {
        return new EditorViews.Rule(r.getId(), r.getPlanId(), r.getTargetKind(), r.getTargetId(),
                r.getAlgorithmCode(), r.getAlgorithmVersion(), r.getParameters(), r.getConsistencyKey(),
                r.getOrigin(), r.getDecidedBy(), r.getDecidedAt(), r.getNote(),
                r.getVersion());
    }
    private static EditorViews.Classification classification(DraftEntities.Classification c) {
        return new EditorViews.Classification(c.getId(), c.getColumnId(), c.getSemanticTypeId(),
                c.getSensitivity(), c.getOrigin(), c.getStatus(), c.getBasedOnRevision(),
                c.getDecidedBy(), c.getDecidedAt(), c.getNote(), c.getCandidateReviewId());
    }
    private static EditorViews.Decision decision(DraftEntities.Decision d) {
        return new EditorViews.Decision(d.getIndexerObjectId(), d.getKind(), d.getStatus(),
                d.getBasedOnRevision(), d.getDecidedBy(), d.getDecidedAt(), d.getNote(),
                d.getVersion());
    }
    /**
     * Flattens the link entity and its separate column pair list into one view, keeping each pair
     * in child-then-parent order.
     */
    private static EditorViews.ManualLink manualLink(SharedDecisions.ManualLinkView v) {
        DraftEntities.ManualRelationship l = v.link();
        return new EditorViews.ManualLink(l.getId(), l.getSourceId(), l.getChildTableId(),
                l.getParentTableId(),
                v.pairs().stream()
                        .map(p -> new EditorViews.ColumnPair(p.getChildColumnId(), p.getParentColumnId()))
                        .toList(),
                l.getBasedOnRevision(), l.getDecidedBy(), l.getDecidedAt(), l.getNote(),
                l.getVersion());
    }
    /**
     * The key's column ids keep the order of v.columns().
     */
    private static EditorViews.ManualKey manualKey(SharedDecisions.ManualKeyView v) {
        DraftEntities.ManualKey k = v.key();
        return new EditorViews.ManualKey(k.getId(), k.getTableId(),
                v.columns().stream().map(DraftEntities.ManualKeyColumn::getColumnId).toList(),
                k.getBasedOnRevision(), k.getDecidedBy(), k.getDecidedAt(), k.getNote(),
                k.getVersion());
    }

    // ---- review, release, approval ----
    @Override public List<EditorViews.ReviewItem> listReviewItems(UUID planId, String status) {
        // The status filter is passed to the release service unchanged.
        return release.reviewItems(planId, status).stream().map(EditorController::reviewItem).toList();
    }

    @Override public EditorViews.ReviewItem resolveReviewItem(UUID reviewItemId,
                                                              EditorViews.ReviewResolution r) {
        // The resolution carries the source revision the reviewer looked at, together with status,
        // note and caller.
        return reviewItem(asCaller(() -> release.resolveReviewItem(
                reviewItemId, r.status(), r.note(), Roles.caller(), r.sourceRevision())));
    }

    @Override public EditorViews.ReleaseCheck checkRelease(
            UUID planId, boolean includeApproval, boolean includeSubset, boolean includeDetails) {
        // With approval requested, one service call returns both the check and an approval
        // preview. Without it, release.checked runs alone and the preview stays null.
        var comparing = includeApproval ? release.checkWithApproval(planId) : null;
        ReleaseService.Checked checked = comparing == null ? release.checked(planId)
                : comparing.checked();
        Resolver.Result result = checked.result();
        ReleaseService.Preview preview = comparing == null ? null : comparing.approval();
        // The subset analysis runs only when asked for, and it works on the same check result.
        SubsetAnalyses.ApprovalSubset subset = includeSubset ? analyses.forApproval(checked) : null;
        // The overview is built only when details are not requested. For example, includeDetails
        // false gives an overview and summary problems, while true gives no overview but full
        // column, reach and privacy lists.
        EditorViews.ReleaseOverview overview = includeDetails ? null
                : releasePages.overview(planId, checked);
        // The check content must hold a numeric indexerRevision. The Number cast accepts both
        // Integer and Long values.
        long indexerRevision = ((Number) result.content().get("indexerRevision")).longValue();
        // Problems come from the overview's problem counts when an overview exists. Otherwise
        // every resolver problem is mapped through ReleaseCheckPages.problem.
        return new EditorViews.ReleaseCheck(result.ready(), indexerRevision,
                overview == null
                        ? result.problems().stream().map(ReleaseCheckPages::problem).toList()
                        : overview.problemCounts().stream()
                        .map(EditorViews.ReleaseProblemCount::problem).toList(),
                !includeDetails ? List.of() : result.columns().stream()
                        .map(c -> new EditorViews.ResolvedColumn(c.columnId(), c.tableId(),
                                c.spec().code(), c.spec().version(),
                                c.spec().parameters(), c.spec().consistencyKey(),
                                c.source(), c.sourceId())).toList(),
                !includeDetails ? List.of() : result.walk().reached().stream()
                        .map(r -> new EditorViews.ReachedTable(r.tableId(), r.byLinkId())).toList(),
                !includeDetails ? List.of() : result.privacy().stream()
                        .map(c -> new EditorViews.PrivacyColumn(c.columnId(), c.status(),
                                c.domains(), c.reason())).toList(),
                preview == null ? null : new EditorViews.ApprovalBasis(preview.fingerprint(),
                        preview.needsSecondPerson(),
                        release.compareApproval(planId, preview).stream()
                                .map(c -> new EditorViews.ApprovalComparison(c.versionId(),
                                        c.decisionsChanged(), c.keysChanged())).toList()),
                subset == null ? null : new EditorViews.ReleaseSubset(
                        SubsetAnalysisController.summary(subset.summary()),
                        subset.targetRowTables()),
                overview);
    }

    @Override public EditorViews.ReleaseProblemPage releaseProblems(
            UUID planId, UUID checkId, int offset) {
        // The supplier postpones release.checked, so releasePages decides whether the check must
        // be recomputed for this page.
        return releasePages.problems(planId, checkId, offset, () -> release.checked(planId));
    }

    @Override public List<EditorViews.OriginalColumn> releaseOriginals(
            UUID planId, UUID checkId, int offset) {
        // Reads a page of original columns for the given check from releasePages alone, with no
        // release service call.
        return releasePages.originals(planId, checkId, offset);
    }

    @Override public Object getDraftContent(UUID planId) {
        // Returns the draft content untyped, exactly as the release service builds it.
        return release.draftContent(planId);
    }

    @Override public EditorViews.ReleasePreview previewRelease(UUID planId) {
        // Privacy keeps are reshaped into PrivacyApi.PrivacyKeep records. The fingerprint returned
        // here is what a release request can send back as its expected fingerprint.
        ReleaseService.Preview p = release.preview(planId);
        return new EditorViews.ReleasePreview(p.content(),
                p.keeps().stream().map(k -> new PrivacyApi.PrivacyKeep(
                        k.getColumnId(), k.getReason(), k.getBasedOnRevision(),
                        k.getDecidedBy(), k.getDecidedAt())).toList(),
                p.approval(), p.needsSecondPerson(), p.fingerprint());
    }

    @Override public List<EditorViews.VersionSummary> listVersions(UUID planId) {
        // Uses the same summary mapper that plan() uses for its latest version.
        return release.versions(planId).stream().map(EditorController::summary).toList();
    }

    @Override public Views.PlanVersion releaseVersion(UUID planId,
                                                      EditorViews.ReleaseRequest request) {
        // A missing request body gives a null expected fingerprint.
        return Views.PlanVersion.of(asCaller(() -> release.release(
                planId, Roles.caller(), request == null ? null : request.expectedFingerprint())));
    }

    @Override public Views.PlanVersion approveVersion(UUID planVersionId,
                                                       EditorViews.StatusChange request) {
        // Approval passes the caller as the approver. The request body is not read.
        return Views.PlanVersion.of(asCaller(() -> release.approve(
                planVersionId, Roles.caller())));
    }

    @Override public Views.PlanVersion rejectVersion(UUID planVersionId,
                                                      EditorViews.StatusChange request) {
        // Rejection and retirement both go through release.move with a target status, while
        // approval uses its own service method.
        return Views.PlanVersion.of(asCaller(() -> release.move(
                planVersionId, PlanVersionStatus.REJECTED)));
    }

    @Override public Views.PlanVersion retireVersion(UUID planVersionId,
                                                      EditorViews.StatusChange request) {
        // Same path as rejection, with RETIRED as the target status.
        return Views.PlanVersion.of(asCaller(() -> release.move(
                planVersionId, PlanVersionStatus.RETIRED)));
    }

    /**
     * Copies both the indexer revision that raised the item and the revision it was reviewed at.
     */
    private static EditorViews.ReviewItem reviewItem(DraftEntities.ReviewItem r) {
        return new EditorViews.ReviewItem(r.getId(),
                r.getPlanId(),
                r.getObjectKind(), r.getObjectId(),
                r.getReason(), r.getSeverity(), r.getIndexerRevision(), r.getStatus(),
                r.getDecidedBy(),
                r.getDecidedAt(), r.getNote(), r.getReviewedRevision());
    }

    /**
     * Package-visible so other controllers can reuse it. The second-person flag is derived from
     * the approval policy and whether the version has privacy keeps, and the status is sent as the
     * enum name.
     */
    static EditorViews.VersionSummary summary(EditorRepositories.VersionHeader v) {
        return new EditorViews.VersionSummary(v.getId(),
                v.getApprovalPolicy(),
                PlanEntity.needsSecondPerson(v.getApprovalPolicy(), v.getHasPrivacyKeeps()),
                v.getNumber(),
                v.getStatus().name(), v.getContentSha256(), v.getIndexerRevision(),
                v.getCreatedBy(),
                v.getApprovedBy(), v.getApprovedAt());
    }
}
