/*
 * Builds the response records for one source's evidence in a period from store records.
 * SourceEvidence.of takes the store's evidence and the period bounds, then passes each scan,
 * schema check and audit event through the nested records' own of factories. Scan coverage and
 * held schemas are read from the run's summary JSON, parsed by Json.map. That parsing goes through
 * the private helpers number, text, map and list, which turn missing or wrongly typed values into
 * 0, null, an empty map or an empty list instead of failing. Status and action strings go through
 * enum valueOf, which throws on an unknown name.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.store.EvidenceStore;
import com.torneren.tdp.indexer.store.Json;
import com.torneren.tdp.indexer.store.RunRecord;
import com.torneren.tdp.indexer.store.SchemaCheckRecord;
import com.torneren.tdp.indexer.store.SourceRecord;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/** Response views of the evidence the Indexer records for one source in a period. */
final class EvidenceViews {
    /**
     * Only a holder for the nested view records and their parsing helpers, so it is never
     * instantiated.
     */
    private EvidenceViews() {}

    /**
     * The Schema annotations only describe the OpenAPI shape; the values themselves are filled in
     * by the of factory below.
     */
    @Schema(description = "What the Indexer records for one source in a period: scans and schema " +
            "checks started in it, the source's audit events and the denied requests")
    record SourceEvidence(@Schema(requiredMode = REQUIRED) EvidenceSource source,
                          @Schema(requiredMode = REQUIRED, description = "Start of the period, inclusive")
                          Instant from,
                          @Schema(requiredMode = REQUIRED, description = "End of the period, exclusive")
                          Instant to,
                          @Schema(requiredMode = REQUIRED, description = "Scans started in the period, " +
                                  "by number")
                          List<ScanEvidence> scans,
                          @Schema(requiredMode = REQUIRED, description = "Schema checks started in the " +
                                  "period, oldest first")
                          List<SchemaCheckEvidence> schemaChecks,
                          @Schema(requiredMode = REQUIRED, description = "Audit events of the source in " +
                                  "the period, oldest first, at most 10000: events on the source, on " +
                                  "its scans (also stored value reads) and on its schema checks. " +
                                  "Without details.")
                          List<EvidenceAuditEvent> auditEvents,
                          @Schema(requiredMode = REQUIRED, description = "All audit events of the " +
                                  "source in the period", minimum = "0")
                          long auditEventsTotal,
                          @Schema(requiredMode = REQUIRED, description = "Requests the Indexer denied " +
                                  "in the period, for all sources, because a denial records no source",
                                  minimum = "0")
                          long deniedRequests) {
        // The from and to bounds are echoed as the caller passed them, not read from the store
        // result. Each list keeps the store's order because stream map with toList preserves
        // encounter order. From the source record, only id, name, engine and the test-database
        // flag are exposed.
        static SourceEvidence of(EvidenceStore.SourceEvidence e, Instant from, Instant to) {
            SourceRecord s = e.source();
            return new SourceEvidence(
                    new EvidenceSource(s.id(), s.name(), s.engine(), s.testDatabase()), from, to,
                    e.scans().stream().map(ScanEvidence::of).toList(),
                    e.checks().stream().map(SchemaCheckEvidence::of).toList(),
                    e.events().stream().map(EvidenceAuditEvent::of).toList(), e.eventsTotal(),
                    e.deniedRequests());
        }
    }

    @Schema(description = "The source of the evidence")
    record EvidenceSource(@Schema(requiredMode = REQUIRED) UUID id,
                          @Schema(requiredMode = REQUIRED) String name,
                          @Schema(requiredMode = REQUIRED) String engine,
                          @Schema(requiredMode = REQUIRED, description = "A test database, scanned to " +
                                  "compare it with its source")
                          boolean testDatabase) {}

