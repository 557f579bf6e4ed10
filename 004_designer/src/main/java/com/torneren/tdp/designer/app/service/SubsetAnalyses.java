/*
 * Answers subset-step requests for a plan by loading the plan, reading source inputs from a browse
 * or fresh snapshot (optionally extended with provisioner filter counts), and asking
 * ReleaseService for the saved subset draft. analyze overlays proposed table and link changes on
 * that draft in memory and returns the analysis with a SHA-256 fingerprint. The fingerprint covers
 * the plan, catalog revision, snapshot generation, stored table and edge versions, verdicts,
 * manual links and keys, measurement ids and the changes. confirm must be given a fingerprint made
 * with no changes; it recomputes it from fresh inputs and writes each decision through PlanEditor
 * only on a match. The remaining methods run Resolver with neutral KEEP rules, suggest start
 * tables, or summarize target-row issues for an approval.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.subset.Measurements;
import com.torneren.tdp.designer.core.subset.StartTables;
import com.torneren.tdp.designer.core.subset.SubsetAnalysis;
import com.torneren.tdp.shared.json.CanonicalJson;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.json.JsonMapper;

/**
 * Analyzes and confirms the subset step.
 *
 * <p>Analysis overlays proposed changes in memory and fingerprints the inputs the conclusion
 * depends on; confirming checks that fingerprint against fresh inputs before it records
 * relationship decisions.
 */
@Service
public class SubsetAnalyses {

  /**
   * Used only to turn the change set and the fingerprint material into JSON trees in fingerprint.
   */
  private static final JsonMapper JSON = JsonMapper.builder().build();

  private final EditorRepositories.PlanQueries plans;
  private final EditorRepositories.SubsetTables tables;
  private final EditorRepositories.SubsetEdges edges;
  private final ReleaseService release;
  private final PlanEditor editor;
  private final SourceSnapshots snapshots;
  private final Clock clock;
  private final ProvisionerClient provisioner;

  public SubsetAnalyses(
      EditorRepositories.PlanQueries plans,
      EditorRepositories.SubsetTables tables,
      EditorRepositories.SubsetEdges edges,
      ReleaseService release,
      PlanEditor editor,
      SourceSnapshots snapshots,
      Clock clock,
      ProvisionerClient provisioner) {
    this.plans = plans;
    this.tables = tables;
    this.edges = edges;
    this.release = release;
    this.editor = editor;
    this.snapshots = snapshots;
    this.clock = clock;
    this.provisioner = provisioner;
  }

  /** A proposed table setting change. */
  public record TableChange(
      UUID tableId,
      boolean remove,
      String mode,
      Map<String, Object> selector,
      List<Object> rowExclusions) {}

  /** A proposed relationship decision overlay. */
  public record LinkChange(
      UUID linkId,
      boolean remove,
      String mode,
      Map<String, Object> selector,
      Map<String, Object> filter,
      Boolean forParentRows) {

    /** A link change without forParentRows. */
    public LinkChange(
        UUID linkId,
        boolean remove,
        String mode,
        Map<String, Object> selector,
        Map<String, Object> filter) {
      // A null forParentRows is read as true when overlay builds the edge setting.
      this(linkId, remove, mode, selector, filter, null);
    }
  }

  /** The proposed change set; a null row budget leaves the saved one as is. */
  public record Changes(Long rowBudget, List<TableChange> tables, List<LinkChange> links) {
    /**
     * Both lists must be non-null, since isEmpty is called on them. A change set with only a row
     * budget counts as non-empty.
     */
    boolean empty() {
      return rowBudget == null && tables.isEmpty() && links.isEmpty();
    }
  }

  /**
   * The analysis plus the fingerprint of the inputs it depends on and the saved edge versions.
   */
  public record Analyzed(
      UUID planId,
      UUID sourceId,
      long indexerRevision,
      String fingerprint,
      boolean overlay,
      boolean proposalsCounted,
      Instant analyzedAt,
      SubsetAnalysis analysis,
      // The saved draft's analysis; the same as analysis when there are no changes.
      SubsetAnalysis before,
      Map<UUID, Long> savedVersions,
      // The links the overlay changes.
      Set<UUID> changedLinks) {}

