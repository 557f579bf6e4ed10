/*
 * Talks to the Provisioner service over HTTP to read its algorithm catalog, check rules in
 * batches, look up masking keys, connections and subset filter counts, start runs and read
 * evidence. Every call builds a request on the configured base URL and attaches a bearer token
 * when one is present. Each request goes through the one shared HttpClient and is timed by
 * PeerTiming under a route label. Network, status and parsing failures become DesignerException:
 * catalog reads use the catalog message, other calls use the submission message, and refusals
 * become NOT_ALLOWED. maskingKeyVersions also calls defaultMaskingKey, and protections reuses
 * evidenceRead.
 */
package com.torneren.tdp.designer.app.provisioner;

import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.designer.app.security.OutgoingToken;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.core.evidence.EvidenceRecords;
import com.torneren.tdp.designer.core.rules.Algorithm;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.shared.metrics.PeerTiming;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Provisioner catalog read; fails closed without bundled algorithm metadata. */
@Component
public class ProvisionerClient {
    /**
     * One mapper serves both parsing responses and serialising request bodies.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * A key whose secretRef holds this value at version 1 is reported as suite-default backed and
     * mapped to version 0 by maskingKeyVersions.
     */
    private static final String SUITE_DEFAULT_REFERENCE = "suite-default";
    /**
     * The connect timeout is shared by all calls; each request sets its own overall timeout: 30
     * seconds here, 60 for evidence reads.
     */
    private final String baseUrl; private final OutgoingToken token; private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public ProvisionerClient(@Value("${tdp.provisioner.url:}") String baseUrl, OutgoingToken token) {
        // Trailing slashes are stripped so that appending paths that start with "/" never doubles
        // the slash, e.g. a base ending in "//" loses both. The empty default means not
        // configured, and every network method checks for that and throws before sending.
        this.baseUrl = baseUrl.replaceAll("/+$", ""); this.token = token;
    }

    /**
     * Fails closed: any problem with the catalog, including an empty one, throws the
     * catalog-specific unavailable error instead of returning a partial list.
     */
    public List<Algorithm> algorithms() {
        if (baseUrl.isBlank()) throw unavailable();
        // The bearer header is added only when the outgoing token is non-blank.
        var request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/v1/algorithms")).timeout(Duration.ofSeconds(30)).header("Accept", "application/json"); bearer(request);
        try {
            HttpResponse<InputStream> response = PeerTiming.send(http, request.GET(), HttpResponse.BodyHandlers.ofInputStream(),
                    "PROVISIONER", "GET /api/v1/algorithms");
            JsonNode body;
            try (InputStream stream = response.body()) {
                // A 403 is checked first, inside the try-with-resources so the stream still
                // closes, and it surfaces as NOT_ALLOWED rather than as unavailability.
                if (response.statusCode() == 403) throw new DesignerException("NOT_ALLOWED", "Provisioner refused this catalog read");
                // The body must be 200 with a JSON-compatible Content-Type, and a missing header
                // counts as not JSON. A malformed header makes parseMediaType throw an
                // IllegalArgumentException subtype, which the outer catch maps to unavailable.
                if (response.statusCode() != 200 || !response.headers().firstValue("Content-Type").map(v -> MediaType.APPLICATION_JSON.isCompatibleWith(MediaType.parseMediaType(v))).orElse(false)) throw unavailable();
                // One byte past the 1 MiB limit is read, so an oversized body shows up as
                // 1,048,577 bytes without the rest being read.
                byte[] bytes = stream.readNBytes(1_048_577);
                if (bytes.length > 1_048_576) throw unavailable();
                body = JSON.readTree(bytes);
            }
            // Reading nothing is treated the same as failing to read.
            if (!body.isArray() || body.isEmpty()) throw unavailable();
            var catalog = new ArrayList<Algorithm>();
            for (JsonNode item : body) {
                var types = EnumSet.noneOf(ValueType.class);
                // An unknown type name makes valueOf throw IllegalArgumentException, which the
                // outer catch turns into failure of the whole catalog.
                item.path("types").forEach(type -> types.add(ValueType.valueOf(type.asString())));
                String code = item.path("code").asString("");
                int version = item.path("version").asInt(0);
                // A missing version defaults to 0 and is rejected. keyed and unique must be real
                // JSON booleans, while formatPreserving simply reads false when absent.
                if (code.isBlank() || version < 1 || types.isEmpty() || !item.path("keyed").isBoolean()
                        || !item.path("unique").isBoolean()) throw unavailable();
                catalog.add(new Algorithm(code, version, types, item.path("keyed").asBoolean(), item.path("unique").asBoolean(),
                        item.path("description").asString(""), item.path("formatPreserving").asBoolean(),
                        parameters(item.path("parameters")), generation(item.path("generation")), formats(item.path("formats"))));
            }
            return List.copyOf(catalog);
        } catch (InterruptedException error) { Thread.currentThread().interrupt(); throw unavailable(); }
        catch (IOException | IllegalArgumentException | JacksonException error) { throw unavailable(); }
    }


