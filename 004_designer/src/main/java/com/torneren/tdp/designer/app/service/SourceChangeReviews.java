/*
 * Confirms reviews of detected source changes in batches, and resolves a new table's review by
 * setting its subset mode. A batch validates the request, replays a stored receipt when its
 * operation ID was already used, and checks the request's revision against a freshly read source
 * snapshot. It then reads the changes and their facts and runs per-plan subset checks, all before
 * any lock is taken. The final write transaction takes the draft guard, locks the changes, rereads
 * the facts over the locked rows, confirms or refuses each change and saves a receipt. The draft
 * guard version, the snapshot and the receipts let concurrent or repeated calls be detected.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.api.SourceChangesApi;
import com.torneren.tdp.designer.app.api.SourceChangesApi.ResolutionOutcome;
import com.torneren.tdp.designer.app.api.SourceChangesApi.ResolutionProblem;
import com.torneren.tdp.designer.app.api.SourceChangesApi.ResolutionRequest;
import com.torneren.tdp.designer.app.api.SourceChangesApi.ResolutionResult;
import com.torneren.tdp.designer.app.api.SourceChangesApi.SubsetModeRequest;
import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.store.ColumnTreatment;
import com.torneren.tdp.designer.app.store.DraftEntities.ReviewItem;
import com.torneren.tdp.designer.app.store.DraftEntities.SubsetEdgeId;
import com.torneren.tdp.designer.app.store.DraftGuardEntity;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.IdBatches;
import com.torneren.tdp.designer.app.store.SourceChangeEntities;
import com.torneren.tdp.designer.app.store.SourceChangeEntities.SourceChange;
import com.torneren.tdp.designer.app.store.SourceChangeEntities.SourceChangeField;
import com.torneren.tdp.designer.app.store.SourceConfirmationReceipt;
import com.torneren.tdp.designer.core.release.ChangeImpact.Closure;
import com.torneren.tdp.designer.core.release.ChangeImpact.Impact;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.shared.json.CanonicalJson;
import com.torneren.tdp.shared.metrics.MetricScope;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Confirms source review decisions, each batch in a transaction of its own.
 */
@Service
public class SourceChangeReviews {

    // The subset modes a new-table change can be resolved with.
    static final java.util.Set<String> SUBSET_MODES =
            java.util.Set.of("ROOT", "ALL_ROWS", "EMPTY", "EXCLUDE", "UNREACHED");

    /**
     * Source-change log used to find rule candidates, treatments and stored settings, and to lock,
     * close and view changes.
     */
    private final SourceChanges log;
    private final SourceChangeEntities.SourceChanges changes;
    private final SourceChangeEntities.Fields fields;
    private final EditorRepositories.ReviewItems items;
    private final EditorRepositories.Rules rules;
    private final EditorRepositories.Decisions decisionRows;
    private final EditorRepositories.SubsetEdges edges;
    /**
     * Receipts keyed by operation ID, so a repeated batch returns its first result instead of
     * running again.
     */
    private final SourceConfirmationReceipt.Repository receipts;
    private final ReleaseService release;
    private final PlanEditor editor;
    private final SourceSnapshots snapshots;
    private final Clock clock;
    /**
     * Each execute on this template starts a new transaction and suspends any caller's
     * transaction, because the constructor sets REQUIRES_NEW.
     */
    private final TransactionTemplate tx;
    /**
     * Gives the draft version read before review and the guard row locked in the write
     * transaction; a version mismatch between the two means the draft changed in between.
     */
    private final DraftWriteGuard writeGuard;