  /** One relationship decision to record, with the version it expects. */
  public record Decision(
      UUID linkId,
      String mode,
      Map<String, Object> selector,
      Map<String, Object> filter,
      Boolean forParentRows,
      String note,
      Long expectedVersion) {}

  /**
   * Analyzes the saved draft overlaid with the proposed changes. Nothing is written.
   */
  @Transactional(readOnly = true)
  public Analyzed analyze(UUID planId, Changes changes, boolean useProposals, String expected) {
    // Same as the five-argument form with no filter checks, so measurements come from the snapshot
    // alone.
    return analyze(planId, changes, useProposals, expected, List.of());
  }

  @Transactional(readOnly = true)
  public Analyzed analyze(
      UUID planId, Changes changes, boolean useProposals, String expected, List<UUID> filterChecks) {
    var plan = plan(planId);
    // Not fresh: analysis reads the browse snapshot, and confirm later reads a fresh one.
    var inputs = measuredInputs(plan.getSourceId(), filterChecks, false);
    var saved = release.subsetDraft(plan, inputs.facts());
    // overlay validates the changes and throws INVALID_REQUEST before the staleness check is
    // reached.
    var overlaid = overlay(saved, changes, inputs.facts());
    // The fingerprint includes the serialized changes and useProposals, so a caller's expected
    // value only matches a call with the same change set and flag.
    String fingerprint = fingerprint(plan, saved, inputs, changes, useProposals);
    // A null expected skips the staleness check entirely.
    if (expected != null && !expected.equals(fingerprint)) {
      throw new DesignerException("STALE", "The draft, catalog or measurements changed; analyze again");
    }
    var analysis = SubsetAnalysis.of(inputs.facts(), overlaid, inputs.measurements(), useProposals);
    // With no changes the overlaid draft is the saved draft, so the first analysis is reused
    // instead of being computed twice.
    var before =
        changes.empty()
            ? analysis
            : SubsetAnalysis.of(inputs.facts(), saved, inputs.measurements(), useProposals);
    // Versions of the stored edges are returned so a caller can pass them back as
    // Decision.expectedVersion in confirm.
    var savedVersions = new HashMap<UUID, Long>();
    edges.findByPlanId(planId).forEach(e -> savedVersions.put(e.getLinkId(), e.getVersion()));
    var changed = new HashSet<UUID>();
    // Removals count as changed links too, because every link change is added regardless of its
    // remove flag.
    changes.links().forEach(l -> changed.add(l.linkId()));
    return new Analyzed(
        planId,
        plan.getSourceId(),
        inputs.facts().revision(),
        fingerprint,
        !changes.empty(),
        useProposals,
        clock.instant(),
        analysis,
        before,
        Map.copyOf(savedVersions),
        Set.copyOf(changed));
  }

  /**
   * Records the confirmed decisions. The fingerprint of fresh inputs is compared first, and only
   * then are the decisions written, each against its own expected version.
   */
  @Transactional
  public List<Long> confirm(UUID planId, String expected, List<Decision> decisions, String actor) {
    // Same as the five-argument form with no filter checks.
    return confirm(planId, expected, decisions, actor, List.of());
  }

