/*
 * Builds the content of three kinds of evidence package: one approved or retired plan version, one
 * Provisioner run, and one source over a time window. Each result is an ordered key-value tree
 * plus a header row with counts. Each public path reads stored plan versions and per-column
 * evidence rows, fetches registry entries, run records or source data through the Provisioner and
 * Indexer clients, and puts the sections into a LinkedHashMap in a fixed order. The run path first
 * verifies the runner's signed file, then carries it unchanged as embedded files. All three paths
 * end in assembled, which makes the tree canonical, renders the files and attaches a placeholder
 * ledger position. When an optional remote read fails, the tree gets a note instead of the whole
 * assembly failing.
 */
package com.torneren.tdp.designer.app.evidence;

import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.EvidenceEntities;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.app.store.PlanVersionEntity;
import com.torneren.tdp.designer.app.store.RevisionEntity;
import com.torneren.tdp.designer.app.store.TestRequest;
import com.torneren.tdp.designer.app.store.VersionPrivacyKeep;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.evidence.ColumnEvidence;
import com.torneren.tdp.designer.core.evidence.EvidenceAnalysis;
import com.torneren.tdp.designer.core.evidence.EvidenceRecords;
import com.torneren.tdp.designer.core.evidence.EvidenceRendering;
import com.torneren.tdp.designer.core.plan.PlanVersionStatus;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.shared.evidence.EvidenceKey;
import com.torneren.tdp.shared.evidence.EvidencePackage;
import com.torneren.tdp.shared.evidence.EvidenceTree;
import com.torneren.tdp.shared.evidence.Sha256;
import com.torneren.tdp.shared.json.JsonText;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The content the three evidence package kinds carry (version, run and period), assembled from
 * what the Designer stored: approved versions, review decisions, scans, Provisioner run evidence
 * signed by the runner, and value access records.
 */
