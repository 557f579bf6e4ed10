/*
 * Handles test-data requests from creation through preparation to approval or rejection. Every
 * public action that takes an actor first requires it to start with "user:". create checks the
 * input against a fresh source snapshot, then saves the request and its link rows in one
 * transaction. prepare, approve and reject lock the row and need status OPEN. approve also accepts
 * a matching retry of an APPROVED row. It commits the frozen approval, then calls the provisioner,
 * and only then marks the row submitted in a second transaction.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.PlanVersionEntity;
import com.torneren.tdp.designer.app.store.TestRequest;
import com.torneren.tdp.designer.app.store.TestRequestLink;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.plan.PlanVersionStatus;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.shared.sql.SqlPredicate;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

@Service
public class TestRequests {

  private final EditorRepositories.TestRequests requests;
  private final EditorRepositories.TestRequestLinks links;
  private final EditorRepositories.PlanQueries plans;
  private final EditorRepositories.VersionQueries versions;
  private final SourceSnapshots snapshots;
  private final ProvisionerClient provisioner;
  private final Clock clock;
  private final TransactionTemplate tx;

  public TestRequests(EditorRepositories.TestRequests requests,
      EditorRepositories.TestRequestLinks links, EditorRepositories.PlanQueries plans,
      EditorRepositories.VersionQueries versions, SourceSnapshots snapshots,
      ProvisionerClient provisioner, Clock clock, PlatformTransactionManager transactions) {
    this.requests = requests;
    this.links = links;
    this.plans = plans;
    this.versions = versions;
    this.snapshots = snapshots;
    this.provisioner = provisioner;
    this.clock = clock;
    // Each tx.execute lambda runs in its own transaction, so approve can commit its approval
    // before the remote start call and update the row again afterwards.
    this.tx = new TransactionTemplate(transactions);
  }

  /**
   * links are child link ids the prepared plan must follow, target is the target connection id,
   * and condition is an optional SQL predicate.
   */
  public record Input(String title, UUID sourceId, UUID tableId, long rowLimit, String condition,
      List<UUID> links, UUID target, String purpose) {
  }

  public TestRequest create(Input input, String actor) {
    personal(actor);
    // rowLimit is a long but is capped at Integer.MAX_VALUE, so 0 and 2147483648 are both
    // rejected. Null link elements are refused here, while duplicate link ids pass and are
    // collapsed when saved.
    if (input.sourceId() == null || input.tableId() == null || input.rowLimit() < 1
        || input.rowLimit() > Integer.MAX_VALUE
        || input.links() == null
        || input.links().size() > 200 || input.links().stream().anyMatch(Objects::isNull)) {
      throw invalid("A source, table, row limit and at most 200 links are required");
    }
    var title = text(input.title(), 200, "title");
    var purpose = text(input.purpose(), 5000, "purpose");
    var condition = condition(input.condition());
    // The same snapshot is checked again with requireCurrent inside the transaction after the rows
    // are written, so a failure there rolls back the saved request and links.
    var source = snapshots.fresh(input.sourceId());
    SourceFacts facts = source.facts();
    if (facts.tables().stream().noneMatch(t -> t.id().equals(input.tableId()))) {
      throw invalid("The requested table is not in the source");
    }
    var available = new HashSet<UUID>();
    facts.links().forEach(l -> available.add(l.id()));
    if (!available.containsAll(input.links())) {
      throw invalid("A requested link is not in the source");
    }
    // The target connection is checked through the provisioner before the transaction opens, so
    // the remote call holds no database transaction.
    target(input.target());
    return tx.execute(status -> {
      var row = requests.save(new TestRequest(Ids.uuidV7(), title, input.sourceId(),
          input.tableId(), input.rowLimit(), condition, input.target(), purpose, actor,
          clock.instant()));
      // LinkedHashSet drops repeated ids and keeps the first order, so input [a, b, a] saves two
      // link rows, a then b.
      new LinkedHashSet<>(input.links())
          .forEach(id -> links.save(new TestRequestLink(row.getId(), id)));
      snapshots.requireCurrent(source);
      return row;
    });
  }

  public List<TestRequest> list(String actor, boolean all) {
    personal(actor);
    // Both views return at most the newest 200 requests; all=true ignores the actor's own requests
    // filter.
    return all ? requests.findAllByOrderByRequestedAtDesc(PageRequest.of(0, 200))
        : requests.findByRequestedByOrderByRequestedAtDesc(actor, PageRequest.of(0, 200));
  }

  /**
   * Same as the four-argument form with approver false, so only the requester or an any-caller can
   * read.
   */
  public TestRequest get(UUID id, String actor, boolean any) {
    return get(id, actor, any, false);
  }

  /** An approver may also read a request they decided. */
  public TestRequest get(UUID id, String actor, boolean any, boolean approver) {
    personal(actor);
    var row = requests.findById(id)
        .orElseThrow(() -> new DesignerException("NOT_FOUND", "Request not found"));
    // A request owned by someone else gives the same NOT_FOUND as a missing id. A decider passes
    // only when approver is true.
    if (!any && !row.getRequestedBy().equals(actor)
        && !(approver && actor.equals(row.getDecidedBy()))) {
      throw new DesignerException("NOT_FOUND", "Request not found");
    }
    return row;
  }

  public List<UUID> links(UUID id) {
    // The result is ordered by link id rather than by the order the links were saved; validate
    // compares them as a set, so order does not matter there.
    return links.findByRequestIdOrderByLinkId(id).stream().map(TestRequestLink::getLinkId)
        .toList();
  }

  public TestRequest prepare(UUID id, UUID planId, String actor) {
    personal(actor);
    return tx.execute(status -> {
      // The status check runs after the row lock, so a concurrent reject and prepare cannot both
      // see OPEN.
      var row = lock(id);
      open(row);
      var plan = plans.findById(planId)
          .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
      if (!plan.getSourceId().equals(row.getSourceId())) {
        throw invalid("The plan uses another source");
      }
      row.prepare(planId, actor, clock.instant());
      return row;
    });
  }

  /**
   * Freeze the exact approved version and start the generation through the operator boundary. The
   * local approval is never rolled back after external execution may have started.
   */
  public TestRequest approve(UUID id, UUID versionId, UUID sourceId, String actor) {
    personal(actor);
    // any=true lets every signed-in actor load the row; a request that is already SUBMITTED
    // returns unchanged, so repeated calls do nothing more.
    var before = get(id, actor, true);
    if (before.getStatus().equals("SUBMITTED")) {
      return before;
    }
    // Separation of duties.
    if (before.getRequestedBy().equals(actor)) {
      throw new DesignerException("SAME_PERSON", "A different person must approve this request");
    }
    // The chosen source connection must be an active SOURCE connection pointing at the request's
    // own source id.
    var source = provisioner.connection(sourceId);
    if (!source.role().equals("SOURCE") || !source.status().equals("ACTIVE")
        || !before.getSourceId().equals(source.sourceId())) {
      throw invalid("The source connection does not match the request");
    }
    // The target is checked again because its connection may have changed status since the request
    // was created.
    target(before.getTargetConnectionId());
    // Hold the row lock only while freezing the plan.
    var frozen = tx.execute(status -> {
      var row = lock(id);
      // The status is read again under the lock because another approval may have finished between
      // the unlocked read and this point.
      if (row.getStatus().equals("SUBMITTED")) {
        return row;
      }
      // A retry by the same decider with the same version and source returns the APPROVED row, so
      // startRequest is called again. Any other retry on an APPROVED row is a conflict.
      if (row.getStatus().equals("APPROVED")) {
        if (actor.equals(row.getDecidedBy()) && Objects.equals(row.getPlanVersionId(), versionId)
            && Objects.equals(row.getSourceConnectionId(), sourceId)) {
          return row;
        }
        throw conflict("Retry with the version and source already approved");
      }
      open(row);
      var version = versions.findById(versionId)
          .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan version not found"));
      if (version.getStatus() != PlanVersionStatus.APPROVED) {
        throw conflict("The plan version must be approved first");
      }
      // An unprepared request has a null plan id, so any approved version is accepted as long as
      // validate passes.
      if (row.getPlanId() != null && !row.getPlanId().equals(version.getPlanId())) {
        throw invalid("The version belongs to another prepared plan");
      }
      validate(row, version, links(row.getId()));
      // Freeze locally before Provisioner starts executing.
      row.approve(version.getPlanId(), versionId, sourceId, actor, clock.instant());
      return row;
    });
    if (frozen.getStatus().equals("SUBMITTED")) {
      return frozen;
    }
    // The approval is already committed before Provisioner is called.
    provisioner.startRequest(frozen.getId(), frozen.getPlanVersionId(),
        frozen.getSourceConnectionId(), frozen.getTargetConnectionId());
    // Only an APPROVED row moves to submitted. If startRequest throws, this step is never reached
    // and the row stays APPROVED until a matching retry.
    return tx.execute(status -> {
      var row = lock(id);
      if (row.getStatus().equals("APPROVED")) {
        row.submitted();
      }
      return row;
    });
  }

  public TestRequest reject(UUID id, String reason, String actor) {
    personal(actor);
    // The reason is checked before any lock is taken, so bad input fails without touching the row.
    var note = text(reason, 5000, "reason");
    return tx.execute(status -> {
      var row = lock(id);
      open(row);
      row.reject(actor, clock.instant(), note);
      return row;
    });
  }

  /** A prepared version must match the requested start table, limit, condition and links. */
  static void validate(TestRequest request, PlanVersionEntity version,
      List<UUID> requestedLinks) {
    JsonNode content = version.getContent();
    // The request's source id is compared as text with the version's sourceId field.
    if (!request.getSourceId().toString().equals(content.path("sourceId").asString())) {
      throw invalid("The version uses another source");
    }
    var roots = new ArrayList<JsonNode>();
    // Every table is scanned: one ALL_ROWS table rejects the version even when a valid ROOT
    // exists.
    for (JsonNode t : content.path("tables")) {
      if (t.path("mode").asString().equals("ROOT")) {
        roots.add(t);
      }
      if (t.path("mode").asString().equals("ALL_ROWS")) {
        throw invalid("A request plan must select needed rows, not whole tables");
      }
    }
    // Exactly one ROOT, and it must be the requested table; two ROOTs, or a single ROOT on another
    // table, fail.
    if (roots.size() != 1
        || !roots.getFirst().path("tableId").asString().equals(request.getTableId().toString())) {
      throw invalid("The version must have only the requested start table");
    }
    JsonNode selector = roots.getFirst().path("selector");
    // A missing limit reads as -1 and fails. A smaller limit is allowed: for a request of 100, a
    // limit of 50 passes and 150 fails.
    long limit = selector.path("limit").asLong(-1);
    if (limit < 1 || limit > request.getRowLimit()) {
      throw invalid("The version exceeds the requested start-row limit");
    }
    JsonNode condition = selector.path("condition");
    // SQL is read only when kind is SQL and sql is non-null. It is stripped like the stored
    // condition from create, so surrounding whitespace never causes a mismatch.
    var sql = condition.hasNonNull("sql") && condition.path("kind").asString().equals("SQL")
        ? condition.path("sql").asString().strip()
        : null;
    // With no requested condition, a missing or null condition node passes. A node of another kind
    // fails even though sql is null, for example {kind: X}.
    if (!Objects.equals(sql, request.getCondition())
        || !(condition.isMissingNode() || condition.isNull() || sql != null)) {
      throw invalid("The version must use the requested row condition");
    }
    Set<UUID> chosen = new HashSet<>();
    for (JsonNode link : content.path("links")) {
      // A link counts as followed when childMode is not NONE, and a missing mode reads as NONE.
      // The followed set must equal the requested set exactly: extra or missing links both fail.
      if (!link.path("decision").path("childMode").asString("NONE").equals("NONE")) {
        chosen.add(UUID.fromString(link.path("linkId").asString()));
      }
    }
    if (!chosen.equals(new HashSet<>(requestedLinks))) {
      throw invalid("The version must follow exactly the requested child links");
    }
  }

  private void target(UUID id) {
    var target = provisioner.connection(id);
    // Both the role and the status must match; an inactive TARGET is refused like a SOURCE
    // connection.
    if (!target.role().equals("TARGET") || !target.status().equals("ACTIVE")) {
      throw invalid("An active target connection is required");
    }
  }

  private TestRequest lock(UUID id) {
    // lockById is called only inside tx.execute lambdas here, so the lock lasts until that
    // transaction ends.
    return requests.lockById(id)
        .orElseThrow(() -> new DesignerException("NOT_FOUND", "Request not found"));
  }

  private static void open(TestRequest row) {
    if (!row.getStatus().equals("OPEN")) {
      throw conflict("The request is no longer open");
    }
  }

  private static void personal(String actor) {
    // Actors without the "user:" prefix, such as "system" or null, are refused before any lookup.
    if (actor == null || !actor.startsWith("user:")) {
      throw new DesignerException("PERSON_REQUIRED", "Sign in to use requests");
    }
  }

  private static String text(String value, int max, String name) {
    // The length limit applies to the raw text, including surrounding whitespace, before strip.
    // Whitespace-only input is rejected.
    if (value == null || value.isBlank() || value.length() > max) {
      throw invalid("A " + name + " of at most " + max + " characters is required");
    }
    return value.strip();
  }

  private static String condition(String value) {
    // A blank condition means no row filter and is stored as null, which validate then requires as
    // an absent condition.
    if (value == null || value.isBlank()) {
      return null;
    }
    if (value.length() > 5000) {
      throw invalid("The condition is too long");
    }
    // Length is checked before SqlPredicate.valid runs, so text over 5000 characters never reaches
    // the parser.
    if (!SqlPredicate.valid(value)) {
      throw invalid("A SQL condition must be one expression without comments or statements");
    }
    return value.strip();
  }

  /**
   * INVALID_REQUEST is used for bad input, and STATUS_CONFLICT in conflict() below for actions the
   * request's current state forbids.
   */
  private static DesignerException invalid(String message) {
    return new DesignerException("INVALID_REQUEST", message);
  }

  private static DesignerException conflict(String message) {
    return new DesignerException("STATUS_CONFLICT", message);
  }
}
