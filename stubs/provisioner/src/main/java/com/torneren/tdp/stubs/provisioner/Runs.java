package com.torneren.tdp.stubs.provisioner;

import com.torneren.tdp.shared.evidence.EvidenceKey;
import com.torneren.tdp.shared.evidence.Sha256;
import com.torneren.tdp.shared.json.CanonicalJson;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * Runs of approved plan versions, kept in memory with their evidence signed by this service's Ed25519 key. A run
 * is accepted only for an approved version whose content still has its recorded hash and which the designer still
 * finds runnable. This stand-in copies no rows, so an accepted run ends at once: a dry run as SUCCEEDED, any other
 * run as FAILED with COPY_NOT_AVAILABLE, and its evidence says so.
 */
@Component
class Runs {

  /** One recorded run with its canonical evidence text. */
  record Run(UUID id, UUID planId, UUID planVersionId, String kind, String status, String phase,
      String errorCode, String requestedBy, Instant createdAt, Instant finishedAt, String evidence) {

    Run withEvidence(String text) {
      return new Run(id, planId, planVersionId, kind, status, phase, errorCode, requestedBy, createdAt, finishedAt,
          text);
    }
  }

  /** What starting a run names, as the designer sends it. */
  record Start(UUID requestId, UUID planVersionId, UUID sourceConnectionId, UUID targetConnectionId,
      boolean dryRun) { }

  private final Map<UUID, Run> runs = new ConcurrentHashMap<>();
  private final Peers peers;
  private final Connections connections;
  private final EvidenceKey key;
  private final Instant keyValidFrom;
  private final Clock clock = Clock.systemUTC();

  Runs(Peers peers, Connections connections, @Value("${tdp.evidence.signing-key:}") String signingKey) {
    this.peers = peers;
    this.connections = connections;
    // Without a configured key the evidence is signed with a key that lives as long as this process.
    this.key = signingKey.isBlank() ? EvidenceKey.generate() : EvidenceKey.fromText(signingKey);
    this.keyValidFrom = clock.instant();
  }

  /** Checks and records a run; starting the same request again gives the run already recorded. */
  synchronized Run start(Start start, String actor) {
    Run known = runs.get(start.requestId());
    if (known != null) {
      if (!known.planVersionId().equals(start.planVersionId())) {
        throw conflict("RUN_EXISTS", "This request already started another plan version");
      }
      return known;
    }
    var version = peers.designer("/api/v1/plan-versions/" + start.planVersionId());
    if (version.status() == 404) {
      throw conflict("VERSION_NOT_FOUND", "The designer has no such plan version");
    }
    if (!version.ok()) {
      throw Peers.unavailable("DESIGNER");
    }
    JsonNode v = version.body();
    if (!"APPROVED".equals(v.path("status").asString())) {
      throw conflict("VERSION_NOT_APPROVED", "Only an approved plan version may run");
    }
    JsonNode content = v.path("content");
    if (!contentSha256(content).equals(v.path("contentSha256").asString())) {
      throw conflict("CONTENT_CHANGED", "The plan version's content does not match its hash");
    }
    if (!start.sourceConnectionId().toString().equals(content.path("sourceId").asString())) {
      throw conflict("SOURCE_MISMATCH", "The source connection is not the plan's source");
    }
    if (!"TARGET".equals(connections.get(start.targetConnectionId()).get("role"))) {
      throw conflict("TARGET_INVALID", "The target connection is not a test database");
    }
    var runnable = peers.designer("/api/v1/plan-versions/" + start.planVersionId() + "/runnable");
    if (!runnable.ok()) {
      throw Peers.unavailable("DESIGNER");
    }
    if (!runnable.body().path("runnable").asBoolean()) {
      throw conflict("VERSION_NOT_RUNNABLE", runnable.body().path("reason").asString("The version may not run"));
    }
    Instant now = clock.instant();
    String kind = start.dryRun() ? "DRY_RUN" : "RUN";
    String status = start.dryRun() ? "SUCCEEDED" : "FAILED";
    String errorCode = start.dryRun() ? null : "COPY_NOT_AVAILABLE";
    UUID planId = UUID.fromString(v.path("planId").asString());
    var run = new Run(start.requestId(), planId, start.planVersionId(), kind, status, "COPY", errorCode, actor,
        now, now, null);
    run = run.withEvidence(CanonicalJson.text(evidence(run, start, v, runnable.body().path("revision").asLong())));
    runs.put(run.id(), run);
    return run;
  }