    /** Records to send to the Provisioner in one rule-check request.
 *
 * @param id caller-chosen,per request identifier echoed by results
  * @param columnId column to check
  * @param rule typed rule submitted for analysis
  */
public record RuleToCheck(String id, java.util.UUID columnId, RuleSpec rule) {}
    /** One advisory Provisioner diagnostic.
 *
 * @param code reason code returned by Provisioner
  * @param message diagnostic text returned for storage
  */
public record RuleFinding(String code, String message) {}

    /** Most rules sent to the Provisioner in one rule-check call. */
    static final int RULES_PER_CALL = 5_000;

    /** Asks the Provisioner to check each rule against a source, in calls of at
     * most {@link #RULES_PER_CALL} rules.
     *
     * @param sourceId source to check against
     * @param rules rules to check
     * @return findings keyed by the caller-chosen rule id; rules without findings are left out
     */
    public Map<String, List<RuleFinding>> ruleChecks(java.util.UUID sourceId, List<RuleToCheck> rules) {
        // Passing a null generation leaves the generation field out of every request body.
        return ruleChecks(sourceId, rules, null);
    }

    /** As above, but bound to the source generation the rules were
     * authored against.
 *
 * @param sourceId source to check against
  * @param rules rules to check
  * @param generation source generation the checks must match
     */
    public Map<String, List<RuleFinding>> ruleChecks(java.util.UUID sourceId, List<RuleToCheck> rules, Long generation) {
        // A null revision skips the per-response revision check.
        return ruleChecks(sourceId, rules, generation, null);
    }

