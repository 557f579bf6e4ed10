package com.torneren.tdp.stubs.provisioner;

import com.torneren.tdp.data.generation.Capacity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

/** The provisioner endpoints the designer reads, each answered from the generators, the indexer or the runs. */
@RestController
class ProvisionerController {

  /** The reference the designer reads as the suite default masking key. */
  static final String SUITE_DEFAULT = "suite-default";

  private final Catalog catalog;
  private final Peers peers;
  private final Connections connections;
  private final Runs runs;
  private final boolean defaultKey;

  ProvisionerController(Catalog catalog, Peers peers, Connections connections, Runs runs,
      @Value("${tdp.masking.default-key:}") String defaultKey) {
    this.catalog = catalog;
    this.peers = peers;
    this.connections = connections;
    this.runs = runs;
    this.defaultKey = !defaultKey.isBlank();
  }

  @GetMapping("/api/v1/algorithms")
  List<Map<String, Object>> algorithms() {
    return catalog.algorithms();
  }

  /**
   * Checks each rule against the capacity of its column, read from the source's facts at the generation the
   * designer names (its newest structure when none is named); a column the facts lack has no limit.
   */
  @PostMapping("/api/v1/rule-checks")
  Map<String, Object> ruleChecks(@RequestBody JsonNode body) {
    UUID sourceId = UUID.fromString(body.path("sourceId").asString());
    String path = body.hasNonNull("generation")
        ? "/api/v1/sources/" + sourceId + "/catalog/published-facts/structure?generation="
            + body.path("generation").asLong()
        : "/api/v1/sources/" + sourceId + "/structure";
    var facts = peers.indexer(path);
    if (facts.status() == 409) {
      throw new ProvisionerException(HttpStatus.CONFLICT, "FACTS_PREPARING",
          "Source facts changed while rules were checked. Try again.");
    }
    if (facts.status() == 404) {
      throw new ProvisionerException(HttpStatus.NOT_FOUND, "NOT_FOUND", "The indexer has no such source");
    }
    if (!facts.ok()) {
      throw Peers.unavailable("INDEXER");
    }
    var capacities = new HashMap<String, Capacity>();
    for (JsonNode column : facts.body().path("columns")) {
      capacities.put(column.path("id").asString(), Capacity.ofColumn(longOrNull(column, "charLength"),
          longOrNull(column, "byteLength"), column.path("lengthSemantics").asString(null),
          column.path("charset").asString(null)));
    }
    var results = new ArrayList<Map<String, Object>>();
    for (JsonNode item : body.path("rules")) {
      JsonNode rule = item.path("rule");
      @SuppressWarnings("unchecked")
      Map<String, Object> parameters = rule.path("parameters").isObject()
          ? Peers.JSON.treeToValue(rule.path("parameters"), Map.class) : Map.of();
      var result = new LinkedHashMap<String, Object>();
      result.put("id", item.path("id").asString());
      result.put("findings", catalog.check(rule.path("code").asString(""), rule.path("version").asInt(),
          parameters, capacities.getOrDefault(item.path("columnId").asString(), Capacity.UNLIMITED)));
      results.add(result);
    }
    var out = new LinkedHashMap<String, Object>();
    out.put("sourceId", sourceId.toString());
    out.put("revision", facts.body().path("revision").asLong());
    out.put("results", results);
    return out;
  }

  /** The suite default key, when the suite gave one. */
  @GetMapping("/api/v1/masking-keys")
  List<Map<String, Object>> maskingKeys() {
    return defaultKey
        ? List.of(Map.of("name", "default", "version", 1, "status", "ACTIVE", "secretRef", SUITE_DEFAULT))
        : List.of();
  }

  @GetMapping("/api/v1/masking-keys/default")
  Map<String, Object> defaultMaskingKey() {
    return Map.of("available", defaultKey);
  }

  /** Nothing here creates subset filter checks, so none is ever found. */
  @GetMapping("/api/v1/subset-filter-checks/{id}")
  Map<String, Object> subsetFilterCheck(@PathVariable UUID id) {
    throw new ProvisionerException(HttpStatus.NOT_FOUND, "NOT_FOUND", "No such subset filter check");
  }

  @GetMapping("/api/v1/connections/{id}")
  Map<String, Object> connection(@PathVariable UUID id) {
    return connections.get(id);
  }

  @PostMapping("/api/v1/runs")
  ResponseEntity<Map<String, Object>> startRun(@RequestBody JsonNode body, Authentication caller) {
    var start = new Runs.Start(uuid(body, "requestId"), uuid(body, "planVersionId"),
        uuid(body, "sourceConnectionId"), uuid(body, "targetConnectionId"), body.path("dryRun").asBoolean());
    var run = runs.start(start, caller.getName());
    return ResponseEntity.accepted().body(Map.of("id", run.id().toString()));
  }

  @GetMapping("/api/v1/runs")
  List<Map<String, Object>> listRuns(@RequestParam(required = false) UUID planId,
      @RequestParam(defaultValue = "50") int limit) {
    return runs.list(planId, limit);
  }

  @GetMapping("/api/v1/runs/{id}/evidence")
  Map<String, Object> runEvidence(@PathVariable UUID id) {
    return runs.evidence(id).orElseThrow(() ->
        new ProvisionerException(HttpStatus.NOT_FOUND, "NOT_FOUND", "No evidence for this run"));
  }

  @GetMapping("/api/v1/evidence-keys")
  List<Map<String, Object>> evidenceKeys() {
    return runs.keys();
  }

  /** This stand-in reads no real values, so the access log is empty. */
  @GetMapping("/api/v1/value-reads")
  List<Map<String, Object>> valueReads() {
    return List.of();
  }

  @ExceptionHandler(ProvisionerException.class)
  ResponseEntity<Map<String, String>> refused(ProvisionerException refusal) {
    return ResponseEntity.status(refusal.status()).body(Map.of("code", refusal.code(), "message", refusal.getMessage()));
  }

  @ExceptionHandler(IllegalArgumentException.class)
  ResponseEntity<Map<String, String>> invalid(IllegalArgumentException invalid) {
    return ResponseEntity.badRequest().body(Map.of("code", "INVALID_REQUEST", "message", "The request is not valid"));
  }

  private static UUID uuid(JsonNode body, String field) {
    if (!body.hasNonNull(field)) {
      throw new IllegalArgumentException(field + " is required");
    }
    return UUID.fromString(body.path(field).asString());
  }

  private static Long longOrNull(JsonNode node, String field) {
    return node.hasNonNull(field) ? node.path(field).asLong() : null;
  }
}