  @Transactional
  public List<Long> confirm(
      UUID planId, String expected, List<Decision> decisions, String actor, List<UUID> filterChecks) {
    var plan = plan(planId);
    // Fresh inputs: the fingerprint is compared against the current state, not the browse snapshot
    // analyze used.
    var inputs = measuredInputs(plan.getSourceId(), filterChecks, true);
    var saved = release.subsetDraft(plan, inputs.facts());
    // The expected fingerprint may have been computed with or without proposals.
    String conclusion = fingerprint(plan, saved, inputs, new Changes(null, List.of(), List.of()), false);
    String locked =
        fingerprint(plan, saved, inputs, new Changes(null, List.of(), List.of()), true);
    // expected must be non-null here, since equals is called on it.
    if (!expected.equals(conclusion) && !expected.equals(locked)) {
      throw new DesignerException("STALE", "The draft, catalog or measurements changed; analyze again");
    }
    // Each decision must name a distinct link this source uses.
    var used = linksInUse(inputs.facts(), saved);
    var provided = new HashSet<UUID>();
    var results = new ArrayList<DraftEntities.SubsetEdge>();
    for (var d : decisions) {
      // HashSet.add returns false on a repeat, so a second decision for the same link is rejected
      // before anything for it is written.
      if (d.linkId() == null || !provided.add(d.linkId())) {
        throw invalid("Each decision names a different link");
      }
      if (!used.contains(d.linkId())) throw invalid("A decision names a link this source does not use");
      // Each putEdge runs inside ExpectedVersion.with, paired with that decision's own expected
      // version. The resulting edges are kept in decision order.
      results.add(
          ExpectedVersion.with(
              d.expectedVersion(),
              () -> editor.putEdge(
                  planId, d.linkId(), d.mode(), d.selector(), d.filter(), d.forParentRows(), d.note(), actor,
                  inputs.source(), false)));
    }
    // Pending edge writes are flushed before the snapshot captured at the start is checked again
    // with requireCurrent.
    edges.flush();
    snapshots.requireCurrent(inputs.source());
    // The returned versions line up one-to-one with the decisions list.
    return results.stream().map(DraftEntities.VersionedDecided::getVersion).toList();
  }

  private PlanEntity plan(UUID planId) {
    // An unknown plan id fails with NOT_FOUND before any input is read.
    return plans.findById(planId).orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
  }

  /**
   * The subset content of the saved draft. Only a ready resolution calculates.
   */
  @Transactional(readOnly = true)
  public Map<String, Object> calculationContent(UUID planId) {
    var plan = plan(planId);
    var inputs = inputs(plan.getSourceId());
    var facts = inputs.facts();
    var saved = release.subsetDraft(plan, facts);
    // Every table is kept, so only subset problems can block the resolution.
    var rules =
        facts.tables().stream()
            .map(
                table ->
                    new Draft.Rule(
                        planId,
                        "TABLE",
                        table.id(),
                        new RuleSpec(
                            "KEEP", 1, Map.of(), null)))
            .toList();
    // Saved tables, edges, verdicts and manual links and keys carry over. Classifications, types
    // and open items are emptied, so only subset settings drive the resolution.
    var neutral =
        new Draft(
            saved.planId(),
            saved.sourceId(),
            saved.unknownColumnAction(),
            saved.rowBudget(),
            saved.tables(),
            saved.edges(),
            rules,
            Map.of(),
            Map.of(),
            saved.verdicts(),
            saved.manualLinks(),
            saved.manualKeys(),
            List.of());
    var resolved = Resolver.resolve(facts, neutral);
    // A missing-key sampling problem is reported with its own message, ahead of the generic
    // not-ready error.
    var sampling =
        resolved.problems().stream()
            .filter(p -> p.code().equals("SAMPLE_WITHOUT_KEY"))
            .findFirst();
    if (sampling.isPresent()) throw new DesignerException("NOT_READY", sampling.get().message());
    if (!resolved.ready()) {
      throw new DesignerException(
          "NOT_READY",
          "Decide the subset relationships and resolve its blocking issues before calculating");
    }
    return resolved.content();
  }

