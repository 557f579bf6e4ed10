/*
 * Builds a plan's release analysis from its stored draft and a source snapshot, turns a ready
 * analysis into an approval preview with a fingerprint, freezes and approves plan versions, and
 * resolves review items raised by catalogue changes. A snapshot is first browsed or freshly read,
 * and `checkFacts` waits for its pending changes and calls `changeReviews.reviewKeys`. `evaluate`
 * then reads the draft inputs in a read-only transaction, runs `Resolver.resolve`, and lets
 * `checkRules` add further blocking problems. `preview` hashes the ready content into a
 * fingerprint, and `freeze` writes the version and its evidence. Interactive checks of one caller
 * on one snapshot state share a single computation through the `checking` map, and at most two
 * such computations run at once. Results are refused when the draft guard version or the plan
 * version moved while they were computed. Writes acquire the draft write guard before locking the
 * plan or re-reading the state they compare.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.designer.app.api.SourceChangesApi;
import com.torneren.tdp.designer.app.evidence.VersionEvidenceService;
import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.store.ColumnTreatment;
import com.torneren.tdp.designer.app.store.ColumnTreatments;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.IdBatches;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.app.store.PlanVersionEntity;
import com.torneren.tdp.designer.app.store.PrivacyKeep;
import com.torneren.tdp.designer.app.store.SourceChangeEntities;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.plan.DecisionHashes;
import com.torneren.tdp.designer.core.plan.PlanVersionStatus;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.PrivacyCoverage;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.rules.Algorithm;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;
import com.torneren.tdp.designer.core.treatment.ColumnReview;
import com.torneren.tdp.shared.json.CanonicalJson;
import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.StepKey;

import jakarta.persistence.EntityManager;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

@Service
public class ReleaseService {

    private static final Logger LOG = LoggerFactory.getLogger(ReleaseService.class);
    /**
     * One mapper is shared by every method here, both for hashing values and for turning preview
     * content into trees; it is built once with default settings.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    // Rule sources that only count as a proposal until someone accepts the column.
    private static final Set<String> PROPOSAL_ONLY = Set.of("GLOBAL_TYPE_RULE", "BUILT_IN");
    /**
     * Repository views read directly by draft assembly, the review paths and version comparison:
     * plans, versions, subset tables and edges, rules, classifications, semantic types, decisions
     * and review items.
     */
    private final EditorRepositories.PlanQueries plans;
    private final EditorRepositories.VersionQueries versions;
    private final EditorRepositories.SubsetTables tables;
    private final EditorRepositories.SubsetEdges edges;
    private final EditorRepositories.Rules rules;
    private final EditorRepositories.Classifications classifications;
    private final EditorRepositories.SemanticTypes types;
    private final EditorRepositories.Decisions decisions;
    private final EditorRepositories.ReviewItems reviewItems;
    private final SharedDecisions shared;
    private final PlanVersionService versionService;
    private final IndexerClient indexer;
    private final SourceSnapshots snapshots;
    private final ProvisionerClient provisioner;
    private final RunRuleCheck runRules;
    private final EntityManager entityManager;
    private final Clock clock;
    private final ChangeReviews changeReviews;
    private final PrivacyService privacy;
    private final ColumnTreatments treatments;
    private final RecognizedFormats recognized;
    private final SchemaChanges schemaChanges;
    private final SourceChanges sourceChanges;
    private final SourceChangeEntities.ConditionColumns conditionColumns;
    private final VersionEvidenceService evidence;
    private final DesignerTiming timing;
    /**
     * Runs draft reads and version comparisons; it is set read-only in the constructor and keeps
     * the default propagation, so it joins a transaction that is already open.
     */
    private final TransactionTemplate read;
    /**
     * Runs review closings; like `read` it joins an open transaction, and it opens its own when
     * called from the NOT_SUPPORTED entry points.
     */
    private final TransactionTemplate write;
    /**
     * Its `version()` is read before a check and compared afterwards; `acquire()` and `lock()` are
     * taken first inside every write path here.
     */
    private final DraftWriteGuard writeGuard;
    private final CopyPolicyStore copyPolicies;
    /**
     * Caps uncached release checks at two concurrent computations; a leader in `sharedCheck` waits
     * at most 45 seconds for a permit before refusing with STATUS_CONFLICT.
     */
    private final Semaphore checkSlots = new Semaphore(2);
    /**
     * Resolved lazily through `getObject()`, and only when a catalogue review item carries a
     * source change id.
     */
    private final ObjectProvider<SourceChangeReviews> sourceChangeReviews;
    /**
     * In-flight checks only; an entry is removed as soon as its computation ends, so finished
     * results are not cached and a later caller starts a new computation.
     */
    private final Map<CheckKey, CompletableFuture<SharedCheck>> checking =
            new ConcurrentHashMap<>();
    /**
     * Two checks share a key only when the caller hash, the plan and the snapshot's generation,
     * revision and publication id all match, so any new snapshot state starts a separate
     * computation.
     */
    private record CheckKey(UUID plan, String caller, long generation, long revision,
            UUID publication) {
    }
    /**
     * The guard and plan versions are captured before evaluation, so `requireUnchanged` can tell
     * whether the draft moved while the result was computed or awaited.
     */
    private record SharedCheck(Evaluation evaluation, long guardVersion, long planVersion) {
    }

    public ReleaseService(EditorRepositories.PlanQueries plans,
                          EditorRepositories.VersionQueries versions,
                          EditorRepositories.SubsetTables tables,
                          EditorRepositories.SubsetEdges edges,
                          EditorRepositories.Rules rules,
                          EditorRepositories.Classifications classifications,
                          EditorRepositories.SemanticTypes types,
                          EditorRepositories.Decisions decisions,
                          EditorRepositories.ReviewItems reviewItems, SharedDecisions shared,
                          PlanVersionService versionService, IndexerClient indexer,
                          SourceSnapshots snapshots, ProvisionerClient provisioner, RunRuleCheck runRules,
                          EntityManager entityManager, Clock clock, ChangeReviews changeReviews,
                          PrivacyService privacy, ColumnTreatments treatments, RecognizedFormats recognized,
                          SchemaChanges schemaChanges,
                          SourceChanges sourceChanges,
                          SourceChangeEntities.ConditionColumns conditionColumns, VersionEvidenceService evidence,
                          DesignerTiming timing, PlatformTransactionManager transactions,
                          DraftWriteGuard writeGuard, CopyPolicyStore copyPolicies,
                          ObjectProvider<SourceChangeReviews> sourceChangeReviews) {
        this.timing = timing;
        this.evidence = evidence;
        this.sourceChanges = sourceChanges;
        this.conditionColumns = conditionColumns;
        this.treatments = treatments;
        this.recognized = recognized;
        this.plans = plans;
        this.versions = versions;
        this.tables = tables;
        this.edges = edges;
        this.rules = rules;
        this.classifications = classifications;
        this.types = types;
        this.decisions = decisions;
        this.reviewItems = reviewItems;
        this.shared = shared;
        this.versionService = versionService;
        this.indexer = indexer;
        this.snapshots = snapshots;
        this.provisioner = provisioner;
        this.runRules = runRules;
        this.entityManager = entityManager;
        this.clock = clock;
        this.changeReviews = changeReviews;
        this.privacy = privacy;
        this.schemaChanges = schemaChanges;
        // Both templates use the same transaction manager; only the read template is marked
        // read-only.
        this.read = new TransactionTemplate(transactions);
        this.read.setReadOnly(true);
        this.write = new TransactionTemplate(transactions);
        this.writeGuard = writeGuard;
        this.copyPolicies = copyPolicies;
        this.sourceChangeReviews = sourceChangeReviews;
    }

    /**
     * Delegates to the same `recognized.load` call that `evaluate` uses to build the facts passed
     * to the Resolver.
     */
    SourceFacts withRecognized(SourceSnapshot source, List<Algorithm> algorithms) {
        return recognized.load(source, algorithms);
    }

    @Transactional
    public List<DraftEntities.ReviewItem> reviewItems(UUID planId, String status) {
        // Waits for pending changes on the browsed snapshot and calls `reviewKeys` before reading,
        // so the listing runs after both. A null status lists every status.
        var p = plan(planId);
        var snapshot = snapshots.browse(p.getSourceId());
        snapshots.awaitChanges(snapshot);
        long revision = snapshot.facts().revision();
        changeReviews.reviewKeys(planId, snapshot);
        // Example: with snapshot revision 12, an item from revision 13 is hidden, and an OPEN item
        // from revision 10 sorts before a RESOLVED item from revision 12, because `false` sorts
        // before `true` in the first key.
        return reviewItems.findByPlanId(planId).stream()
                .filter(r -> status == null || r.getStatus().equals(status))
                // Items from revisions newer than the browsed snapshot are left out.
                .filter(r -> r.getIndexerRevision() <= revision)
                .sorted(Comparator.<DraftEntities.ReviewItem, Boolean>comparing(
                        r -> !r.getStatus().equals("OPEN"))
                        // Open items first, then the newest revision first.
                        .thenComparing(DraftEntities.ReviewItem::getIndexerRevision, Comparator.reverseOrder()))
                .toList();
    }

    /** Resolves or dismisses a review item; catalogue changes can only be resolved, against the current revision. */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public DraftEntities.ReviewItem resolveReviewItem(UUID id, String status, String note, String actor,
            Long sourceRevision) {
        // `String.valueOf` turns a null status into the text "null", so a missing status gets the
        // invalid-request error instead of a NullPointerException.
        if (!Set.of("RESOLVED", "DISMISSED").contains(String.valueOf(status))) {
            throw PlanEditor.invalid("status must be RESOLVED or DISMISSED");
        }
        // Runs outside any transaction, as the method is NOT_SUPPORTED. It is an early refusal
        // only, and every branch reads the item again before changing it.
        var item = openReview(id);
        // Catalogue items, those with a reason starting with CATALOG_, can only be resolved and go
        // through source-change or catalogue checks. Every other item is closed directly.
        if (item.getReason().startsWith("CATALOG_")) {
            if (!"RESOLVED".equals(status)) {
                throw new DesignerException("NOT_READY",
                        "Source changes must be reviewed, not dismissed");
            }
            var plan = plan(item.getPlanId());
            // With a source change id, resolution is delegated for that single change with a fresh
            // request id. Only the first result is read: a REFUSED outcome is rethrown with its
            // own code and message, and otherwise the item is read again to return its new state.
            if (item.getSourceChangeId() != null) {
                var result = sourceChangeReviews.getObject().resolve(plan.getSourceId(),
                        new SourceChangesApi.ResolutionRequest(List.of(item.getSourceChangeId()),
                                note, sourceRevision, item.getPlanId(), null),
                        actor, UUID.randomUUID());
                var outcome = result.results().getFirst();
                if ("REFUSED".equals(outcome.status())) {
                    throw new DesignerException(outcome.code(), outcome.message());
                }
                return reviewItems.findById(id).orElseThrow();
            }
            return resolveCatalogReview(item, plan, note, actor, sourceRevision);
        }
        // The guard lock is taken before the item is re-read, so an item closed by another request
        // since the early check fails with STATUS_CONFLICT instead of being closed twice.
        return write.execute(transaction -> {
            writeGuard.lock();
            var cur = openReview(id);
            cur.close(status);
            cur.decided(actor, clock.instant(), note);
            return cur;
        });
    }

    private DraftEntities.ReviewItem resolveCatalogReview(DraftEntities.ReviewItem item, PlanEntity plan,
            String note, String actor, Long sourceRevision) {
        // The freshly read revision must equal the revision the caller reviewed. A null
        // `sourceRevision` never equals it, so this path needs that value.
        var snapshot = snapshots.fresh(plan.getSourceId());
        long revision = snapshot.facts().revision();
        if (!Objects.equals(sourceRevision, revision)) {
            throw new DesignerException("STATUS_CONFLICT",
                    "The source changed after review; reload");
        }
        // The draft version read before the check must still hold when the review is written.
        long draft = read.execute(status -> writeGuard.version());
        // Only BLOCKING items need a draft check, and it runs before the write transaction opens,
        // through the shared check path.
        var checked = needsDraftCheck(item) ? reviewCheck(item.getPlanId(), snapshot) : null;
        return write.execute(status -> {
            // Any draft write committed between reading `draft` and acquiring the guard changes
            // its version. The check result then no longer describes the draft, and the request is
            // refused.
            var guard = writeGuard.acquire();
            if (guard.version != draft) {
                throw new DesignerException("STATUS_CONFLICT",
                        "The draft changed; check it again");
            }
            var cur = openReview(item.getId());
            // The decision is optional. Its `basedOnRevision` becomes the decision revision passed
            // to `catalogRefusal`, and it stays null when no decision exists.
            var decision = decisions.findById(cur.getObjectId());
            // Only a removed object that is still an edge of this plan's subset counts as in the
            // subset; for every other reason the flag is false.
            boolean inSubset = "CATALOG_REMOVED".equals(cur.getReason())
                    && edges.existsById(new DraftEntities.SubsetEdgeId(cur.getPlanId(),
                    cur.getObjectId()));
            // `forceCheck` is false, so the draft check rule applies only to BLOCKING items, which
            // matches whether `checked` was computed above.
            var refusal = catalogRefusal(cur, note, revision, snapshot, checked, false,
                    decision.map(d -> d.getBasedOnRevision()).orElse(null), inSubset);
            if (refusal != null) {
                throw new DesignerException(refusal.code(), refusal.message());
            }
            // The reviewed snapshot must still be current when the item is closed.
            snapshots.requireCurrent(snapshot);
            cur.reviewedAt(revision);
            cur.close("RESOLVED");
            cur.decided(actor, clock.instant(), note);
            // The change sequence is bumped in the same transaction that closes the item.
            guard.changeSequence++;
            return cur;
        });
    }

    /**
     * An unknown id gives NOT_FOUND, and an item in any state other than OPEN gives
     * STATUS_CONFLICT.
     */
    private DraftEntities.ReviewItem openReview(UUID id) {
        var item = reviewItems.findById(id)
                .orElseThrow(() -> new DesignerException("NOT_FOUND",
                        "Review item not found"));
        if (!"OPEN".equals(item.getStatus())) {
            throw new DesignerException("STATUS_CONFLICT", "The review item is not open");
        }
        return item;
    }

    static boolean needsDraftCheck(DraftEntities.ReviewItem item) {
        return "BLOCKING".equals(item.getSeverity());
    }

    /**
     * `problem` is set only for refusals tied to a Resolver problem. The two-argument form leaves
     * it null, which is used for status, note and revision conflicts.
     */
    record CatalogRefusal(String code, String message, Resolver.Problem problem) {
        CatalogRefusal(String code, String message) {
            this(code, message, null);
        }
    }

    /**
     * A pure decision with no reads or writes: the checks run in a fixed order and the first one
     * that fails is returned, while null means the item may be resolved. The order is open status,
     * note, revision, unreviewed inferred link or key, stale decision, removed link still in the
     * subset, then the draft check.
     */
    static CatalogRefusal catalogRefusal(DraftEntities.ReviewItem item, String note, long revision,
            SourceSnapshot snapshot, Resolver.Result check, boolean forceCheck,
            Long decisionRevision, boolean inSubset) {
        if (!"OPEN".equals(item.getStatus())) {
            return new CatalogRefusal("STATUS_CONFLICT", "The review item is not open");
        }
        // A null, blank or overlong note is refused. Exactly 2000 characters passes, and 2001 is
        // refused.
        if (note == null || note.isBlank() || note.length() > 2000) {
            return new CatalogRefusal("INVALID_REQUEST",
                    "Record what was reviewed (at most 2000 characters)");
        }
        // Example: an item raised at revision 15, checked against current revision 14, is refused,
        // and so is a caller revision that differs from the snapshot's own revision.
        if (item.getIndexerRevision() > revision || revision != snapshot.facts().revision()) {
            return new CatalogRefusal("STATUS_CONFLICT",
                    "The source changed after review; reload");
        }
        // Only the added or re-added branch below uses the link lookup; it is null when the object
        // is not a link in the snapshot.
        var link = snapshot.linksById().get(item.getObjectId());
        // Added inferred links and keys need their own decision before the change is confirmed.
        if (decisionRevision == null
                && Set.of("CATALOG_ADDED", "CATALOG_READDED")
                .contains(item.getReason())) {
            if (link != null && "INFERRED".equals(link.origin())) {
                return catalogProblem(item, "INFERRED_LINK_NOT_REVIEWED",
                        "Accept or reject the inferred link before confirming its scope",
                        "Review the inferred link");
            }
            if ("KEY".equals(item.getObjectKind())
                    && snapshot.facts().keys().stream().anyMatch(key -> item.getObjectId().equals(key.id())
                    && "INFERRED".equals(key.origin()))) {
                return catalogProblem(item, "INFERRED_KEY_NOT_REVIEWED",
                        "Accept or reject the inferred key before confirming it",
                        "Review the inferred key");
            }
        }
        // Example: a decision based on revision 8 for an item from revision 10 must be reviewed
        // again, while one based on revision 10 passes. Removed items skip this rule.
        boolean removed = "CATALOG_REMOVED".equals(item.getReason());
        // A decision made before the change's revision must be reviewed again.
        if (!removed && decisionRevision != null && decisionRevision < item.getIndexerRevision()) {
            return catalogProblem(item, "KEY_OR_LINK_REVIEW_REQUIRED",
                    "Review the changed key or link against the current revision",
                    "Update the key or link decision");
        }
        if (removed && inSubset) {
            return catalogProblem(item, "REMOVE_SETTINGS",
                    "Remove the deleted link from the subset before confirming",
                    "Remove the deleted link from the subset");
        }
        // Blocking items need a draft check of the same revision without related blocking problems.
        if (forceCheck || needsDraftCheck(item)) {
            // A missing check, a check whose content has no numeric `indexerRevision`, or one
            // computed for another revision all give the same reload conflict.
            if (check == null
                    || !(check.content().get("indexerRevision") instanceof Number checked)
                    || checked.longValue() != revision) {
                return new CatalogRefusal("STATUS_CONFLICT",
                        "The source changed after review; reload");
            }
            // Only BLOCKING problems count. Problems coded OPEN_REVIEW_ITEM and problems that
            // `affectsReview` judges unrelated are ignored, and the first match is returned with
            // its problem attached.
            for (var problem : check.problems()) {
                if ("BLOCKING".equals(problem.severity())
                        && !"OPEN_REVIEW_ITEM".equals(problem.code())
                        && affectsReview(item, problem, snapshot)) {
                    return new CatalogRefusal("NOT_READY",
                            "Fix this first: " + problem.message(), problem);
                }
            }
        }
        return null;
    }

    /**
     * Wraps a refusal as NOT_READY, with a BLOCKING problem pointing at the reviewed object and
     * carrying the suggested action.
     */
    private static CatalogRefusal catalogProblem(DraftEntities.ReviewItem item, String code,
            String message, String action) {
        return new CatalogRefusal("NOT_READY", message,
                new Resolver.Problem("BLOCKING", code, message,
                item.getObjectId(), action));
    }

    /**
     * Decides whether a draft-check problem concerns the reviewed object. It matches the object
     * itself, parts of a reviewed table when the effect is REACHED, and otherwise the tables and
     * columns of a reviewed link or key.
     */
    private static boolean affectsReview(DraftEntities.ReviewItem item, Resolver.Problem problem,
            SourceSnapshot snapshot) {
        var reviewed = item.getObjectId();
        var affected = problem.objectId();
        if (affected == null) {
            // Of the problems without an object only an unavailable rule validation counts.
            return "RULE_VALIDATION_UNAVAILABLE".equals(problem.code());
        }
        if (reviewed.equals(affected)) {
            return true;
        }
        // With effect REACHED the reviewed id is compared as a table: a problem on one of its
        // columns matches, and so does one on a link touching it as child or parent, or on an
        // unresolved link whose child table it is.
        if ("REACHED".equals(item.getEffect())) {
            var column = snapshot.columnsById().get(affected);
            if (column != null && reviewed.equals(column.tableId())) {
                return true;
            }
            var link = snapshot.linksById().get(affected);
            if (link != null && (reviewed.equals(link.childTableId())
                    || reviewed.equals(link.parentTableId()))) {
                return true;
            }
            return snapshot.facts().unresolvedLinks().stream().anyMatch(linkIssue ->
                    affected.equals(linkIssue.id()) && reviewed.equals(linkIssue.childTableId()));
        }
        // Otherwise, when the reviewed object is a link, a problem on either linked table or on
        // any paired column on either side matches.
        var link = snapshot.linksById().get(reviewed);
        if (link != null) {
            return affected.equals(link.childTableId())
                    || affected.equals(link.parentTableId())
                    || link.pairs().stream().anyMatch(pair -> affected.equals(pair.childColumnId())
                    || affected.equals(pair.parentColumnId()));
        }
        // Otherwise only a key matches, through a problem on its table or on one of its columns.
        // Any other object kind never matches beyond its own id.
        return "KEY".equals(item.getObjectKind())
                && snapshot.facts().keys().stream().filter(key -> reviewed.equals(key.id()))
                .anyMatch(key -> affected.equals(key.tableId()) || key.columnIds().contains(affected));
    }

    /** Re-resolves the draft against the current source. */
    @Transactional
    public Resolver.Result check(UUID planId) {
        // Uses a fresh snapshot and evaluates without the shared check path, so concurrent calls
        // do not share work. The result is refused if the snapshot stops being current.
        return checkedCurrent(plan(planId)).checked().result();
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Resolver.Result reviewCheck(UUID planId, SourceSnapshot snapshot) {
        var plan = plan(planId);
        // The snapshot must belong to the plan's source; otherwise the plan is reported as not
        // found rather than checked against foreign facts.
        if (!plan.getSourceId().equals(snapshot.facts().sourceId())) {
            throw new DesignerException("NOT_FOUND", "Plan not found in this source");
        }
        return sharedCheck(plan, snapshot).evaluation().checked().result();
    }

    private Evaluation checkedCurrent(PlanEntity plan) {
        return checkedCurrent(plan, snapshots.fresh(plan.getSourceId()));
    }

    private Evaluation checkedCurrent(PlanEntity plan, SourceSnapshot snapshot) {
        // Release evidence is left out, as `includeSourceEvidence` is false, and no metrics are
        // recorded.
        var evaluation = evaluate(plan, checkFacts(plan, MetricRun.NONE, snapshot),
                MetricRun.NONE, false);
        snapshots.requireCurrent(evaluation.checked().snapshot());
        return evaluation;
    }

    /** The release analysis itself: the Resolver's answer and the facts it was computed on. */
    public record Checked(PlanEntity plan, SourceFacts facts, Draft draft,
                          List<PrivacyCoverage.Finding> findings, Resolver.Result result,
                          SourceSnapshot snapshot) {
    }

    /** Re-resolves and returns the analysis itself. */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Checked checked(UUID planId) {
        // The approval preview is not built here; only the analysis is returned.
        return interactiveCheck(planId, false).checked();
    }

    private CheckedApproval interactiveCheck(UUID planId, boolean withApproval) {
        var plan = plan(planId);
        // A browsed snapshot is used, unlike `check`, which reads a fresh one.
        var snapshot = snapshots.browse(plan.getSourceId());
        var shared = sharedCheck(plan, snapshot);
        var checked = shared.evaluation().checked();
        // The preview is built only when requested and when the result has no blocking problem;
        // otherwise the approval stays null.
        var approval = withApproval && checked.result().ready()
                ? preview(shared.evaluation()) : null;
        // Checked again after the preview, so a draft write made while the preview was built also
        // refuses the answer.
        requireUnchanged(planId, shared);
        // The browsed snapshot must still be current after the check.
        snapshots.requireCurrent(snapshot);
        return new CheckedApproval(checked, approval);
    }

    // Concurrent checks of the same caller, plan and publication share one computation.
    private SharedCheck sharedCheck(PlanEntity plan, SourceSnapshot snapshot) {
        // Callers are told apart by the SHA-256 of their bearer token value. Without a JWT a
        // random id is used, so such calls never share a computation.
        var security = SecurityContextHolder.getContext();
        var auth = security.getAuthentication();
        String caller = auth instanceof JwtAuthenticationToken jwt
                ? CanonicalJson.sha256(jwt.getToken().getTokenValue()) : UUID.randomUUID().toString();
        var state = snapshot.state();
        var key = new CheckKey(plan.getId(), caller, state.generation(), state.revision(),
                state.publicationId());
        var flight = new CompletableFuture<SharedCheck>();
        // `putIfAbsent` elects one leader per key. The others get the leader's future and only
        // wait for it.
        var active = checking.putIfAbsent(key, flight);
        if (active != null) {
            // A follower waits at most 45 seconds. It then checks the result against its own view
            // of the guard and plan versions, because the draft may have moved while it waited.
            var result = awaitCheck(active);
            requireUnchanged(plan.getId(), result);
            // Keep the shared snapshot for this caller as well.
            snapshots.retain(result.evaluation().checked().snapshot());
            return result;
        }
        boolean acquired = false;
        try {
            // Only the leader takes a permit. Example: with two computations running, a third key
            // waits up to 45 seconds and then gets STATUS_CONFLICT.
            acquired = checkSlots.tryAcquire(45, java.util.concurrent.TimeUnit.SECONDS);
            if (!acquired) {
                throw new DesignerException("STATUS_CONFLICT",
                        "Release checks are busy; try again");
            }
            // The guard version is read before the facts and the draft, so any write that lands
            // during evaluation shows up as a changed version in `requireUnchanged`.
            long guard = read.execute(status -> writeGuard.version());
            var facts = checkFacts(plan, MetricRun.NONE, snapshot);
            var evaluation = evaluate(plan, facts, MetricRun.NONE, false);
            // The plan version comes from the entity loaded at the start of the request, not from
            // a re-read.
            var result = new SharedCheck(evaluation, guard, plan.getVersion());
            // Checked before the result is published. On failure the future completes
            // exceptionally in the catch below, so the waiting followers fail with the same error.
            requireUnchanged(plan.getId(), result);
            flight.complete(result);
            return result;
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before the failure is reported to followers and to
            // the caller.
            Thread.currentThread().interrupt();
            var failure = new DesignerException("STATUS_CONFLICT",
                    "The release check was interrupted");
            flight.completeExceptionally(failure);
            throw failure;
        } catch (RuntimeException | Error failure) {
            flight.completeExceptionally(failure);
            throw failure;
        } finally {
            // The two-argument `remove` deletes only this leader's own entry. The permit is
            // released only if it was acquired, so a timed-out wait never releases a permit it did
            // not take.
            checking.remove(key, flight);
            if (acquired) {
                checkSlots.release();
            }
        }
    }

    private void requireUnchanged(UUID planId, SharedCheck result) {
        // Both versions are re-read in a read-only transaction. `Boolean.TRUE.equals` also treats
        // a null result from the template as changed.
        var unchanged = read.execute(status -> writeGuard.version() == result.guardVersion
                && plan(planId).getVersion() == result.planVersion);
        if (!Boolean.TRUE.equals(unchanged)) {
            throw new DesignerException("STATUS_CONFLICT",
                    "The draft changed; check it again");
        }
    }

    /**
     * Unwraps the leader's failure so followers see the same runtime exception or error. Any other
     * cause is wrapped in IllegalStateException.
     */
    private static SharedCheck awaitCheck(CompletableFuture<SharedCheck> check) {
        try {
            return check.get(45, java.util.concurrent.TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(failure.getCause());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new DesignerException("STATUS_CONFLICT",
                    "The release check was interrupted");
        } catch (java.util.concurrent.TimeoutException timeout) {
            // A timeout only stops this follower from waiting; the leader's computation keeps
            // running.
            throw new DesignerException("STATUS_CONFLICT",
                    "The release check is still running");
        }
    }

    private SourceSnapshot checkFacts(PlanEntity plan, MetricRun metric,
            SourceSnapshot snapshot) {
        // Waits for pending changes on the snapshot before counting. It then records the table and
        // column counts on the metric run, calls `reviewKeys` for the plan, and returns the same
        // snapshot.
        snapshots.awaitChanges(snapshot);
        var facts = snapshot.facts();
        metric.fact(MetricFact.TABLES, facts.tables().size());
        metric.fact(MetricFact.COLUMNS, facts.columns().size());
        changeReviews.reviewKeys(plan.getId(), snapshot);
        return snapshot;
    }

    // The draft inputs the checks see, read once.
    private record DraftInputs(Draft draft, List<UUID> chosenColumns,
                               List<ColumnTreatment> keepTreatments,
                               List<PrivacyKeep> keeps) {
    }

    /**
     * The algorithm list is kept with the analysis, so the preview derives required keys from the
     * same list the Resolver used.
     */
    private record Evaluation(Checked checked, DraftInputs inputs, List<Algorithm> algorithms) {
    }

    private DraftInputs readDraftInputs(PlanEntity plan, SourceSnapshot snapshot) {
        var facts = snapshot.facts();
        // Treatments are loaded once and passed to the draft as well, so the draft and the chosen
        // and kept lists come from the same read.
        var sourceTreatments = treatments.findBySourceId(plan.getSourceId());
        var draft = draft(plan, facts, sourceTreatments, snapshot.reviewFindings(), false);
        var chosen = new ArrayList<UUID>();
        var kept = new ArrayList<ColumnTreatment>();
        // Under a copy policy, column choices and keep reasons from treatments are not used.
        if (draft.copyPolicy() == null) {
            for (var treatment : sourceTreatments) {
                // Example without a copy policy: a CHOSEN treatment adds its column to `chosen`,
                // and an ACCEPTED one with a keep reason adds itself to `kept`. An ACCEPTED
                // treatment without a reason adds nothing.
                if ("CHOSEN".equals(treatment.getState())) {
                    chosen.add(treatment.getColumnId());
                }
                if ("ACCEPTED".equals(treatment.getState())
                        && treatment.getKeepReason() != null) {
                    kept.add(treatment);
                }
            }
        }
        // Stored privacy keeps are listed for the plan; under a copy policy `privacy.current`
        // replaces them.
        var keeps = privacy.list(plan.getId());
        if (draft.copyPolicy() != null) {
            keeps = privacy.current(plan, snapshot, draft, keeps);
        }
        return new DraftInputs(draft, chosen, kept, keeps);
    }

    private Evaluation evaluate(PlanEntity plan, SourceSnapshot snapshot, MetricRun metric,
            boolean includeSourceEvidence) {
        // Three timed steps: the draft is read in a read-only transaction, the algorithm list is
        // fetched once and used by both the resolve and the check steps, and the rule checks run
        // outside that transaction.
        var inputs = DesignerTiming.step(metric, "RELEASE",
                "READ_DRAFT", () -> read.execute(status ->
                        readDraftInputs(plan, snapshot)));
        var algorithms = provisioner.algorithms();
        var result = DesignerTiming.step(metric, "RELEASE",
                "RESOLVE", () -> Resolver.resolve(
                        recognized.load(snapshot, algorithms), inputs.draft(), algorithms));
        var checked = DesignerTiming.step(metric, "RELEASE",
                "CHECK_RULES", () -> checkRules(plan, snapshot, inputs,
                        algorithms, result, includeSourceEvidence));
        return new Evaluation(checked, inputs, algorithms);
    }

    /**
     * Re-runs the rule checks on an existing resolve result for a given draft. With a copy policy
     * the inputs carry no chosen columns or keep treatments, so COLUMN_NOT_ACCEPTED never fires on
     * that path.
     */
    Resolver.Result checkPolicy(PlanEntity plan, SourceSnapshot snapshot, Draft draft,
            List<Algorithm> algorithms, Resolver.Result result) {
        // Without a copy policy the stored draft inputs are read; with one, only its privacy keeps.
        if (draft.copyPolicy() == null) {
            var current = read.execute(status -> readDraftInputs(plan, snapshot));
            return checkRules(plan, snapshot, current, algorithms, result, false).result();
        }
        var keeps = read.execute(status -> privacy.current(plan, snapshot, draft,
                privacy.list(plan.getId())));
        var inputs = new DraftInputs(draft, List.of(), List.of(), keeps);
        return checkRules(plan, snapshot, inputs, algorithms, result, false).result();
    }

    /**
     * Turns the Resolver result into the full analysis by appending blocking problems for privacy
     * coverage, undecided columns, stale profiles, condition columns, masking keys, digits, run
     * rules and overdue reviews.
     */
    private Checked checkRules(PlanEntity plan, SourceSnapshot snapshot,
                               DraftInputs inputs, List<Algorithm> algorithms,
                               Resolver.Result result,
                               boolean includeSourceEvidence) {
        var facts = snapshot.facts();
        var planId = plan.getId();
        var draft = inputs.draft();
        var privacyKeeps = inputs.keeps();
        // Keep reasons are collected per column from privacy keeps, then from accepted treatments,
        // which overwrite a privacy keep for the same column. `toMap` throws IllegalStateException
        // if two privacy keeps share a column.
        var reasons = new HashMap<UUID, String>(privacyKeeps.stream()
                .collect(Collectors.<PrivacyKeep, UUID, String>toMap(
                        PrivacyKeep::getColumnId, PrivacyKeep::getReason)));
        // Decision times follow the same precedence as the reasons; keeps without a decision time
        // are skipped.
        var keptAt = new HashMap<UUID, java.time.Instant>();
        for (var k : privacyKeeps) {
            if (k.getDecidedAt() != null) {
                keptAt.put(k.getColumnId(), k.getDecidedAt());
            }
        }
        for (var t : inputs.keepTreatments()) {
            reasons.put(t.getColumnId(), t.getKeepReason());
            if (t.getDecidedAt() != null) {
                keptAt.put(t.getColumnId(), t.getDecidedAt());
            }
        }
        var reached = new HashSet<UUID>();
        // The set of reached tables limits which columns count as copied and which columns are
        // checked against run rules.
        result.walk().reached().forEach(table -> reached.add(table.tableId()));
        // For a release, `includeSourceEvidence` passes null instead of the reached set;
        // interactive checks pass the reached tables.
        var findings = snapshot.sensitiveFindings(
                includeSourceEvidence ? null : reached);
        var coverage = PrivacyCoverage.evaluate(result, findings, draft.classifications(),
                reasons, facts, PrivacyCoverage.sensitiveDomains(draft.types().values()),
                draft.copyPolicy() != null);

        var problems = new ArrayList<>(result.problems());
        // Coverage status UNCOVERED becomes SENSITIVE_KEPT_WITHOUT_REASON and WITHOUT_RULE becomes
        // SENSITIVE_WITHOUT_RULE; any other status adds nothing.
        for (var column : coverage) {
            if (column.status().equals("UNCOVERED")
                    || column.status().equals("WITHOUT_RULE")) {
                problems.add(new Resolver.Problem("BLOCKING",
                        column.status().equals("UNCOVERED")
                                ? "SENSITIVE_KEPT_WITHOUT_REASON"
                                : "SENSITIVE_WITHOUT_RULE",
                        column.status().equals("UNCOVERED")
                                ? "Sensitive data is kept unchanged without a reason"
                                : "Sensitive data has no masking rule",
                        column.columnId(),
                        "Mask the column or record why it is kept"));
            }
        }
        // Columns of reached tables that are copied, not filled in by the engine.
        var byEngine = result.columns().stream()
                .filter(col -> Set.of("FOLLOWS_KEY", "COMPUTED")
                        .contains(col.source()))
                .map(Resolver.ResolvedColumn::columnId).collect(Collectors.toSet());
        // Example: a reached table with columns A, B and C, where B follows a key, gives copied =
        // {A, C}. A column of a reached table that the Resolver did not list still counts as
        // copied.
        var copied = facts.columns().stream()
                .filter(col -> reached.contains(col.tableId()) && !byEngine.contains(col.id()))
                .map(SourceFacts.Column::id).collect(Collectors.toSet());
        // A chosen column that is copied is blocked as not accepted, and `chosen` then spares it
        // from COLUMN_NOT_DECIDED, so each column gets at most one of the two problems.
        var chosen = new HashSet<UUID>();
        for (var columnId : inputs.chosenColumns()) {
            if (copied.contains(columnId)) {
                chosen.add(columnId);
                problems.add(new Resolver.Problem("BLOCKING",
                        "COLUMN_NOT_ACCEPTED", "A treatment was chosen but not accepted",
                        columnId, "Accept the treatment or go back to the proposal"));
            }
        }
        // Without a copy policy, copied columns still on a proposal-only source are blocked, and
        // source changes made after a decision are reported only for copied columns.
        if (draft.copyPolicy() == null) {
            for (var c : result.columns()) {
                if (copied.contains(c.columnId()) && !chosen.contains(c.columnId())
                        && PROPOSAL_ONLY.contains(c.source())) {
                    problems.add(new Resolver.Problem("BLOCKING",
                            "COLUMN_NOT_DECIDED",
                            "A column follows its proposal, but nobody accepted it",
                            c.columnId(), "Accept the proposal or choose another treatment"));
                }
            }
            problems.addAll(Resolver.changedAfterDecision(sourceChanges.changedAfterDecision(snapshot),
                    copied));
        }
        for (var column : result.columns()) {
            // Columns that keep original values need a profile newer than their last change.
            if (copied.contains(column.columnId()) && column.spec() != null
                    && (draft.copyPolicy() == null
                    ? "KEEP".equals(column.spec().code())
                    : ColumnPolicy.retainsOriginals(column.spec()))
                    && snapshot.staleProfiles().contains(column.columnId())) {
                // The retaining test is KEEP without a copy policy and
                // `ColumnPolicy.retainsOriginals` with one; in both cases only copied columns with
                // a stale profile are blocked.
                problems.add(new Resolver.Problem("BLOCKING",
                        "PROFILE_REVIEW_REQUIRED",
                        "This column changed after its last published profile.",
                        column.columnId(), "Profile the changed column or apply a masking treatment."));
            }
        }
        // The plan's stored condition columns are checked against the current facts, each carrying
        // its column name and owner.
        problems.addAll(Resolver.missingConditionColumns(
                conditionColumns.findByPlanIdIn(List.of(planId)).stream()
                        .map(cond -> new Resolver.ConditionColumn(cond.getColumnId(),
                                cond.getColumnName(), cond.getOwnerKind(), cond.getOwnerId()))
                        .toList(), facts));

        // The provisioner is asked for key versions only when some resolved column needs a masking
        // key. The keys it returns count as present.
        var requiredKeys = Resolver.requiredKeys(result.columns(), algorithms);
        if (!requiredKeys.isEmpty()) {
            problems.addAll(Resolver.missingKeys(result.columns(), algorithms,
                    provisioner.maskingKeyVersions(requiredKeys).keySet()));
        }
        problems.addAll(Resolver.valuesWithoutDigits(result.columns(), snapshot.withoutDigits(), facts));
        // The problems gathered so far are passed on, so columns already blocked are not validated
        // again. The algorithm list is passed as a standing catalogue only under a copy policy.
        problems.addAll(runRuleProblems(snapshot, result, reached, problems,
                draft.copyPolicy() == null ? null : algorithms));
        // Overdue reviews use the decision times collected in `keptAt`.
        problems.addAll(evidence.overdueReviews(plan.getSourceId(), coverage, keptAt));
        // Only problems and privacy coverage are replaced; the content, walk and columns stay the
        // Resolver's own, and the problem list becomes immutable.
        var checked = new Resolver.Result(result.content(), List.copyOf(problems), result.walk(),
                result.columns(), coverage);
        return new Checked(plan, facts, draft, findings, checked, snapshot);
    }

    // Rules a run would refuse, checked for reached columns that are not already blocked.
    private List<Resolver.Problem> runRuleProblems(SourceSnapshot snapshot, Resolver.Result result,
                                                   Set<UUID> reached,
                                                   List<Resolver.Problem> known,
                                                   List<Algorithm> standingCatalog) {
        // Only BLOCKING problems with an object id exempt a column. Problems with no object, such
        // as an unavailable validation, exempt nothing.
        var blocked = known.stream().filter(p -> p.severity().equals("BLOCKING")
                        && p.objectId() != null)
                .map(Resolver.Problem::objectId).collect(Collectors.toSet());
        // Specs are collected only for columns of reached tables; an empty map still goes to the
        // validator.
        var specs = new HashMap<UUID, RuleSpec>();
        for (var c : result.columns()) {
            if (reached.contains(c.tableId()) && !blocked.contains(c.columnId())) {
                specs.put(c.columnId(), c.spec());
            }
        }
        var found = new ArrayList<Resolver.Problem>();
        // With no standing catalogue the validator is called with the specs alone; otherwise the
        // policy's algorithms are passed too.
        var validation = standingCatalog == null ? runRules.check(snapshot, specs)
                        : runRules.check(snapshot, specs, standingCatalog);
        if (validation.serviceUnavailable()) {
            // An unavailable validation blocks the release.
            found.add(new Resolver.Problem("BLOCKING",
                    "RULE_VALIDATION_UNAVAILABLE",
                    "Provisioner could not validate these rules against the published source",
                    null, "Retry when Provisioner is available"));
        }
        // Every refusal from the validator becomes a BLOCKING problem on its column, with the
        // validator's code and message.
        validation.problems().forEach((id, p) -> found.add(new Resolver.Problem("BLOCKING",
                p.code(), "A run would refuse this rule: " + p.message(), id,
                "Change the rule's settings or choose another treatment")));
        return found;
    }

    /** The resolved draft content; refused while a blocking problem remains. */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Map<String, Object> draftContent(UUID planId) {
        // Uses the shared interactive check, so the draft and snapshot conditions of
        // `interactiveCheck` also apply here.
        var result = interactiveCheck(planId, false).checked().result();
        if (!result.ready()) {
            throw new DesignerException("NOT_READY",
                    "A blocking problem prevents resolving the draft; see the release check");
        }
        return result.content();
    }

    /** The content to be approved, with its privacy keeps and fingerprint. */
    public record Preview(Map<String, Object> content, List<PrivacyKeep> keeps,
                          String approval, boolean needsSecondPerson, String fingerprint,
                          PlanVersionEntity.CopyPolicy copyPolicy) {
    }

    /** The draft analysis and, when ready, its approval preview. */
    public record CheckedApproval(Checked checked, Preview approval) {
    }

    /** Whether decisions or masking keys differ from a frozen version. */
    public record VersionComparison(UUID versionId, boolean decisionsChanged, boolean keysChanged) {
    }

    /** Compares an approval preview with the latest approved and a pending proposed version. */
    public List<VersionComparison> compareApproval(UUID planId, Preview preview) {
        // Candidates are the latest APPROVED version and the first header returned when it is
        // PROPOSED. The LinkedHashSet keeps that order and drops a duplicate, and no candidates
        // give an empty list.
        return read.execute(status -> {
            var candidates = new LinkedHashSet<UUID>();
            versions.findFirstByPlanIdAndStatusOrderByNumberDesc(planId, PlanVersionStatus.APPROVED)
                    .ifPresent(version -> candidates.add(version.getId()));
            versions.headers(planId, org.springframework.data.domain.PageRequest.of(0, 1)).stream()
                    .filter(version -> version.getStatus() == PlanVersionStatus.PROPOSED)
                    .forEach(version -> candidates.add(version.getId()));
            if (candidates.isEmpty()) {
                return List.of();
            }
            // Decisions count as changed when the content hash or the copy-policy hash differs;
            // keys count as changed only when the masking key hash differs.
            var current = DecisionHashes.of(JSON.valueToTree(preview.content()));
            // With no copy policy the hash is null, so it matches a version frozen without one and
            // differs from a version frozen with one.
            var policyHash = preview.copyPolicy() == null ? null : preview.copyPolicy().sha256();
            return versions.decisionHashes(candidates).stream()
                    .map(frozen -> new VersionComparison(frozen.getId(),
                            !current.content().equals(frozen.getDecisionsSha256())
                                    || !Objects.equals(policyHash, frozen.getCopyPolicySha256()),
                            !current.maskingKeys().equals(frozen.getMaskingKeysSha256())))
                    .toList();
        });
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public CheckedApproval checkWithApproval(UUID planId) {
        // Returns the analysis, plus a preview only when the result is ready.
        return interactiveCheck(planId, true);
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Preview preview(UUID planId) {
        // A null approval means the check found a blocking problem, because `interactiveCheck`
        // skips the preview in that case.
        var approval = interactiveCheck(planId, true).approval();
        if (approval == null) {
            throw new DesignerException("NOT_READY",
                    "A blocking problem prevents the release; see the release check");
        }
        return approval;
    }

    /**
     * Builds the approval content and fingerprint from a ready evaluation, using the evaluation's
     * own inputs and algorithms, so no draft data is read again.
     */
    private Preview preview(Evaluation evaluation) {
        var plan = evaluation.checked().plan();
        var result = evaluation.checked().result();
        if (!result.ready()) {
            throw new DesignerException("NOT_READY",
                    "A blocking problem prevents the release; see the release check");
        }
        // Only columns kept with a reason get receipts and privacy evidence. When there are none,
        // both lists stay empty.
        var ids = result.privacy().stream()
                .filter(c -> c.status().equals("KEPT_WITH_REASON"))
                .map(PrivacyCoverage.Column::columnId).collect(Collectors.toSet());
        var kept = new HashMap<UUID, PrivacyKeep>();
        if (!ids.isEmpty()) {
            // Privacy keeps come first; a keep treatment for the same column then replaces the
            // keep in the map.
            for (var k : evaluation.inputs().keeps()) {
                if (ids.contains(k.getColumnId())) {
                    kept.put(k.getColumnId(), k);
                }
            }
            // A keep reason of a column choice receives the same fingerprint receipt as a
            // privacy keep.
            for (var t : evaluation.inputs().keepTreatments()) {
                if (ids.contains(t.getColumnId())) {
                    // A treatment's reason, revision, decider and decision time are copied into a
                    // keep under a new time-ordered id, so its receipt has the same fields as a
                    // stored keep.
                    var keep = new PrivacyKeep(Ids.uuidV7(), plan.getId(), t.getColumnId());
                    keep.set(t.getKeepReason(), t.getBasedOnRevision());
                    keep.decided(t.getDecidedBy(), t.getDecidedAt(), null);
                    kept.put(t.getColumnId(), keep);
                }
            }
        }
        // Sorting by column id makes the receipt order, and with it the fingerprint, independent
        // of map iteration order.
        var keeps = kept.values().stream().sorted(Comparator.comparing(PrivacyKeep::getColumnId)).toList();
        var receipts = keeps.stream().map(ReleaseService::fingerprintReceipt).toList();

        // The masking key versions are part of the content; every required key must exist.
        Set<String> requiredKeys = Resolver.requiredKeys(result.columns(), evaluation.algorithms());
        Map<String, Integer> keyVersions = provisioner.maskingKeyVersions(requiredKeys);
        // Key versions are queried again at preview time; if any required key is missing the
        // preview is refused, even though the analysis reported ready.
        if (!keyVersions.keySet().containsAll(requiredKeys)) {
            throw new DesignerException("NOT_READY", "Add the missing masking keys before releasing");
        }

        // The stored version content is the Resolver content plus the masking key versions and the
        // privacy evidence, so both are covered by the decision hashes.
        var content = new LinkedHashMap<String, Object>(result.content());
        content.put("maskingKeyVersions", keyVersions);
        // The privacy evidence of kept columns is part of the hashed content.
        content.put("privacyEvidence", result.privacy().stream()
                .filter(c -> ids.contains(c.columnId()))
                .map(c -> Map.of("columnId", c.columnId().toString(), "domains", c.domains()))
                .toList());
        var copyPolicy = frozenPolicy(evaluation.inputs().draft(), result);
        // The fingerprint covers content, approval policy and keep receipts, and also the frozen
        // copy policy and reviewed publication when a policy applies. A change to any of them,
        // such as a new keep reason, changes the fingerprint.
        var material = new LinkedHashMap<String, Object>();
        material.put("content", content);
        material.put("approval", plan.getApproval());
        material.put("privacyKeeps", receipts);
        if (copyPolicy != null) {
            material.put("copyPolicy", copyPolicy);
            material.put("publishedFacts", evaluation.checked().snapshot().reviewedPublication());
        }
        return new Preview(content, keeps, plan.getApproval(),
                PlanEntity.needsSecondPerson(plan.getApproval(), !keeps.isEmpty()), hash(material),
                copyPolicy);
    }

    /**
     * Returns null without a copy policy. Otherwise it freezes the preset name, the template and
     * its version, and a hash over the policy settings, its type rules, the plan's own rule
     * overrides and each column's source and type.
     */
    static PlanVersionEntity.CopyPolicy frozenPolicy(Draft draft, Resolver.Result result) {
        var selected = draft.copyPolicy();
        if (selected == null) {
            return null;
        }
        // Only rules owned by this plan count as overrides. They are sorted by target kind and id,
        // so the hash does not depend on load order.
        var overrides = draft.rules().stream()
                .filter(rule -> draft.planId().equals(rule.planId()))
                .sorted(Comparator.comparing(Draft.Rule::targetKind)
                        .thenComparing(Draft.Rule::targetId))
                .toList();
        var origins = result.columns().stream()
                .sorted(Comparator.comparing(Resolver.ResolvedColumn::columnId))
                .map(column -> java.util.Arrays.asList(column.columnId(), column.source(),
                        selected.typeOf(draft, column.columnId())))
                .toList();
        return new PlanVersionEntity.CopyPolicy(selected.settings().preset().name(),
                selected.templateId(), selected.templateVersion(),
                ReleaseService.hash(java.util.Arrays.asList(selected.templateId(),
                        selected.templateVersion(), selected.settings(), selected.typeRules(),
                        overrides, origins)));
    }

    /**
     * Builds the receipt hashed into the fingerprint. The authorization basis is omitted when
     * null, and a keep without a decision time fails with a NullPointerException on `toString`.
     */
    private static Map<String, Object> fingerprintReceipt(PrivacyKeep keep) {
        var fields = new LinkedHashMap<String, Object>();
        fields.put("columnId", keep.getColumnId().toString());
        fields.put("reason", keep.getReason());
        fields.put("basedOnRevision", keep.getBasedOnRevision());
        fields.put("decidedBy", keep.getDecidedBy());
        fields.put("decidedAt", keep.getDecidedAt().toString());
        if (keep.getAuthorizationBasis() != null) {
            fields.put("authorizationBasis", keep.getAuthorizationBasis());
        }
        return fields;
    }

    private static String hash(Object content) {
        // The mapper serializes LinkedHashMaps in their insertion order before `sha256Json`
        // produces the digest.
        return CanonicalJson.sha256Json(JSON.writeValueAsString(content));
    }

    /** Freezes a new version of the plan. */
    @Transactional
    public PlanVersionEntity release(UUID planId, String actor) {
        // Without an expected fingerprint, no earlier release is looked up and the preview is not
        // compared.
        return release(planId, actor, null);
    }

    /** Checks the reviewed fingerprint before freezing the version under the guard. */
    @Transactional
    public PlanVersionEntity release(UUID planId, String actor, String expectedFingerprint) {
        // The wall-clock start and the nanosecond counter are taken first, so every measure
        // recorded below covers the whole request.
        var startedAt = clock.instant();
        long started = System.nanoTime();
        MetricRun metric = MetricRun.NONE;
        String failureCode = "INTERNAL_ERROR";
        boolean complete = false;
        try {
            // Example: a 64-character lower-case hex string passes; upper-case letters or any
            // other length are refused before anything is read.
            if (expectedFingerprint != null && !expectedFingerprint.matches("[0-9a-f]{64}")) {
                throw PlanEditor.invalid("expectedFingerprint must be a lower-case SHA-256");
            }
            UUID source = plans.sourceId(planId)
                    .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
            metric = timing.open("RELEASE", planId, source);
            if (expectedFingerprint != null) {
                // A version already released for this fingerprint and actor is returned as a
                // completed run, without rechecking.
                var existing = versionService.released(planId, expectedFingerprint, actor);
                if (existing != null) {
                    complete = true;
                    return existing;
                }
            }
            SourceSnapshot snapshot = DesignerTiming.step(metric, "RELEASE",
                    "READ_FACTS", () -> snapshots.fresh(source));
            snapshots.awaitChanges(snapshot);
            // The guard is taken before the plan row lock, in the same order as in `approve`.
            writeGuard.acquire();
            var plan = plans.lockById(planId)
                    .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
            metric.record(StepKey.of("RELEASE", "READ_PLAN"),
                    new Measure(startedAt, System.nanoTime() - started, null, null, false));
            // The scope makes this run the current metric run while the version is frozen.
            try (var scope = MetricScope.enter(metric)) {
                var version = freeze(plan, actor, expectedFingerprint, metric, snapshot);
                complete = true;
                return version;
            }
        } catch (RuntimeException failure) {
            // The failure code is derived from the exception before it is rethrown, so the metric
            // run can close with it.
            failureCode = DesignerTiming.failureCode(failure);
            throw failure;
        } finally {
            // When the run is not recording, as when the fingerprint or plan lookup fails before
            // `timing.open`, a run without a source is opened so the failure is still recorded.
            if (!complete && !metric.recording()) {
                metric = timing.open("RELEASE", planId, null);
                metric.record(StepKey.of("RELEASE", "READ_PLAN"),
                        new Measure(startedAt, System.nanoTime() - started, null, null, true));
            }
            metric.record(StepKey.of("RELEASE", "TOTAL"),
                    new Measure(startedAt, System.nanoTime() - started, null, null, !complete));
            // A successful run is closed only once the transaction has committed.
            if (complete) {
                closeAfterCommit(metric);
            } else {
                metric.close(MetricStatus.FAILED, failureCode);
            }
        }
    }

    /**
     * Closes only recording runs. Without transaction synchronization it closes as DONE at once;
     * otherwise it closes after completion, as FAILED with RELEASE_ROLLED_BACK on rollback.
     */
    private static void closeAfterCommit(MetricRun metric) {
        if (!metric.recording()) {
            return;
        }
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            metric.close(MetricStatus.DONE, null);
            return;
        }
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        if (status == STATUS_COMMITTED) {
                            metric.close(MetricStatus.DONE, null);
                        } else {
                            metric.close(MetricStatus.FAILED, "RELEASE_ROLLED_BACK");
                        }
                    }
                });
    }

    // The caller holds the plan lock.
    private PlanVersionEntity freeze(PlanEntity plan, String actor,
                                     String expectedFingerprint, MetricRun metric,
                                     SourceSnapshot snapshot) {
        // Runs under the guard and plan lock taken by `release`.
        var planId = plan.getId();
        // Another request may have completed the same review-to-release sequence first.
        if (expectedFingerprint != null) {
            var committed = versionService.released(planId, expectedFingerprint, actor);
            if (committed != null) {
                return committed;
            }
        }
        // Unlike the interactive checks, this evaluation includes source evidence and records its
        // steps on the release's metric run.
        var evaluation = evaluate(plan, checkFacts(plan, metric, snapshot), metric, true);
        var checked = evaluation.checked();
        var preview = preview(evaluation);
        // The reviewed fingerprint must match the current preview.
        if (expectedFingerprint != null && !expectedFingerprint.equals(preview.fingerprint())) {
            throw new DesignerException("STATUS_CONFLICT",
                    "The draft changed after review. Reload the comparison before releasing.");
        }
        // The newest revision id is stored with the version; `coalesce` gives 0 when the revision
        // table is empty.
        long revision = entityManager.createQuery(
                "select coalesce(max(r.id), 0) from RevisionEntity r", Long.class).getSingleResult();
        // The version stores the preview content, keeps and copy policy, so the frozen content
        // matches the fingerprint the caller reviewed.
        var content = JSON.valueToTree(preview.content());
        var version = DesignerTiming.step(metric, "RELEASE",
                "WRITE_VERSION", () -> versionService.freeze(planId, content, revision,
                actor, preview.keeps(), preview.copyPolicy(), expectedFingerprint));
        DesignerTiming.step(metric, "RELEASE", "WRITE_EVIDENCE",
                () -> {
                    evidence.freeze(version, checked, preview.keeps());
                });
        // Checked after the writes, so a snapshot that went stale while freezing fails the
        // release.
        snapshots.requireCurrent(checked.snapshot());
        LOG.info("event=plan_released plan={} version={} indexer_revision={}",
                planId, version.getId(), version.getIndexerRevision());
        return version;
    }

    @Transactional(readOnly = true)
    public List<EditorRepositories.VersionHeader> versions(UUID planId) {
        // Called only so an unknown plan gives NOT_FOUND before the headers are read.
        plan(planId);
        return versions.headers(planId, org.springframework.data.domain.Pageable.unpaged());
    }

    @Transactional
    public PlanVersionEntity approve(UUID versionId, String actor) {
        // Approves a version; a PROPOSED one is rechecked against a fresh snapshot under the guard
        // and plan lock, and other statuses go straight to `versionService.approve`.
        var target = versionService.approvalTarget(versionId);
        // A proposed version is checked again against a fresh source snapshot.
        var snapshot = target.getStatus() == PlanVersionStatus.PROPOSED
                ? snapshots.fresh(plans.sourceId(target.getPlanId())
                        .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found")))
                : null;
        if (snapshot != null) {
            snapshots.awaitChanges(snapshot);
        }
        writeGuard.acquire();
        var plan = plans.lockById(target.getPlanId())
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
        var proposed = versionService.locked(versionId);
        if (proposed.getStatus() == PlanVersionStatus.PROPOSED) {
            // The version became PROPOSED after the first read, so no snapshot was taken for it
            // and the request is refused.
            if (snapshot == null) {
                throw new DesignerException("STATUS_CONFLICT", "The version changed; reload");
            }
            var evaluation = checkedCurrent(plan, snapshot);
            var result = evaluation.checked().result();
            var preview = result.ready() ? preview(evaluation) : null;
            // The proposal must still match the current preview and be runnable as is.
            if (preview == null
                    || proposed.copyPolicy() != null
                    && !proposed.getApprovalPolicy().equals(preview.approval())
                    || !Objects.equals(proposed.copyPolicy(), preview.copyPolicy())
                    || !sameKeeps(proposed, preview.keeps()) || !sameDecisions(
                    proposed.getContent(), JSON.valueToTree(preview.content()))
                    || schemaChanges.runnable(proposed, evaluation.checked().snapshot()).changedObjects() > 0) {
                throw new DesignerException("STATUS_CONFLICT",
                        "This approval request is out of date. Submit the current subset for approval.");
            }
            // The evaluated snapshot must still be current before approval is written.
            snapshots.requireCurrent(evaluation.checked().snapshot());
        }
        return versionService.approve(versionId, actor, clock.instant());
    }

    private static boolean sameKeeps(PlanVersionEntity version, List<PrivacyKeep> decisions) {
        // Receipts are compared per column id. Decision times are compared in epoch milliseconds,
        // so differences below a millisecond are ignored.
        var before = new HashMap<UUID, List<Object>>();
        for (var receipt : version.getPrivacyKeeps()) {
            before.put(receipt.getColumnId(), keepReceipt(receipt.getReason(), receipt.getBasedOnRevision(),
                    receipt.getDecidedBy(), receipt.getDecidedAt(), receipt.getAuthorizationBasis()));
        }
        var after = new HashMap<UUID, List<Object>>();
        for (var decision : decisions) {
            after.put(decision.getColumnId(), keepReceipt(decision.getReason(), decision.getBasedOnRevision(),
                    decision.getDecidedBy(), decision.getDecidedAt(), decision.getAuthorizationBasis()));
        }
        return before.equals(after);
    }

    private static List<Object> keepReceipt(String reason, long revision, String actor,
                                            Instant at, String basis) {
        // `Arrays.asList` allows a null reason or authorization basis, which then compare equal to
        // another null.
        return java.util.Arrays.asList(reason, revision, actor, at.toEpochMilli(), basis);
    }

    /** Compares two decision contents, ignoring their indexer revision. */
    static boolean sameDecisions(JsonNode before, JsonNode after) {
        if (!before.isObject() || !after.isObject()) {
            return false;
        }
        // Deep copies keep the callers' trees unchanged. Example: two contents that differ only in
        // `indexerRevision`, such as 12 and 14, compare equal. A non-object on either side is
        // never equal.
        ObjectNode left = (ObjectNode) before.deepCopy();
        ObjectNode right = (ObjectNode) after.deepCopy();
        left.remove("indexerRevision");
        right.remove("indexerRevision");
        return CanonicalJson.sha256Json(left.toString())
                .equals(CanonicalJson.sha256Json(right.toString()));
    }

    @Transactional
    public PlanVersionEntity move(UUID versionId, PlanVersionStatus next) {
        var version = versionService.locked(versionId);
        // The refusal message depends on the requested status: REJECTED names proposed versions,
        // and every other target names approved ones.
        if (!version.getStatus().canMoveTo(next)) {
            throw new DesignerException("STATUS_CONFLICT",
                    next == PlanVersionStatus.REJECTED
                            ? "Only a proposed plan version can be rejected"
                            : "Only an approved plan version can be retired");
        }
        version.moveTo(next);
        // The event name is built from the status, for example plan_version_rejected.
        LOG.info("event=plan_version_{} plan={} version={}", next.name().toLowerCase(),
                version.getPlanId(), versionId);
        return version;
    }

    private PlanEntity plan(UUID planId) {
        return plans.findById(planId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
    }

    /** A draft with the subset settings only: no rules, classifications, types or open items. */
    Draft subsetDraft(PlanEntity plan, SourceFacts facts) {
        // Keeps verdicts on inferred objects and the manual links and keys of the source, so the
        // subset walks the same graph as the full draft.
        return new Draft(plan.getId(), plan.getSourceId(), plan.getUnknownColumnAction(),
                plan.getRowBudget(), tableSettings(plan), edgeSettings(plan), List.of(),
                Map.of(), Map.of(), verdicts(facts), manualLinks(plan),
                manualKeys(plan, facts), List.of());
    }

    private Map<UUID, Draft.TableSetting> tableSettings(PlanEntity plan) {
        var tableSettings = new HashMap<UUID, Draft.TableSetting>();
        // Stored selectors and exclusions are cast unchecked to the map and list shapes `Draft`
        // expects.
        tables.findByPlanId(plan.getId()).forEach(t -> tableSettings.put(t.getTableId(),
                new Draft.TableSetting(t.getTableMode(), (Map<String, Object>) t.getSelector(),
                        (List<Object>) t.getRowExclusions())));
        return tableSettings;
    }

    private Map<UUID, Draft.EdgeSetting> edgeSettings(PlanEntity plan) {
        var edgeSettings = new HashMap<UUID, Draft.EdgeSetting>();
        edges.findByPlanId(plan.getId()).forEach(e -> edgeSettings.put(e.getLinkId(),
                new Draft.EdgeSetting(e.getChildMode(), (Map<String, Object>) e.getChildSelector(),
                        (Map<String, Object>) e.getChildFilter(), e.getForParentRows())));
        return edgeSettings;
    }

    Draft draft(PlanEntity plan, SourceFacts facts) {
        // Uses every treatment of the source and no findings, without forcing an own copy policy.
        return draft(plan, facts, treatments.findBySourceId(plan.getSourceId()), List.of(), false);
    }

    /** The draft as the release check sees it. */
    @Transactional(readOnly = true)
    public Draft policyDraft(UUID planId, SourceFacts facts) {
        return policyDraft(planId, facts, List.of());
    }

    @Transactional(readOnly = true)
    public Draft policyDraft(UUID planId, SourceFacts facts,
            List<ColumnReview.Finding> findings) {
        return policyDraft(planId, facts, findings, false);
    }

    /** {@code asOwnPolicy} treats the plan as having its own copy policy. */
    @Transactional(readOnly = true)
    public Draft policyDraft(UUID planId, SourceFacts facts,
            List<ColumnReview.Finding> findings, boolean asOwnPolicy) {
        var plan = plan(planId);
        // A source mismatch is reported as the plan not being found, as in `reviewCheck`.
        if (!plan.getSourceId().equals(facts.sourceId())) {
            throw new DesignerException("NOT_FOUND", "Plan not found in this source");
        }
        return draft(plan, facts, treatments.findBySourceId(plan.getSourceId()), findings,
                asOwnPolicy);
    }

    private Draft draft(PlanEntity plan, SourceFacts facts,
                        List<ColumnTreatment> sourceTreatments,
                        List<ColumnReview.Finding> findings, boolean asOwnPolicy) {
        // `own` means the plan has, or is treated as having, its own copy policy; `standing` means
        // any copy policy applies. Own implies standing.
        boolean own = asOwnPolicy || copyPolicies.hasOwnPolicy(plan.getId());
        boolean standing = own || copyPolicies.hasPolicy(plan.getId(), plan.getSourceId());
        var allRules = new ArrayList<Draft.Rule>();
        rules.findByPlanId(plan.getId()).forEach(r -> allRules.add(rule(r)));
        rules.findGlobal().stream()
                // Under a copy policy the system-seeded built-in rules are left out.
                .filter(r -> !standing
                        || !"system:seed".equals(r.getDecidedBy())
                        || !"BUILT_IN".equals(r.getOrigin()))
                .forEach(r -> allRules.add(rule(r)));
        // Computed columns never get a rule from a treatment.
        var computed = facts.columns().stream().filter(SourceFacts.Column::computed)
                .map(SourceFacts.Column::id).collect(Collectors.toSet());
        var targetTypes = new HashMap<UUID, TargetType>();
        var decided = new java.util.LinkedHashMap<UUID, Draft.Rule>();
        for (var t : sourceTreatments) {
            if (t.getTargetType() != null) {
                targetTypes.put(t.getColumnId(), t.getTargetType());
            }
            // Accepted treatments become column rules unless a copy policy decides the column.
            if (!own && !(standing && t.isByPolicy())
                    && t.getState().equals("ACCEPTED")
                    && !computed.contains(t.getColumnId())) {
                // Keyed by column in a LinkedHashMap, so a later accepted treatment for the same
                // column replaces an earlier one.
                decided.put(t.getColumnId(), new Draft.Rule(plan.getId(),
                        "COLUMN", t.getColumnId(), ColumnDecisions.spec(t), true));
            }
        }
        // Without a standing policy, the plan's own COLUMN rules for decided columns are dropped,
        // so the accepted treatment is that column's only plan rule. Example: a plan rule and an
        // accepted treatment on column X leave just the treatment's rule.
        if (!standing) {
            allRules.removeIf(r -> plan.getId().equals(r.planId())
                    && r.targetKind().equals("COLUMN")
                    && decided.containsKey(r.targetId()));
        }
        allRules.addAll(decided.values());
        // Classifications are read in id batches over the source's columns and grouped per column;
        // a column without any has no entry.
        var classes = IdBatches.read(facts.columns().stream().map(SourceFacts.Column::id).toList(),
                        classifications::findByColumnIdIn).stream()
                .collect(Collectors.groupingBy(c -> c.getColumnId(),
                        Collectors.mapping(c -> new Draft.Classification(c.getSemanticTypeId(),
                                c.getSensitivity(), c.getStatus()), Collectors.toList())));
        // `toMap` would throw IllegalStateException if two semantic types shared an id.
        var typeMap = types.findAll().stream().collect(Collectors.toMap(type -> type.getId(),
                type -> new Draft.Type(type.getId(), type.getCode(), type.getParentId(),
                        type.getDomainCode(), type.getSensitivity(), type.getName())));
        // Open review items up to the source revision, without those already rechecked.
        var openItems = reviewItems.findByPlanId(plan.getId()).stream()
                .filter(r -> r.getStatus().equals("OPEN"))
                .filter(r -> r.getIndexerRevision() <= facts.revision())
                .toList();
        // Rechecked items are dropped only under a standing policy; without one every open item up
        // to the revision stays.
        var rechecked = standing ? sourceChanges.recheckedItems(openItems) : Set.<UUID>of();
        var open = openItems.stream()
                .filter(r -> !rechecked.contains(r.getId()))
                .map(r -> new Draft.OpenItem(r.getId(), r.getSeverity(), r.getReason(),
                        r.getObjectId()))
                .toList();
        var draft = new Draft(plan.getId(), plan.getSourceId(), plan.getUnknownColumnAction(),
                plan.getRowBudget(), tableSettings(plan), edgeSettings(plan), allRules, classes, typeMap,
                verdicts(facts), manualLinks(plan), manualKeys(plan, facts), open, targetTypes);
        // `withPolicy` receives the assembled draft and the findings and returns the draft that is
        // used.
        return copyPolicies.withPolicy(draft, findings);
    }

    /** The decisions taken on inferred links and keys. */
    private Map<UUID, String> verdicts(SourceFacts facts) {
        // Collects ids of inferred links and keys only. Their decision statuses are read in
        // batches, and a later decision for the same object overwrites an earlier one.
        var inferredIds = new ArrayList<UUID>();
        facts.links().stream().filter(l -> l.origin().equals("INFERRED"))
                .forEach(l -> inferredIds.add(l.id()));
        facts.keys().stream().filter(k -> k.origin().equals("INFERRED"))
                .forEach(k -> inferredIds.add(k.id()));
        var verdicts = new HashMap<UUID, String>();
        IdBatches.read(inferredIds, decisions::findByIndexerObjectIdIn)
                .forEach(d -> verdicts.put(d.getIndexerObjectId(), d.getStatus()));
        return verdicts;
    }

    /** Manually added links of the source as link facts. */
    private List<SourceFacts.Link> manualLinks(PlanEntity plan) {
        // Each manual link of the source becomes a link fact with origin MANUAL and its column
        // pairs.
        return shared.manualLinks(plan.getSourceId()).stream()
                .map(v -> new SourceFacts.Link(v.link().getId(), "manual",
                        v.link().getChildTableId(),
                        v.link().getParentTableId(),
                        v.pairs().stream().map(p -> new SourceFacts.Pair(p.getChildColumnId(),
                                p.getParentColumnId())).toList(),
                        "MANUAL", false))
                .toList();
    }

    /** Manually added keys of the source's tables, as unique keys. */
    private List<SourceFacts.Key> manualKeys(PlanEntity plan, SourceFacts facts) {
        var tableIds = facts.tables().stream().map(SourceFacts.Table::id).toList();
        // With no tables in the facts nothing is queried; otherwise manual keys of those tables
        // become unique keys with origin MANUAL.
        return tableIds.isEmpty() ? List.of()
                : shared.manualKeys(tableIds).stream()
                .map(v -> new SourceFacts.Key(v.key().getId(), v.key().getTableId(), "UK",
                        v.columns().stream().map(c -> c.getColumnId()).toList(),
                        "MANUAL"))
                .toList();
    }

    private static Draft.Rule rule(DraftEntities.Rule r) {
        int version;
        try {
            // A null or non-numeric algorithm version falls back to 1. Example: "3" gives 3, while
            // "v3" or null gives 1.
            version = Integer.parseInt(r.getAlgorithmVersion());
        } catch (NumberFormatException e) {
            version = 1;
        }
        return new Draft.Rule(r.getPlanId(), r.getTargetKind(), r.getTargetId(),
                new RuleSpec(r.getAlgorithmCode(), version, r.getParameters(), r.getConsistencyKey()));
    }

}