  /** The newest runs first, of one plan when it is named. */
  List<Map<String, Object>> list(UUID planId, int limit) {
    return runs.values().stream()
        .filter(run -> planId == null || run.planId().equals(planId))
        .sorted(Comparator.comparing(Run::createdAt).reversed())
        .limit(Math.clamp(limit, 1, 200))
        .map(Runs::summary)
        .toList();
  }

  /** The signed evidence of a run, as the designer verifies it. */
  Optional<Map<String, Object>> evidence(UUID id) {
    return Optional.ofNullable(runs.get(id)).map(run -> {
      byte[] bytes = run.evidence().getBytes(StandardCharsets.UTF_8);
      var out = new LinkedHashMap<String, Object>();
      out.put("runId", run.id().toString());
      out.put("content", run.evidence());
      out.put("sha256", Sha256.hex(bytes));
      out.put("signature", Base64.getEncoder().encodeToString(key.sign(bytes)));
      out.put("keyId", key.keyId());
      out.put("publicKey", key.publicKeyPem());
      return out;
    });
  }

  /** The one evidence key of this process. */
  List<Map<String, Object>> keys() {
    return List.of(Map.of("keyId", key.keyId(), "publicKey", key.publicKeyPem(),
        "validFrom", keyValidFrom.toString()));
  }

  private static Map<String, Object> summary(Run run) {
    var out = new LinkedHashMap<String, Object>();
    out.put("id", run.id().toString());
    out.put("planId", run.planId().toString());
    out.put("planVersionId", run.planVersionId().toString());
    out.put("kind", run.kind());
    out.put("status", run.status());
    out.put("phase", run.phase());
    out.put("errorCode", run.errorCode());
    out.put("requestedBy", run.requestedBy());
    out.put("createdAt", run.createdAt().toString());
    out.put("finishedAt", run.finishedAt() == null ? null : run.finishedAt().toString());
    return out;
  }

  /** The run facts in the shape the designer's evidence assembler reads. */
  private static Map<String, Object> evidence(Run run, Start start, JsonNode version, long revision) {
    var record = summary(run);
    record.put("provisionerVersion", "tdp-stub-provisioner " + Objects.requireNonNullElse(
        Runs.class.getPackage().getImplementationVersion(), "development"));
    var plan = new LinkedHashMap<String, Object>();
    plan.put("planId", run.planId().toString());
    plan.put("versionId", run.planVersionId().toString());
    plan.put("contentSha256", version.path("contentSha256").asString());
    var tables = new ArrayList<Object>();
    for (JsonNode table : version.path("content").path("tables")) {
      tables.add(Map.of("tableId", table.path("tableId").asString(""), "mode", table.path("mode").asString("")));
    }
    var checks = new ArrayList<Object>();
    checks.add(Map.of("code", "VERSION_APPROVED", "status", "PASSED"));
    checks.add(Map.of("code", "CONTENT_SHA256", "status", "PASSED"));
    checks.add(Map.of("code", "SOURCE_CURRENT", "status", "PASSED", "revision", revision));
    checks.add(Map.of("code", "COPY", "status", run.errorCode() == null ? "SKIPPED" : "FAILED",
        "message", "This stand-in provisioner copies no rows"));
    var out = new LinkedHashMap<String, Object>();
    out.put("run", record);
    out.put("plan", plan);
    out.put("source", Map.of("connectionId", start.sourceConnectionId().toString(),
        "sourceId", start.sourceConnectionId().toString()));
    // Connections are the indexer's sources, so the target is its own test database source.
    out.put("target", Map.of("connectionId", start.targetConnectionId().toString(),
        "testDatabaseSourceId", start.targetConnectionId().toString()));
    out.put("tables", tables);
    out.put("columns", List.of());
    out.put("hiddenSources", List.of());
    out.put("schemaWarnings", List.of());
    out.put("checks", checks);
    out.put("links", List.of());
    out.put("keys", List.of());
    return out;
  }

  private static String contentSha256(JsonNode content) {
    try {
      return CanonicalJson.sha256Json(Peers.JSON.writeValueAsString(content));
    } catch (IllegalArgumentException | JacksonException unreadable) {
      return "";
    }
  }

  private static ProvisionerException conflict(String code, String message) {
    return new ProvisionerException(HttpStatus.CONFLICT, code, message);
  }
}
