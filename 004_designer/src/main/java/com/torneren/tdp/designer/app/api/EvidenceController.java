/*
 * Serves the evidence endpoints by passing each request to EvidenceService (packages,
 * verification, summaries, per-source evidence, exception reviews) or EvidenceLedgerService
 * (ledger export, signing keys), then copying the returned records into EvidenceApi view records
 * through static helpers. The two calls that change data, package creation and exception review,
 * run inside Actor.as with the calling role, and they also pass the caller to the service. Request
 * checks that need no stored data are done here and fail with a DesignerException coded
 * INVALID_REQUEST before any service call.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.evidence.EvidenceLedgerService;
import com.torneren.tdp.designer.app.evidence.EvidenceService;
import com.torneren.tdp.designer.app.evidence.EvidenceSettings;
import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.app.store.EvidenceEntities;
import com.torneren.tdp.designer.core.evidence.ColumnEvidence;
import com.torneren.tdp.designer.core.evidence.EvidenceRecords;
import com.torneren.tdp.shared.evidence.EvidenceLedger;
import com.torneren.tdp.shared.evidence.EvidenceVerifier;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
class EvidenceController implements EvidenceApi {

    /**
     * Creates, lists, reads, verifies and reviews evidence packages and builds summaries.
     */
    private final EvidenceService evidence;
    /**
     * Source of the ledger export and of the signing key list.
     */
    private final EvidenceLedgerService ledger;
    /**
     * Supplies the review period that is passed to the per-source evidence query.
     */
    private final EvidenceSettings settings;

    EvidenceController(EvidenceService evidence, EvidenceLedgerService ledger, EvidenceSettings settings) {
        this.evidence = evidence;
        this.ledger = ledger;
        this.settings = settings;
    }

    @Override
    public EvidenceApi.EvidencePackageSummary createEvidencePackage(EvidenceApi.NewEvidencePackage body) {
        // A missing body is rejected before any service call, so the service never receives a null
        // request.
        if (body == null) {
            throw new DesignerException("INVALID_REQUEST", "Give the package");
        }
        // The caller is used twice: once as the acting identity for the work in the lambda, and
        // once as the creator passed to EvidenceService.create.
        return Actor.as(Roles.caller(),
                () -> view(evidence.create(new EvidenceService.Request(
                        body.kind(), body.subjectId(), body.sourceId(), body.from(), body.to()),
                        Roles.caller())));
    }

    @Override
    public List<EvidenceApi.EvidencePackageSummary> evidencePackages(String kind,
                                                                     UUID sourceId, String subjectId, int limit) {
        return evidence.list(kind, sourceId, subjectId, limit).stream()
                .map(EvidenceController::view)
                .toList();
    }

    @Override
    public EvidenceApi.EvidencePackageDetail evidencePackage(UUID id) {
        var row = evidence.get(id);
        // The detail pairs the stored package summary with a fresh result from evidence.verify, so
        // each read re-checks the package rather than reporting a stored outcome.
        return new EvidenceApi.EvidencePackageDetail(view(row), verification(evidence.verify(id)));
    }

    @Override
    public ResponseEntity<byte[]> evidencePackageFile(UUID id) {
        var row = evidence.get(id);
        // The file name is built from the lower-cased kind and the package ID; for example, kind
        // "RUN" gives "tdp-evidence-run-<id>.zip". toLowerCase uses the default locale.
        var name = "tdp-evidence-" + row.getKind().toLowerCase() + "-" + row.getId() + ".zip";
        // The body is the package bytes from evidence.file, sent as an attachment so that clients
        // download it instead of displaying it.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/zip"))
                .header("Content-Disposition",
                        ContentDisposition.attachment().filename(name).build().toString())
                .body(evidence.file(id));
    }

    @Override
    public ResponseEntity<String> evidenceLedger() {
        // The ledger export is turned into JSON text by EvidenceLedger.text and sent as a
        // downloadable file with a fixed name.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .header("Content-Disposition",
                        ContentDisposition.attachment().filename("tdp-evidence-ledger.json").build().toString())
                .body(EvidenceLedger.text(ledger.export()));
    }

    @Override
    public List<EvidenceApi.EvidenceKeyView> evidenceKeys() {
        // Every key returned by the ledger service is listed, including its validFrom and
        // retiredAt values, so clients can pick the key that was valid when a package was signed.
        return ledger.keyList().stream()
                .map(k -> new EvidenceApi.EvidenceKeyView(
                        k.keyId(), k.service(), k.publicKey(), k.validFrom(), k.retiredAt()))
                .toList();
    }

    @Override
    public EvidenceApi.EvidenceSummary evidenceSummary(UUID versionId, UUID runId) {
        // Exactly one of the two IDs must be given. For example, versionId set and runId null
        // gives false == true, which passes; both null or both set is rejected.
        if ((versionId == null) == (runId == null)) {
            throw new DesignerException("INVALID_REQUEST", "Give versionId or runId");
        }
        var summary = versionId != null
                ? evidence.versionSummary(versionId)
                : evidence.runSummary(runId);
        // Each part of the summary is copied through its own helper, and the linked evidence
        // package is optional, so a null value stays null in the view.
        return new EvidenceApi.EvidenceSummary(
                summary.kind(), summary.subjectId(), summary.recorded(),
                counts(summary.statusCounts()), summary.classCounts(),
                summary.exceptions().stream().map(EvidenceController::kept).toList(),
                summary.measuredFindings().stream().map(EvidenceController::finding).toList(),
                summary.failedChecks().stream().map(EvidenceController::check).toList(),
                summary.hiddenSources().stream().map(EvidenceController::hidden).toList(),
                summary.suggestedCombinations().stream().map(EvidenceController::combination).toList(),
                summary.evidencePackage() == null ? null : view(summary.evidencePackage()));
    }

    @Override
    public EvidenceApi.SourceEvidenceView sourceEvidence(UUID sourceId) {
        // The configured review period is passed to the service in its text form, and the
        // service's own reviewPeriod value is echoed back in the view.
        var s = evidence.source(sourceId, settings.reviewPeriod().toString());
        return new EvidenceApi.SourceEvidenceView(
                s.sourceId(),
                s.plans().stream()
                        .map(p -> new EvidenceApi.PlanProtectionView(
                                p.planId(), p.planName(), p.versionId(), p.number(),
                                p.approvedAt(), counts(p.statusCounts())))
                        .toList(),
                s.exceptions().stream().map(EvidenceController::kept).toList(),
                s.suggestedCombinations().stream().map(EvidenceController::combination).toList(),
                s.packages().stream().map(EvidenceController::view).toList(),
                s.reviewPeriod());
    }

    @Override
    public EvidenceApi.KeptColumnView reviewException(UUID sourceId, EvidenceApi.NewExceptionReview body) {
        // Only the column ID is required here; the note is passed to the service without being
        // checked.
        if (body == null || body.columnId() == null) {
            throw new DesignerException("INVALID_REQUEST", "Give the column and a note");
        }
        // The review records both the caller and the issuer from Roles, and the returned
        // kept-column record is converted to its view.
        return Actor.as(Roles.caller(),
                () -> kept(evidence.review(sourceId, body.columnId(), body.note(),
                        Roles.caller(), Roles.issuer())));
    }

    /**
     * Shared by the create, list, detail, summary and source endpoints, so that every response
     * describes a package in the same way. It flattens the package's header and counts into one
     * summary; the package must have a non-null header and counts.
     */
    static EvidenceApi.EvidencePackageSummary view(EvidenceEntities.EvidencePackage p) {
        var h = p.header();
        var c = h.counts();
        return new EvidenceApi.EvidencePackageSummary(
                p.getId(), p.getKind(), h.subjectType(), h.subjectId(), h.subjectLabel(),
                h.sourceId(), h.planId(), h.periodFrom(), h.periodTo(),
                p.getSequence(), p.getPackageSha256(), p.getPreviousSha256(),
                p.getEvidenceSha256(), p.getKeyId(), p.getSizeBytes(),
                h.createdBy(), h.createdAt(),
                new EvidenceApi.EvidenceCounts(
                        c.protectedColumns(), c.keptWithApproval(), c.keptNotSensitive(),
                        c.engine(), c.notCopied(), c.exceptions(), c.overdueReviews(),
                        c.failedChecks(), c.findings()),
                p.getDeliveredAt());
    }

    /**
     * Copies the verifier result and turns each problem's level into its enum name.
     */
    private static EvidenceApi.Verification verification(EvidenceVerifier.Result r) {
        return new EvidenceApi.Verification(
                r.valid(),
                r.checked(),
                r.problems().stream()
                        .map(p -> new EvidenceApi.VerificationProblem(
                                p.level().name(), p.code(), p.file(), p.message()))
                        .toList());
    }

    /**
     * Copies only the five status counts; the wider package counts are built in view.
     */
    private static EvidenceApi.StatusCountsView counts(EvidenceRecords.StatusCounts s) {
        return new EvidenceApi.StatusCountsView(
                s.protectedColumns(), s.keptWithApproval(), s.keptNotSensitive(),
                s.engine(), s.notCopied());
    }

    private static EvidenceApi.KeptColumnView kept(EvidenceRecords.KeptColumn k) {
        return new EvidenceApi.KeptColumnView(
                k.columnId(), k.table(), k.column(), k.types(), k.reason(), k.decidedBy(),
                k.decidedAt(), k.reviewBy(), k.overdue(), k.lastReviewedBy(), k.lastReviewedAt());
    }

    private static EvidenceApi.MeasuredFindingView finding(ColumnEvidence.MeasuredFinding f) {
        return new EvidenceApi.MeasuredFindingView(
                f.table(), f.column(), f.protectionClass(),
                f.code(), f.count(), f.written());
    }

    /**
     * Failed checks arrive as untyped maps. Each field is read by key and turned into text, and a
     * missing key gives null.
     */
    private static EvidenceApi.FailedCheck check(Map<String, Object> c) {
        return new EvidenceApi.FailedCheck(
                text(c.get("kind")), text(c.get("objectName")),
                text(c.get("expected")), text(c.get("actual")),
                text(c.get("status")), text(c.get("errorCode")));
    }

    /**
     * Tolerates any input shape: a non-map value is treated as an empty map, so all fields become
     * null, and a columnId that is not a valid UUID (for example "abc") becomes null instead of
     * causing an error.
     */
    private static EvidenceApi.HiddenSourceView hidden(Object o) {
        Map<?, ?> m = o instanceof Map<?, ?> map ? map : Map.of();
        UUID id = null;
        try {
            if (m.get("columnId") != null) {
                id = UUID.fromString(m.get("columnId").toString());
            }
        } catch (IllegalArgumentException e) {
            id = null;
        }
        return new EvidenceApi.HiddenSourceView(id, text(m.get("objectName")), text(m.get("code")));
    }

    private static EvidenceApi.CombinationView combination(EvidenceRecords.Combination c) {
        return new EvidenceApi.CombinationView(
                c.table(), c.columns(), c.types(), c.configured());
    }

    /** The value's text, or null. */
    private static String text(Object o) {
        return o == null ? null : o.toString();
    }
}