  /**
   * The source's inputs plus the row counts of the given filter checks. Checks the provisioner
   * cannot answer are skipped; checks of another source or catalog revision are rejected, and
   * negative or missing counts are left out.
   */
  private Inputs measuredInputs(UUID sourceId, List<UUID> filterChecks, boolean fresh) {
    var inputs = inputs(sourceId, fresh);
    // A null or empty list returns the snapshot inputs unchanged and makes no provisioner call.
    if (filterChecks == null || filterChecks.isEmpty()) return inputs;
    // One check covers three cases: 251 ids, any null id, or a repeated id all fail with the same
    // message.
    if (filterChecks.size() > 250 || filterChecks.stream().anyMatch(Objects::isNull) || new HashSet<>(filterChecks).size() != filterChecks.size()) {
      throw invalid("At most 250 distinct filter checks are allowed");
    }
    var usable = new ArrayList<Measurements.FilterCount>();
    for (var check : filterChecks) {
      ProvisionerClient.FilterCount count;
      try {
        count = provisioner.filterCount(check);
      } catch (DesignerException error) {
        // Only an unavailable provisioner is tolerated and skips that one check; any other
        // DesignerException propagates.
        if ("PROVISIONER_UNAVAILABLE".equals(error.code())) continue;
        throw error;
      }
      // The count's revision must equal the snapshot's catalog revision read above. A count for
      // another source fails the whole request rather than being skipped.
      if (!count.sourceId().equals(sourceId) || count.revision() != inputs.facts().revision()) {
        throw invalid("A filter check belongs to another source or catalog revision");
      }
      // Null or negative counts are dropped silently, while a count of zero is kept.
      if (count.rows() != null && count.rows() >= 0) {
        usable.add(new Measurements.FilterCount(count.id(), count.tableId(), count.conditionHash(), count.rows()));
      }
    }
    // The filter counts are added through withFilters to the snapshot's measurements, and readAt
    // is kept from the original inputs.
    return new Inputs(inputs.source(), inputs.measurements().withFilters(usable), inputs.readAt());
  }

  /** A suggested start-table set. */
  public record Suggested(
      UUID planId,
      UUID sourceId,
      long revision,
      String purpose,
      StartTables.Result result) {}

  /**
   * Suggests start tables for the test purpose, falling back to the plan's saved purpose when
   * none is given. Writes nothing.
   */
  @Transactional(readOnly = true)
  public Suggested suggestStarts(UUID planId, long revision, String purpose) {
    var plan = plan(planId);
    // A negative revision is rejected before the source inputs are loaded.
    if (revision < 0) throw invalid("revision must not be negative");
    // The limit is counted in code points.
    if (purpose != null && purpose.codePointCount(0, purpose.length()) > 200) {
      throw invalid("The test purpose is limited to 200 characters");
    }
    var inputs = inputs(plan.getSourceId());
    if (revision != inputs.facts().revision()) {
      throw new DesignerException("STALE", "The catalog changed. Reload subsetting and try again.");
    }
    // The saved purpose is used as stored, without trimming, when no purpose is given.
    var trimmed = purpose == null ? plan.getPurpose() : purpose.trim();
    if (trimmed != null && trimmed.codePointCount(0, trimmed.length()) > 200) {
      // Only the saved purpose can reach this branch, because a given one already passed the 200
      // check. offsetByCodePoints cuts at a code point boundary, so a surrogate pair is never
      // split.
      trimmed = trimmed.substring(0, trimmed.offsetByCodePoints(0, 200));
    }
    return new Suggested(
        planId,
        plan.getSourceId(),
        revision,
        trimmed,
        StartTables.suggest(
            inputs.facts(), release.subsetDraft(plan, inputs.facts()), inputs.measurements(), trimmed));
  }

  /**
   * The snapshot, its measurements (possibly extended with filter counts) and the time they were
   * read.
   */
  private record Inputs(SourceSnapshot source, Measurements measurements, Instant readAt) {
    SourceFacts facts() {
      return source.facts();
    }
  }

  private Inputs inputs(UUID sourceId) {
    return inputs(sourceId, false);
  }