    /** Also checks that each response reports the expected source revision.
 *
 * @param sourceId source to check against
  * @param rules rules to check
  * @param generation source generation the checks must match
  * @param revision expected source revision
     */
    public Map<String, List<RuleFinding>> ruleChecks(java.util.UUID sourceId, List<RuleToCheck> rules,
            Long generation, Long revision) {
        // Findings from every batch accumulate here. An empty rules list makes no calls and
        // returns an empty map.
        var result = new HashMap<String, List<RuleFinding>>();
        // Batches are fixed slices, e.g. 12,000 rules give three calls covering 0–4,999,
        // 5,000–9,999 and 10,000–11,999.
        for (int from = 0; from < rules.size(); from += RULES_PER_CALL) {
            var part = rules.subList(from, Math.min(rules.size(), from + RULES_PER_CALL));
            // The immutable Map.of is copied into a HashMap so generation can be added. Map.of
            // throws NullPointerException on a null sourceId, rule id or column id before anything
            // is sent.
            var body = new HashMap<String, Object>(Map.of("sourceId", sourceId,
                    "rules", part.stream().map(r -> Map.of("id", r.id(), "columnId", r.columnId(),
                            "rule", rule(r.rule()))).toList()));
            if (generation != null) body.put("generation", generation);
            // Route and path are equal because this endpoint has no path variable.
            JsonNode value = request("POST", "/api/v1/rule-checks", "/api/v1/rule-checks", body);
            // The revision is checked per batch, so a mismatch in a later batch throws and
            // discards findings already gathered from earlier ones.
            if (revision != null) {
                var checkedRevision = value.path("revision");
                if (!checkedRevision.isIntegralNumber()) throw requestUnavailable();
                // A revision mismatch reuses the FACTS_PREPARING code that request raises for a
                // 409 from this endpoint, so callers handle both the same way.
                if (checkedRevision.asLong() != revision) {
                    throw new DesignerException("FACTS_PREPARING",
                            "Source facts changed while rules were checked. Try again.");
                }
            }
            // Each result must remove exactly one id sent in this batch, so unknown or repeated
            // result ids fail the call. Rules sharing an id collapse to one entry, so a second
            // result for that id also fails.
            var unchecked = new java.util.HashSet<String>(); part.forEach(rule -> unchecked.add(rule.id()));
            JsonNode results = value.path("results");
            if (!results.isArray()) throw requestUnavailable();
            for (JsonNode item : results) {
                String id = item.path("id").asString();
                if (!unchecked.remove(id) || !item.path("findings").isArray()) throw requestUnavailable();
                var findings = new ArrayList<RuleFinding>();
                for (JsonNode finding : item.path("findings")) {
                    String code = finding.path("code").asString("");
                    String message = finding.path("message").asString("");
                    // A single blank code or message rejects the whole response rather than
                    // dropping that finding.
                    if (code.isBlank() || message.isBlank()) throw requestUnavailable();
                    findings.add(new RuleFinding(code, message));
                }
                // A rule with an empty findings array still counts as checked but gets no map
                // entry.
                if (!findings.isEmpty()) result.put(id, findings);
            }
            // Any rule sent in this batch without a matching result fails the whole call.
            if (!unchecked.isEmpty()) throw requestUnavailable();
        }
        return result;
    }

    /**
     * Builds the wire form of a rule in a fixed key order; consistencyKey is omitted entirely when
     * null rather than sent as null.
     */
    private static Map<String,Object> rule(RuleSpec spec) {
        var rule = new LinkedHashMap<String,Object>();
        rule.put("code", spec.code()); rule.put("version", spec.version());
        rule.put("parameters", spec.parameters());
        if (spec.consistencyKey() != null) rule.put("consistencyKey", spec.consistencyKey());
        return rule;
    }

    /** Optional Provisioner generator metadata. */
    private static Algorithm.Generation generation(JsonNode value) {
        // Non-object values, including an absent field, yield no generator metadata.
        if (!value.isObject()) return null;
        return new Algorithm.Generation(value.path("typeCode").asString(), value.path("minimumLength").asInt());
    }

    /**
     * Returns null when no constraints object is given. Otherwise the numeric bounds and the
     * length offset stay null when absent or explicitly null, rather than defaulting to 0.
     */
    private static Algorithm.ParameterConstraints constraints(JsonNode value) {
        if (!value.isObject()) return null;
        var choices = new ArrayList<Algorithm.ParameterChoice>();
        value.path("choices").forEach(c -> choices.add(new Algorithm.ParameterChoice(
                c.path("value").asString(), c.path("minimumLength").asInt())));
        return new Algorithm.ParameterConstraints(choices,
                value.hasNonNull("minimum") ? value.path("minimum").asInt() : null,
                value.hasNonNull("maximum") ? value.path("maximum").asInt() : null,
                value.path("outputLength").asBoolean(), value.path("caseInsensitive").asBoolean(),
                value.hasNonNull("valueLengthOffset") ? value.path("valueLengthOffset").asInt() : null,
                value.path("differentSourceDefault").asString(null));
    }