    public SourceChangeReviews(
            SourceChanges log, SourceChangeEntities.SourceChanges changes,
            SourceChangeEntities.Fields fields, EditorRepositories.ReviewItems items,
            EditorRepositories.Rules rules, EditorRepositories.Decisions decisionRows,
            EditorRepositories.SubsetEdges edges, SourceConfirmationReceipt.Repository receipts,
            ReleaseService release,
            PlanEditor editor, SourceSnapshots snapshots, Clock clock,
            TransactionTemplate tx, DraftWriteGuard writeGuard) {
        this.log = log;
        this.changes = changes;
        this.fields = fields;
        this.items = items;
        this.rules = rules;
        this.decisionRows = decisionRows;
        this.edges = edges;
        this.receipts = receipts;
        this.release = release;
        this.editor = editor;
        this.snapshots = snapshots;
        this.clock = clock;
        this.writeGuard = writeGuard;
        // Only the transaction manager is taken from the injected template, so setting propagation
        // here leaves that shared template unchanged.
        var batch = new TransactionTemplate(tx.getTransactionManager());
        batch.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.tx = batch;
    }

    /**
     * Wraps the batch in a metric scope and always reports timings: the outcomes on success, or an
     * empty list and a failure code when the call throws, with the exception rethrown unchanged.
     */
    public ResolutionResult resolve(UUID sourceId, ResolutionRequest req, String actor, UUID requestId) {
        var timer = new SourceResolutionTiming();
        ResolutionResult result = null;
        String problem = null;
        try (var ignored = MetricScope.enter(timer)) {
            result = resolve(sourceId, req, actor, timer);
            return result;
        } catch (RuntimeException | Error failure) {
            problem = DesignerTiming.failureCode(failure);
            throw failure;
        } finally {
            timer.report(requestId, sourceId, result == null ? List.of() : result.results(), problem);
        }
    }