    /**
     * The run record supplies most fields, while scopeHash and detectorVersions come from the
     * store's Scan wrapper around it. Coverage and held schemas are both derived from the same
     * summary.
     */
    @Schema(description = "One scan with its scope, coverage and versions")
    record ScanEvidence(@Schema(requiredMode = REQUIRED) UUID id,
                        @Schema(requiredMode = REQUIRED, description = "Run number within the source")
                        long runSeq,
                        @Schema(requiredMode = REQUIRED, allowableValues = {"STRUCTURE", "PROFILE",
                                "RELATIONSHIP", "FULL"})
                        String kind,
                        @Schema(requiredMode = REQUIRED, allowableValues = {"RUNNING", "HELD",
                                "PUBLISHED", "FAILED",
                                "CANCELLED"}) String status,
                        @Schema(nullable = true) String errorCode,
                        @Schema(requiredMode = REQUIRED, description = "Name rules of the scan; names " +
                                "and patterns only") Views.Scope scope,
                        @Schema(requiredMode = REQUIRED, description = "SHA-256 of the canonical scope")
                        String scopeHash,
                        @Schema(requiredMode = REQUIRED) ScanCoverage coverage,
                        @Schema(requiredMode = REQUIRED) String indexerVersion,
                        @Schema(nullable = true, description = "Classifier rule set of a profiling " +
                                "run, or null") Integer rulesetVersion,
                        @Schema(requiredMode = REQUIRED, description = "Detector versions of the run's " +
                                "stored findings; empty without findings or after retention removed them")
                        List<String> detectorVersions,
                        @Schema(requiredMode = REQUIRED, description = "Schemas the run held for confirmation")
                        List<HeldSchema> heldSchemas,
                        @Schema(requiredMode = REQUIRED) Instant startedAt,
                        @Schema(nullable = true) Instant finishedAt,
                        @Schema(nullable = true, description = "Who confirmed the held schemas")
                        String confirmedBy,
                        @Schema(nullable = true) Instant confirmedAt) {
        static ScanEvidence of(EvidenceStore.Scan scan) {
            RunRecord r = scan.run();
            // The summary is parsed once and shared by ScanCoverage.of and the held-schema
            // mapping, so both read the same snapshot of the JSON.
            Map<String, Object> summary = Json.map(r.summaryJson());
            // The held-schema list comes from the summary's "held" array; entries that are not
            // maps are dropped by list. A missing "schema" or "reason" key yields null, for
            // example {"schema":"sales"} becomes HeldSchema("sales", null).
            return new ScanEvidence(r.id(), r.seq(), r.kind(), r.status(), r.errorCode(),
                    Views.Scope.of(r.scope()), scan.scopeHash(), ScanCoverage.of(summary),
                    r.indexerVersion(), r.rulesetVersion(), scan.detectorVersions(),
                    list(summary.get("held")).stream()
                            .map(h -> new HeldSchema(text(h.get("schema")), text(h.get("reason")))).toList(),
                    r.startedAt(), r.finishedAt(), r.confirmedBy(), r.confirmedAt());
        }
    }

    /**
     * The nullable Long fields let a client tell "not profiled" (null) from "profiled, nothing
     * found" (0); the int fields fall back to 0 instead.
     */
    @Schema(description = "What a scan covered, from its summary. Objects count all kinds: schemas, " +
            "tables, columns, keys, indexes, sequences and triggers. Empty for a run without summary, " +
            "for example a running one.")
    record ScanCoverage(@Schema(requiredMode = REQUIRED, minimum = "0", description =
                                        "Schemas scanned")
                        int schemas,
                        @Schema(requiredMode = REQUIRED, description = "Objects per change")
                        SchemaCheckViews.ChangeCounts objects,
                        @Schema(nullable = true, description = "Tables profiled; null for a run that " +
                                "does not profile") Long tablesProfiled,
                        @Schema(nullable = true, description = "Findings stored; null without profiling")
                        Long findings,
                        @Schema(requiredMode = REQUIRED, minimum = "0") int failedTasks,
                        @Schema(requiredMode = REQUIRED, description = "Kinds that were denied or " +
                                "failed per schema") List<CoverageGap> gaps) {
        /**
         * A summary without "totals" gives an empty map, so all seven change counts become 0
         * rather than failing. A summary with {"schemas":3.9,"failedTasks":[{},"x"]} yields
         * schemas 3, because longValue truncates, and failedTasks 1, because the non-map element
         * is filtered out.
         */
        static ScanCoverage of(Map<String, Object> summary) {
            Map<String, Object> totals = map(summary.get("totals"));
            // The instanceof test must come before map(), since map() turns anything into an empty
            // map and would lose the null meaning "no profiling". Once profiles is a map, a
            // missing "tables" or "findings" key gives 0, not null.
            Map<String, Object> profiles = summary.get("profiles") instanceof Map<?, ?> p
                    ? map(p) : null;
            return new ScanCoverage(
                    (int) number(summary.get("schemas")),
                    new SchemaCheckViews.ChangeCounts((int) number(totals.get("added")),
                            (int) number(totals.get("modified")), (int) number(totals.get("removed")),
                            (int) number(totals.get("readded")), (int) number(totals.get("notObserved")),
                            (int) number(totals.get("outOfScope")),
                            (int) number(totals.get("unchanged"))),
                    profiles == null ? null : number(profiles.get("tables")),
                    profiles == null ? null : number(profiles.get("findings")),
                    list(summary.get("failedTasks")).size(),
                    list(summary.get("coverageGaps")).stream()
                            .map(g -> new CoverageGap(text(g.get("schema")), text(g.get("kind")),
                                    text(g.get("status"))))
                            .toList());
        }
    }