@Component
public class EvidenceAssembler {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceAssembler.class);
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * Upper bound on pages of value access records fetched. With the page size of 200 used in
     * valueReads, at most 2000 records are scanned per run package.
     */
    private static final int VALUE_READ_PAGES = 10;

    /**
     * An assembled package: the header row with its counts, and the package content.
     */
    public record Assembled(EvidenceEntities.Header header, EvidencePackage.Content content) {
    }

    /**
     * Collaborators are injected once and only read afterwards. No per-call state is kept in
     * fields.
     */
    private final EditorRepositories.PlanQueries plans;
    private final EditorRepositories.VersionQueries versions;
    private final EditorRepositories.TestRequests testRequests;
    private final EvidenceEntities.VersionEvidenceRows rows;
    private final EvidenceEntities.Packages packages;
    private final VersionEvidenceService versionEvidence;
    private final ProvisionerClient provisioner;
    private final IndexerClient indexer;
    private final EvidenceSettings settings;
    private final EntityManager entityManager;
    /**
     * Supplies the package creation time, and the value-read cut-off when a run has no finish
     * time.
     */
    private final Clock clock;

    public EvidenceAssembler(EditorRepositories.PlanQueries plans,
                             EditorRepositories.VersionQueries versions,
                             EditorRepositories.TestRequests testRequests,
                             EvidenceEntities.VersionEvidenceRows rows,
                             EvidenceEntities.Packages packages,
                             VersionEvidenceService versionEvidence,
                             ProvisionerClient provisioner, IndexerClient indexer,
                             EvidenceSettings settings,
                             EntityManager entityManager, Clock clock) {
        this.plans = plans; this.versions = versions; this.testRequests = testRequests;
        this.rows = rows; this.packages = packages; this.versionEvidence = versionEvidence;
        this.provisioner = provisioner; this.indexer = indexer; this.settings = settings;
        this.entityManager = entityManager; this.clock = clock;
    }

    // ---- version package: the approved or retired record itself -------------------------------

    /**
     * The package for one approved or retired version; a version released without recorded
     * evidence has none.
     */
    public Assembled version(UUID versionId, String actor) {
        // An unknown id fails with NOT_FOUND before any other lookup.
        PlanVersionEntity v = versions.findById(versionId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Version not found"));
        // Only APPROVED and RETIRED pass; every other status is refused with NOT_READY.
        if (v.getStatus() != PlanVersionStatus.APPROVED && v.getStatus() != PlanVersionStatus.RETIRED) {
            throw new DesignerException("NOT_READY", "Only an approved version has a version package");
        }
        PlanEntity plan = plan(v.getPlanId());
        // Fetched once and shared by every column built below. If the map is empty, copied columns
        // get the UNKNOWN protection.
        var protections = protections();
        // No run is involved here, so no measured values are attached to the columns.
        List<EvidenceRecords.Column> columns = columns(versionId, protections, Map.of());
        // No stored evidence rows for the version means no package is built.
        if (columns.isEmpty()) {
            throw new DesignerException("NOT_READY",
                    "This version was released before evidence was recorded");
        }
        // The package id is generated once and reused in the identification section, the header
        // and the content, so all three agree.
        UUID id = Ids.uuidV7();
        Instant now = clock.instant();
        EvidencePackage.Subject subject =
                new EvidencePackage.Subject("PLAN_VERSION", versionId.toString(),
                        plan.getName() + " version " + v.getNumber());
        // The insertion order of this LinkedHashMap becomes the section order of the package.
        var tree = new LinkedHashMap<String, Object>();
        tree.put("format", "tdp-evidence");
        tree.put("formatVersion", 1);
        tree.put("identification", identification(id, EvidencePackage.Kind.VERSION, subject,
                now, actor, products(null)));
        tree.put("version", versionRecord(v, plan));
        // Adds the copy policy sections only when the version has a copy policy.
        putCopyPolicy(tree, v);
        // Also creates the mutable exceptions map that the run path later extends.
        putColumnSections(tree, columns, plan.getSourceId());
        tree.put("changes", changes(v, columns));
        putClosing(tree, columns);
        // A version package has no checks and no measured findings, so both counts are zero.
        var counts = counts(columns, 0, 0);
        // A version package has no period and no embedded files. The plan supplies the header's
        // source and plan ids.
        return assembled(id, EvidencePackage.Kind.VERSION, subject, plan, null, null,
                actor, now, tree, counts, List.of(), products(null));
    }

    // ---- run evidence: the signed file, read once, verified, and carried untouched ------------

    record RunEvidence(String content, Map<String, Object> tree, byte[] signature,
                       String keyId, String publicKey) {
    }

    /**
     * The runner's signed evidence, read through the Provisioner and verified before it is used:
     * the hash the Provisioner claims, the key identifier derived from the key the response
     * carries, and the signature over the content under that key.
     */
    RunEvidence runEvidence(java.util.UUID runId) {
        // An empty response means the Provisioner holds no evidence for the run, which is reported
        // as EVIDENCE_NOT_FOUND.
        JsonNode body = provisioner.evidenceRead("GET /api/v1/runs/{runId}/evidence",
                        "/api/v1/runs/" + runId + "/evidence")
                .orElseThrow(() -> new DesignerException("EVIDENCE_NOT_FOUND",
                        "The Provisioner has no evidence for this run"));
        // Missing text fields default to empty strings rather than null.
        String content = body.path("content").asString("");
        String pem = body.path("publicKey").asString("");
        String keyId = body.path("keyId").asString("");
        final byte[] signature;
        // Malformed Base64 in the signature gives the same EVIDENCE_INVALID error as a signature
        // that does not verify.
        try {
            signature = Base64.getDecoder().decode(body.path("signature").asString(""));
        } catch (IllegalArgumentException invalid) {
            throw invalidRun();
        }
        // The hash and the signature are both checked over the UTF-8 bytes of the content string,
        // so the content must be kept exactly as received.
        byte[] bytes = content.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try {
            // The checks run in order and stop at the first mismatch. First the claimed SHA-256
            // hex of the content, then the key id recomputed from the supplied public key, then
            // the signature under that key.
            if (!Sha256.hex(bytes).equals(body.path("sha256").asString())
                    || !keyId.equals(EvidenceKey.keyId(EvidenceKey.fromPem(pem)))
                    || !EvidenceKey.verify(pem, bytes, signature)) {
                throw invalidRun();
            }
            // The content is parsed only after all checks pass, so the tree returned here always
            // comes from verified bytes.
            return new RunEvidence(content, JsonText.object(content), signature, keyId, pem);
        } catch (IllegalArgumentException malformed) {
            // Any IllegalArgumentException from key parsing, verification or JSON parsing becomes
            // the one invalid-evidence error.
            throw invalidRun();
        }
    }

    /**
     * One shared error for every verification failure, so the caller cannot tell which check
     * failed.
     */
    private static DesignerException invalidRun() {
        return new DesignerException("EVIDENCE_INVALID",
                "The run evidence does not match its signature");
    }

    // ---- run package: one execution with its checks and schema comparison ---------------------

    /**
     * A run package, assembled from the runner's own signed evidence file: the run, its checks,
     * the schema warnings and the values measured per column. The Designer adds the version, the
     * column statuses, the value reads, the test database follow-up and the exception register,
     * and embeds the signed file itself.
     */
    public Assembled run(java.util.UUID runId, String actor) {
        // Verification happens first, so nothing below runs on unchecked evidence.
        RunEvidence original = runEvidence(runId);
        Map<String, Object> t = original.tree();
        // Absent or non-object sections read as empty maps, so later lookups yield null instead of
        // throwing.
        Map<String, Object> run = map(t.get("run"));
        Map<String, Object> planPart = map(t.get("plan"));
        // The plan version comes from the signed file, not from a caller argument. An unparsable
        // id becomes null and ends in NOT_FOUND.
        java.util.UUID versionId = uuid(planPart.get("versionId"));
        PlanVersionEntity v = versionId == null ? null : versions.findById(versionId).orElse(null);
        if (v == null) {
            throw new DesignerException("NOT_FOUND",
                    "The run names a plan version this Designer does not have");
        }
        PlanEntity plan = plan(v.getPlanId());
        // Per-column counts from the signed file, keyed by column id. They are joined onto the
        // stored column rows; a column the run did not report gets null.
        var measured = measured(list(t.get("columns")));
        var protections = protections();
        List<EvidenceRecords.Column> columns = columns(versionId, protections, measured);
        UUID id = Ids.uuidV7();
        Instant now = clock.instant();
        EvidencePackage.Subject subject =
                new EvidencePackage.Subject("RUN", runId.toString(),
                        plan.getName() + " version " + v.getNumber() + " run");
        // The runner's version string, when present, is added to the products map used in both the
        // identification and the content.
        var products = products(text(run.get("provisionerVersion")));
        var tree = new LinkedHashMap<String, Object>();
        tree.put("format", "tdp-evidence");
        tree.put("formatVersion", 1);
        tree.put("identification", identification(id, EvidencePackage.Kind.RUN, subject, now,
                actor, products));
        // The run record from the signed evidence, as the runner wrote it.
        tree.put("run", run);
        tree.put("version", versionRecord(v, plan));
        putCopyPolicy(tree, v);
        var st = new LinkedHashMap<String, Object>();
        // Source and target are copied exactly as the runner recorded them.
        st.put("source", t.get("source"));
        st.put("target", t.get("target"));
        tree.put("sourceTarget", st);
        putColumnSections(tree, columns, plan.getSourceId());
        // Hidden sources and schema warnings come from the signed evidence; a recorded schema
        // confirmation is attached to every warning.
        var exceptions = (Map<String, Object>) tree.get("exceptions");
        // This works only because putColumnSections has just stored a mutable LinkedHashMap under
        // exceptions.
        exceptions.put("hiddenSources", list(t.get("hiddenSources")));
        // Copied into a new list, so replacing entries never alters the parsed signed tree.
        var warnings = new ArrayList<Object>(list(t.get("schemaWarnings")));
        var confirmation = map(t.get("schemaConfirmation"));
        // Without a recorded confirmation, the warnings are kept as written.
        if (!confirmation.isEmpty()) {
            warnings.replaceAll(w -> {
                // Each warning is copied before the confirmation fields are added. A warning that
                // is not a map becomes a map holding only these three fields.
                var row = new LinkedHashMap<String, Object>(map(w));
                row.put("confirmedBy", confirmation.get("by"));
                row.put("confirmedAt", confirmation.get("at"));
                // The confirmation's note is stored under the key reason.
                row.put("reason", confirmation.get("note"));
                return row;
            });
        }
        exceptions.put("schemaWarnings", warnings);
        var scope = new LinkedHashMap<String, Object>();
        scope.put("tables", list(t.get("tables")));
        // Tables with at least one NOT_COPIED column, each listed once.
        scope.put("notCopied", notCopied(columns));
        tree.put("scope", scope);
        List<Object> checks = list(t.get("checks"));
        tree.put("checks", checks);
        tree.put("links", list(t.get("links")));
        tree.put("keys", list(t.get("keys")));
        var access = new LinkedHashMap<String, Object>();
        // Value reads are cut off at the run's finishedAt; a run without one uses the current
        // time.
        access.put("valueReads", valueReads(columns, text(run.get("finishedAt"))));
        tree.put("access", access);
        // Null, and so left out of the tree, unless the signed target names a test database.
        var followUp = followUp(map(t.get("target")), columns);
        if (followUp != null) {
            tree.put("followUp", followUp);
        }
        // The mark section is carried only when the signed file has one.
        if (t.get("mark") != null) {
            tree.put("mark", t.get("mark"));
        }
        putClosing(tree, columns);
        // Counts checks whose status is exactly FAILED. Other statuses and entries that are not
        // maps do not count.
        int failed = (int) checks.stream()
                .filter(c -> "FAILED".equals(map(c).get("status"))).count();
        // Measured findings, plus the possible leaks the test database follow-up found.
        int findings = ColumnEvidence.measuredFindings(columns).size()
                + (followUp == null ? 0
                : followUp.get("possibleLeaks") instanceof List<?> l ? l.size() : 0);
        // For example, 3 measured findings plus a follow-up with 2 possible leaks give findings =
        // 5. A follow-up holding only a note adds nothing.
        var counts = counts(columns, failed, findings);
        // The signed file travels as its original bytes, together with its signature, the public
        // key and the key id. A reader can therefore check it apart from the assembled tree.
        var embedded = new EvidencePackage.Embedded("run-evidence.json",
                original.content().getBytes(java.nio.charset.StandardCharsets.UTF_8),
                "run-evidence.sig", original.signature(),
                "provisioner-key.pem", original.publicKey(), original.keyId());
        return assembled(id, EvidencePackage.Kind.RUN, subject, plan, null, null,
                actor, now, tree, counts, List.of(embedded), products);
    }

    /**
     * What the signed run record says was written per column identifier. Each count may be
     * carried under either of two names; the first one present wins.
     */
    static Map<UUID, EvidenceRecords.Measured> measured(List<Object> runColumns) {
        // If two rows share a column id, the later row replaces the earlier one.
        var out = new HashMap<UUID, EvidenceRecords.Measured>();
        for (Object o : runColumns) {
            var c = map(o);
            // Rows without a parsable column id are skipped.
            UUID id = uuid(first(c, "columnId", "columnObjectId"));
            if (id != null) {
                // Example: a row with written = 5 and no valuesWritten records 5 values written.
                // Counts that are absent or not numbers become 0.
                out.put(id, new EvidenceRecords.Measured(
                        number(first(c, "valuesWritten", "written")),
                        number(first(c, "nullValues", "nulls")),
                        number(first(c, "emptyKept", "emptyValuesKept")),
                        number(first(c, "changedValues", "changed")),
                        number(first(c, "unchangedValues", "unchanged"))));
            }
        }
        return out;
    }

    /**
     * Who read real values of the package's columns, and when, up to the run's end, read
     * through the Provisioner. Pages are bounded; when the access is refused, the entry names
     * why the list is absent.
     */
    private Object valueReads(List<EvidenceRecords.Column> columns, String until) {
        // String form of the package's column ids, for comparison with the ids in the access log
        // JSON.
        var columnIds = new HashSet<String>();
        columns.forEach(c -> columnIds.add(c.columnId().toString()));
        Instant end = until == null ? clock.instant() : Instant.parse(until);
        var out = new ArrayList<EvidenceRecords.ValueRead>();
        try {
            // Pages are requested from 0 upward, 200 records each. The loop stops at the first
            // empty or non-array response, or after VALUE_READ_PAGES pages.
            for (int page = 0; page < VALUE_READ_PAGES; page++) {
                var body = provisioner.evidenceRead("GET /api/v1/value-reads",
                        "/api/v1/value-reads?limit=200&page=" + page);
                if (body.isEmpty() || !body.get().isArray() || body.get().isEmpty()) {
                    break;
                }
                for (JsonNode r : body.get()) {
                    Instant at = Instant.parse(r.path("occurredAt").asString());
                    // Later records are skipped one at a time; the loop does not rely on the log's
                    // order.
                    if (at.isAfter(end)) {
                        continue;
                    }
                    // How many of the record's columns belong to this package. For example, a
                    // record naming four columns, two of them in the package, gives 2.
                    long touched = 0;
                    for (JsonNode c : r.path("columns")) {
                        if (columnIds.contains(c.path("columnId").asString())) {
                            touched++;
                        }
                    }
                    // Records that touch none of the package's columns are left out.
                    if (touched == 0) {
                        continue;
                    }
                    // Missing text fields become null and missing numbers become 0.
                    out.add(new EvidenceRecords.ValueRead(at, r.path("actor").asString(null),
                            r.path("kind").asString(null), r.path("outcome").asString(null),
                            touched, r.path("rowsRead").asLong(0L), r.path("valuesReturned").asLong(0L)));
                }
                // A page shorter than the requested 200 means the log has no more records.
                if (body.get().size() < 200) {
                    break;
                }
            }
        } catch (DesignerException refused) {
            // On refusal, the section holds an explanatory string instead of a list, so the
            // value's type varies.
            return "Not available: the Designer may not read the value access log (" + refused.code() + ")";
        }
        // Sorted oldest first, whatever order the pages arrived in.
        out.sort(Comparator.comparing(EvidenceRecords.ValueRead::occurredAt));
        return out;
    }

    /**
     * For a target with a test database: the Indexer's current sensitive findings there, mapped
     * to table and column names, and the possible leaks they show against the column statuses.
     * Null when the target names no test database.
     */
    private Map<String, Object> followUp(Map<String, Object> target,
                                         List<EvidenceRecords.Column> columns) {
        // The test database id comes from the signed target section. If it is absent or
        // unparsable, there is no follow-up section.
        UUID testSource = uuid(target.get("testDatabaseSourceId"));
        if (testSource == null) {
            return null;
        }
        var out = new LinkedHashMap<String, Object>();
        out.put("testDatabaseSourceId", testSource);
        try {
            SourceFacts facts = indexer.structure(testSource);
            var tables = new HashMap<UUID, String>();
            // Maps table id to table name, so each column can be given its table name.
            facts.tables().forEach(tb -> tables.put(tb.id(), tb.name()));
            var names = new HashMap<UUID, String[]>();
            // Maps column id to a pair of table name and column name.
            facts.columns().forEach(cl -> names.put(cl.id(), new String[]{tables.get(cl.tableId()), cl.name()}));
            var found = new ArrayList<EvidenceAnalysis.TestFinding>();
            for (var f : indexer.sensitiveFindings(testSource)) {
                var n = names.get(f.columnId());
                // Findings on columns the structure does not list are dropped.
                if (n != null) {
                    found.add(new EvidenceAnalysis.TestFinding(n[0], n[1], f.domainCode(),
                            f.score(), f.runId()));
                }
            }
            // Stores the number of mapped findings, not the findings themselves.
            out.put("findings", found.size());
            // Possible leaks come from comparing the mapped findings with the package's column
            // statuses.
            out.put("possibleLeaks", EvidenceAnalysis.possibleLeaks(columns, found));
        } catch (DesignerException unavailable) {
            // An Indexer error leaves only the test database id and a note with its code. With no
            // possibleLeaks list, run adds nothing to its findings count.
            out.put("note", "Not available: " + unavailable.code());
        }
        return out;
    }

    // ---- period package: the account decisions of a period, without referenced run evidence ----

    /**
     * A source's period: versions approved in it, the runs and stops in it, the version changes,
     * the exception register and status counts of each plan's latest approved version, the
     * Indexer's scans, schema checks and audit events, and the packages frozen in it. An
     * unavailable Provisioner or Indexer leaves a note instead of aborting the package.
     */
    public Assembled period(UUID sourceId, Instant from, Instant to, String actor) {
        // from must be strictly before to. Every filter below treats the window as half-open: from
        // is included, to is not.
        if (!from.isBefore(to)) {
            throw new DesignerException("INVALID_REQUEST", "from must be before to");
        }
        // All plans of the source, most recently decided first. A source without plans yields
        // empty lists, not an error.
        List<PlanEntity> sourcePlans = plans.findBySourceIdOrderByDecidedAtDesc(sourceId);
        UUID id = Ids.uuidV7();
        Instant now = clock.instant();
        EvidencePackage.Subject subject =
                new EvidencePackage.Subject("SOURCE", sourceId.toString(), "Source " + sourceId);
        var tree = new LinkedHashMap<String, Object>();
        tree.put("format", "tdp-evidence");
        tree.put("formatVersion", 1);
        tree.put("identification", identification(id, EvidencePackage.Kind.PERIOD, subject,
                now, actor, products(null)));

        var period = new LinkedHashMap<String, Object>();
        period.put("sourceId", sourceId);
        period.put("from", from);
        period.put("to", to);
        // Plan names in alphabetical order.
        period.put("plans", sourcePlans.stream().map(PlanEntity::getName).sorted().toList());
        tree.put("period", period);

        // Versions approved inside the period, oldest first, with their changes; the latest
        // approved version of each plan supplies the column statuses.
        var approved = new ArrayList<Map<String, Object>>();
        var changes = new ArrayList<EvidenceRecords.VersionChange>();
        var latest = new ArrayList<EvidenceRecords.Column>();
        var protections = protections();
        for (PlanEntity p : sourcePlans) {
            // Versions come highest number first, which the latest-approved lookup below relies
            // on.
            var list = versions.findByPlanIdOrderByNumberDesc(p.getId());
            for (PlanVersionEntity v : list) {
                // Skips versions that are unapproved or approved outside the window.
                if (v.getApprovedAt() == null || v.getApprovedAt().isBefore(from)
                        || !v.getApprovedAt().isBefore(to)) {
                    continue;
                }
                var row = new LinkedHashMap<String, Object>();
                row.put("plan", p.getName());
                row.put("number", v.getNumber());
                row.put("versionId", v.getId());
                row.put("approvedBy", v.getApprovedBy());
                row.put("approvedAt", v.getApprovedAt());
                row.put("contentSha256", v.getContentSha256());
                // Id of an already stored version package for this version, or null if there is
                // none.
                row.put("package", packageId("VERSION", v.getId()));
                approved.add(row);
                // A version without evidence rows is still listed but contributes no change
                // record.
                List<EvidenceRecords.Column> cols = columns(v.getId(), protections, Map.of());
                if (!cols.isEmpty()) {
                    changes.add(changes(v, cols));
                }
            }
            // The first APPROVED entry in the descending list is the plan's highest-numbered
            // approved version, whatever its approval date. Retired versions are passed over.
            list.stream().filter(v -> v.getStatus() == PlanVersionStatus.APPROVED).findFirst()
                    .ifPresent(v -> latest.addAll(columns(v.getId(), protections, Map.of())));
        }
        // The per-plan loop gives a mixed order; sorting by approval time makes one oldest-first
        // list.
        approved.sort(Comparator.comparing(r -> (Instant) r.get("approvedAt")));
        tree.put("versions", approved);

        // Runs the period's plans produced, read through the Provisioner; its unavailability
        // attaches as a note rather than aborting the package. Failed runs with an error code
        // feed the stop register beside the rejected test requests.
        var runs = new ArrayList<Map<String, Object>>();
        var stops = new ArrayList<EvidenceRecords.Stop>();
        try {
            for (PlanEntity p : sourcePlans) {
                // One request per plan, capped at 200 runs and not paged further.
                var body = provisioner.evidenceRead("GET /api/v1/runs",
                        "/api/v1/runs?planId=" + p.getId() + "&limit=200");
                // An empty response skips that plan without adding a note.
                if (body.isEmpty()) {
                    continue;
                }
                for (JsonNode r : body.get()) {
                    // Runs without a creation time cannot be placed in the window, so they are
                    // skipped.
                    String created = r.path("createdAt").asString(null);
                    if (created == null) {
                        continue;
                    }
                    Instant at = Instant.parse(created);
                    if (at.isBefore(from) || !at.isBefore(to)) {
                        continue;
                    }
                    UUID runId = UUID.fromString(r.path("id").asString());
                    var row = new LinkedHashMap<String, Object>();
                    row.put("runId", runId);
                    row.put("plan", p.getName());
                    row.put("kind", r.path("kind").asString(null));
                    row.put("status", r.path("status").asString(null));
                    row.put("phase", r.path("phase").asString(null));
                    row.put("errorCode", r.path("errorCode").asString(null));
                    row.put("requestedBy", r.path("requestedBy").asString(null));
                    row.put("createdAt", at);
                    row.put("finishedAt", r.path("finishedAt").asString(null));
                    row.put("package", packageId("RUN", runId));
                    runs.add(row);
                    // Only failed runs that carry an error code count as stops.
                    if ("FAILED".equals(r.path("status").asString()) && r.hasNonNull("errorCode")) {
                        stops.add(new EvidenceRecords.Stop(at, "RUN_STOPPED",
                                r.path("errorCode").asString(), runId.toString(), p.getName()));
                    }
                }
            }
        } catch (DesignerException unavailable) {
            // A failing request ends the loop, so later plans contribute no runs; rows gathered
            // before it stay.
            tree.put("runsNote", "Runs not available: " + unavailable.code());
        }
        runs.sort(Comparator.comparing(r -> (Instant) r.get("createdAt")));
        tree.put("runs", runs);

        for (TestRequest r : testRequests.findBySourceId(sourceId)) {
            // Rejected test requests decided inside the window also count as stops, with the
            // status text as the stop's code.
            if ("REJECTED".equals(r.getStatus()) && r.getDecidedAt() != null
                    && !r.getDecidedAt().isBefore(from) && r.getDecidedAt().isBefore(to)) {
                stops.add(new EvidenceRecords.Stop(r.getDecidedAt(), "TEST_REQUEST_REJECTED",
                        r.getStatus(), r.getId().toString(), r.getTitle()));
            }
        }
        // Run stops and rejected requests are merged into one time-ordered register.
        stops.sort(Comparator.comparing(EvidenceRecords.Stop::at));
        tree.put("stops", stops);

        tree.put("changes", changes);
        // The register and the status counts describe each plan's latest approved version, not the
        // versions approved in the window.
        List<EvidenceRecords.KeptColumn> register = versionEvidence.keptColumns(latest, sourceId);
        tree.put("exceptionRegister", register);
        tree.put("statusCounts", ColumnEvidence.counts(latest));

        // Source-scoped data through the Indexer's source evidence; unavailability attaches as
        // an explicit entry rather than aborting the package. The source's name, when known,
        // becomes the subject label.
        try {
            // The Indexer's answer is turned into text and parsed again into plain maps and lists.
            var catalog = JsonText.object(indexer.sourceEvidence(sourceId, from, to).toString());
            if (catalog.get("source") instanceof Map<?, ?> source) {
                period.put("source", source);
                // A source with a name relabels the subject.
                if (source.get("name") != null) {
                    subject = new EvidencePackage.Subject("SOURCE", sourceId.toString(),
                            String.valueOf(source.get("name")));
                }
            }
            tree.put("scans", list(catalog.get("scans")));
            tree.put("schemaChecks", list(catalog.get("schemaChecks")));
            tree.put("auditEvents", list(catalog.get("auditEvents")));
            if (catalog.get("deniedRequests") != null) {
                period.put("deniedRequests", catalog.get("deniedRequests"));
            }
        } catch (DesignerException unavailable) {
            // On refusal only scans carries the note; schemaChecks and auditEvents are left out.
            tree.put("scans", "Not available: the Designer may not read the source evidence ("
                    + unavailable.code() + ")");
        }
        // Rewritten so the identification shows the possibly relabelled subject. Replacing a key
        // in a LinkedHashMap keeps its original position near the top.
        tree.put("identification", identification(id, EvidencePackage.Kind.PERIOD, subject, now,
                actor, products(null)));

        // Packages frozen for the source inside the period, in sequence order.
        var listed = new ArrayList<Map<String, Object>>();
        // Reads only the first 500 stored packages of the source, then filters them by creation
        // time.
        for (EvidenceEntities.EvidencePackage p : packages
                .list(null, sourceId, null, PageRequest.of(0, 500))) {
            EvidenceEntities.Header h = p.header();
            if (!h.createdAt().isBefore(from) && h.createdAt().isBefore(to)) {
                var row = new LinkedHashMap<String, Object>();
                row.put("sequence", p.getSequence());
                row.put("packageId", p.getId());
                row.put("kind", p.getKind());
                row.put("subject", h.subjectLabel());
                row.put("sha256", p.getPackageSha256());
                row.put("createdAt", h.createdAt());
                listed.add(row);
            }
        }
        // Ordered by ledger sequence number.
        listed.sort(Comparator.comparing(r -> ((Number) r.get("sequence")).longValue()));
        tree.put("packages", listed);
        // The closing sections use the latest approved columns.
        putClosing(tree, latest);

        // The overdue count comes from each register entry's own overdue flag.
        int overdue = (int) register.stream().filter(EvidenceRecords.KeptColumn::overdue).count();
        // A first Counts holds the register size, the overdue count and the number of stops; the
        // status fields are filled in next.
        var counts = new EvidenceEntities.Counts(0, 0, 0, 0, 0,
                register.size(), overdue, stops.size(), 0);
        var s = ColumnEvidence.counts(latest);
        // The status fields come from the latest approved columns. The other three values carry
        // over from the first Counts, and findings stay 0.
        counts = new EvidenceEntities.Counts((int) s.protectedColumns(),
                (int) s.keptWithApproval(), (int) s.keptNotSensitive(), (int) s.engine(),
                (int) s.notCopied(),
                counts.exceptions(), counts.overdueReviews(), counts.failedChecks(),
                0);
        // No plan here, so the header takes the sourceId given and the window bounds.
        return assembled(id, EvidencePackage.Kind.PERIOD, subject, null, sourceId,
                new Instant[]{from, to}, actor, now, tree, counts, List.of(), products(null));
    }

    /**
     * Common end of all three paths. It puts the tree into canonical form, builds the header row,
     * and builds the content with the rendered files, the embedded files and the placeholder
     * ledger position.
     */
    private Assembled assembled(UUID id, EvidencePackage.Kind kind, EvidencePackage.Subject subject,
                                PlanEntity plan, UUID sourceId, Instant[] period, String actor,
                                Instant now, Map<String, Object> tree,
                                EvidenceEntities.Counts counts,
                                List<EvidencePackage.Embedded> embedded,
                                Map<String, String> products) {
        // The tree in its canonical form; the rendered files are produced from it.
        var canonical = (Map<String, Object>) EvidenceTree.of(tree);
        // Title passed to the file rendering.
        String title = "TorneRen evidence: " + subject.label();
        // The header's source is the plan's source when a plan is given, otherwise the sourceId
        // argument. The period array supplies from and to, or both are null.
        var header = new EvidenceEntities.Header(id, kind.name(), subject.type(), subject.id(),
                subject.label(),
                plan == null ? sourceId : plan.getSourceId(),
                plan == null ? null : plan.getId(),
                period == null ? null : period[0], period == null ? null : period[1],
                actor, now, counts);
        // The package carries a placeholder ledger position at assembly.
        var content = new EvidencePackage.Content(id, kind, subject, now, actor, products,
                UNPLACED, canonical, EvidenceRendering.files(canonical, title), embedded);
        return new Assembled(header, content);
    }

    /** The placeholder ledger position of a package during assembly. */
    private static final EvidencePackage.LedgerPosition UNPLACED =
            new EvidencePackage.LedgerPosition(1L, null);

    /**
     * The identification section's fields, in a fixed order, for every package kind.
     */
    private static Map<String, Object> identification(UUID id, EvidencePackage.Kind kind,
                                                      EvidencePackage.Subject subject, Instant now,
                                                      String actor, Map<String, String> products) {
        var out = new LinkedHashMap<String, Object>();
        out.put("packageId", id);
        out.put("kind", kind.name());
        out.put("subjectType", subject.type());
        out.put("subjectId", subject.id());
        out.put("subject", subject.label());
        out.put("createdAt", now);
        out.put("createdBy", actor);
        out.put("products", products);
        return out;
    }

    /**
     * Always names the Designer API version; the Provisioner entry is added only for run packages.
     */
    private static Map<String, String> products(String provisionerVersion) {
        var out = new LinkedHashMap<String, String>();
        out.put("designerApi", "0.66.0");
        // The Provisioner's version, when the package is built from its run evidence.
        if (provisionerVersion != null) {
            out.put("provisioner", provisionerVersion);
        }
        return out;
    }

    /**
     * Sections shared by version and run packages, all derived from one column list. The
     * exceptions map starts out holding only the kept columns.
     */
    private void putColumnSections(Map<String, Object> tree, List<EvidenceRecords.Column> columns,
                                   UUID sourceId) {
        tree.put("statusCounts", ColumnEvidence.counts(columns));
        tree.put("classCounts", ColumnEvidence.classCounts(columns));
        tree.put("columns", columns);
        tree.put("measuredFindings", ColumnEvidence.measuredFindings(columns));
        var exceptions = new LinkedHashMap<String, Object>();
        exceptions.put("keptColumns", versionEvidence.keptColumns(columns, sourceId));
        tree.put("exceptions", exceptions);
    }

    /**
     * Closing sections: suggested combinations with an empty exclusion set, the configured
     * controls and the package limits.
     */
    private void putClosing(Map<String, Object> tree, List<EvidenceRecords.Column> columns) {
        tree.put("suggestedCombinations", EvidenceAnalysis.combinations(columns, Set.of()));
        tree.put("controls", settings.controls());
        tree.put("limits", EvidencePackage.limits());
    }

    /**
     * Header counts for version and run packages.
     */
    private static EvidenceEntities.Counts counts(List<EvidenceRecords.Column> columns,
                                                  int failedChecks, int findings) {
        var s = ColumnEvidence.counts(columns);
        int exceptions = 0;
        for (var c : columns) {
            // Every KEPT_WITH_APPROVAL column counts as one exception.
            if (c.status().equals("KEPT_WITH_APPROVAL")) {
                exceptions++;
            }
        }
        int overdue = 0;
        // Overdue is judged against today's UTC date, so the same rows can count differently on a
        // later day.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (var c : columns) {
            // Only columns with a keep decision can be overdue.
            if (c.keep() != null && ColumnEvidence.overdue(c.keep().reviewBy(), today)) {
                overdue++;
            }
        }
        return new EvidenceEntities.Counts((int) s.protectedColumns(),
                (int) s.keptWithApproval(), (int) s.keptNotSensitive(),
                (int) s.engine(), (int) s.notCopied(),
                exceptions, overdue, failedChecks, findings);
    }

    private static List<Map<String, Object>> notCopied(List<EvidenceRecords.Column> columns) {
        // The TreeSet gives each schema.table once, sorted. For example, two NOT_COPIED columns in
        // one table yield one entry.
        var tables = new TreeSet<String>();
        for (var c : columns) {
            if (c.status().equals("NOT_COPIED")) {
                tables.add(c.schema() + "." + c.table());
            }
        }
        return tables.stream().<Map<String, Object>>map(t -> Map.of("table", t)).toList();
    }

    /**
     * The Provisioner's protection registry. When it is unavailable the map is empty, so copied
     * columns with an algorithm show an unknown protection rather than aborting the assembly.
     */
    Map<String, EvidenceRecords.Protection> protections() {
        // If the registry is unavailable, the code is logged and an empty registry is returned.
        try {
            return provisioner.protections();
        } catch (DesignerException unavailable) {
            LOG.warn("event=evidence_protections_unavailable code={}", unavailable.code());
            return Map.of();
        }
    }

    // ---- list rows: version summaries from the evidence rows ----------------------------------

    /**
     * A version's summary for a list row: the status counts, the protection class counts, and
     * the kept columns with a quasi-identifying classification.
     */
    record VersionSummary(EvidenceRecords.StatusCounts statusCounts,
                          Map<String, Long> classCounts,
                          List<EvidenceRecords.Column> columns, boolean recorded) {
    }

    /** {@code recorded} is false when the version has no evidence rows. */
    VersionSummary summarizeVersion(UUID versionId,
                                    Map<String, EvidenceRecords.Protection> protections) {
        // Totals come grouped below the status level, so one status can appear in several rows.
        List<EvidenceEntities.VersionEvidenceCount> totals = rows.counts(versionId);
        var statuses = new HashMap<String, Long>();
        var classes = new TreeMap<String, Long>();
        Set<String> excluded = ColumnEvidence.WITHOUT_PROTECTION_CLASS;
        for (var total : totals) {
            String status = total.getStatus();
            long count = total.getColumns();
            // Merging sums those rows per status.
            statuses.merge(status, count, Long::sum);
            // Statuses in WITHOUT_PROTECTION_CLASS are counted but get no protection class.
            if (!excluded.contains(status)) {
                // Counts are keyed by protection class name, and the TreeMap keeps them sorted.
                classes.merge(ColumnEvidence.protectionClass(protection(protections, total.getCopied(),
                        total.getAlgorithmCode(), total.getAlgorithmVersion())), count, Long::sum);
            }
        }
        var relevant = new ArrayList<EvidenceRecords.Column>();
        // Without evidence rows the column query is skipped.
        if (!totals.isEmpty()) {
            // Only the distinct semantic types are checked for quasi-identifying ones, then the
            // matching kept columns are read.
            List<String> semanticTypes = rows.semanticTypes(versionId, excluded).stream()
                    .filter(EvidenceAnalysis::isQuasiClassification).toList();
            // Only KEPT_WITH_APPROVAL columns are read, filtered in the query by the matching
            // semantic types and QUASI_IDENTIFIERS.
            for (var row : rows.summaryColumns(versionId, "KEPT_WITH_APPROVAL", excluded,
                    semanticTypes, EvidenceAnalysis.QUASI_IDENTIFIERS)) {
                // Built without measured values, since a summary involves no run.
                relevant.add(column(row.values(), protections, Map.of()));
            }
        }
        // recorded is false exactly when there were no evidence rows.
        return new VersionSummary(ColumnEvidence.counts(statuses), classes, relevant,
                !totals.isEmpty());
    }

    // ---- body assembly from the child rows ----------------------------------------------------

    List<EvidenceRecords.Column> columns(UUID versionId,
                                         Map<String, EvidenceRecords.Protection> protections,
                                         Map<UUID, EvidenceRecords.Measured> measured) {
        // One column per stored evidence row, in the repository's order, with measured values
        // attached by column id.
        var out = new ArrayList<EvidenceRecords.Column>();
        for (var row : rows.findByVersion(versionId)) {
            out.add(column(row.values(), protections, measured));
        }
        return out;
    }

    /**
     * Turns one stored row into a column record. Each optional part is null when its leading field
     * is null.
     */
    private static EvidenceRecords.Column column(EvidenceEntities.Values v,
                                                 Map<String, EvidenceRecords.Protection> protections,
                                                 Map<UUID, EvidenceRecords.Measured> measured) {
        // Scores are stored in thousandths. BigDecimal with scale 3 renders 875 as 0.875 and 1000
        // as 1.000.
        List<EvidenceRecords.Finding> findings = v.findings().stream()
                .map(f -> new EvidenceRecords.Finding(f.domainCode(),
                        BigDecimal.valueOf(f.scorePermille(), 3).toPlainString(),
                        f.detectorVersion(), f.scanId()))
                .toList();
        // A classification exists only when a semantic type is set.
        EvidenceRecords.Classification classification = v.semanticType() == null ? null
                : new EvidenceRecords.Classification(v.semanticType(), v.sensitivity(),
                v.classificationOrigin(), v.classifiedBy(), v.classifiedAt());
        EvidenceRecords.Treatment treatment = v.algorithmCode() == null ? null
                : new EvidenceRecords.Treatment(v.algorithmCode(), v.algorithmVersion(),
                v.keyName(), v.ruleSource());
        EvidenceRecords.Origin origin = v.proposalOrigin() == null ? null
                : new EvidenceRecords.Origin(v.proposalOrigin(), v.decidedBy(), v.decidedAt());
        EvidenceRecords.Keep keep = v.keepReason() == null ? null
                : new EvidenceRecords.Keep(v.keepReason(), v.keepDecidedBy(), v.keepDecidedAt(),
                v.reviewBy());
        // Measured values are looked up by column id and are null for columns the run did not
        // report.
        return new EvidenceRecords.Column(v.schemaName(), v.tableName(), v.columnName(),
                v.tableId(), v.columnId(), v.dataType(), null,
                null, findings, classification, treatment, origin,
                protection(protections, v.copied(), v.algorithmCode(), v.algorithmVersion()),
                v.status(), v.sensitive(), keep, measured.get(v.columnId()));
    }

    /** The registry entry of a copied column's algorithm; null for other columns. */
    private static EvidenceRecords.Protection protection(
            Map<String, EvidenceRecords.Protection> protections, boolean copied, String code,
            Integer version) {
        // The registry key is code/version; for example, code X with version 2 looks up X/2. A
        // copied column whose key is missing gets UNKNOWN. A column that is not copied, or has no
        // algorithm, gets null.
        return copied && code != null
                ? protections.getOrDefault(code + "/" + version,
                EvidenceRecords.Protection.UNKNOWN) : null;
    }

    /**
     * Builds the version section. The creation time comes from the designer revision row when that
     * row exists, otherwise it stays null.
     */
    EvidenceRecords.Version versionRecord(PlanVersionEntity v, PlanEntity plan) {
        Instant created = null;
        RevisionEntity revision =
                entityManager.find(RevisionEntity.class, (long) v.getDesignerRevision());
        if (revision != null) {
            // happenedAt holds epoch milliseconds.
            created = Instant.ofEpochMilli(revision.getHappenedAt());
        }
        // Only the first test request linked to the version is described, with its condition
        // reduced to a SHA-256 hex digest.
        EvidenceRecords.TestRequest request = testRequests.findFirstByPlanVersionId(v.getId())
                .map(r -> new EvidenceRecords.TestRequest(r.getId(), r.getTitle(),
                        r.getRequestedBy(), r.getRequestedAt(), r.getStatus(),
                        r.getCondition() == null ? null : Sha256.hex(r.getCondition())))
                .orElse(null);
        // Whether a second person is needed is recomputed from the approval policy and from
        // whether the version has privacy keeps.
        return new EvidenceRecords.Version(plan.getId(), plan.getName(), plan.getSourceId(),
                v.getId(), v.getNumber(), v.getStatus().name(), v.getContentSha256(),
                v.getIndexerRevision(), v.getApprovalPolicy(),
                PlanEntity.needsSecondPerson(v.getApprovalPolicy(), !v.getPrivacyKeeps().isEmpty()),
                v.getCreatedBy(), v.getCreatedByIssuer(),
                created, v.getApprovedBy(), v.getApprovedByIssuer(), v.getApprovedAt(), request);
    }

    /**
     * Without a copy policy, neither copyPolicy nor realValueAuthorizations is written.
     */
    private static void putCopyPolicy(Map<String, Object> tree, PlanVersionEntity version) {
        PlanVersionEntity.CopyPolicy policy = version.copyPolicy();
        if (policy == null) {
            return;
        }
        tree.put("copyPolicy", policy);
        // One entry per privacy keep, sorted by column id. Map.of rejects null values, so each
        // keep must carry all four fields.
        tree.put("realValueAuthorizations", version.getPrivacyKeeps().stream()
                .sorted(Comparator.comparing(VersionPrivacyKeep::getColumnId))
                .map(keep -> Map.<String, Object>of(
                        "columnId", keep.getColumnId(),
                        "scopeSha256", keep.getAuthorizationBasis(),
                        "authorizedBy", keep.getDecidedBy(),
                        "authorizedAt", keep.getDecidedAt()))
                .toList());
    }

    /**
     * Compares this version's content with the previous approved version of the same plan.
     */
    EvidenceRecords.VersionChange changes(PlanVersionEntity version,
                                          List<EvidenceRecords.Column> columns) {
        // Descending number order makes the first match the nearest lower number with an approval
        // time. For example, version 5 is compared with 3 when 4 was never approved.
        PlanVersionEntity previous = versions.findByPlanIdOrderByNumberDesc(version.getPlanId())
                .stream().filter(v -> v.getNumber() < version.getNumber()
                        && v.getApprovedAt() != null).findFirst().orElse(null);
        // Lookup from id to display name for the change analysis: table ids map to schema.table,
        // column ids to the column name.
        var names = new HashMap<UUID, String>();
        for (EvidenceRecords.Column c : columns) {
            names.put(c.tableId(), c.schema() + "." + c.table());
            names.put(c.columnId(), c.column());
        }
        Map<String, Object> after = JSON.convertValue(version.getContent(), Map.class);
        // The first approved version of a plan is compared against an empty map.
        Map<String, Object> before = previous == null ? Map.of()
                : JSON.convertValue(previous.getContent(), Map.class);
        return new EvidenceRecords.VersionChange(version.getPlanId(),
                previous == null ? null : previous.getNumber(), version.getNumber(),
                version.getApprovedBy(), EvidenceAnalysis.changes(before, after, names::get));
    }

    /**
     * Id of a stored package of the given kind for the subject, or null.
     */
    private String packageId(String kind, UUID subjectId) {
        return packages.findSubject(kind, subjectId.toString())
                .map(p -> p.getId().toString()).orElse(null);
    }

    private PlanEntity plan(UUID id) {
        return plans.findById(id).orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
    }

    /**
     * Anything that is not a Map, including null, yields an empty map.
     */
    static Map<String, Object> map(Object o) {
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    /**
     * Anything that is not a List, including null, yields an empty list.
     */
    static List<Object> list(Object o) {
        return o instanceof List<?> l ? (List<Object>) l : List.of();
    }

    /**
     * Returns the value of the first key whose value is non-null; a key present with null counts
     * as absent.
     */
    private static Object first(Map<String, Object> m, String... keys) {
        for (String k : keys) {
            if (m.get(k) != null) {
                return m.get(k);
            }
        }
        return null;
    }

    /**
     * Non-numbers, including numeric strings, become 0.
     */
    private static long number(Object o) {
        return o instanceof Number n ? n.longValue() : 0L;
    }

    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Null or unparsable text yields null instead of an exception.
     */
    private static UUID uuid(Object o) {
        if (o == null) {
            return null;
        }
        try {
            return UUID.fromString(o.toString());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