    /**
     * Builds the format fits of one algorithm. An entry whose fit is missing or not a
     * SourceFit.Fit name is silently skipped here, unlike unknown value types, which fail the
     * catalog.
     */
    private static List<FormatFit> formats(JsonNode values) {
        var result = new ArrayList<FormatFit>();
        for (JsonNode f : values) {
            var settings = new TreeMap<String, Object>();
            // Only boolean, integral and string settings are kept, in key order; other JSON kinds
            // are dropped.
            f.path("settings").properties().forEach(e -> {
                var v = e.getValue();
                if (v.isBoolean()) settings.put(e.getKey(), v.asBoolean());
                else if (v.isIntegralNumber()) settings.put(e.getKey(), v.asLong());
                else if (v.isString()) settings.put(e.getKey(), v.asString());
            });
            try {
                // A missing fit reads as "", which valueOf rejects, so that entry is skipped. A
                // NONE fit always carries empty settings whatever was sent.
                var kind = SourceFit.Fit.valueOf(f.path("fit").asString(""));
                result.add(new FormatFit(f.path("mainType").asString(null), f.path("subtype").asString(null),
                        new SourceFit(kind, kind == SourceFit.Fit.NONE ? java.util.Map.of() : settings,
                                f.path("note").asString(""))));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(result);
    }

    /**
     * A missing parameters field iterates as empty and yields an empty list.
     */
    private static List<Algorithm.Parameter> parameters(JsonNode values) {
        var result = new ArrayList<Algorithm.Parameter>();
        for (JsonNode p : values)
            result.add(new Algorithm.Parameter(p.path("name").asString(), p.path("type").asString(),
                    p.path("required").asBoolean(), p.path("defaultValue").asString(null),
                    p.path("description").asString(""), constraints(p.path("constraints"))));
        return List.copyOf(result);
    }

    /** Sorted names of the ACTIVE masking keys known to the Provisioner. */
    public List<String> maskingKeyNames() {
        // The TreeSet both sorts the names and removes duplicates.
        var result = new TreeSet<String>();
        for (JsonNode key : request("GET", "/api/v1/masking-keys", "/api/v1/masking-keys", null))
            if ("ACTIVE".equals(key.path("status").asString())) result.add(key.path("name").asString());
        return List.copyOf(result);
    }

    /** Resolves key names to their active versions; names backed by the suite default key map to 0 when it is available. */
    public Map<String, Integer> maskingKeyVersions(Set<String> names) {
        // Example: for names {a,b,c}, a is ACTIVE at version 3, b is ACTIVE at version 1 with the
        // suite-default secretRef, and c is not listed. If the default key is available this gives
        // {a=3,b=0,c=0}, otherwise only {a=3}. A listed name that is not ACTIVE gets no entry.
        var versions = new TreeMap<String, Integer>();
        // An empty request skips both network calls.
        if (names.isEmpty()) return versions;
        var known = new HashSet<String>();
        var defaults = new HashSet<String>();
        for (JsonNode key : request("GET", "/api/v1/masking-keys", "/api/v1/masking-keys", null)) {
            String name = key.path("name").asString();
            if (!names.contains(name)) continue;
            known.add(name);
            if (!"ACTIVE".equals(key.path("status").asString())) continue;
            int version = key.path("version").asInt();
            if (version == 1 && SUITE_DEFAULT_REFERENCE.equals(key.path("secretRef").asString())) defaults.add(name);
            else if (version > 0) versions.put(name, version);
        }
        // Names the Provisioner does not list at all are treated as backed by the suite default
        // key.
        for (String name : names) if (!known.contains(name)) defaults.add(name);
        // The default-key endpoint is only called when some name needs it.
        if (!defaults.isEmpty() && defaultMaskingKey())
            for (String name : defaults) versions.put(name, 0);
        return versions;
    }

    /** Whether the suite default masking key is available. */
    public boolean defaultMaskingKey() {
        // A missing available field reads as false.
        return request("GET", "/api/v1/masking-keys/default", "/api/v1/masking-keys/default", null)
                .path("available").asBoolean();
    }

    /** Connection role and source owner from Provisioner. */
    public record ConnectionInfo(UUID id, String role, UUID sourceId, String status) {}
    /**
     * rows is null unless the check status is VALID and matchingRows is present and non-null.
     */
    public record FilterCount(UUID id, UUID sourceId, UUID tableId, long revision,
                              String conditionHash, Long rows) {}
    public FilterCount filterCount(UUID id) {
        // The route template labels the timing, while the path carries the actual id.
        JsonNode v = request("GET", "/api/v1/subset-filter-checks/{id}", "/api/v1/subset-filter-checks/" + id, null);
        // A missing or malformed id in the response makes UUID.fromString throw
        // IllegalArgumentException straight to the caller, since this method does not map parse
        // errors the way connection does.
        return new FilterCount(id, UUID.fromString(v.path("sourceId").asString()),
                UUID.fromString(v.path("tableId").asString()), v.path("indexerRevision").asLong(),
                v.path("conditionHash").asString(),
                "VALID".equals(v.path("status").asString()) && v.hasNonNull("matchingRows")
                        ? v.path("matchingRows").asLong() : null);
    }

    /** Reads a connection's id, role, source and status. */
    public ConnectionInfo connection(UUID id) {
        // A null id is rejected before any network call.
        if (id == null) throw new DesignerException("INVALID_REQUEST", "A connection is required");
        JsonNode value = request("GET", "/api/v1/connections/{connectionId}", "/api/v1/connections/" + id, null);
        // Any parse failure of the response, such as a missing or malformed id, is reported as the
        // Provisioner being unavailable.
        try {
            // sourceId is optional and stays null when absent.
            UUID source = value.hasNonNull("sourceId") ? UUID.fromString(value.path("sourceId").asString()) : null;
            return new ConnectionInfo(UUID.fromString(value.path("id").asString()), value.path("role").asString(),
                    source, value.path("status").asString());
        } catch (RuntimeException error) { throw requestUnavailable(); }
    }

    /** Starts a run of one plan version; the Provisioner must echo the request id. */
    public UUID startRequest(UUID requestId, UUID version, UUID source, UUID target) {
        // dryRun is always false here. Map.of throws NullPointerException if any of the ids is
        // null.
        var body = Map.of("requestId", requestId, "planVersionId", version,
                "sourceConnectionId", source, "targetConnectionId", target, "dryRun", false);
        JsonNode value = request("POST", "/api/v1/runs", "/api/v1/runs", body);
        try {
            UUID id = UUID.fromString(value.path("id").asString());
            // The run id must equal the caller's request id. The throw inside the try is caught
            // and replaced by the same kind of error.
            if (!id.equals(requestId)) throw requestUnavailable();
            return id;
        } catch (RuntimeException error) { throw requestUnavailable(); }
    }

    /** Reads downloadable Provisioner evidence. 404 yields an empty result. */
    public Optional<JsonNode> evidenceRead(String route, String path) {
        // Unlike request, this reads with a 60-second timeout, treats 401 as well as 403 as
        // NOT_ALLOWED, and returns empty on 404 instead of failing.
        if (baseUrl.isBlank()) throw requestUnavailable();
        try {
            var builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(Duration.ofSeconds(60)).header("Accept", "application/json");
            bearer(builder);
            // The timing label is the route the caller passes, not one derived from the path.
            HttpResponse<String> response = PeerTiming.send(http, builder.GET(), HttpResponse.BodyHandlers.ofString(), "PROVISIONER", route);
            if (response.statusCode() == 404) return Optional.empty();
            if (response.statusCode() == 401 || response.statusCode() == 403)
                throw new DesignerException("NOT_ALLOWED", "Provisioner refused this read");
            if (response.statusCode() != 200) throw requestUnavailable();
            return Optional.of(JSON.readTree(response.body()));
        } catch (InterruptedException error) { Thread.currentThread().interrupt(); throw requestUnavailable(); }
        catch (IOException | IllegalArgumentException | JacksonException error) { throw requestUnavailable(); }
    }

    /** Algorithm protection metadata, keyed by code/version. */
    public Map<String, EvidenceRecords.Protection> protections() {
        // A 404 from the catalog is turned into the catalog unavailable error, since protections
        // cannot be empty-by-absence. Keys join code and version, e.g. code "abc" version 2 gives
        // "abc/2".
        var out = new TreeMap<String, EvidenceRecords.Protection>();
        JsonNode body = evidenceRead("GET /api/v1/algorithms", "/api/v1/algorithms")
                .orElseThrow(ProvisionerClient::unavailable);
        for (JsonNode item : body) {
            JsonNode p = item.path("protection");
            // Algorithms without a protection object or a string protectionClass are left out.
            if (!p.isObject() || !p.path("protectionClass").isString()) continue;
            // Each optional field stays null unless it has the expected JSON type.
            out.put(item.path("code").asString() + "/" + item.path("version").asInt(),
                    new EvidenceRecords.Protection(p.path("protectionClass").asString(),
                            p.path("usesOriginal").isString() ? p.path("usesOriginal").asString() : null,
                            p.path("repeatable").isString() ? p.path("repeatable").asString() : null,
                            p.path("reversibleWithKey").isBoolean() ? p.path("reversibleWithKey").asBoolean() : null,
                            p.path("realValuesRemain").isBoolean() ? p.path("realValuesRemain").asBoolean() : null));
        }
        return out;
    }

    /** Sends a JSON request and accepts 200 or Provisioner's accepted-work 202. */
    private JsonNode request(String method, String route, String path, Object body) {
        // Shared path for most calls: any transport, status or parse failure becomes
        // requestUnavailable.
        if (baseUrl.isBlank()) throw requestUnavailable();
        try {
            var builder = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(30))
                    .header("Accept", "application/json");
            bearer(builder);
            // A null body always sends GET, whatever method is named, so the method only matters
            // for requests with a body.
            if (body == null) builder.GET();
            else builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            // The timing label combines the method and the route template.
            HttpResponse<String> response = PeerTiming.send(http, builder, HttpResponse.BodyHandlers.ofString(), "PROVISIONER", method + " " + route);
            // Only a 409 from rule-checks whose body code is FACTS_PREPARING becomes that error; a
            // 409 whose body is not JSON fails parsing and becomes unavailable, and other 409s
            // fall to the status check below.
            if (response.statusCode() == 409 && "/api/v1/rule-checks".equals(route)
                    && "FACTS_PREPARING".equals(JSON.readTree(response.body()).path("code").asString())) {
                throw new DesignerException("FACTS_PREPARING",
                        "Source facts changed while rules were checked. Try again.");
            }
            // 202 is accepted alongside 200 and parsed the same way.
            if (response.statusCode() != 200 && response.statusCode() != 202) throw requestUnavailable();
            return JSON.readTree(response.body());
        } catch (InterruptedException error) { Thread.currentThread().interrupt(); throw requestUnavailable(); }
        catch (IOException | IllegalArgumentException | JacksonException error) { throw requestUnavailable(); }
    }

    private void bearer(HttpRequest.Builder request) {
        // A blank token sends no Authorization header at all rather than an empty bearer.
        String value = token.value();
        if (!value.isBlank()) request.header("Authorization", "Bearer " + value);
    }
    /**
     * Shares the PROVISIONER_UNAVAILABLE code with unavailable but tells the user to retry the
     * same request.
     */
    private static DesignerException requestUnavailable() {
        return new DesignerException("PROVISIONER_UNAVAILABLE",
                "The request could not be submitted or checked with Provisioner. Check the connections and your access, then retry the same request.");
    }
    /**
     * Catalog-read variant, pointing at configuration and access instead of retrying.
     */
    private static DesignerException unavailable() {
        return new DesignerException("PROVISIONER_UNAVAILABLE",
                "The Provisioner algorithm catalog cannot be read; check service configuration and access");
    }
}
