/*
 * Builds the schema-change views for plans and decides whether a plan version can still run
 * against the live catalog. A view reads a snapshot and waits on snapshots.awaitChanges before
 * using its revision. It then takes the plan's catalog-related review items up to a revision and
 * joins each page with its logged source change and field diffs. Runnability first applies a
 * privacy check to approved versions, then counts changed source objects that touch the version's
 * tables. The static helpers turn catalog JSON into an id map, dotted paths, readable summaries
 * and lists of changed fields.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.api.EditorViews;
import com.torneren.tdp.designer.app.api.SchemaChangesApi;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.app.store.PlanVersionEntity;
import com.torneren.tdp.designer.app.store.SourceChangeEntities;
import com.torneren.tdp.designer.core.plan.PlanVersionStatus;
import com.torneren.tdp.designer.core.release.PlanUse;
import com.torneren.tdp.designer.core.release.PrivacyCoverage;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.JsonNode;

@Service
public class SchemaChanges {
  private final EditorRepositories.PlanQueries plans;
  private final EditorRepositories.VersionQueries versions;
  private final EditorRepositories.ReviewItems items;
  private final SourceSnapshots snapshots;
  private final ChangeReviews reviews;
  private final SharedDecisions shared;
  private final SourceChangeEntities.SourceChanges sourceChanges;
  private final SourceChanges log;

  public SchemaChanges(
      EditorRepositories.PlanQueries plans,
      EditorRepositories.VersionQueries versions,
      EditorRepositories.ReviewItems items,
      SourceSnapshots snapshots,
      ChangeReviews reviews,
      SharedDecisions shared,
      SourceChangeEntities.SourceChanges sourceChanges,
      SourceChanges log) {
    this.sourceChanges = sourceChanges;
    this.log = log;
    this.plans = plans;
    this.versions = versions;
    this.items = items;
    this.snapshots = snapshots;
    this.reviews = reviews;
    this.shared = shared;
  }

  /**
   * A null through means the snapshot's current revision. Anything outside 0..current is rejected;
   * with current 12, through 15 fails and through 7 shows items indexed at revision 7 or earlier.
   * Each plan, newest decision first, gets its first 50 items.
   */
  public List<SchemaChangesApi.PlanImpact> impact(UUID sourceId, Long through) {
    var snapshot = snapshots.browse(sourceId);
    snapshots.awaitChanges(snapshot);
    var current = snapshot.facts().revision();
    if (through != null && (through < 0 || through > current)) {
      throw PlanEditor.invalid("Unknown catalog revision");
    }
    var revision = through == null ? current : through;
    return plans.findBySourceIdOrderByDecidedAtDesc(sourceId).stream()
        .map(p -> plan(p, snapshot, revision, 0, 50))
        .toList();
  }

  /**
   * The page must start at 0 or later and hold 1 to 100 items. The plan is always viewed at the
   * snapshot's current revision.
   */
  public SchemaChangesApi.PlanImpact plan(UUID id, int offset, int limit) {
    if (offset < 0 || limit < 1 || limit > 100) {
      throw PlanEditor.invalid("Invalid page");
    }
    var plan =
        plans.findById(id).orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
    var snapshot = snapshots.browse(plan.getSourceId());
    snapshots.awaitChanges(snapshot);
    return plan(plan, snapshot, snapshot.facts().revision(), offset, limit);
  }

  private SchemaChangesApi.PlanImpact plan(
      PlanEntity p, SourceSnapshot snapshot, long revision, int offset, int limit) {
    // Review keys are refreshed only when the requested revision is the snapshot's current one. A
    // view through an earlier revision reads the stored items as they are.
    if (snapshot.facts().revision() == revision) {
      reviews.reviewKeys(p.getId(), snapshot);
    }
    // Only CATALOG_* and LOGICAL_KEY_SAMPLE items indexed at or before the revision are kept.
    // Sorting puts OPEN items first, because false sorts before true, then the newest indexer
    // revision first. For example, OPEN@5, CLOSED@9 and OPEN@7 come out as OPEN@7, OPEN@5,
    // CLOSED@9.
    var all =
        items.findByPlanId(p.getId()).stream()
            .filter(
                i ->
                    i.getReason().startsWith("CATALOG_")
                        || i.getReason().equals("LOGICAL_KEY_SAMPLE"))
            .filter(i -> i.getIndexerRevision() <= revision)
            .sorted(
                Comparator.comparing((DraftEntities.ReviewItem i) -> !"OPEN".equals(i.getStatus()))
                    .thenComparing(
                        Comparator.comparingLong(DraftEntities.ReviewItem::getIndexerRevision).reversed()))
            .toList();
    // Paging happens after sorting. The blocking and total counts below use the full list, not
    // this page.
    var page = all.stream().skip(offset).limit(limit).toList();
    // Items without a source change id take no part in the lookups, so their change stays null and
    // they show no field details.
    var ids = page.stream().map(DraftEntities.ReviewItem::getSourceChangeId).filter(Objects::nonNull).toList();
    var logged = new HashMap<UUID, SourceChangeEntities.SourceChange>();
    sourceChanges.findAllById(ids).forEach(change -> logged.put(change.getId(), change));
    var details = this.log.fields(ids);
    var changes =
        page.stream()
            .map(
                i -> {
                  var change = logged.get(i.getSourceChangeId());
                  var fields =
                      change == null
                          ? List.<SourceChangeEntities.SourceChangeField>of()
                          : details.getOrDefault(change.getId(), List.of());
                  var column = snapshot.columnsById().get(i.getObjectId());
                  // The path comes from the logged change if there is one. Otherwise it is the
                  // snapshot column's table path plus the column name, or just the name if the
                  // table is not found. If neither is present, the raw object id is used.
                  var path = change != null ? change.getObjectPath() : i.getObjectId().toString();
                  if (change == null && column != null) {
                    path =
                        snapshot.facts().tables().stream()
                            .filter(table -> table.id().equals(column.tableId()))
                            .findFirst()
                            .map(table -> table.path() + "." + column.name())
                            .orElse(column.name());
                  }
                  // The kind is the logged object kind, or COLUMN or OBJECT depending on whether
                  // the snapshot knows the column. The change type strips the CATALOG_ prefix, so
                  // CATALOG_XYZ becomes XYZ. Field names are listed once each, even if a field was
                  // logged several times.
                  return new SchemaChangesApi.SchemaChange(
                      new EditorViews.ReviewItem(
                          i.getId(),
                          i.getPlanId(),
                          i.getObjectKind(),
                          i.getObjectId(),
                          i.getReason(),
                          i.getSeverity(),
                          i.getIndexerRevision(),
                          i.getStatus(),
                          i.getDecidedBy(),
                          i.getDecidedAt(),
                          i.getNote(),
                          i.getReviewedRevision()),
                      change == null
                          ? column == null ? "OBJECT" : "COLUMN"
                          : change.getObjectKind(),
                      i.getReason().equals("LOGICAL_KEY_SAMPLE")
                          ? "LOGICAL_KEY_SAMPLE"
                          : i.getReason().substring("CATALOG_".length()),
                      path,
                      fields.stream().map(SourceChangeEntities.SourceChangeField::getField).distinct().toList(),
                      loggedSummary(fields, SourceChangeEntities.SourceChangeField::getBeforeText),
                      loggedSummary(fields, SourceChangeEntities.SourceChangeField::getAfterText),
                      i.getSourceChangeId(),
                      change == null ? null : change.getScanSeq());
                }).toList();
    // The latest approved version is the one with the highest number, and it is loaded again by id
    // before its runnability is judged. With no approved version, the runnable part is null.
    var latest = versions.findFirstByPlanIdAndStatusOrderByNumberDesc(p.getId(), PlanVersionStatus.APPROVED);
    return new SchemaChangesApi.PlanImpact(
        p.getId(),
        p.getName(),
        revision,
        (int)
            all.stream()
                .filter(i -> "OPEN".equals(i.getStatus()) && "BLOCKING".equals(i.getSeverity()))
                .count(),
        all.size(),
        changes,
        latest
            .flatMap(v -> versions.findById(v.getId()))
            .map(v -> runnable(v, snapshot))
            .orElse(null));
  }

  /**
   * Each field with a non-null value becomes a line "field · value". A lone comment field shows
   * only its text; the size check counts fields whose value is null too. For example,
   * [comment="x"] gives "x", and [comment="x", defaultExpr="0"] gives "comment · x\ndefaultExpr ·
   * 0". No lines give null.
   */
  private static String loggedSummary(
      List<SourceChangeEntities.SourceChangeField> fields,
      Function<SourceChangeEntities.SourceChangeField, String> value) {
    var result =
        fields.stream()
            .filter(field -> value.apply(field) != null)
            .map(
        field ->
            field.getField().equals("comment") && fields.size() == 1
                ? value.apply(field)
                : field.getField() + " · " + value.apply(field))
            .collect(Collectors.joining("\n"));
    return result.isEmpty() ? null : result;
  }

  @Transactional(readOnly = true)
  public SchemaChangesApi.RunnableVersion runnable(UUID id) {
    // Takes the strict path: a fresh snapshot, followed by snapshots.requireCurrent.
    return runnable(id, false);
  }

  @Transactional(readOnly = true)
  public SchemaChangesApi.RunnableVersion runnable(UUID id, boolean browse) {
    // The snapshot is chosen by the sourceId stored in the version content. requireCurrent runs
    // only after the verdict is built, so the verdict is returned only if that call completes
    // normally. Browse mode skips it.
    var v =
        versions.findById(id).orElseThrow(() -> new DesignerException("NOT_FOUND", "Version not found"));
    var source = UUID.fromString(v.getContent().path("sourceId").asString());
    var snapshot = browse ? snapshots.browse(source) : snapshots.fresh(source);
    var result = runnable(v, snapshot);
    if (!browse) {
      snapshots.requireCurrent(snapshot);
    }
    return result;
  }

  SchemaChangesApi.RunnableVersion runnable(PlanVersionEntity v, SourceSnapshot snapshot) {
    snapshots.awaitChanges(snapshot);
    var id = v.getId();
    var source = snapshot.facts().sourceId();
    var through = snapshot.facts().revision();
    // The privacy check applies only to approved versions and returns at once. In that case the
    // version is not runnable, the changed count is 0, and the blocking column ids are attached.
    if (v.getStatus() == PlanVersionStatus.APPROVED) {
      var changedPrivacy = changedPrivacy(v, snapshot);
      if (!changedPrivacy.isEmpty()) {
        return new SchemaChangesApi.RunnableVersion(
            id,
            false,
            through,
            0,
            "Review " + changedPrivacy.size() + " unmasked column(s) with new findings or outdated profiles. Profile columns whose definitions changed, or mask them. Review new findings before approving a new version.",
            changedPrivacy);
      }
    }
    // A snapshot older than the version's indexer revision cannot be compared, so it fails instead
    // of reporting zero changes. This runs after the privacy check.
    if (through < v.getIndexerRevision()) {
      throw new DesignerException(
          "INDEXER_UNAVAILABLE", "The approved catalog revision is unavailable");
    }
    var changed = affectedChanges(v, snapshot);
    var approved = v.getStatus() == PlanVersionStatus.APPROVED;
    // A version is runnable only when it is approved and has zero changes. For example, an
    // approved version with 3 changed objects gets "3 source objects changed. Review changes and
    // approve a new version."
    return new SchemaChangesApi.RunnableVersion(
        id,
        approved && changed == 0,
        through,
        changed,
        !approved
            ? "This version is not approved."
            : changed == 0
                ? "The source matches this version."
                : changed
                    + " source objects changed. Review changes and approve a new version.");
  }

  /**
   * Returns 0 at once when the snapshot is still at the released revision or no changes were
   * logged since then. Otherwise it counts distinct object ids among changes that affect the
   * version's tables, so two changes to one object count once.
   */
  private int affectedChanges(PlanVersionEntity version, SourceSnapshot snapshot) {
    var source = snapshot.facts().sourceId();
    var through = snapshot.facts().revision();
    var released = version.getIndexerRevision();
    if (released == through) {
      return 0;
    }
    var changes = sourceChanges.changesAfter(source, released, through, "CLOSED_BY_SYSTEM");
    if (changes.isEmpty()) {
      return 0;
    }
    var tables = PlanUse.tables(version.getContent());
    return (int)
        changes.stream()
            .filter(change -> change.affects(tables))
            .map(SourceChangeEntities.SourceChange::getObjectId)
            .distinct()
            .count();
  }

  /**
   * Returns the columns of an approved version that keep original values and have an
   * unacknowledged sensitive finding or a stale profile on the live snapshot, sorted by id.
   *
   * <p>With a copy policy, a column counts as kept when its algorithm retains originals;
   * otherwise only KEEP counts. Computed columns are skipped.
   */
  private List<UUID> changedPrivacy(PlanVersionEntity version, SourceSnapshot snapshot) {
    var content = version.getContent();
    var copy = version.copyPolicy() != null;
    var kept = new HashSet<UUID>();
    var tables = new HashSet<UUID>();
    for (var table : content.path("tables")) {
      for (var column : table.path("columns")) {
        // A column with no algorithm code gets an empty string, which never equals KEEP. With a
        // copy policy, that empty code is still passed to ColumnPolicy.retainsOriginals.
        var algorithm = column.path("algorithm").path("code").asString("");
        var retainsOriginals =
            copy
                ? ColumnPolicy.retainsOriginals(new RuleSpec(algorithm, 1, null, null))
                : "KEEP".equals(algorithm);
        if (retainsOriginals) {
          var id = UUID.fromString(column.path("columnId").asString());
          var definition = snapshot.columnsById().get(id);
          // A kept column that is missing from the snapshot is still counted, because only a known
          // computed definition is skipped.
          if (definition != null && definition.computed()) {
            continue;
          }
          kept.add(id);
          // The tables of kept columns limit which findings the snapshot is asked for below.
          tables.add(UUID.fromString(table.path("tableId").asString()));
        }
      }
    }
    if (kept.isEmpty()) {
      return List.of();
    }
    var acknowledged = new HashMap<UUID, Set<String>>();
    for (var receipt : content.path("privacyEvidence")) {
      var domains = new HashSet<String>();
      for (var domain : receipt.path("domains")) {
        domains.add(domain.asString());
      }
      // Each receipt maps a column to the domains it acknowledged. A later receipt for the same
      // column replaces an earlier one.
      acknowledged.put(UUID.fromString(receipt.path("columnId").asString()), domains);
    }
    var sensitive = shared.sensitiveDomains();
    // A finding remains only if its column keeps originals, counts as sensitive for the shared
    // domain list, and its domain was not acknowledged for that column. The TreeSet both orders
    // the ids and drops duplicates.
    var findings =
        snapshot.sensitiveFindings(tables).stream()
            .filter(f -> kept.contains(f.columnId()))
            .filter(f -> PrivacyCoverage.sensitiveFinding(f, sensitive))
            .filter(f -> !acknowledged.getOrDefault(f.columnId(), Set.of()).contains(f.domainCode()))
            .map(PrivacyCoverage.Finding::columnId)
            .collect(Collectors.toCollection(TreeSet::new));
    // Stale profiles go into the same set, so a column that has both a finding and a stale profile
    // appears once.
    for (var column : kept) {
      if (snapshot.staleProfiles().contains(column)) {
        findings.add(column);
      }
    }
    return List.copyOf(findings);
  }

  /**
   * Indexes the catalog's object arrays by id, unwrapping an item's "object" node when it has one.
   * Items without a non-null id are skipped. putIfAbsent keeps the first entry, so on an id clash
   * the earlier key in this list wins, for example tables over columns.
   */
  static Map<String, JsonNode> objects(JsonNode catalog) {
    var objects = new HashMap<String, JsonNode>();
    for (var key :
        new String[] {
          "tables", "columns", "keys", "links", "indexes", "checks", "sequences", "triggers"
        }) {
      for (var item : catalog.path(key)) {
        var object = item.has("object") ? item.path("object") : item;
        if (object.hasNonNull("id")) {
          objects.putIfAbsent(object.path("id").asString(), object);
        }
      }
    }
    return objects;
  }

  /**
   * A child with a tableId is prefixed, recursively, by its parent's path. The parent is looked up
   * in current and then in previous, so a removed table still gives a path. For example, a column
   * "c" under a table whose path is "s.t" becomes "s.t.c". Without a parent, the object's own path
   * is used, then schema.name, then the bare name.
   */
  static String path(
      JsonNode object, Map<String, JsonNode> current, Map<String, JsonNode> previous) {
    if (object == null) {
      return null;
    }
    var name = object.path("name").asString();
    if (object.hasNonNull("tableId")) {
      var parentId = object.path("tableId").asString();
      var parent = current.get(parentId);
      if (parent == null) {
        parent = previous.get(parentId);
      }
      if (parent != null) {
        return path(parent, current, previous) + "." + name;
      }
    }
    if (object.hasNonNull("path")) {
      return object.path("path").asString();
    }
    return object.hasNonNull("schema") ? object.path("schema").asString() + "." + name : name;
  }

  /**
   * Returns null for a missing or REMOVED object. When only the comment changed, it shows the
   * comment text or "No comment". Otherwise the first line is the type plus its nullability, or
   * the name. After that comes one labelled line per known changed field, with booleans shown as
   * Yes or No and unknown fields skipped. For example, integer, NO, [defaultExpr="0"] gives
   * "integer, not null\nDefault · 0".
   */
  static String summary(JsonNode object, List<String> changed) {
    if (object == null || "REMOVED".equals(object.path("lifecycle").asString())) {
      return null;
    }
    if (changed.equals(List.of("comment"))) {
      return object.path("comment").asString("No comment");
    }
    var parts = new ArrayList<String>();
    parts.add(
        object.hasNonNull("nativeType")
            ? object.path("nativeType").asString()
                + switch (object.path("nullable").asString()) {
                  case "NO" ->
                          ", not null";
                  case "YES" ->
                          ", nullable";
                  default ->
                          ", nullability unknown";
                }
            : object.path("name").asString());
    for (var field : changed) {
      var label =
          switch (field) {
            case "defaultExpr" ->
                    "Default";
            case "generatedExpr" ->
                    "Generated expression";
            case "collationName" ->
                    "Collation";
            case "expression" ->
                    "Check expression";
            case "expressionComplete" ->
                    "Complete expression";
            case "enforced" ->
                    "Enforced";
            case "validated" ->
                    "Validated";
            case "deferrable" ->
                    "Deferrable";
            case "identityGeneration" ->
                    "Identity";
            default ->
                    null;
          };
      if (label != null) {
        var value = object.path(field);
        parts.add(
            label
                + " · "
                + (value.isBoolean()
                    ? value.asBoolean() ? "Yes" : "No"
                    : value.asString("None")));
      }
    }
    return String.join("\n", parts);
  }

  /**
   * Property names from both sides are merged in alphabetical order, and the bookkeeping keys are
   * dropped. A name is kept when its values differ. A null side has no properties, so for an added
   * object every remaining property is listed.
   */
  static List<String> fields(JsonNode previous, JsonNode current) {
    var fields = new TreeSet<String>();
    if (previous != null) {
      previous.properties().forEach(p -> fields.add(p.getKey()));
    }
    if (current != null) {
      current.properties().forEach(p -> fields.add(p.getKey()));
    }
    fields.removeAll(Set.of("version", "revision", "lifecycle", "id"));
    return fields.stream()
        .filter(
            f ->
                !Objects.equals(
                    previous == null ? null : previous.get(f), current == null ? null : current.get(f)))
        .toList();
  }
}
