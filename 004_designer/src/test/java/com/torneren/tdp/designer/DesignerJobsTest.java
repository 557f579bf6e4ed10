/*
 * Drives each designer API group once over HTTP, using the call and token helpers inherited from
 * DesignerTest and the fixed ids in StandIns. Tests share one running service and run by their
 * Order values, not by declaration order. Helpers build on each other: plan creates a plan,
 * readyPlan adds a root table and an applied copy policy, and approvedVersion releases and
 * approves that plan. Two tests also change static StandIns fields (changed, evidenceKeys) to
 * alter what the service sees. Every status check prints the reply body on failure.
 */
package com.torneren.tdp.designer;

import static com.torneren.tdp.designer.StandIns.SOURCE;
import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.designer.app.evidence.EvidenceLedgerService;
import com.torneren.tdp.shared.evidence.EvidenceKey;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.JsonNode;

/** The designer's API groups, each job once through the running service. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesignerJobsTest extends DesignerTest {
    /**
     * Injected so the key test can trigger a provisioner key sync directly instead of waiting for
     * the service to do it.
     */
    @Autowired
    EvidenceLedgerService evidenceLedger;

    /**
     * Each token is built from a user name and then its roles. VIEWER has only a read role, which
     * the refusal test relies on for its 403. APPROVER also carries Editor.
     */
    static final String EDITOR = token("alice", "Editor");
    static final String APPROVER = token("bob", "Approver", "Editor");
    static final String ADMIN = token("carol", "Admin");
    static final String VIEWER = token("dave", "Viewer");

    /**
     * Creates a plan as EDITOR against the shared SOURCE, accepts either 200 or 201, and returns
     * the new id from the reply body.
     */
    String plan(String name) {
        Reply created = call(EDITOR, "POST", "/api/v1/plans",
                "{\"name\":\"%s\",\"sourceId\":\"%s\"}".formatted(name, SOURCE));
        assertThat(created.status()).as(String.valueOf(created.body())).isBetween(200, 201);
        return created.body().path("id").asString();
    }

    @Test
    @Order(1)
    void planIsCreatedReadAndChanged() {
        String id = plan("Developer copy");
        Reply read = call(VIEWER, "GET", "/api/v1/plans/" + id, null);
        assertThat(read.body().path("name").asString()).isEqualTo("Developer copy");
        assertThat(read.body().path("sourceId").asString()).isEqualTo(SOURCE.toString());
        // The version just read is sent back as expectedVersion, so the PATCH succeeds only if
        // nothing changed the plan in between.
        long version = read.body().path("version").asLong();
        Reply changed = call(EDITOR, "PATCH", "/api/v1/plans/" + id,
                "{\"purpose\":\"Tests\",\"rowBudget\":5000,\"expectedVersion\":%d}".formatted(version));
        assertThat(changed.status()).as(String.valueOf(changed.body())).isEqualTo(200);
        assertThat(call(VIEWER, "GET", "/api/v1/plans/" + id, null).body().path("rowBudget").asLong()).isEqualTo(5000);
    }

    @Test
    @Order(2)
    void requestWithoutTheRightRoleIsRefused() {
        // A caller with a token but no write role gets 403, while a caller with no token at all
        // gets 401 below.
        assertThat(call(VIEWER, "POST", "/api/v1/plans",
                "{\"name\":\"x\",\"sourceId\":\"%s\"}".formatted(SOURCE)).status()).isEqualTo(403);
        assertThat(call(null, "GET", "/api/v1/plans", null).status()).isEqualTo(401);
    }

    @Test
    @Order(3)
    void subsetAnalysisRunsOverIndexerFacts() {
        String id = plan("Subset");
        // Sets CUSTOMER as the plan's ROOT table with one ID_LIST row exclusion on CUSTOMER_ID.
        // The later GET of the subset must echo that exclusion kind back.
        Reply root = call(EDITOR, "PUT", "/api/v1/plans/%s/subset/tables/%s".formatted(id, StandIns.CUSTOMER),
                ("{\"mode\":\"ROOT\",\"rowExclusions\":[{\"kind\":\"ID_LIST\",\"columnId\":\"%s\",\"values\":[-1]}],"
                        + "\"expectedVersion\":-1}").formatted(StandIns.CUSTOMER_ID));
        assertThat(root.status()).as(String.valueOf(root.body())).isEqualTo(200);
        Reply subset = call(VIEWER, "GET", "/api/v1/plans/%s/subset".formatted(id), null);
        assertThat(subset.status()).as(String.valueOf(subset.body())).isEqualTo(200);
        assertThat(subset.body().toString()).contains("ID_LIST");
        // Analysis starts from the single ROOT table, so startTables must be exactly 1. Reached
        // tables include at least that root, and the table list must name CUSTOMER.
        Reply analysis = call(EDITOR, "POST", "/api/v1/plans/%s/subset/analysis".formatted(id), "{}");
        assertThat(analysis.status()).as(String.valueOf(analysis.body())).isEqualTo(200);
        JsonNode summary = analysis.body().path("summary");
        assertThat(summary.path("startTables").asInt()).isEqualTo(1);
        assertThat(summary.path("reachedTables").asInt()).isGreaterThanOrEqualTo(1);
        assertThat(analysis.body().path("tables").toString()).contains(StandIns.CUSTOMER.toString());
    }

    /**
     * Brings a new plan to the state the release tests need. First it sets a ROOT table with a
     * selector ordered by CUSTOMER_ID and limited to 10 rows. Then it previews the MASK_FOUND copy
     * policy, keeping TEXT. Finally it applies the same settings.
     */
    String readyPlan(String name) {
        String id = plan(name);
        Reply root = call(EDITOR, "PUT", "/api/v1/plans/%s/subset/tables/%s".formatted(id, StandIns.CUSTOMER),
                "{\"mode\":\"ROOT\",\"selector\":{\"order\":[{\"columnId\":\"%s\"}],\"limit\":10},\"expectedVersion\":-1}"
                        .formatted(StandIns.CUSTOMER_ID));
        assertThat(root.status()).as(String.valueOf(root.body())).isEqualTo(200);
        Reply preview = call(EDITOR, "POST", "/api/v1/plans/%s/copy-policy/preview".formatted(id),
                "{\"preset\":\"MASK_FOUND\",\"choices\":{\"TEXT\":\"KEEP\"}}");
        assertThat(preview.status()).as(String.valueOf(preview.body())).isEqualTo(200);
        // Apply must follow preview, because it sends back the preview's basis. Each call also
        // gets a newly generated operationId.
        Reply applied = call(EDITOR, "POST", "/api/v1/plans/%s/copy-policy/apply".formatted(id),
                "{\"preset\":\"MASK_FOUND\",\"choices\":{\"TEXT\":\"KEEP\"},\"basis\":\"%s\",\"operationId\":\"%s\"}"
                        .formatted(preview.body().path("basis").asString(), java.util.UUID.randomUUID()));
        assertThat(applied.status()).as(String.valueOf(applied.body())).isEqualTo(200);
        return id;
    }

    @Test
    @Order(4)
    void copyPolicyPreviewsAndApplies() {
        String id = readyPlan("Copy policy");
        // After the copy policy is applied, the outcomes are expected to mention the EMAIL column.
        Reply outcomes = call(VIEWER, "GET", "/api/v1/plans/%s/copy-policy/outcomes".formatted(id), null);
        assertThat(outcomes.status()).as(String.valueOf(outcomes.body())).isEqualTo(200);
        assertThat(outcomes.body().toString()).contains(StandIns.EMAIL.toString());
    }

    @Test
    @Order(5)
    void planVersionIsReviewedCheckedApprovedAndRetired() {
        String id = readyPlan("Release");
        // The release check must report ready; if it does not, its problems list is printed.
        Reply check = call(VIEWER, "GET", "/api/v1/plans/%s/release-check".formatted(id), null);
        assertThat(check.status()).as(String.valueOf(check.body())).isEqualTo(200);
        assertThat(check.body().path("ready").asBoolean()).as(check.body().path("problems").toString()).isTrue();
        Reply preview = call(EDITOR, "GET", "/api/v1/plans/%s/release-preview".formatted(id), null);
        // The fingerprint from release-preview goes back as expectedFingerprint when the version
        // is created, and creation must answer 201. Approval and retirement then both use the new
        // version id and return its status.
        Reply version = call(EDITOR, "POST", "/api/v1/plans/%s/versions".formatted(id),
                "{\"note\":\"first\",\"expectedFingerprint\":\"%s\"}".formatted(preview.body().path("fingerprint").asString()));
        assertThat(version.status()).as(String.valueOf(version.body())).isEqualTo(201);
        String versionId = version.body().path("id").asString();
        Reply approved = call(APPROVER, "POST", "/api/v1/plan-versions/%s/approval".formatted(versionId), "{}");
        assertThat(approved.status()).as(String.valueOf(approved.body())).isEqualTo(200);
        assertThat(approved.body().path("status").asString()).isEqualTo("APPROVED");
        Reply retired = call(APPROVER, "POST", "/api/v1/plan-versions/%s/retirement".formatted(versionId), "{}");
        assertThat(retired.status()).as(String.valueOf(retired.body())).isEqualTo(200);
        assertThat(retired.body().path("status").asString()).isEqualTo("RETIRED");
    }

    /**
     * Runs the same release path as the test above, without a note or readiness check. It returns
     * the id of an approved version for the test-request and evidence tests.
     */
    String approvedVersion(String name) {
        String id = readyPlan(name);
        Reply preview = call(EDITOR, "GET", "/api/v1/plans/%s/release-preview".formatted(id), null);
        Reply version = call(EDITOR, "POST", "/api/v1/plans/%s/versions".formatted(id),
                "{\"expectedFingerprint\":\"%s\"}".formatted(preview.body().path("fingerprint").asString()));
        String versionId = version.body().path("id").asString();
        assertThat(call(APPROVER, "POST", "/api/v1/plan-versions/%s/approval".formatted(versionId), "{}").status())
                .isEqualTo(200);
        return versionId;
    }

    @Test
    @Order(7)
    void columnPolicyPreviewsAndApplies() {
        String path = "/api/v1/sources/%s/column-policy".formatted(SOURCE);
        // One settings fragment without braces is spliced into both the preview and the apply
        // body, so both send identical settings over the whole source.
        String settings = "\"settings\":{\"preset\":\"MASK_FOUND\",\"choices\":{\"TEXT\":\"KEEP\"}},\"wholeSource\":true";
        Reply preview = call(EDITOR, "POST", path + "/preview", "{" + settings + "}");
        assertThat(preview.status()).as(String.valueOf(preview.body())).isEqualTo(200);
        assertThat(preview.body().path("lines").isArray()).isTrue();
        // The apply echoes the preview's generation and sets accept and reason along with the
        // settings.
        Reply applied = call(EDITOR, "POST", path, "{%s,\"generation\":%d,\"accept\":true,\"reason\":\"Names are test data\"}"
                .formatted(settings, preview.body().path("generation").asLong()));
        assertThat(applied.status()).as(String.valueOf(applied.body())).isEqualTo(200);
        Reply policy = call(VIEWER, "GET", path, null);
        assertThat(policy.status()).as(String.valueOf(policy.body())).isEqualTo(200);
        assertThat(policy.body().toString()).contains("MASK_FOUND");
    }

    @Test
    @Order(6)
    void columnDecisionIsMadeAndUndone() {
        // Marks one column, NAME, as KEEP, so changed must be 1. The returned batchId names the
        // decision for undo.
        Reply decided = call(EDITOR, "POST", "/api/v1/sources/%s/column-decisions".formatted(SOURCE),
                "{\"action\":\"KEEP\",\"columnIds\":[\"%s\"],\"reason\":\"Not personal\"}".formatted(StandIns.NAME));
        assertThat(decided.status()).as(String.valueOf(decided.body())).isEqualTo(200);
        assertThat(decided.body().path("changed").asInt()).as(decided.body().toString()).isEqualTo(1);
        String batch = decided.body().path("batchId").asString();
        Reply undone = call(EDITOR, "POST", "/api/v1/column-decision-batches/%s/undo".formatted(batch), null);
        assertThat(undone.status()).as(String.valueOf(undone.body())).isEqualTo(200);
        assertThat(undone.body().path("changed").asInt()).isEqualTo(1);
        // The batch has already been undone once, so undoing it again is refused with 409.
        assertThat(call(EDITOR, "POST", "/api/v1/column-decision-batches/%s/undo".formatted(batch), null).status())
                .isEqualTo(409);
    }

    @Test
    @Order(8)
    void recognitionReviewAndPrivacyKeepAreStored() {
        // Both the review and the privacy keep give basedOnRevision 5. The change-log test later
        // expects revision 6 once StandIns.changed is set.
        Reply review = call(EDITOR, "PUT", "/api/v1/recognition-reviews/" + StandIns.EMAIL,
                "{\"findingId\":\"%s\",\"status\":\"REJECTED\",\"basedOnRevision\":5,\"note\":\"Test data\"}"
                        .formatted(StandIns.FINDING));
        assertThat(review.status()).as(String.valueOf(review.body())).isEqualTo(200);
        Reply reviews = call(VIEWER, "GET", "/api/v1/recognition-reviews/" + StandIns.EMAIL, null);
        assertThat(reviews.body().toString()).contains("REJECTED");
        // Privacy keeps belong to a plan, so a fresh plan is created before the EMAIL column is
        // kept.
        String plan = plan("Privacy");
        Reply keep = call(EDITOR, "PUT", "/api/v1/plans/%s/privacy-keeps/%s".formatted(plan, StandIns.EMAIL),
                "{\"reason\":\"Synthetic addresses\",\"basedOnRevision\":5}");
        assertThat(keep.status()).as(String.valueOf(keep.body())).isEqualTo(200);
        Reply keeps = call(VIEWER, "GET", "/api/v1/plans/%s/privacy-keeps".formatted(plan), null);
        assertThat(keeps.body().toString()).contains("Synthetic addresses");
    }

    @Test
    @Order(9)
    void approvedTestRequestStartsProvisionerRun() {
        String version = approvedVersion("Test database");
        // The request names CUSTOMER with a 10-row limit, one link and a target connection.
        // Approval then binds it to the approved version and a source connection.
        Reply created = call(EDITOR, "POST", "/api/v1/test-requests", ("{\"title\":\"Customers\",\"sourceId\":\"%s\","
                + "\"tableId\":\"%s\",\"rowLimit\":10,\"linkIds\":[\"%s\"],\"targetConnectionId\":\"%s\",\"purpose\":\"QA\"}")
                .formatted(SOURCE, StandIns.CUSTOMER, StandIns.LINK, StandIns.TARGET_CONNECTION));
        assertThat(created.status()).as(String.valueOf(created.body())).isBetween(200, 201);
        String request = created.body().path("id").asString();
        Reply approved = call(APPROVER, "POST", "/api/v1/test-requests/%s/approval".formatted(request),
                "{\"planVersionId\":\"%s\",\"sourceConnectionId\":\"%s\"}".formatted(version, StandIns.SOURCE_CONNECTION));
        assertThat(approved.status()).as(String.valueOf(approved.body())).isEqualTo(200);
        // Approval must have recorded a run in StandIns.RUNS that carries both the request id and
        // the approved version id.
        assertThat(StandIns.RUNS).anySatisfy(run -> {
            assertThat(run.path("requestId").asString()).isEqualTo(request);
            assertThat(run.path("planVersionId").asString()).isEqualTo(version);
        });
    }

    @Test
    @Order(10)
    void workItemIsStartedAndRead() {
        String plan = plan("Work");
        Reply started = call(EDITOR, "POST", "/api/v1/work-items",
                "{\"planId\":\"%s\",\"task\":\"MASKING_RULES\",\"goal\":\"Mask customers\",\"tables\":[\"%s\"]}"
                        .formatted(plan, StandIns.CUSTOMER));
        assertThat(started.status()).as(String.valueOf(started.body())).isBetween(200, 201);
        String id = started.body().path("id").asString();
        // The section query selects the SUMMARY part, which must contain the goal text.
        Reply read = call(VIEWER, "GET", "/api/v1/work-items/%s?section=SUMMARY".formatted(id), null);
        assertThat(read.status()).as(String.valueOf(read.body())).isEqualTo(200);
        assertThat(read.body().toString()).contains("Mask customers");
        // Submits one proposal batch under key k1 that proposes CUSTOMER as a ROOT subset table.
        Reply batch = call(EDITOR, "POST", "/api/v1/work-items/%s/batches".formatted(id),
                ("{\"key\":\"k1\",\"proposals\":[{\"target\":{\"kind\":\"TABLE\",\"id\":\"%s\"},"
                        + "\"subset\":{\"mode\":\"ROOT\"},\"explanation\":\"Start here\"}]}").formatted(StandIns.CUSTOMER));
        assertThat(batch.status()).as(String.valueOf(batch.body())).isEqualTo(200);
    }

    @Test
    @Order(11)
    void evidencePackageIsCreatedDownloadedVerifiedAndLedgered() {
        String version = approvedVersion("Evidence");
        // The auditor token is built here because only this test needs the Auditor role.
        String auditor = token("erin", "Auditor");
        Reply created = call(auditor, "POST", "/api/v1/evidence-packages",
                "{\"kind\":\"VERSION\",\"subjectId\":\"%s\"}".formatted(version));
        assertThat(created.status()).as(String.valueOf(created.body())).isBetween(200, 201);
        String id = created.body().path("id").asString();
        Reply file = call(auditor, "GET", "/api/v1/evidence-packages/%s/file".formatted(id), null);
        assertThat(file.status()).isEqualTo(200);
        // The downloaded bytes are checked offline with Trust.none(); any problems are printed if
        // verification fails.
        var result = com.torneren.tdp.shared.evidence.EvidenceVerifier.verify(file.raw(),
                com.torneren.tdp.shared.evidence.EvidenceVerifier.Trust.none());
        assertThat(result.valid()).as(result.problems().toString()).isTrue();
        Reply ledger = call(auditor, "GET", "/api/v1/evidence-ledger", null);
        assertThat(ledger.status()).isEqualTo(200);
        // Creating the package must also have added its id to the evidence ledger.
        assertThat(ledger.body().toString()).contains(id);
    }

    @Test
    @Order(14)
    void provisionerKeyListedBeforeAnOlderRetiredKeyStaysCurrent() {
        EvidenceKey current = EvidenceKey.generate();
        EvidenceKey older = EvidenceKey.generate();
        // Replaces StandIns.evidenceKeys with two keys: the current one listed first with no
        // retiredAt, then an older one that has one. With Order 14 this runs last, and the field
        // stays replaced afterwards.
        StandIns.evidenceKeys = StandIns.JSON.writeValueAsString(List.of(
                Map.of("keyId", current.keyId(), "publicKey", current.publicKeyPem()),
                Map.of("keyId", older.keyId(), "publicKey", older.publicKeyPem(), "retiredAt", "2026-01-01T00:00:00Z")));
        // After a sync, exactly one listed key must match the current key id, and that key must
        // not have been marked retired by the older entry.
        evidenceLedger.syncProvisionerKeys();
        assertThat(evidenceLedger.keyList()).filteredOn(key -> key.keyId().equals(current.keyId()))
                .singleElement().satisfies(key -> assertThat(key.retiredAt()).isNull());
    }

    @Test
    @Order(12)
    void newPublicationEntersTheSourceChangeLog() throws Exception {
        // Setting changed makes a new publication visible. The loop polls up to 30 times at 500
        // ms, about 15 seconds, until the COLUMN change page answers 200 and names PHONE.
        StandIns.changed = true;
        Reply page = null;
        try {
            for (int i = 0; i < 30; i++) {
                page = call(VIEWER, "GET", "/api/v1/sources/%s/changes?kind=COLUMN".formatted(SOURCE), null);
                if (page.status() == 200 && page.body().toString().contains(StandIns.PHONE.toString())) break;
                Thread.sleep(500);
            }
        } finally {
            // The flag is reset even when polling throws, so later tests do not see the change.
            StandIns.changed = false;
        }
        // If the loop ends without a match, page holds the last reply, and these assertions report
        // its status and body.
        assertThat(page.status()).as(String.valueOf(page.body())).isEqualTo(200);
        assertThat(page.body().path("revision").asLong()).isEqualTo(6);
        assertThat(page.body().toString()).contains(StandIns.PHONE.toString()).contains("ADDED");
    }

    @Test
    @Order(13)
    void callerWhoseIssuerIsAPlainNameWrites() {
        // The token's issuer is the plain name login rather than a URL, and a write with it must
        // still succeed.
        Reply created = call(issuedToken("login", "frank", "Editor"), "POST", "/api/v1/plans",
                "{\"name\":\"Plain issuer\",\"sourceId\":\"%s\"}".formatted(SOURCE));
        assertThat(created.status()).as(String.valueOf(created.body())).isBetween(200, 201);
    }

    /**
     * Lets a caller treat a reply that is either one object or an array of them alike. Jackson's
     * path(0) gives a missing node rather than throwing on an empty array.
     */
    static JsonNode first(JsonNode node) {
        return node.isArray() ? node.path(0) : node;
    }
}