  private Inputs inputs(UUID sourceId, boolean fresh) {
    // fresh selects snapshots.fresh and otherwise snapshots.browse; confirm alone passes true.
    var source = fresh ? snapshots.fresh(sourceId) : snapshots.browse(sourceId);
    // Measurements come from the same snapshot as the facts, so both share one catalog revision.
    return new Inputs(source, source.measurements(), clock.instant());
  }

  /**
   * The subset summary and the paths of the tables with target rows outside the subset.
   */
  public record ApprovalSubset(SubsetAnalysis.Summary summary, List<String> targetRowTables) {}

  /** Builds the subset part of an approval from a checked release. */
  public ApprovalSubset forApproval(ReleaseService.Checked checked) {
    var facts = checked.facts();
    // The approval analysis always counts proposals.
    var analysis =
        SubsetAnalysis.of(facts, checked.draft(), checked.snapshot().measurements(), true);
    // Each TARGET_ROWS_OUTSIDE issue contributes its first table id. Ids are deduplicated and
    // capped at 500, in issue order.
    var tableIds =
        analysis.issues().stream()
            .filter(i -> i.code().equals("TARGET_ROWS_OUTSIDE"))
            .map(i -> i.tableIds().getFirst())
            .distinct()
            .limit(500)
            .toList();
    if (tableIds.isEmpty()) return new ApprovalSubset(analysis.summary(), List.of());
    var selected = Set.copyOf(tableIds);
    var names = new HashMap<UUID, String>();
    // Table ids absent from the catalog fall back to their UUID text below.
    for (var table : facts.tables()) if (selected.contains(table.id())) names.put(table.id(), table.path());
    return new ApprovalSubset(
        analysis.summary(),
        tableIds.stream().map(id -> names.getOrDefault(id, id.toString())).toList());
  }

  private static Draft overlay(Draft saved, Changes changes, SourceFacts facts) {
    // With no changes the saved draft itself is returned, so no validation runs.
    if (changes.empty()) return saved;
    // A proposed budget of 0 or less is rejected; null keeps the saved budget.
    if (changes.rowBudget() != null && changes.rowBudget() < 1) {
      throw invalid("The row budget must be at least 1");
    }
    var knownTables = new HashSet<UUID>();
    facts.tables().forEach(t -> knownTables.add(t.id()));
    // The copy lets removals and puts leave the saved draft's map untouched.
    var tables = new HashMap<UUID, Draft.TableSetting>(saved.tables());
    var seenTables = new HashSet<UUID>();
    for (var c : changes.tables()) {
      if (c.tableId() == null || !seenTables.add(c.tableId())) {
        throw invalid("Each table change names a different table");
      }
      if (!knownTables.contains(c.tableId())) {
        throw invalid("A table change names a table this source does not have");
      }
      if (c.remove()) {
        // A removal must leave mode, selector and rowExclusions all null.
        if (c.mode() != null || c.selector() != null || c.rowExclusions() != null) {
          throw invalid("REMOVE takes no other fields");
        }
        tables.remove(c.tableId());
      } else {
        // Non-removal settings go through the same validation PlanEditor applies.
        PlanEditor.checkTable(c.mode(), c.selector(), c.rowExclusions());
        tables.put(c.tableId(), new Draft.TableSetting(c.mode(), c.selector(), c.rowExclusions()));
      }
    }
    var edges = new HashMap<UUID, Draft.EdgeSetting>(saved.edges());
    var seenLinks = new HashSet<UUID>();
    // Usable links are computed from the saved draft, not from the table changes above.
    var usedLinks = linksInUse(facts, saved);
    for (var c : changes.links()) {
      if (c.linkId() == null || !seenLinks.add(c.linkId())) {
        throw invalid("Each link change names a different link");
      }
      if (!usedLinks.contains(c.linkId())) {
        throw invalid("A link change names a link this source does not use");
      }
      if (c.remove()) {
        if (c.mode() != null || c.selector() != null || c.filter() != null || c.forParentRows() != null) {
          throw invalid("REMOVE takes no other fields");
        }
        edges.remove(c.linkId());
      } else {
        PlanEditor.checkEdge(c.mode(), c.selector(), c.filter());
        edges.put(
            c.linkId(),
            new Draft.EdgeSetting(
                c.mode(), c.selector(), c.filter(), !Boolean.FALSE.equals(c.forParentRows())));
      }
    }
    // Only the row budget, tables and edges change; every other part is carried over from the
    // saved draft.
    return new Draft(
        saved.planId(),
        saved.sourceId(),
        saved.unknownColumnAction(),
        changes.rowBudget() != null ? changes.rowBudget() : saved.rowBudget(),
        tables,
        edges,
        saved.rules(),
        saved.classifications(),
        saved.types(),
        saved.verdicts(),
        saved.manualLinks(),
        saved.manualKeys(),
        saved.openItems());
  }