    /**
     * The reason is copied as text from the summary entry; nothing here builds or checks it.
     */
    @Schema(description = "A schema the scan held for confirmation")
    record HeldSchema(@Schema(requiredMode = REQUIRED) String schema,
                      @Schema(nullable = true, description = "Counts only", example = "2 of 5 objects " +
                              "would be removed (limit 20%)") String reason) {}

    /**
     * Schema, kind and status are taken from the summary's "coverageGaps" entries. Because text()
     * returns null for absent keys, a malformed entry can produce nulls despite the required mode.
     */
    @Schema(description = "An object kind of a schema that a scan could not read")
    record CoverageGap(@Schema(requiredMode = REQUIRED) String schema,
                       @Schema(requiredMode = REQUIRED, example = "TRIGGER") String kind,
                       @Schema(requiredMode = REQUIRED, allowableValues = {"DENIED",
                               "FAILED"}) String status) {}

    /**
     * Reuses the ChangeCounts shape from scan coverage, so scans and schema checks report object
     * changes in the same seven fields.
     */
    @Schema(description = "One schema check with its counts")
    record SchemaCheckEvidence(@Schema(requiredMode = REQUIRED) UUID id,
                               @Schema(requiredMode = REQUIRED)
                               SchemaCheckViews.CheckStatus status,
                               @Schema(nullable = true) String errorCode,
                               @Schema(requiredMode = REQUIRED, description = "Objects per change")
                               SchemaCheckViews.ChangeCounts changes,
                               @Schema(requiredMode = REQUIRED, minimum = "0", description = "Schemas " +
                                       "or kinds the check could not read completely") int gaps,
                               @Schema(requiredMode = REQUIRED) Instant startedAt,
                               @Schema(nullable = true) Instant finishedAt) {
        /**
         * CheckStatus.valueOf throws IllegalArgumentException for a stored status that is not an
         * enum constant. Only the number of gaps is exposed; their contents are left out of this
         * view.
         */
        static SchemaCheckEvidence of(SchemaCheckRecord c) {
            return new SchemaCheckEvidence(c.id(), SchemaCheckViews.CheckStatus.valueOf(c.status()),
                    c.errorCode(),
                    new SchemaCheckViews.ChangeCounts(c.added(), c.modified(), c.removed(), c.readded(),
                            c.notObserved(), c.outOfScope(), c.unchanged()),
                    c.gaps().size(), c.startedAt(), c.finishedAt());
        }
    }

    /**
     * Details are deliberately absent; objectType, objectId and runId are passed through as stored
     * and may be null.
     */
    @Schema(description = "An audit event without its details")
    record EvidenceAuditEvent(@Schema(requiredMode = REQUIRED) Instant occurredAt,
                              @Schema(requiredMode = REQUIRED, description = "system, user:<user ID> " +
                                      "or service:<client ID>") String actor,
                              @Schema(requiredMode = REQUIRED) Views.AuditAction action,
                              @Schema(nullable = true, description = "SOURCE, RUN, TABLE, COLUMN or " +
                                      "SCHEMA_CHECK") String objectType,
                              @Schema(nullable = true) UUID objectId,
                              @Schema(nullable = true) UUID runId) {
        /**
         * AuditAction.valueOf requires the stored action string to match an enum constant exactly,
         * including case, or the whole response fails.
         */
        static EvidenceAuditEvent of(EvidenceStore.Event e) {
            return new EvidenceAuditEvent(e.occurredAt(), e.actor(),
                    Views.AuditAction.valueOf(e.action()),
                    e.objectType(), e.objectId(), e.runId());
        }
    }

    /**
     * Any Number is accepted and narrowed by longValue, so 2.7 becomes 2. Null, strings such as
     * "5", and other types all give 0.
     */
    private static long number(Object value) {
        return value instanceof Number n ? n.longValue() : 0L;
    }

    /**
     * Any non-null value becomes its toString form, so the number 7 becomes "7" and a nested map
     * becomes its printed form.
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Always returns a new mutable map; anything that is not a Map, including null, gives an empty
     * one, so callers can call get without null checks.
     */
    private static Map<String, Object> map(Object value) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // Every key becomes its string form. For example, key 5 becomes "5" and a null key becomes
        // "null". Insertion order is kept.
        if (value instanceof Map<?, ?> m) m.forEach((k, v) -> result.put(String.valueOf(k), v));
        return result;
    }

    /**
     * A non-list, including null, gives an immutable empty list. Elements that are not maps are
     * silently dropped, so [{"a":1}, "x", null] yields one map, and each kept map is re-keyed
     * through map().
     */
    private static List<Map<String, Object>> list(Object value) {
        return value instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(EvidenceViews::map).toList() : List.of();
    }
}