    /**
     * Reads a stored receipt in its own transaction; a receipt of another source or another caller
     * is reported as NOT_FOUND, the same as a missing one.
     */
    public ResolutionResult readResolution(UUID sourceId, UUID operationId, String actor) {
        return tx.execute(status -> receipts.findById(operationId)
                .filter(receipt -> receipt.belongsTo(sourceId, caller(actor)))
                .map(SourceChangeReviews::result)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Confirmation result not found")));
    }

    /**
     * Reads and subset checks run in short separate transactions or none, so only the final save
     * holds locks; each later phase rechecks what an earlier phase read.
     */
    private ResolutionResult resolve(
            UUID sourceId, ResolutionRequest req, String actor, SourceResolutionTiming timer) {
        validate(req);
        var operation = req.operationId();
        var owner = caller(actor);
        // The hash covers the change IDs in their given order, duplicates included, plus note,
        // source revision and plan ID, so reusing an operation ID with any of these changed is a
        // conflict.
        var hash = CanonicalJson.sha256(java.util.Arrays.asList(
                req.changeIds().stream().map(UUID::toString).toList(), req.note(), req.sourceRevision(),
                req.planId() == null ? null : req.planId().toString()));
        if (operation != null) {
            // A replay found here returns the first result without rechecking the snapshot or the
            // draft.
            ResolutionResult replay = tx.execute(status -> replay(sourceId, operation, owner, hash));
            if (replay != null) return replay;
        }
        // A plan of another source is reported as not found rather than as a conflict.
        if (req.planId() != null && !sourceId.equals(editor.get(req.planId()).getSourceId())) {
            throw new DesignerException("NOT_FOUND", "Plan not found in this source");
        }
        SourceSnapshot at = timer.step(SourceResolutionTiming.READ_FACTS).measure(step -> snapshots.fresh(sourceId));
        long revisionAt = at.facts().revision();
        // The request must name exactly the revision of the freshly read snapshot; an older or
        // newer revision is stale.
        if (!java.util.Objects.equals(req.sourceRevision(), revisionAt)) {
            throw staleSource();
        }
        // Duplicate IDs are dropped while each keeps its first position, so a change is confirmed
        // at most once and outcomes follow request order.
        List<UUID> ids = List.copyOf(new LinkedHashSet<>(req.changeIds()));
        // The draft version is taken before the review work, so edits made during the checks below
        // are caught once the guard is acquired.
        long draftVersion = tx.execute(status -> writeGuard.version());
        List<SourceChange> loaded = timer.step(SourceResolutionTiming.READ_CHANGES)
                .measure(step -> IdBatches.read(ids, changes::findAllById));
        var located = new LinkedHashMap<UUID, SourceChange>();
        for (var change : loaded) {
            // Changes of another source, or ones indexed after the snapshot revision, are left out
            // here and later reported as NOT_FOUND.
            if (sourceId.equals(change.getSourceId()) && change.getIndexerRevision() <= revisionAt) {
                located.put(change.getId(), change);
            }
        }
        // Column rule candidates are computed once, outside the transactions, and reused by both
        // fact reads.
        Set<UUID> columnCandidates = timer.step(SourceResolutionTiming.COLUMN_RULES)
                .measure(step -> log.byRule(at, columnIds(located.values())));
        Facts preload = timer.step(SourceResolutionTiming.READ_CHANGES)
                .measure(step -> tx.execute(status -> read(sourceId, located.values(), columnCandidates)));
        // Subset checks run once per plan before the write transaction, so no locks are held
        // during them; each item's catalog check later receives its plan's result.
        var checks = new HashMap<UUID, Resolver.Result>();
        for (UUID plan : plansToCheck(located.values(), preload, req.planId())) {
            checks.put(plan, timer.step(SourceResolutionTiming.CHECK_SUBSETS)
                    .measure(step -> release.reviewCheck(plan, at)));
        }
        return timer.step(SourceResolutionTiming.SAVE).measure(step -> tx.execute(status -> {
            // The guard is locked first to serialize writers; the receipt is checked again because
            // a concurrent call with the same operation ID may have committed since the first
            // check.
            DraftGuardEntity guard = timer.step(SourceResolutionTiming.LOCK_CHANGE)
                    .measure(lock -> writeGuard.acquire());
            var racedIdempotent = replay(sourceId, operation, owner, hash);
            if (racedIdempotent != null) return racedIdempotent;
            if (guard.version != draftVersion) {
                throw new DesignerException("STATUS_CONFLICT", "The draft changed after review; reload");
            }
            // The locked rows replace the preloaded ones, and facts are reread over them, so every
            // decision below uses the state under lock.
            var locked = new LinkedHashMap<UUID, SourceChange>();
            for (var change : timer.step(SourceResolutionTiming.LOCK_CHANGE)
                    .measure(lock -> IdBatches.read(located.keySet(), changes::lockByIds))) {
                locked.put(change.getId(), change);
            }
            Facts facts = timer.step(SourceResolutionTiming.READ_CHANGES)
                    .measure(reading -> read(sourceId, locked.values(), columnCandidates));
            var context = new Context(req, actor, at, checks, facts);
            var outcomes = new java.util.ArrayList<ResolutionOutcome>(ids.size());
            int stillOpen = 0;
            boolean sourceMutated = false;
            for (UUID changeId : ids) {
                SourceChange change = locked.get(changeId);
                // A change that was located earlier but not returned by the lock read is a
                // conflict; one never located, such as a change of another source, is NOT_FOUND.
                if (change == null) {
                    outcomes.add(refused(changeId, null,
                            located.containsKey(changeId) ? "STATUS_CONFLICT" : "NOT_FOUND",
                            "Source change not found", null));
                    continue;
                }
                boolean wasOpen = change.open();
                var outcome = confirm(change, context);
                outcomes.add(outcome);
                // Only a change that was open and not refused counts as a mutation; an already
                // resolved change repeated idempotently was not open, so it does not.
                sourceMutated |= wasOpen && !"REFUSED".equals(outcome.status());
                // Counts changes still open after this batch, including refused ones.
                if (change.open()) stillOpen++;
            }
            // The snapshot must still be current after all changes are handled and before the
            // result and receipt are built.
            snapshots.requireCurrent(at);
            ResolutionResult result = result(operation, revisionAt, stillOpen, outcomes);
            // The guard's change sequence advances at most once per batch, however many changes
            // closed.
            if (sourceMutated) guard.changeSequence++;
            // A receipt is stored only when an operation ID was given; without one, a retry relies
            // on the already-resolved check in confirm.
            if (operation != null) receipts.save(new SourceConfirmationReceipt(
                    operation, sourceId, owner, hash, revisionAt, stillOpen,
                    outcomes.stream().map(SourceChangeReviews::storedOutcome).toList()));
            return result;
        }));
    }

    /**
     * Allows 1 to 500 non-null IDs, counted before duplicates are dropped, and a non-blank note of
     * at most 2000 characters; a null request fails the first check.
     */
    private static void validate(ResolutionRequest req) {
        if (req == null || req.changeIds() == null || req.changeIds().isEmpty()
                || req.changeIds().size() > 500 || req.changeIds().stream().anyMatch(java.util.Objects::isNull)) {
            throw PlanEditor.invalid("Give 1 to 500 change IDs");
        }
        if (req.note() == null || req.note().isBlank() || req.note().length() > 2000) {
            throw PlanEditor.invalid("Record what was reviewed (at most 2000 characters)");
        }
    }

    /**
     * Owner key is a hash of the token issuer and the actor, so the same actor name under another
     * issuer is a different owner.
     */
    private static String caller(String actor) {
        return CanonicalJson.sha256(java.util.Arrays.asList(Roles.issuer(), actor));
    }

    /**
     * Returns null when there is nothing to replay; a receipt with the same ID but another source,
     * owner or request hash is a conflict, not a replay.
     */
    private ResolutionResult replay(UUID sourceId, UUID operation, String owner, String hash) {
        if (operation == null) return null;
        return receipts.findById(operation).map(receipt -> {
            if (!receipt.belongsTo(sourceId, owner) || !receipt.matches(hash)) {
                throw new DesignerException(
                        "STATUS_CONFLICT", "The operation ID belongs to another confirmation");
            }
            return result(receipt);
        }).orElse(null);
    }

    /**
     * Every outcome that is not refused counts as resolved, subset confirmations included; for
     * example, five outcomes with two refused give three resolved and two refused.
     */
    private static ResolutionResult result(
            UUID operation, long revision, int stillOpen, List<ResolutionOutcome> outcomes) {
        int refused = (int) outcomes.stream()
                .filter(outcome -> "REFUSED".equals(outcome.status())).count();
        return new ResolutionResult(
                outcomes.size() - refused, refused, stillOpen,
                List.copyOf(outcomes), operation, revision);
    }

    /**
     * Rebuilds a stored result, in which each outcome carries at most one problem because the
     * receipt keeps only the first.
     */
    private static ResolutionResult result(SourceConfirmationReceipt receipt) {
        return result(receipt.getId(), receipt.getSourceRevision(), receipt.getStillOpen(),
                receipt.getOutcomes().stream().map(outcome -> new ResolutionOutcome(
                outcome.changeId(), outcome.status(), outcome.code(), outcome.message(),
                outcome.objectPath(), outcome.problemCode() == null ? List.of() : List.of(
                        new ResolutionProblem(outcome.problemCode(), outcome.problemMessage(),
                                outcome.problemPlanId(), outcome.problemObjectId(),
                                outcome.problemAction())))).toList());
    }

    /**
     * Flattens the first problem into nullable columns; outcomes built in this class carry at most
     * one problem, so nothing is dropped for them.
     */
    private static SourceConfirmationReceipt.Outcome storedOutcome(ResolutionOutcome outcome) {
        ResolutionProblem problem = outcome.problems().isEmpty()
                ? null : outcome.problems().getFirst();
        return new SourceConfirmationReceipt.Outcome(
                outcome.changeId(), outcome.status(), outcome.code(), outcome.message(),
                outcome.path(), problem == null ? null : problem.code(),
                problem == null ? null : problem.message(), problem == null ? null : problem.planId(),
                problem == null ? null : problem.objectId(),
                problem == null ? null : problem.action());
    }

    private static DesignerException staleSource() {
        return new DesignerException("STATUS_CONFLICT", "The source changed after review; reload");
    }

    // Everything the checks of a batch need, read before the write and read again inside the write
    // transaction over the rows it locked.
    private record Facts(
            Map<UUID, List<ReviewItem>> items,
            Map<UUID, List<SourceChangeField>> fields,
            Map<UUID, ColumnTreatment> treatments,
            Map<UUID, SourceChanges.Stored> stored,
            Set<RuleTarget> rules,
            Map<UUID, Long> decisions,
            Set<SubsetEdgeId> subsetLinks) {
        /**
         * A change with no review items gets an empty list.
         */
        List<ReviewItem> items(SourceChange c) {
            return items.getOrDefault(c.getId(), List.of());
        }

        /**
         * A null plan ID takes the open items of every plan.
         */
        List<ReviewItem> open(SourceChange c, UUID planId) {
            return items(c).stream().filter(i -> "OPEN".equals(i.getStatus()))
                    .filter(i -> planId == null || planId.equals(i.getPlanId())).toList();
        }

        /**
         * A change missing from the stored map passes null as its stored settings.
         */
        Impact impact(SourceChange c) {
            return SourceChanges.currentImpact(
                    c, fields.getOrDefault(c.getId(), List.of()), items(c), stored.get(c.getId()));
        }
    }

    private record RuleTarget(UUID planId, UUID targetId) {}

    /**
     * Object IDs of column changes; repeated objects collapse into one entry.
     */
    private static Set<UUID> columnIds(java.util.Collection<SourceChange> rows) {
        return rows.stream().filter(c -> "COLUMN".equals(c.getObjectKind()))
                .map(SourceChange::getObjectId).collect(Collectors.toSet());
    }

    // Reads the review items, fields, treatments, stored settings, column rules, decisions and
    // subset links of the given changes in batches.
    private Facts read(UUID sourceId, java.util.Collection<SourceChange> located, Set<UUID> columnCandidates) {
        List<UUID> changeIds = located.stream().map(SourceChange::getId).toList();
        var items = new HashMap<UUID, List<ReviewItem>>();
        for (var item : IdBatches.read(changeIds, this.items::findBySourceChangeIdIn))
            items.computeIfAbsent(item.getSourceChangeId(), ignored -> new ArrayList<>()).add(item);
        var bundles = new HashMap<UUID, List<SourceChangeField>>();
        // Fields arrive ordered by change and position, so each change's list keeps its field
        // order.
        for (var field : IdBatches.read(changeIds, fields::findByChangeIdInOrderByChangeIdAscPositionAsc))
            bundles.computeIfAbsent(field.getChangeId(), ignored -> new ArrayList<>()).add(field);
        Set<UUID> columns = columnIds(located);
        // Treatments are keyed by column object ID, not by change ID.
        Map<UUID, ColumnTreatment> treatments = log.treatments(sourceId, columns);
        Map<UUID, SourceChanges.Stored> stored = log.stored(sourceId, located, treatments, columnCandidates);
        var rules = new HashSet<RuleTarget>();
        for (var rule : IdBatches.read(columns, partition -> this.rules.findByTargetKindAndTargetIdIn("COLUMN", partition)))
            rules.add(new RuleTarget(rule.getPlanId(), rule.getTargetId()));
        // Decisions are read only for non-column objects, by object ID, and map each object to the
        // revision its decision was based on.
        Set<UUID> objects = located.stream().filter(c -> !"COLUMN".equals(c.getObjectKind()))
                .map(SourceChange::getObjectId).collect(Collectors.toSet());
        var decisions = new HashMap<UUID, Long>();
        for (var decision : IdBatches.read(objects, decisionRows::findAllById))
            decisions.put(decision.getIndexerObjectId(), decision.getBasedOnRevision());
        // Subset links are read only for REMOVED changes, using the object ID as the link ID;
        // confirm tests membership with each item's plan and object ID.
        Set<UUID> tables = located.stream().filter(c -> "REMOVED".equals(c.getChange()))
                .map(SourceChange::getObjectId).collect(Collectors.toSet());
        var edges = new HashSet<SubsetEdgeId>();
        for (var edge : IdBatches.read(tables, this.edges::findByLinkIdIn))
            edges.add(new SubsetEdgeId(edge.getPlanId(), edge.getLinkId()));
        return new Facts(items, bundles, treatments, stored, rules, decisions, edges);
    }

    // The plans whose subsets must be checked before the open reviews of these changes can close:
    // every plan for a source-level change, otherwise only the items that need a draft check.
    private Set<UUID> plansToCheck(
            java.util.Collection<SourceChange> located, Facts preload, UUID scoped) {
        // The linked set runs each plan's check once, in first-seen order, however many changes
        // share the plan.
        var plans = new LinkedHashSet<UUID>();
        for (var change : located) {
            // Closed changes and changes already failing a precondition need no subset check,
            // because confirm refuses or skips them before any catalog check.
            if (!change.open()) continue;
            var impact = preload.impact(change);
            var open = preload.open(change, scoped);
            if (stateRefusal(change, impact, open, preload) != null) continue;
            for (var item : open) {
                if (sourceLevel(change, impact) || ReleaseService.needsDraftCheck(item))
                    plans.add(item.getPlanId());
            }
        }
        return plans;
    }

    /**
     * A column change, or any change that closes by removing settings, is decided for the whole
     * source rather than per plan.
     */
    private static boolean sourceLevel(SourceChange change, Impact impact) {
        return "COLUMN".equals(change.getObjectKind()) || impact.closesBy() == Closure.REMOVE_SETTINGS;
    }

    private record Context(
            ResolutionRequest request,
            String actor,
            SourceSnapshot at,
            Map<UUID, Resolver.Result> checks,
            Facts facts) {}

    /**
     * Every refusal returns before any item is modified, so a refused change leaves all its items
     * untouched.
     */
    private ResolutionOutcome confirm(SourceChange c, Context context) {
        var req = context.request();
        long revision = context.at().facts().revision();
        String path = c.getObjectPath();
        UUID id = c.getId();
        if (!c.open()) {
            // Without an operation ID, a repeat by the same actor with the same note at the same
            // revision reports RESOLVED again instead of a conflict.
            if (req.operationId() == null && "RESOLVED".equals(c.getStatus())
                    && java.util.Objects.equals(revision, c.getReviewedRevision())
                    && context.actor().equals(c.getDecidedBy())
                    && req.note().equals(c.getNote())) return confirmed(c, "RESOLVED");
            return refused(id, path, "STATUS_CONFLICT", "The change is not open", null);
        }
        var facts = context.facts();
        var scoped = facts.open(c, req.planId());
        var allItems = facts.items(c);
        // A request for one plan needs an open review of the change in that plan.
        if (req.planId() != null && scoped.isEmpty()) {
            return refused(id, path, "STATUS_CONFLICT", "This subset has no open review of the change", null);
        }
        var impact = facts.impact(c);
        var refusal = stateRefusal(c, impact, scoped, facts);
        if (refusal != null) return refusal;
        boolean sourceLevel = sourceLevel(c, impact);
        // The first item whose catalog check fails refuses the whole change; a plan left out of
        // the subset checks passes a null check result.
        for (var item : scoped) {
            var problem = ReleaseService.catalogRefusal(
                    item, req.note(), revision, context.at(), context.checks().get(item.getPlanId()),
                    sourceLevel, facts.decisions().get(item.getObjectId()),
                    facts.subsetLinks().contains(new SubsetEdgeId(item.getPlanId(), item.getObjectId())));
            if (problem != null) {
                var detail = problem.problem();
                // For a source-level change the detailed problem code becomes the outcome code;
                // otherwise the catalog code stays, and without detail the problem falls back to
                // the catalog code, message and the item's own object.
                return refused(id, path, sourceLevel && detail != null ? detail.code() : problem.code(),
                        problem.message(), new ResolutionProblem(
                        detail == null ? problem.code() : detail.code(),
                        detail == null ? problem.message() : detail.message(),
                        item.getPlanId(), detail == null ? item.getObjectId() : detail.objectId(),
                        detail == null ? null : detail.proposal()));
            }
        }
        // All scoped items share one decision timestamp.
        var now = clock.instant();
        for (var item : scoped) {
            item.reviewedAt(revision);
            item.close("RESOLVED");
            item.decided(context.actor(), now, req.note());
        }
        if (allItems.stream().anyMatch(i -> "OPEN".equals(i.getStatus()))) {
            // Another plan still has an open review of the change, so the change stays open.
            return confirmed(c, "SUBSET_CONFIRMED");
        }
        // The change itself closes only when no item of any plan stays open, with a source-level
        // resolution or DECIDED.
        log.closeConfirmed(c, allItems, sourceLevel ? resolution(c, impact) : "DECIDED",
                context.actor(), req.note(), revision);
        return confirmed(c, "RESOLVED");
    }

    /**
     * A REMOVED change resolves as SETTINGS_REMOVED even when its impact closes by accepting a
     * treatment; otherwise an accepted treatment gives DECISION_KEPT.
     */
    private static String resolution(SourceChange c, Impact impact) {
        if (impact.closesBy() == Closure.REMOVE_SETTINGS || "REMOVED".equals(c.getChange())) {
            return "SETTINGS_REMOVED";
        }
        return impact.closesBy() == Closure.ACCEPT_TREATMENT ? "DECISION_KEPT" : "DECIDED";
    }

    // Preconditions before any review of a change can close: a removed object must have no settings
    // or saved conditions left, and a column needs a treatment accepted on its current definition or,
    // when added or re-added, a rule in each scoped plan.
    private ResolutionOutcome stateRefusal(SourceChange c, Impact impact, List<ReviewItem> scoped, Facts facts) {
        UUID objectId = c.getObjectId();
        // Stored settings are looked up by change ID; each of the two refusals carries an action
        // to take.
        if (impact.closesBy() == Closure.REMOVE_SETTINGS) {
            var stored = facts.stored().get(c.getId());
            if (stored.ruled()) {
                return refused(c, "REMOVE_SETTINGS", "Settings still name the removed object",
                        "Remove its stored treatment, key, relationship or subset setting");
            }
            if (stored.condition()) {
                return refused(c, "USED_BY_CONDITION", "A saved condition still names the removed column",
                        "Edit the saved condition");
            }
        }
        if (impact.closesBy() == Closure.ACCEPT_TREATMENT) {
            var current = facts.treatments().get(objectId);
            // Example: a change indexed at revision 12 needs a treatment based on revision 12 or
            // later and decided no earlier than the change was detected; an accepted treatment
            // based on revision 11 does not count.
            boolean accepted = current != null && "ACCEPTED".equals(current.getState())
                    && current.getDecidedAt() != null
                    && current.getBasedOnRevision() >= c.getIndexerRevision()
                    && !current.getDecidedAt().isBefore(c.getDetectedAt());
            // With no scoped items this is false, so only an accepted treatment can clear the
            // check.
            boolean ruled = java.util.Set.of("ADDED", "READDED").contains(c.getChange())
                    && !scoped.isEmpty() && scoped.stream().allMatch(item ->
                            facts.rules().contains(new RuleTarget(item.getPlanId(), objectId)));
            if (!accepted && !ruled) {
                return refused(c, "ACCEPT_TREATMENT", "Accept a treatment for the column first",
                        "Choose a compatible treatment");
            }
        }
        return null;
    }

    private static ResolutionOutcome confirmed(SourceChange c, String status) {
        return new ResolutionOutcome(c.getId(), status, null, null, c.getObjectPath(), List.of());
    }

    /**
     * Builds a refusal whose single problem names the change's object and the action to take.
     */
    private static ResolutionOutcome refused(
            SourceChange c, String code, String message, String action) {
        return refused(c.getId(), c.getObjectPath(), code, message,
                new ResolutionProblem(code, message, null, c.getObjectId(), action));
    }

    private static ResolutionOutcome refused(
            UUID id, String path, String code, String message, ResolutionProblem problem) {
        return new ResolutionOutcome(
                id, "REFUSED", code, message, path, problem == null ? List.of() : List.of(problem));
    }

    // Resolves the review of a new table in one plan by setting the table's subset mode there;
    // UNREACHED resolves the review without changing the plan.
    public SourceChangesApi.SourceChange subsetMode(UUID changeId, SubsetModeRequest req, String actor) {
        // A null mode becomes the string null and is rejected; the note is optional here.
        if (req == null || req.planId() == null || !SUBSET_MODES.contains(String.valueOf(req.mode())))
            throw PlanEditor.invalid("Give a plan and a mode: ROOT, ALL_ROWS, EMPTY, EXCLUDE or UNREACHED");
        if (req.note() != null && req.note().length() > 2000)
            throw PlanEditor.invalid("The note has at most 2000 characters");
        var c = changes.findById(changeId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Source change not found"));
        if (!c.getObjectKind().equals("TABLE") || !java.util.Set.of("ADDED", "READDED").contains(c.getChange()))
            throw PlanEditor.invalid("A subset mode is for a new table");
        if (!c.open()) throw new DesignerException("STATUS_CONFLICT", "The change is not open");
        // The open item is found outside the transaction and read again by ID inside it.
        var item = items.findBySourceChangeIdIn(List.of(changeId)).stream()
                .filter(i -> i.getPlanId().equals(req.planId()) && "OPEN".equals(i.getStatus()))
                .findFirst()
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "The subset has no open review of this change"));
        // Example: mode EMPTY with note keep gives the decision text "Subset mode EMPTY: keep"; a
        // blank note gives "Subset mode EMPTY".
        String decision = "Subset mode " + req.mode()
                + (req.note() != null && !req.note().isBlank() ? ": " + req.note() : "");
        var at = snapshots.fresh(c.getSourceId());
        long revision = at.facts().revision();
        // A change newer than the published revision, or a plan of another source, is a conflict.
        if (c.getIndexerRevision() > revision || !c.getSourceId().equals(editor.get(req.planId()).getSourceId())) {
            throw new DesignerException("STATUS_CONFLICT", "The change is not in the published source");
        }
        tx.executeWithoutResult(status -> {
            // UNREACHED writes no table mode; every other mode is written to the plan before the
            // change is locked and rechecked.
            if (!req.mode().equals("UNREACHED"))
                editor.tableMode(req.planId(), c.getObjectId(), req.mode(), req.note(), actor);
            // The change is locked and its item reread, so a confirmation that ran between the
            // first checks and this transaction is caught.
            var fresh = log.lock(changeId);
            var freshItem = items.findById(item.getId()).orElseThrow();
            if (!fresh.open() || !"OPEN".equals(freshItem.getStatus()))
                throw new DesignerException("STATUS_CONFLICT", "The change is not open");
            freshItem.reviewedAt(revision);
            freshItem.close("RESOLVED");
            freshItem.decided(actor, clock.instant(), decision);
            log.itemClosed(freshItem, actor, decision, revision);
            // The snapshot must still be current at the end, inside the same transaction as the
            // close.
            snapshots.requireCurrent(at);
        });
        // The returned view is read after the transaction callback has returned.
        return log.view(changeId);
    }
}