  /**
   * The links Resolver counts as used whose child and parent tables are both in the catalog.
   */
  private static Set<UUID> linksInUse(SourceFacts facts, Draft draft) {
    // Links whose child or parent table is missing from the catalog are excluded even if Resolver
    // reports them.
    var known = new HashSet<UUID>();
    facts.tables().forEach(t -> known.add(t.id()));
    var used = new HashSet<UUID>();
    for (var link : Resolver.linksInUse(facts, draft)) {
      if (known.contains(link.childTableId()) && known.contains(link.parentTableId())) used.add(link.id());
    }
    return used;
  }

  private String fingerprint(PlanEntity plan, Draft saved, Inputs inputs, Changes changes, boolean useProposals) {
    // TreeMap keys serialize in sorted order, so the same material always yields the same JSON
    // text.
    var material = new TreeMap<String, Object>();
    material.put("plan", plan.getId().toString());
    // The stored plan budget is used; a proposed budget enters only through the "changes" entry.
    material.put("rowBudget", plan.getRowBudget());
    material.put("revision", inputs.facts().revision());
    material.put("generation", inputs.source().state().generation());
    material.put("useProposals", useProposals);
    var tableVersions = new TreeMap<String, Object>();
    // Stored table and edge versions make any saved setting write change the fingerprint, even a
    // write that leaves the analysis the same.
    tables.findByPlanId(plan.getId()).forEach(t -> tableVersions.put(t.getTableId().toString(), t.getVersion()));
    material.put("tables", tableVersions);
    var edgeVersions = new TreeMap<String, Object>();
    edges.findByPlanId(plan.getId()).forEach(e -> edgeVersions.put(e.getLinkId().toString(), e.getVersion()));
    material.put("edges", edgeVersions);
    // TreeMap order: the fingerprint is canonical no matter which map the verdicts arrived in.
    material.put("verdicts", new TreeMap<>(toText(saved.verdicts())));
    // Link and key ids share one sorted set, so their combined order does not depend on the
    // draft's lists.
    var manual = new TreeSet<String>();
    saved.manualLinks().forEach(l -> manual.add(l.id().toString()));
    saved.manualKeys().forEach(k -> manual.add(k.id().toString()));
    material.put("manual", List.copyOf(manual));
    // Measurement ids stay in the order the measurements list them.
    material.put("measurements", inputs.measurements().ids().stream().map(UUID::toString).toList());
    // Empty changes hash as "", which is what confirm recomputes with its empty change set.
    material.put("changes", changes.empty() ? "" : JSON.valueToTree(changes).toString());
    return CanonicalJson.sha256Json(JSON.valueToTree(material).toString());
  }

  private static Map<String, String> toText(Map<UUID, String> ids) {
    var out = new HashMap<String, String>();
    // UUID keys become strings so the TreeMap in fingerprint sorts them as text.
    ids.forEach((id, origin) -> out.put(id.toString(), origin));
    return out;
  }

  private static DesignerException invalid(String message) {
    // Returned, not thrown, so call sites can write throw invalid(...).
    return new DesignerException("INVALID_REQUEST", message);
  }
}
