/*
 * Lets a plan preview and apply a copy-wide treatment policy, set or clear single column or
 * semantic-type rules, and preview, apply, replay and undo bulk column edits. Each write follows
 * the same order: resolve outside any transaction, then in a write transaction acquire the draft
 * guard, check for a stored receipt under the same operation ID, compare the caller's basis,
 * write, and bump changeSequence. A basis is a SHA-256 over the plan ID, the snapshot generation
 * and the guard version, so a draft or source change makes a client's basis stale. Previews
 * compute the basis that the matching apply must echo back.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.api.CopyPolicyApi;
import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.store.CopyBulkReceipt;
import com.torneren.tdp.designer.app.store.CopyPolicyApplication;
import com.torneren.tdp.designer.app.store.CopyPolicyEntity;
import com.torneren.tdp.designer.app.store.DraftGuardEntity;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.app.store.StoredValues;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.rules.Algorithm;
import com.torneren.tdp.designer.core.rules.RuleCheck;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;
import com.torneren.tdp.shared.json.CanonicalJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/// Preview and application of one guarded copy-wide treatment change.
@Service
public class CopyPolicies {
  /**
   * Row origins that mean the plan set a rule itself. prepare counts these rows as retained and
   * never as changed, and the EXCEPTIONS filter always includes them.
   */
  private static final Set<String> OVERRIDES =
      Set.of("COLUMN_RULE", "PLAN_TYPE_RULE", "TABLE_RULE");

  /**
   * apply refuses any prepared impact that has a group with this code, even when the basis
   * matches.
   */
  private static final String VALIDATION_UNAVAILABLE = "RULE_VALIDATION_UNAVAILABLE";

  private final PlanEditor plans;
  private final SourceSnapshots snapshots;
  private final SourceChanges sourceChanges;
  private final ReleaseService release;
  private final ProvisionerClient provisioner;
  private final RunRuleCheck runRules;
  private final CopyPolicyStore store;
  private final CopyPolicyApplication.Repository applications;
  private final CopyBulkReceipt.Repository bulkReceipts;
  private final EditorRepositories.Rules rules;
  private final SharedDecisions shared;
  private final DraftWriteGuard guard;
  private final TransactionTemplate read;
  private final TransactionTemplate write;

  CopyPolicies(
      final PlanEditor plans,
      final SourceSnapshots snapshots,
      final SourceChanges sourceChanges,
      final ReleaseService release,
      final ProvisionerClient provisioner,
      final RunRuleCheck runRules,
      final CopyPolicyStore store,
      final CopyPolicyApplication.Repository applications,
      final CopyBulkReceipt.Repository bulkReceipts,
      final EditorRepositories.Rules rules,
      final SharedDecisions shared,
      final DraftWriteGuard guard,
      final PlatformTransactionManager transactions) {
    this.plans = plans;
    this.snapshots = snapshots;
    this.sourceChanges = sourceChanges;
    this.release = release;
    this.provisioner = provisioner;
    this.runRules = runRules;
    this.store = store;
    this.applications = applications;
    this.bulkReceipts = bulkReceipts;
    this.rules = rules;
    this.shared = shared;
    this.guard = guard;
    // Reads run in a read-only template; writes use a second template with default settings from
    // the same manager.
    this.read = new TransactionTemplate(transactions);
    this.read.setReadOnly(true);
    this.write = new TransactionTemplate(transactions);
  }

  /// Return the policy currently influencing this copy.
  public CopyPolicyApi.State state(final UUID planId) {
    final PlanEntity plan = this.plans.get(planId);
    // state and outcomes use browse, while prepare, edits and bulk work use fresh.
    final SourceSnapshot snapshot = this.snapshots.browse(plan.getSourceId());
    return this.read.execute(status -> {
      // The guard version is read in the same transaction as the selection, so the returned basis
      // matches the draft those values came from.
      final long revision = this.guard.version();
      final CopyPolicyStore.Selected selected =
          this.store.selected(planId, plan.getSourceId()).orElse(null);
      final ColumnPolicy.Settings settings = selected == null ? null : selected.settings();
      // With no stored selection, preset, template and misfit are null, choices are empty,
      // keepTextKeys is false and inherited is true. The last impact is the receipt with the
      // highest draft revision, or null.
      return new CopyPolicyApi.State(
          planId,
          settings == null ? null : settings.preset(),
          selected == null ? null : selected.templateId(),
          settings == null ? Map.of() : settings.choices(),
          settings == null ? null : settings.misfit(),
          settings != null && settings.keepTextKeys(),
          basis(planId, snapshot, revision),
          selected == null || selected.inherited(),
          snapshot.facts().revision(),
          revision,
          this.applications
              .findFirstByPlanIdOrderByDraftRevisionDesc(planId)
              .map(CopyPolicies::impact)
              .orElse(null));
    });
  }

  /// Preview a policy application without changing the draft.
  public CopyPolicyApi.Impact preview(
      final UUID planId, final CopyPolicyApi.Selection request) {
    // Runs the same preparation as apply but writes nothing. The returned basis is the value apply
    // must send back.
    return this.prepare(planId, request).impact();
  }

  /// Apply one fresh policy preview exactly once.
  public CopyPolicyApi.Impact apply(
      final UUID planId, final CopyPolicyApi.Selection request, final String actor) {
    // An apply needs an operation ID to key its receipt and a previewed basis to compare against.
    if (request.operationId() == null || request.basis() == null || request.basis().isBlank()) {
      throw CopyPolicies.invalid("Preview the change and give an operation ID before applying it");
    }
    // The hash covers the basis and the normalised selection, so reusing an operation ID with a
    // different body raises STATUS_CONFLICT and does not replay.
    final String requestHash = requestHash(request);
    // This replay check runs before any locking, so a retried request returns the stored impact
    // without resolving again.
    final CopyPolicyApi.Impact committed = this.read.execute(
        status -> this.committed(planId, request.operationId(), actor, requestHash));
    if (committed != null) return committed;
    // Preparation calls the provisioner and the resolver, so it runs before the write transaction
    // and outside the guard lock.
    final Prepared prepared = this.prepare(planId, request);
    return this.write.execute(status -> {
      final DraftGuardEntity locked = this.guard.acquire();
      // The receipt is checked again under the lock. If two requests with one operation ID race,
      // the second one returns the first one's receipt.
      final CopyPolicyApi.Impact previous = this.committed(
          planId, request.operationId(), actor, requestHash);
      if (previous != null) return previous;
      final CopyPolicyApi.Impact impact = prepared.impact();
      // The draft changed after preparation read its revision, so the preview no longer describes
      // the draft.
      if (locked.version != impact.draftRevision()) {
        throw CopyPolicies.stale();
      }
      // If rule validation could not run, the preview counts cannot be trusted, so the apply is
      // refused.
      if (impact.groups().stream()
          .anyMatch(group -> VALIDATION_UNAVAILABLE.equals(group.code()))) {
        throw new DesignerException("PROVISIONER_UNAVAILABLE", "Rule validation is unavailable");
      }
      // The recomputed basis covers the guard basis, the selection and every row's outcome. It
      // equals the client's basis only if the client saw this same result.
      if (!impact.basis().equals(request.basis())) {
        throw CopyPolicies.stale();
      }
      // The receipt stores draftRevision + 1 as the revision after this write. For example, a
      // preview at revision 7 is stored with revision 8 and the basis for 8.
      locked.changeSequence += 1;
      this.store.select(planId, prepared.selected(), actor);
      this.sourceChanges.standingPolicySelected(planId, prepared.snapshot());
      final long nextRevision = impact.draftRevision() + 1;
      // This basis matches what state would report for the new revision, so a client can make its
      // next call without another read.
      final String nextBasis = basis(planId, prepared.snapshot(), nextRevision);
      final CopyPolicyApplication receipt = new CopyPolicyApplication(
          request.operationId(), planId, actor, requestHash, nextBasis,
          impact.applied(), impact.skipped(), impact.conflicts(),
          impact.retainedOverrides(), impact.changed(), impact.sourceRevision(), nextRevision,
          impact.groups().stream()
              .map(group -> new CopyPolicyApplication.Reason(
                  group.code(), group.label(), group.columns(), group.severity()))
              .toList());
      // The receipt is stored under the operation ID, which committed later finds with findById.
      this.applications.save(receipt);
      // The snapshot is checked again after the writes, before the stored impact is returned.
      this.snapshots.requireCurrent(prepared.snapshot());
      return CopyPolicies.impact(receipt);
    });
  }

  /**
   * Carries the fresh snapshot, the selection that will be stored, and the impact whose basis
   * apply compares against.
   */
  private record Prepared(
      SourceSnapshot snapshot,
      CopyPolicyStore.Selected selected,
      CopyPolicyApi.Impact impact) {}

  /**
   * The draft as it is now, the draft with the candidate policy, that policy, and the guard
   * version read with them.
   */
  private record ChangeDrafts(
      Draft current, Draft proposed, CopyPolicyStore.Selected selected, long revision) {}

  /**
   * Builds the draft with and without the candidate policy, resolves both, and counts per row what
   * the change would do.
   */
  private Prepared prepare(
      final UUID planId, final CopyPolicyApi.Selection request) {
    final PlanEntity plan = this.plans.get(planId);
    final SourceSnapshot snapshot = this.snapshots.fresh(plan.getSourceId());
    // Version and drafts are read in one read-only transaction, so the version recorded in the
    // impact matches both drafts.
    final ChangeDrafts drafts = this.read.execute(status -> {
      final long revision = this.guard.version();
      final CopyPolicyStore.Selected selected = this.candidate(request);
      final Draft draft =
          this.release.policyDraft(planId, snapshot.facts(), snapshot.reviewFindings());
      // If the plan has no policy of its own, the proposed draft starts from policyDraft called
      // with the extra true argument. The current draft always uses the plain call.
      final Draft own = this.store.hasOwnPolicy(planId)
          ? draft
          : this.release.policyDraft(
              planId, snapshot.facts(), snapshot.reviewFindings(), true);
      final Draft proposed = own.withPolicy(
          this.store.selection(own, selected, snapshot.reviewFindings()));
      return new ChangeDrafts(draft, proposed, selected, revision);
    });
    // The algorithm catalog is fetched outside the transaction and is used to resolve both drafts.
    final List<Algorithm> algorithms = this.provisioner.algorithms();
    final SourceFacts facts = this.release.withRecognized(snapshot, algorithms);
    // The current draft goes through resolveTreatments only. The proposed one goes through
    // evaluate, which also runs checkPolicy.
    final Resolver.Result previous =
        Resolver.resolveTreatments(facts, drafts.current(), algorithms);
    final Resolver.Result next =
        this.evaluate(plan, snapshot, drafts.proposed(), facts, algorithms);
    final List<CopyPolicyApi.Row> rows = rows(facts, drafts.proposed(), next, algorithms);
    // Collectors.toMap without a merge function throws IllegalStateException if a column ID
    // appears twice.
    final Map<UUID, Resolver.ResolvedColumn> old = previous.columns().stream()
        .collect(java.util.stream.Collectors.toMap(
            Resolver.ResolvedColumn::columnId, Function.identity()));
    long retained = 0;
    long changed = 0;
    long applied = 0;
    long conflicts = 0;
    // Example: 10 rows, of which 2 are overrides, 3 are non-overrides with a different rule (1 of
    // them with a problem), 1 is unchanged with a problem, and 4 are unchanged. The result is
    // retained 2, changed 3, conflicts 2, applied 2, skipped 6.
    for (final CopyPolicyApi.Row row : rows) {
      // Override rows keep their own rule, so they are counted as retained and never as different.
      // A problem on one still counts as a conflict.
      final boolean override = OVERRIDES.contains(row.origin());
      final Resolver.ResolvedColumn before = old.get(row.columnId());
      final boolean different =
          !override && !Objects.equals(before == null ? null : before.spec(), row.rule());
      if (override) retained += 1;
      if (different) changed += 1;
      // A row with a problem is a conflict and is not applied, even if it was already counted as
      // changed.
      if (row.problemCode() != null) {
        conflicts += 1;
        continue;
      }
      if (different) {
        applied += 1;
      }
    }
    // Hashing the guard basis, the selection and the row fingerprint means a later recompute
    // matches only if the draft version, the request and the resolution are all unchanged.
    final String basis = CanonicalJson.sha256(List.of(
        basis(planId, snapshot, drafts.revision()),
        selectionKey(request),
        fingerprint(rows, next.problems())));
    // skipped is every row that is neither applied nor a conflict, including override rows.
    return new Prepared(
        snapshot,
        drafts.selected(),
        new CopyPolicyApi.Impact(
            planId,
            basis,
            applied,
            rows.size() - applied - conflicts,
            conflicts,
            retained,
            changed,
            groups(rows, next, facts),
            facts.revision(),
            drafts.revision()));
  }

  /**
   * A draft together with the guard version read in the same transaction.
   */
  private record DraftRevision(Draft draft, long revision) {}

  /**
   * Reads the plan's policy draft and the guard version together, so a basis built from the
   * revision describes that draft.
   */
  private DraftRevision readDraft(final UUID planId, final SourceSnapshot snapshot) {
    return this.read.execute(status -> {
      final long revision = this.guard.version();
      return new DraftRevision(this.release.policyDraft(
          planId, snapshot.facts(), snapshot.reviewFindings()), revision);
    });
  }

  /// One case-insensitive column search and filter.
  /// @param semanticTypeId target type for its whole ancestor chain, or null
  /// @param group KEEP, SHUFFLE, SYNTHETIC, ENCRYPTED, HASHED, CLEARED, DERIVED,
  ///     BLOCKED, a stable problem code, BLOCKERS or EXCEPTIONS; null returns all rows
  public record Filter(
      UUID columnId,
      UUID semanticTypeId,
      String group,
      String search,
      int offset,
      int limit) {}

  /// Return the filtered columns under the latest source and draft revisions.
  public CopyPolicyApi.Outcomes outcomes(final UUID planId, final Filter filter) {
    final PlanEntity plan = this.plans.get(planId);
    final SourceSnapshot snapshot = this.snapshots.browse(plan.getSourceId());
    this.snapshots.awaitChanges(snapshot);
    final DraftRevision input = this.readDraft(planId, snapshot);
    final Draft draft = input.draft();
    final long revision = input.revision();
    final List<Algorithm> algorithms = this.provisioner.algorithms();
    final SourceFacts facts = this.release.withRecognized(snapshot, algorithms);
    final Resolver.Result result = this.evaluate(plan, snapshot, draft, facts, algorithms);
    final List<CopyPolicyApi.Row> rows = rows(facts, draft, result, algorithms);
    // The search text is trimmed and lower-cased with Locale.ROOT. A null or blank search matches
    // every row.
    final String search = filter.search() == null
        ? ""
        : filter.search().strip().toLowerCase(Locale.ROOT);
    // A type filter matches rows whose semantic type is the target or any descendant of it. The
    // search looks in "table.column typeName".
    final List<CopyPolicyApi.Row> matching = rows.stream()
        .filter(row -> filter.columnId() == null || filter.columnId().equals(row.columnId()))
        .filter(row -> filter.semanticTypeId() == null
            || inherits(draft, row.semanticTypeId(), filter.semanticTypeId()))
        .filter(row -> inGroup(draft, row, filter.group()))
        .filter(row -> search.isBlank() || (row.table() + "." + row.column() + " "
            + Objects.toString(row.typeName(), "")).toLowerCase(Locale.ROOT).contains(search))
        .toList();
    // Counts the matching rows that a rule on the filtered type would reach. Column rules and
    // non-overridable rows are left out. Rows governed by a type rule on a strict descendant of
    // the filtered type T are also left out, because that rule is more specific. Example: a rule
    // on T or on T's parent counts, but a rule on a child of T does not.
    final long affected = matching.stream()
        .filter(row -> row.overridable()
            && !"COLUMN_RULE".equals(row.origin())
            && (filter.semanticTypeId() == null
                || !"PLAN_TYPE_RULE".equals(row.origin())
                || !inherits(draft, row.ruleTargetId(), filter.semanticTypeId())
                || filter.semanticTypeId().equals(row.ruleTargetId())))
        .count();
    // Totals are taken over all rows in the copy. The last summary number counts source columns
    // whose tables the copy does not reach. Paging with offset and limit applies only to the
    // returned list, not to matching.size().
    return new CopyPolicyApi.Outcomes(
        planId,
        basis(planId, snapshot, revision),
        new CopyPolicyApi.Summary(
            rows.size(),
            rows.stream().filter(row -> row.problemCode() != null).count(),
            groups(rows, result, facts),
            facts.columns().size() - rows.size()),
        matching.stream().skip(filter.offset()).limit(filter.limit()).toList(),
        matching.size(),
        affected,
        facts.revision(),
        revision);
  }

  /**
   * Decides whether a row belongs to a named filter group. A null group matches every row.
   */
  private static boolean inGroup(
      final Draft draft, final CopyPolicyApi.Row row, final String group) {
    if (group == null) return true;
    return switch (group) {
      case "BLOCKERS" -> row.problemCode() != null;
      // && binds tighter than ||. A row is an exception if it has an override origin, or if the
      // MASK_ALL preset is chosen and the row still keeps or shuffles original values.
      case "EXCEPTIONS" -> OVERRIDES.contains(row.origin())
          || draft.copyPolicy() != null
          && draft.copyPolicy().settings().preset() == ColumnPolicy.Preset.MASK_ALL
          && ("KEEP".equals(row.treatment()) || "SHUFFLE".equals(row.treatment()));
      // Any other name is compared to both the treatment label and the problem code, so one filter
      // serves both kinds of group.
      default -> group.equals(row.treatment()) || group.equals(row.problemCode());
    };
  }

  /// Set or clear one rule for a column or a semantic type.
  public CopyPolicyApi.Outcomes edit(
      final UUID planId,
      final CopyPolicyApi.Scope scope,
      final UUID targetId,
      final RuleSpec spec,
      final String basis,
      final String actor) {
    // A null spec clears the rule. Otherwise fittedEdit normalises and validates the spec, and
    // checks the basis, before any write starts.
    final PlanEntity plan = this.plans.get(planId);
    final SourceSnapshot snapshot = this.snapshots.fresh(plan.getSourceId());
    final RuleSpec requested =
        spec == null ? null : this.fittedEdit(plan, snapshot, scope, targetId, spec, basis);
    this.write.executeWithoutResult(status -> {
      // fittedEdit checked the basis without a lock. requireBasis checks it again while holding
      // the guard, so a concurrent write in between makes the edit stale.
      requireBasis(planId, basis, snapshot);
      // Clearing deletes the plan's matching rule if there is one. Clearing a rule that does not
      // exist changes nothing and does not fail.
      if (requested == null) {
        this.rules.findForPlan(planId, scope.kind(), targetId)
            .ifPresent(rule -> this.shared.deleteRule(rule.getId()));
        return;
      }
      // The version is stored as a decimal string, taken from the normalised spec.
      this.shared.putRule(
          planId,
          scope.kind(),
          targetId,
          requested.code(),
          Integer.toString(requested.version()),
          requested.parameters(),
          requested.consistencyKey(),
          null,
          actor);
      this.snapshots.requireCurrent(snapshot);
    });
    // Returns the first 50 outcome rows narrowed to the edited column, or to columns of the edited
    // type and its descendants.
    return this.outcomes(
        planId,
        new Filter(
            scope == CopyPolicyApi.Scope.COLUMN ? targetId : null,
            scope == CopyPolicyApi.Scope.TYPE ? targetId : null,
            null,
            null,
            0,
            50));
  }


  /**
   * The snapshot, the normalised rule (null for RESET), each column's explicit rule before the
   * edit (kept so undo can restore it), and the preview result.
   */
  private record BulkPreparation(SourceSnapshot snapshot, RuleSpec rule,
      Map<UUID, RuleSpec> before, CopyPolicyApi.BulkResult result) {}

  /**
   * Preview and apply share prepareBulk. The preview basis also covers each row's outcome.
   */
  public CopyPolicyApi.BulkResult previewBulk(UUID plan, CopyPolicyApi.BulkEdit request) {
    return prepareBulk(plan, request).result();
  }

  public CopyPolicyApi.BulkResult applyBulk(
      UUID plan, CopyPolicyApi.BulkEdit request, String actor) {
    // Without a previewed basis and an operation ID, the apply cannot be checked or replayed.
    if (request.operationId() == null || request.basis() == null || request.basis().isBlank())
      throw invalid("Preview the bulk edit and include an operation ID");
    // Receipts are tied to a hash of the token issuer and the actor, so another identity cannot
    // replay, read or undo them.
    String caller = callerHash(actor);
    String hash = CanonicalJson.sha256(List.of(request.basis(), bulkKey(request)));
    CopyPolicyApi.BulkResult committed = read.execute(
        status -> replayBulk(plan, request.operationId(), caller, hash));
    if (committed != null) return committed;
    BulkPreparation prepared = prepareBulk(plan, request);
    return write.execute(status -> {
      DraftGuardEntity locked = guard.acquire();
      CopyPolicyApi.BulkResult previous = replayBulk(plan, request.operationId(), caller, hash);
      if (previous != null) return previous;
      CopyPolicyApi.BulkResult preview = prepared.result();
      // Both the guard version and the reviewed basis must still match what the client previewed.
      if (locked.version != preview.draftRevision() || !preview.basis().equals(request.basis()))
        throw stale();
      snapshots.requireCurrent(prepared.snapshot());
      // Only APPLIED rows are written, all with the same rule. On RESET the rule is null, so each
      // applied column maps to null.
      var edits = new LinkedHashMap<UUID, RuleSpec>();
      for (var row : preview.rows())
        if (row.status() == CopyPolicyApi.BulkStatus.APPLIED)
          edits.put(row.columnId(), prepared.rule());
      shared.editCopyColumns(plan, edits, actor);
      // The revision moves only when something was written. For example, version 12 with 3 applied
      // rows is stored as 13; with none applied it stays 12.
      long revision = locked.version;
      if (!edits.isEmpty()) {
        locked.changeSequence++;
        revision++;
      }
      String current = basis(plan, prepared.snapshot(), revision);
      // Each item keeps the column's earlier explicit rule only if it was edited (null if it had
      // none). undoBulk writes these values back.
      bulkReceipts.save(new CopyBulkReceipt(request.operationId(), plan, caller, hash, current,
          preview.sourceRevision(), revision, preview.rows().stream()
              .map(row -> CopyBulkReceipt.Item.of(row.columnId(), row.status().name(),
                  row.code(), row.message(),
                  edits.containsKey(row.columnId()) ? prepared.before().get(row.columnId()) : null))
              .toList()));
      snapshots.requireCurrent(prepared.snapshot());
      return bulkResult(plan, current, preview.sourceRevision(), revision,
          preview.rows(), false);
    });
  }

  /**
   * Reads a stored bulk result with its undo state. A receipt belonging to another plan or caller
   * reports NOT_FOUND.
   */
  public CopyPolicyApi.BulkResult bulkResult(UUID plan, UUID operation, String actor) {
    return read.execute(status -> bulkResult(bulkReceipt(plan, operation, callerHash(actor)), true));
  }

  /**
   * Writes back the explicit rules that a bulk apply replaced. Undoing twice returns the stored
   * undo result.
   */
  public CopyPolicyApi.BulkResult undoBulk(UUID plan, UUID operation, String actor) {
    String caller = callerHash(actor);
    CopyPolicyApi.BulkResult prior = read.execute(status -> {
      CopyBulkReceipt receipt = bulkReceipt(plan, operation, caller);
      return receipt.isUndone() ? bulkResult(receipt, true) : null;
    });
    if (prior != null) return prior;
    SourceSnapshot snapshot = snapshots.fresh(plans.get(plan).getSourceId());
    return write.execute(status -> {
      DraftGuardEntity locked = guard.acquire();
      CopyBulkReceipt receipt = bulkReceipt(plan, operation, caller);
      if (receipt.isUndone()) return bulkResult(receipt, true);
      // The receipt's basis is the one recorded right after the apply. Undo is therefore allowed
      // only while no draft or source change has happened since.
      if (!receipt.getBasis().equals(basis(plan, snapshot, locked.version)))
        throw stale();
      snapshots.requireCurrent(snapshot);
      var edits = new LinkedHashMap<UUID, RuleSpec>();
      // Only applied columns are restored. Each one gets its earlier explicit rule, or null if it
      // had none.
      for (var row : receipt.getItems())
        if (CopyPolicyApi.BulkStatus.APPLIED.name().equals(row.status()))
          edits.put(row.columnId(), row.previous());
      shared.editCopyColumns(plan, edits, actor);
      long revision = locked.version;
      if (!edits.isEmpty()) {
        locked.changeSequence++;
        revision++;
      }
      // The receipt records its own undo basis and revision, so later reads with includeUndo
      // report the undone state.
      receipt.undone(basis(plan, snapshot, revision), revision);
      snapshots.requireCurrent(snapshot);
      return bulkResult(receipt, true);
    });
  }

  /**
   * A receipt for a different plan or caller is reported as NOT_FOUND, the same as a missing one.
   */
  private CopyBulkReceipt bulkReceipt(UUID plan, UUID operation, String caller) {
    return bulkReceipts.findById(operation)
        .filter(row -> row.belongsTo(plan, caller))
        .orElseThrow(() -> new DesignerException("NOT_FOUND", "Bulk edit result not found"));
  }

  /**
   * Checks the request, then decides per column whether the edit applies, is skipped or conflicts,
   * all against one draft revision.
   */
  private BulkPreparation prepareBulk(UUID planId, CopyPolicyApi.BulkEdit request) {
    var ids = new LinkedHashSet<>(request.columnIds());
    // A LinkedHashSet keeps request order. If it is smaller than the list, some column ID was
    // given twice.
    if (ids.size() != request.columnIds().size())
      throw invalid("Select each column once");
    boolean reset = request.action() == CopyPolicyApi.BulkAction.RESET;
    // RESET must come without a rule, and any other action must come with one.
    if (reset != (request.rule() == null))
      throw invalid("Supply a rule only when setting treatments");
    RuleSpec intent = reset ? null : normalizeRule(request.rule());
    PlanEntity plan = plans.get(planId);
    SourceSnapshot snapshot = snapshots.fresh(plan.getSourceId());
    DraftRevision input = readDraft(planId, snapshot);
    Draft draft = input.draft();
    if (draft.copyPolicy() == null)
      throw new DesignerException("NOT_READY", "Choose a copy policy before editing its rules");
    var algorithms = provisioner.algorithms();
    if (!reset) requireAlgorithm(intent, algorithms);
    SourceFacts facts = release.withRecognized(snapshot, algorithms);
    Resolver.Result existing = Resolver.resolve(facts, draft, algorithms);
    // The plan's current explicit column rules, keyed by column. These become the before values
    // that undo restores.
    Map<UUID, RuleSpec> explicit = draft.rules().stream()
        .filter(rule -> isCopyColumnRule(planId, rule))
        .collect(java.util.stream.Collectors.toMap(Draft.Rule::targetId, Draft.Rule::spec));
    Set<UUID> constrained = constrainedColumns(facts, draft);
    var decisions = new LinkedHashMap<UUID, CopyPolicyApi.BulkRow>();
    var eligible = new LinkedHashSet<UUID>();
    // Checks run in order and the first match wins. For example, a constrained column with an
    // explicit rule being reset is reported as REVIEW_INDIVIDUALLY, not INHERITED.
    for (UUID id : ids) {
      SourceFacts.Column column = snapshot.columnsById().get(id);
      if (column == null || !existing.walk().reaches(column.tableId())) {
        decisions.put(id, bulkConflict(id, "OUTSIDE_COPY", "Choose a column in this copy"));
      } else if (reset && !explicit.containsKey(id)) {
        decisions.put(id, bulkSkipped(id, "INHERITED", "This column already uses its inherited rule"));
      } else if (column.computed() || constrained.contains(id)) {
        decisions.put(id, bulkConflict(id, "REVIEW_INDIVIDUALLY",
            "Review this key, derived column or shared constraint individually"));
      } else if (!reset && intent.equals(explicit.get(id))) {
        decisions.put(id, bulkSkipped(id, "UNCHANGED", "This column already has this explicit rule"));
      } else eligible.add(id);
    }
    // checkBulk puts exactly one decision for every eligible column. Together with the loop above,
    // every requested ID gets a decision.
    if (!eligible.isEmpty())
      checkBulk(planId, snapshot, draft, facts, algorithms, existing,
          eligible, intent, decisions);
    var rows = ids.stream().map(decisions::get).toList();
    // The reviewed basis includes each row's status, code and message. A changed outcome therefore
    // makes an earlier preview stale for apply.
    String reviewed = CanonicalJson.sha256(List.of(basis(planId, snapshot, input.revision()),
        bulkKey(request), rows.stream()
            .map(row -> Arrays.asList(row.columnId().toString(), row.status().name(),
                row.code(), row.message()))
            .toList()));
    return new BulkPreparation(snapshot, intent, explicit, bulkResult(planId, reviewed,
        facts.revision(), input.revision(), rows, false));
  }

  /**
   * Resolves the draft with the eligible columns' explicit rules replaced, then turns new blocking
   * problems and run-check refusals into conflicts.
   */
  private void checkBulk(UUID plan, SourceSnapshot snapshot, Draft draft, SourceFacts facts,
      List<Algorithm> algorithms, Resolver.Result existing, Set<UUID> eligible, RuleSpec intent,
      Map<UUID, CopyPolicyApi.BulkRow> outcomes) {
    // Replace the explicit rules of the eligible columns with the requested one, if any.
    ArrayList<Draft.Rule> edited = draft.rules().stream()
        .filter(rule -> !isCopyColumnRule(plan, rule) || !eligible.contains(rule.targetId()))
        .collect(Collectors.toCollection(ArrayList::new));
    // For RESET, the eligible columns only lose their explicit rules, so they fall back to the
    // rule they inherit.
    if (intent != null)
      for (UUID id : eligible) edited.add(new Draft.Rule(plan, "COLUMN", id, intent));
    Resolver.Result result = Resolver.resolve(facts, draft.withRules(edited), algorithms);
    // Problems that existed before the edit are keyed by code and object, so they are not blamed
    // on it.
    Set<String> previous = existing.problems().stream()
        .map(CopyPolicies::problemKey).collect(Collectors.toSet());
    for (Resolver.Problem problem : result.problems()) {
      if (!"BLOCKING".equals(problem.severity())) continue;
      UUID id = problem.objectId();
      // putIfAbsent keeps the first blocking problem reported for a column.
      if (eligible.contains(id)) {
        outcomes.putIfAbsent(id, bulkConflict(id, problem.code(), problem.message()));
      } else if (!previous.contains(problemKey(problem))) {
        // A new blocking problem elsewhere stops every eligible column.
        for (UUID column : eligible)
          outcomes.putIfAbsent(column, bulkConflict(column, problem.code(), problem.message()));
      }
    }
    // Only eligible columns still without a decision reach the run check.
    Map<UUID, RuleSpec> effective = result.columns().stream()
        .filter(row -> eligible.contains(row.columnId()) && !outcomes.containsKey(row.columnId()))
        .collect(Collectors.toMap(Resolver.ResolvedColumn::columnId, Resolver.ResolvedColumn::spec));
    RunRuleCheck.Result binding = runRules.check(snapshot, effective, algorithms);
    // If the validator cannot be reached, the whole preview fails instead of marking columns as
    // applied.
    if (binding.serviceUnavailable())
      throw new DesignerException("PROVISIONER_UNAVAILABLE", "Rule validation is unavailable");
    for (UUID id : eligible) {
      if (outcomes.containsKey(id)) continue;
      RuleCheck.Problem problem = binding.problems().get(id);
      if (problem != null) {
        outcomes.put(id, bulkConflict(id, problem.code(), problem.message()));
      } else if (!effective.containsKey(id)) {
        outcomes.put(id, bulkConflict(id, "RULE_NOT_RESOLVED", "Choose a valid treatment for this column"));
      } else {
        outcomes.put(id, new CopyPolicyApi.BulkRow(id, CopyPolicyApi.BulkStatus.APPLIED, null, null));
      }
    }
  }

  /**
   * Collects columns in source or manual keys, both sides of every source or manual link pair, and
   * columns whose entry in facts.checked() is above 1. Bulk edits send these to individual review.
   */
  private static Set<UUID> constrainedColumns(SourceFacts facts, Draft draft) {
    var constrained = new HashSet<UUID>();
    Stream.concat(facts.keys().stream(), draft.manualKeys().stream())
        .forEach(key -> constrained.addAll(key.columnIds()));
    Stream.concat(facts.links().stream(), draft.manualLinks().stream())
        .flatMap(link -> link.pairs().stream())
        .forEach(pair -> {
          constrained.add(pair.childColumnId());
          constrained.add(pair.parentColumnId());
        });
    facts.checked().forEach((id, columns) -> {
      if (columns > 1) constrained.add(id);
    });
    return constrained;
  }

  /**
   * Only this plan's own column rules that are not marked sourceColumn can be replaced or reset in
   * bulk.
   */
  private static boolean isCopyColumnRule(UUID plan, Draft.Rule rule) {
    return !rule.sourceColumn() && plan.equals(rule.planId())
        && "COLUMN".equals(rule.targetKind());
  }

  private static CopyPolicyApi.BulkRow bulkConflict(
      UUID column, String code, String message) {
    return new CopyPolicyApi.BulkRow(column, CopyPolicyApi.BulkStatus.CONFLICT, code, message);
  }

  private static CopyPolicyApi.BulkRow bulkSkipped(
      UUID column, String code, String message) {
    return new CopyPolicyApi.BulkRow(column, CopyPolicyApi.BulkStatus.SKIPPED, code, message);
  }

  /**
   * The rule is normalised first, so codes or keys that differ only in surrounding whitespace hash
   * the same. Column order is part of the key.
   */
  private static String bulkKey(CopyPolicyApi.BulkEdit request) {
    RuleSpec rule = request.rule() == null ? null : normalizeRule(request.rule());
    return CanonicalJson.sha256(Arrays.asList(request.action().name(),
        request.columnIds().stream().map(UUID::toString).toList(),
        rule == null ? null : Arrays.asList(rule.code(), rule.version(),
            rule.parameters(), rule.consistencyKey())));
  }

  private static String callerHash(String actor) {
    return CanonicalJson.sha256(Arrays.asList(Roles.issuer(), actor));
  }

  /**
   * Returns null when no receipt exists. A receipt under the same ID but for another plan, caller
   * or body raises STATUS_CONFLICT.
   */
  private CopyPolicyApi.BulkResult replayBulk(UUID plan, UUID operation, String caller, String hash) {
    CopyBulkReceipt row = bulkReceipts.findById(operation).orElse(null);
    if (row == null) return null;
    if (row.belongsTo(plan, caller) && row.matches(hash)) return bulkResult(row, false);
    throw new DesignerException("STATUS_CONFLICT", "This operation ID belongs to a different request");
  }

  /**
   * With includeUndo, an undone receipt reports its undo basis and revision instead of the apply
   * ones.
   */
  private static CopyPolicyApi.BulkResult bulkResult(
      CopyBulkReceipt row, boolean includeUndo) {
    boolean undone = includeUndo && row.isUndone();
    return bulkResult(row.getPlanId(), undone ? row.getUndoBasis() : row.getBasis(),
        row.getSourceRevision(), undone ? row.getUndoRevision() : row.getDraftRevision(),
        row.getItems().stream()
            .map(item -> new CopyPolicyApi.BulkRow(item.columnId(),
                CopyPolicyApi.BulkStatus.valueOf(item.status()), item.code(), item.message()))
            .toList(), undone);
  }

  /**
   * skipped is derived as total minus applied minus conflicts.
   */
  private static CopyPolicyApi.BulkResult bulkResult(UUID plan, String basis,
      long sourceRevision, long draftRevision, java.util.List<CopyPolicyApi.BulkRow> rows,
      boolean undone) {
    long applied = rows.stream()
        .filter(row -> row.status() == CopyPolicyApi.BulkStatus.APPLIED).count();
    long conflicts = rows.stream()
        .filter(row -> row.status() == CopyPolicyApi.BulkStatus.CONFLICT).count();
    return new CopyPolicyApi.BulkResult(plan, basis, sourceRevision, draftRevision,
        applied, rows.size() - applied - conflicts, conflicts, rows, undone);
  }

  /**
   * Checks a single-target edit against the draft and returns the normalised rule. It throws on a
   * stale basis, a missing policy, an unknown algorithm, a target outside the copy, or a new
   * blocking problem.
   */
  private RuleSpec fittedEdit(
      final PlanEntity plan,
      final SourceSnapshot snapshot,
      final CopyPolicyApi.Scope scope,
      final UUID targetId,
      final RuleSpec spec,
      final String basis) {
    final RuleSpec intent = normalizeRule(spec);
    final UUID planId = plan.getId();
    final DraftRevision input = this.readDraft(planId, snapshot);
    // This check has no lock. edit repeats it under the guard lock inside requireBasis.
    if (!basis.equals(basis(planId, snapshot, input.revision()))) {
      throw CopyPolicies.stale();
    }
    final Draft draft = input.draft();
    if (draft.copyPolicy() == null) {
      throw new DesignerException("NOT_READY", "Choose a copy policy before editing its rules");
    }
    final List<Algorithm> algorithms = this.provisioner.algorithms();
    requireAlgorithm(intent, algorithms);
    final SourceFacts facts = this.release.withRecognized(snapshot, algorithms);
    final Resolver.Result existing = Resolver.resolve(facts, draft, algorithms);
    if (scope == CopyPolicyApi.Scope.COLUMN) {
      final SourceFacts.Column column = snapshot.columnsById().get(targetId);
      if (column == null) throw new DesignerException("NOT_FOUND", "Column not found in this source");
      // A column in a table the copy does not reach, or a computed column, cannot take its own
      // treatment.
      if (!existing.walk().reaches(column.tableId()) || column.computed()) {
        throw CopyPolicies.invalid("This copy cannot set a treatment for the selected column");
      }
    }
    // Removes any existing rule of this plan for the same kind and target. Source-column rules and
    // rules of other plans are kept.
    final ArrayList<Draft.Rule> edited = draft.rules().stream()
        .filter(r -> r.sourceColumn()
            || !planId.equals(r.planId())
            || !scope.kind().equals(r.targetKind())
            || !targetId.equals(r.targetId()))
        .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
    edited.addFirst(new Draft.Rule(planId, scope.kind(), targetId, intent));
    final Resolver.Result resolved =
        Resolver.resolve(facts, draft.withRules(edited), algorithms);
    // The affected columns are the target column itself, or, for a type, every column now resolved
    // from that type's plan rule.
    final Map<UUID, RuleSpec> effective = resolved.columns().stream()
        .filter(c -> scope == CopyPolicyApi.Scope.COLUMN
            ? targetId.equals(c.columnId())
            : "PLAN_TYPE_RULE".equals(c.source()) && targetId.equals(c.sourceId()))
        .collect(java.util.stream.Collectors.toMap(
            Resolver.ResolvedColumn::columnId, Resolver.ResolvedColumn::spec));
    final Set<String> prior = existing.problems().stream()
        .map(CopyPolicies::problemKey).collect(java.util.stream.Collectors.toSet());
    for (final Resolver.Problem problem : resolved.problems()) {
      // The edit is refused on any blocking problem on an affected column, and on any blocking
      // problem anywhere that was not there before.
      if ("BLOCKING".equals(problem.severity())
          && (effective.containsKey(problem.objectId()) || !prior.contains(problemKey(problem)))) {
        throw new DesignerException(problem.code(), problem.message());
      }
    }
    final Map<UUID, RuleCheck.Problem> refusals = this.runRules.problems(snapshot, effective);
    if (!refusals.isEmpty()) {
      final RuleCheck.Problem problem =
          refusals.entrySet().stream().min(Map.Entry.comparingByKey()).orElseThrow().getValue();
      throw new DesignerException(problem.code(), problem.message());
    }
    return intent;
  }

  /**
   * Trims the code and key and checks their lengths and the version range (1 to 999,999,999). A
   * key that trims to empty becomes null, so "  " and null are stored the same way.
   */
  private static RuleSpec normalizeRule(final RuleSpec spec) {
    final String code = spec.code().strip();
    final String key = spec.consistencyKey() == null ? null : spec.consistencyKey().strip();
    if (code.isEmpty() || code.length() > 100 || spec.version() < 1 || spec.version() > 999_999_999
        || key != null && key.length() > 100) {
      throw CopyPolicies.invalid("Give a valid algorithm code, version and masking key");
    }
    try {
      // Both calls only validate, and their results are discarded. Either rejecting a parameter
      // value is reported as one invalid-request error.
      StoredValues.Parameters.of(spec.parameters());
      CanonicalJson.text(spec.parameters());
    } catch (final IllegalArgumentException | ClassCastException e) {
      throw CopyPolicies.invalid("Parameters must be strings, integers or booleans");
    }
    return new RuleSpec(code, spec.version(), spec.parameters(), key == null || key.isEmpty() ? null : key);
  }

  private static void requireAlgorithm(final RuleSpec rule, final List<Algorithm> algorithms) {
    // The keep rule is always accepted. Any other rule must match a catalog entry on both code and
    // version.
    if (!RuleSpec.keep().equals(rule) && algorithms.stream().noneMatch(
        a -> rule.code().equals(a.code()) && a.version() == rule.version())) {
      throw new DesignerException("UNKNOWN_ALGORITHM", "Select a treatment from the rule catalog");
    }
  }

  /**
   * For example, code BAD on object X gives "BAD:X". A null object gives "BAD:null".
   */
  private static String problemKey(final Resolver.Problem problem) {
    return problem.code() + ":" + problem.objectId();
  }

  /// List the reusable policy versions.
  public List<CopyPolicyApi.Template> templates() {
    return this.read.execute(
        status -> this.store.templates().stream().map(CopyPolicies::template).toList());
  }

  /// Save the currently selected copy policy as a reusable policy version.
  public CopyPolicyApi.Template saveTemplate(
      final UUID planId, final CopyPolicyApi.SaveTemplate request, final String actor) {
    // Saving a template counts as a draft change. It bumps changeSequence, so the client's current
    // basis becomes stale afterwards.
    final PlanEntity plan = this.plans.get(planId);
    final SourceSnapshot snapshot = this.snapshots.fresh(plan.getSourceId());
    return this.write.execute(status -> {
      final DraftGuardEntity locked = this.requireBasis(planId, request.basis(), snapshot);
      final CopyPolicyStore.Selected selected = this.store
          .selected(planId, plan.getSourceId())
          .orElseThrow(() -> CopyPolicies.invalid("Select a copy policy before saving a template"));
      locked.changeSequence += 1;
      return CopyPolicies.template(
          this.store.saveTemplate(planId, selected, request.name().strip(), actor));
    });
  }

  /**
   * Acquires the guard, compares the basis under that lock, and checks the snapshot. The locked
   * entity is returned so the caller can bump changeSequence.
   */
  private DraftGuardEntity requireBasis(
      final UUID planId, final String basis, final SourceSnapshot snapshot) {
    final DraftGuardEntity locked = this.guard.acquire();
    if (!basis(planId, snapshot, locked.version).equals(basis)) {
      throw CopyPolicies.stale();
    }
    this.snapshots.requireCurrent(snapshot);
    return locked;
  }

  private CopyPolicyStore.Selected candidate(final CopyPolicyApi.Selection request) {
    // A request must name at least a preset or a template.
    if (request.templateId() == null && request.preset() == null) {
      throw CopyPolicies.invalid("Choose a policy preset or reusable policy version");
    }
    try {
      // Without a template, standing settings are built from the request's own preset, choices,
      // misfit and keepTextKeys.
      if (request.templateId() == null) {
        return new CopyPolicyStore.Selected(ColumnPolicy.Settings.standing(
            request.preset(), request.choices(), request.misfit(),
            request.keepTextKeys()), null, false);
      }
      final CopyPolicyEntity template = this.store.template(request.templateId());
      final ColumnPolicy.Settings base = template.settings();
      if (request.preset() != null && request.preset() != base.preset()) {
        throw CopyPolicies.invalid("The preset must match the selected policy version");
      }
      // Request choices replace the template's choice for the same kind, and the template's other
      // kinds are kept. Misfit and keepTextKeys fall back to the template when null.
      final EnumMap<ColumnPolicy.Kind, ColumnPolicy.Choice> choices =
          new EnumMap<>(base.choices());
      if (request.choices() != null) choices.putAll(request.choices());
      return new CopyPolicyStore.Selected(new ColumnPolicy.Settings(
          base.preset(), choices,
          request.misfit() == null ? base.misfit() : request.misfit(),
          request.keepTextKeys() == null ? base.keepTextKeys() : request.keepTextKeys()),
          template.getId(), false);
    } catch (final IllegalArgumentException e) {
      throw CopyPolicies.invalid(e.getMessage());
    }
  }

  /**
   * Resolves the draft, then passes that result through release.checkPolicy for the plan-level
   * policy checks.
   */
  private Resolver.Result evaluate(
      final PlanEntity plan,
      final SourceSnapshot snapshot,
      final Draft draft,
      final SourceFacts facts,
      final List<Algorithm> algorithms) {
    return this.release.checkPolicy(
        plan, snapshot, draft, algorithms, Resolver.resolve(facts, draft, algorithms));
  }

  /**
   * Builds one display row per column in a table the copy reaches, sorted by table path and then
   * column name.
   */
  private static List<CopyPolicyApi.Row> rows(
      final SourceFacts facts,
      final Draft draft,
      final Resolver.Result result,
      final List<Algorithm> algorithms) {
    // Catalog keys look like "CODE#version". If two entries share a key, the first one is kept.
    final Map<String, Algorithm> catalog = algorithms.stream().collect(
        java.util.stream.Collectors.toMap(
            a -> a.code() + "#" + a.version(), Function.identity(), (a, b) -> a));
    final Map<UUID, String> tables = facts.tables().stream()
        .collect(java.util.stream.Collectors.toMap(SourceFacts.Table::id, SourceFacts.Table::path));
    final Map<UUID, Resolver.ResolvedColumn> resolved = result.columns().stream()
        .collect(java.util.stream.Collectors.toMap(
            Resolver.ResolvedColumn::columnId, Function.identity()));
    // Only the first blocking problem per object is kept for the row.
    final Map<UUID, Resolver.Problem> problems = result.problems().stream()
        .filter(p -> "BLOCKING".equals(p.severity()) && p.objectId() != null)
        .collect(java.util.stream.Collectors.toMap(
            Resolver.Problem::objectId, Function.identity(), (first, next) -> first));
    final Map<UUID, RuleSpec> explicit = draft.rules().stream()
        .filter(rule -> draft.planId().equals(rule.planId())
            && "COLUMN".equals(rule.targetKind())
            && !rule.sourceColumn())
        .collect(java.util.stream.Collectors.toMap(
            Draft.Rule::targetId, Draft.Rule::spec, (first, next) -> first));
    return facts.columns().stream()
        .filter(column -> result.walk().reaches(column.tableId()))
        .map(column -> {
          final UUID id = column.id();
          final Resolver.ResolvedColumn rule = resolved.get(id);
          final Resolver.Problem problem = problems.get(id);
          final UUID type = draft.copyPolicy() == null ? null : draft.copyPolicy().typeOf(draft, id);
          final Draft.Type semantic = type == null ? null : draft.types().get(type);
          RuleSpec spec = rule == null ? null : rule.spec();
          String origin = rule == null ? "POLICY" : rule.source();
          // An explicit column rule takes priority in the row: its spec is shown, its origin is
          // COLUMN_RULE, and the rule source is the column itself.
          if (explicit.containsKey(id)) {
            spec = explicit.get(id);
            origin = "COLUMN_RULE";
          }
          // A row is overridable if it has an explicit rule, or if it is not computed and does not
          // follow its key.
          return new CopyPolicyApi.Row(id, column.tableId(), tables.get(column.tableId()),
              column.name(), type,
              semantic == null ? null : semantic.code(), semantic == null ? null : semantic.name(),
              column.nativeType(), spec,
              origin, explicit.containsKey(id)
                  ? id
                  : rule == null ? null : rule.sourceId(), treatment(rule, column, catalog),
              problem == null ? null : problem.code(),
              problem == null ? null : problem.message(),
              explicit.containsKey(id)
                  || !column.computed()
                      && (rule == null || !"FOLLOWS_KEY".equals(rule.source())));
        })
        .sorted(Comparator.comparing(CopyPolicyApi.Row::table)
            .thenComparing(CopyPolicyApi.Row::column))
        .toList();
  }

  /**
   * Checks are ordered: computed is DERIVED even if it has a rule, no rule is BLOCKED, then keep,
   * shuffle, clear and hash. Anything left is SYNTHETIC if it is CONSTANT or its catalog entry
   * generates a type, and ENCRYPTED otherwise, including codes missing from the catalog.
   */
  private static String treatment(
      final Resolver.ResolvedColumn rule,
      final SourceFacts.Column column,
      final Map<String, Algorithm> catalog) {
    if (column.computed()) return "DERIVED";
    if (rule == null) return "BLOCKED";
    final RuleSpec spec = rule.spec();
    if ("KEEP".equals(spec.code())) return "KEEP";
    if (ColumnPolicy.retainsOriginals(spec)) return "SHUFFLE";
    if ("NULL".equals(spec.code())) return "CLEARED";
    if (spec.code().contains("HASH")) return "HASHED";
    final Algorithm algorithm = catalog.get(spec.code() + "#" + spec.version());
    return "CONSTANT".equals(spec.code())
        || algorithm != null && algorithm.generatedType() != null
        ? "SYNTHETIC"
        : "ENCRYPTED";
  }

  /**
   * Groups are kept in a TreeMap, so they come out sorted by code.
   */
  private static List<CopyPolicyApi.Group> groups(
      final List<CopyPolicyApi.Row> rows,
      final Resolver.Result result,
      final SourceFacts facts) {
    final TreeMap<String, CopyPolicyApi.Group> groups = new TreeMap<>();
    for (final CopyPolicyApi.Row row : rows) {
      addGroup(groups, row.treatment(), treatmentLabel(row.treatment()), null);
      if (row.problemCode() != null) {
        addGroup(groups, row.problemCode(), row.problemMessage(), "BLOCKING");
      }
    }
    final Set<UUID> columnIds =
        facts.columns().stream().map(SourceFacts.Column::id).collect(java.util.stream.Collectors.toSet());
    // Blocking problems not tied to any source column ID, including those with a null object, each
    // count once in their code's group.
    result.problems().stream()
        .filter(p -> "BLOCKING".equals(p.severity()) && !columnIds.contains(p.objectId()))
        .forEach(p -> addGroup(groups, p.code(), p.message(), "BLOCKING"));
    // Every row without a blocker still waits on the dry run, so the INFO group counts those rows.
    final long pending = rows.stream().filter(r -> r.problemCode() == null).count();
    if (pending > 0) {
      groups.put("RUN_CHECKS_PENDING", new CopyPolicyApi.Group(
          "RUN_CHECKS_PENDING",
          "Dry run checks selected values and target constraints", pending, "INFO"));
    }
    return List.copyOf(groups.values());
  }

  private static void addGroup(final Map<String, CopyPolicyApi.Group> groups,
      final String code, final String label, final String severity) {
    // Counting code points means a surrogate pair is never split. A label over 497 code points is
    // cut to 497 and followed by an ellipsis.
    final String summary = label.codePointCount(0, label.length()) > 497
        ? label.substring(0, label.offsetByCodePoints(0, 497)) + "…"
        : label;
    // A later row keeps the first label and adds one to the count, and its severity replaces the
    // stored one.
    groups.compute(code, (ignored, existing) -> existing == null
        ? new CopyPolicyApi.Group(code, summary, 1, severity)
        : new CopyPolicyApi.Group(code, existing.label(),
            existing.columns() + 1, severity));
  }

  /**
   * Walks up the parent chain from type. The seen set stops parent cycles, and a null type never
   * matches.
   */
  private static boolean inherits(final Draft draft, UUID type, final UUID selected) {
    final Set<UUID> seen = new HashSet<>();
    while (type != null && seen.add(type)) {
      if (type.equals(selected)) return true;
      final Draft.Type info = draft.types().get(type);
      type = info == null ? null : info.parentId();
    }
    return false;
  }

  private static String treatmentLabel(final String code) {
    return switch (code) {
      case "KEEP" -> "Original values";
      case "SHUFFLE" -> "Shuffled original values";
      case "SYNTHETIC" -> "Synthetic values";
      case "ENCRYPTED" -> "Encrypted or transformed values";
      case "HASHED" -> "Hashed values";
      case "CLEARED" -> "Cleared values";
      case "DERIVED" -> "Engine-derived values";
      // This default also covers BLOCKED rows.
      default -> "Columns without a treatment";
    };
  }

  /**
   * Rows keep the order rows() gives them. Problems are sorted by their string form, so the
   * resolver's output order does not change the hash.
   */
  private static String fingerprint(
      final List<CopyPolicyApi.Row> rows, final List<Resolver.Problem> problems) {
    return CanonicalJson.sha256(List.of(
        rows.stream()
            .map(r -> List.of(r.columnId().toString(), r.treatment(), r.origin(),
                Objects.toString(r.rule(), "")))
            .toList(),
        problems.stream()
            .map(p -> List.of(p.severity(), p.code(),
                Objects.toString(p.objectId(), "")))
            .sorted(Comparator.comparing(Object::toString))
            .toList()));
  }

  /**
   * Choices are sorted by key, and null fields become empty strings, so a null and an empty choice
   * map give the same key.
   */
  private static List<String> selectionKey(final CopyPolicyApi.Selection request) {
    final String choices = request.choices() == null
        ? ""
        : request.choices().entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(e -> e.getKey() + "=" + e.getValue())
            .collect(java.util.stream.Collectors.joining(","));
    return java.util.stream.Stream.of(
            (Object) request.preset(), request.templateId(), choices, request.misfit(),
            request.keepTextKeys())
        .map(v -> Objects.toString(v, ""))
        .toList();
  }

  /**
   * Returns null when no receipt exists, and raises STATUS_CONFLICT when the receipt belongs to
   * another plan, actor or request.
   */
  private CopyPolicyApi.Impact committed(
      final UUID planId,
      final UUID operation,
      final String actor,
      final String requestHash) {
    final CopyPolicyApplication receipt = this.applications.findById(operation).orElse(null);
    if (receipt == null) return null;
    if (!receipt.matches(planId, actor, requestHash)) {
      throw new DesignerException("STATUS_CONFLICT", "This operation ID belongs to a different request");
    }
    return impact(receipt);
  }

  private static CopyPolicyApi.Impact impact(final CopyPolicyApplication row) {
    return new CopyPolicyApi.Impact(
        row.getPlanId(),
        row.getBasis(),
        row.getApplied(),
        row.getSkipped(),
        row.getConflicts(),
        row.getRetainedOverrides(),
        row.getChanged(),
        row.getGroups().stream()
            .map(group -> new CopyPolicyApi.Group(
                group.code(), group.label(), group.columnCount(), group.severity()))
            .toList(),
        row.getSourceRevision(),
        row.getDraftRevision());
  }

  private static CopyPolicyApi.Template template(final CopyPolicyEntity row) {
    return new CopyPolicyApi.Template(
        row.getId(), row.getName(), row.getTemplateVersion(), row.settings().preset());
  }

  /**
   * Any guard version bump or new snapshot generation changes this hash. That is what makes an
   * older basis stale.
   */
  private static String basis(
      final UUID planId, final SourceSnapshot snapshot, final long revision) {
    return CanonicalJson.sha256(
        List.of(planId.toString(), snapshot.state().generation(), revision));
  }

  /**
   * The client's basis is part of the hash, so one operation ID cannot be reused against a
   * different preview.
   */
  private static String requestHash(final CopyPolicyApi.Selection request) {
    return CanonicalJson.sha256(List.of(request.basis(), selectionKey(request)));
  }

  private static DesignerException stale() {
    return new DesignerException(
        "STALE", "The copy or source changed. Preview the change again.");
  }

  private static DesignerException invalid(final String message) {
    return new DesignerException("INVALID_REQUEST", message);
  }
}
