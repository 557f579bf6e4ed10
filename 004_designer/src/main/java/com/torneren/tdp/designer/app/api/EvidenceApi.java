/*
 * Declares the HTTP contract for audit evidence as an interface: nested records form the JSON
 * request and response bodies, and the annotated methods fix paths, parameters and documented
 * status codes that Spring MVC and the OpenAPI generator read. A client posts a NewEvidencePackage
 * to create a package and gets an EvidencePackageSummary back. That summary is reused inside
 * EvidencePackageDetail with its Verification, inside EvidenceSummary and inside
 * SourceEvidenceView, so its fields look the same in every response. The ledger export and the key
 * list let a client check a package's hash chain and signature on its own, matching summary keyId
 * values to EvidenceKeyView entries. No logic lives here; the role named at the start of each
 * description, such as Viewer, Auditor or Approver, is documentation only.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The tag groups every endpoint below under one heading in the generated API docs. The interface
 * has no public modifier, so only types in this package can implement it.
 */
@Tag(name = "Audit evidence",
        description = "Signed evidence packages of versions, runs and periods, the ledger "
                + "that chains them, and summaries for screens. Packages hold names, counts, "
                + "people and times, never row values.")
interface EvidenceApi {

    // DTOs

    @Schema(description = "Column counts by status")
    record EvidenceCounts(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int protectedColumns,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int keptWithApproval,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int keptNotSensitive,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int engine,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int notCopied,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Kept sensitive columns")
            int exceptions,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int overdueReviews,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int failedChecks,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Measured findings and possible leaks")
            int findings) {
    }

    /**
     * sha256 and previousSha256 link each package to the one before it in the ledger, and sequence
     * gives its position starting at 1. previousSha256 may be null, so clients must handle a
     * package with no predecessor hash. counts uses int fields, while StatusCountsView uses long
     * fields for the same first five statuses. Any code that copies between the two must therefore
     * narrow or widen the values. The period bounds are Instants here, while NewEvidencePackage
     * takes whole days.
     */
    @Schema(description = "A signed package in the ledger")
    record EvidencePackageSummary(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"VERSION", "RUN", "PERIOD"})
            String kind,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String subjectType,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String subjectId,
            @Schema(nullable = true) String subjectLabel,
            @Schema(nullable = true) UUID sourceId,
            @Schema(nullable = true) UUID planId,
            @Schema(nullable = true) Instant periodFrom,
            @Schema(nullable = true) Instant periodTo,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Position in the ledger, from 1")
            long sequence,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "SHA-256 of manifest.json")
            String sha256,
            @Schema(nullable = true) String previousSha256,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String evidenceSha256,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String keyId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long sizeBytes,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String createdBy,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant createdAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) EvidenceCounts counts,
            @Schema(nullable = true, description = "When the webhook took the ledger head")
            Instant deliveredAt) {
    }

    /**
     * One finding from checking a package. level is limited to ERROR or WARNING in the schema.
     * file may be null, so a problem need not name a file inside the package.
     */
    record VerificationProblem(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"ERROR", "WARNING"}) String level,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String code,
            @Schema(nullable = true) String file,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String message) {
    }

    /**
     * valid gives the overall verdict, and problems carries the details behind it. checked lists,
     * as plain strings, what the check covered, so a screen can show passing checks as well as
     * failing ones.
     */
    record Verification(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean valid,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> checked,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<VerificationProblem> problems) {
    }

    /**
     * Pairs the stored summary with a Verification built when the package is read. The check
     * therefore reflects the ledger and keys as they stand at that moment.
     */
    record EvidencePackageDetail(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) EvidencePackageSummary evidencePackage,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Check against ledger and keys")
            Verification verification) {
    }

    /**
     * A client picks the key for a package by matching keyId against EvidencePackageSummary.keyId.
     * validFrom and the nullable retiredAt bound the time in which the key was in use. service
     * names which of the two services signed with it.
     */
    record EvidenceKeyView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String keyId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"designer", "provisioner"})
            String service,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Ed25519 public key in PEM")
            String publicKey,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant validFrom,
            @Schema(nullable = true) Instant retiredAt) {
    }

    /**
     * The five column status counts without the exception, review, check and finding totals that
     * EvidenceCounts adds. Each is a long.
     */
    record StatusCountsView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long protectedColumns,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long keptWithApproval,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long keptNotSensitive,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long engine,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long notCopied) {
    }

    /**
     * table holds schema and table joined in one string, so a client splits on the dot and must
     * not expect separate fields. The decision fields are all nullable. overdue arrives already
     * computed, so a client does not have to compare reviewBy with its own clock. reviewException
     * returns this same view with reviewBy and the last-review fields updated.
     */
    @Schema(description = "A sensitive column copied unchanged, with its approval and review date")
    record KeptColumnView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "schema.table")
            String table,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String column,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> types,
            @Schema(nullable = true) String reason,
            @Schema(nullable = true) String decidedBy,
            @Schema(nullable = true) Instant decidedAt,
            @Schema(nullable = true) LocalDate reviewBy,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean overdue,
            @Schema(nullable = true) String lastReviewedBy,
            @Schema(nullable = true) Instant lastReviewedAt) {
    }

    /**
     * code allows only UNCHANGED_VALUES in the schema, so a client can treat any other value as
     * unknown. count and written are both longs, which covers large tables without overflow.
     */
    @Schema(description = "A replaced, hashed or encrypted column that kept values unchanged")
    record MeasuredFindingView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String table,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String column,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String protectionClass,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = "UNCHANGED_VALUES")
            String code,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long count,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long written) {
    }

    /**
     * Every field may be null, so a screen must render a failed check even when kind, expected,
     * actual or errorCode is missing.
     */
    record FailedCheck(
            @Schema(nullable = true) String kind,
            @Schema(nullable = true) String objectName,
            @Schema(nullable = true) String expected,
            @Schema(nullable = true) String actual,
            @Schema(nullable = true) String status,
            @Schema(nullable = true) String errorCode) {
    }

    /**
     * All three fields may be null. A client must not rely on columnId to join this entry to a
     * KeptColumnView.
     */
    record HiddenSourceView(
            @Schema(nullable = true) UUID columnId,
            @Schema(nullable = true) String objectName,
            @Schema(nullable = true) String code) {
    }

    /**
     * Each entry covers columns within a single table. configured tells a screen whether that
     * combination is already set up, so it can separate set-up combinations from new suggestions.
     */
    @Schema(description = "Columns of one table that may identify a person together")
    record CombinationView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String table,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> columns,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> types,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean configured) {
    }

    /**
     * kind allows only VERSION or RUN here, so period packages never appear in this view.
     * evidencePackage may be null when no package exists for the subject. recorded is false for a
     * version released before evidence existed, so a screen should not read zero counts there as a
     * clean result. classCounts maps each protection class name to the number of copied columns in
     * it.
     */
    @Schema(description = "The evidence of an approved version or a run, for a screen")
    record EvidenceSummary(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"VERSION", "RUN"}) String kind,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID subjectId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "False for a version released before evidence existed") boolean recorded,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) StatusCountsView statusCounts,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Copied columns by protection class")
            Map<String, Long> classCounts,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<KeptColumnView> exceptions,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<MeasuredFindingView> measuredFindings,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<FailedCheck> failedChecks,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<HiddenSourceView> hiddenSources,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<CombinationView> suggestedCombinations,
            @Schema(nullable = true) EvidencePackageSummary evidencePackage) {
    }

    /**
     * number is the version number within the plan. approvedAt is nullable even though the view
     * describes an approved version.
     */
    record PlanProtectionView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID planId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String planName,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID versionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int number,
            @Schema(nullable = true) Instant approvedAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) StatusCountsView statusCounts) {
    }

    /**
     * reviewPeriod is an ISO-8601 period string. With a value of P6M, for example, a review made
     * today moves that column's reviewBy six months ahead, and reviewException applies exactly
     * this rule. packages holds at most 50 entries, so older packages must be fetched through the
     * list endpoint.
     */
    @Schema(description = "Protection, exceptions and packages of one source")
    record SourceEvidenceView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Latest approved version per plan") List<PlanProtectionView> plans,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Kept sensitive columns") List<KeptColumnView> exceptions,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<CombinationView> suggestedCombinations,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Newest first, at most 50") List<EvidencePackageSummary> packages,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "ISO period until the next review") String reviewPeriod) {
    }

    /**
     * Which fields apply depends on kind. VERSION and RUN take subjectId, and PERIOD takes
     * sourceId, from and to instead. to is exclusive: to cover a whole month, from is the first
     * day of that month and to is the first day of the next month. Both days are read as UTC.
     */
    record NewEvidencePackage(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"VERSION", "RUN", "PERIOD"})
            String kind,
            @Schema(nullable = true, description = "Version or run ID; not for a period") UUID subjectId,
            @Schema(nullable = true, description = "Source of a period package") UUID sourceId,
            @Schema(nullable = true, description = "First day of a period, UTC") LocalDate from,
            @Schema(nullable = true, description = "Day after the period, UTC") LocalDate to) {
    }

    /**
     * sourceId comes from the path and columnId from the body, so one request reviews exactly one
     * kept column. The 2000-character limit on note appears in the schema for clients.
     */
    record NewExceptionReview(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 2000,
                    description = "What was reviewed") String note) {
    }

    // Endpoints

    @Operation(
            summary = "Create an evidence package",
            description = "Auditor. A version or run has one package of each kind; asking again "
                    + "returns it. A run package needs the Provisioner's signed run evidence.")
    @ApiResponses({
            // Asking again for a subject that already has a package still answers 200 with the
            // existing package. A client can therefore retry after a timeout without creating a
            // second package.
            @ApiResponse(responseCode = "200", description = "The package"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @PostMapping("/api/v1/evidence-packages")
    EvidencePackageSummary createEvidencePackage(@RequestBody NewEvidencePackage request);

    /**
     * All filters are optional and can be combined. subjectId is a String here because
     * EvidencePackageSummary stores it as a String, which also covers period subjects. The schema
     * documents a limit of 1 to 200, with 50 used when the parameter is absent.
     */
    @Operation(
            summary = "List evidence packages",
            description = "Viewer. Newest first.")
    @ApiResponses({
            // Spring itself answers 400 when sourceId is not a valid UUID or limit is not an
            // integer, before the method runs.
            @ApiResponse(responseCode = "200", description = "Packages"),
            @ApiResponse(responseCode = "400", ref = "BadRequest")
    })
    @GetMapping("/api/v1/evidence-packages")
    List<EvidencePackageSummary> evidencePackages(
            @RequestParam(value = "kind", required = false) String kind,
            @RequestParam(value = "sourceId", required = false) UUID sourceId,
            @RequestParam(value = "subjectId", required = false) String subjectId,
            @RequestParam(value = "limit", defaultValue = "50")
            @Parameter(schema = @Schema(minimum = "1", maximum = "200", defaultValue = "50")) int limit);

    /**
     * The package is checked again on every read, so the same package can come back with a
     * different verdict after the ledger or the keys change.
     */
    @Operation(
            summary = "Read an evidence package and check it",
            description = "Viewer. Checks the signature, the files and the ledger position.")
    @ApiResponses({
            // Only 404 is listed as an error. A package that fails its check is reported inside
            // Verification rather than through the status code.
            @ApiResponse(responseCode = "200", description = "Package and check"),
            @ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @GetMapping("/api/v1/evidence-packages/{packageId}")
    EvidencePackageDetail evidencePackage(@PathVariable("packageId") UUID packageId);

    /**
     * Returning ResponseEntity of bytes lets the implementation set headers, such as a download
     * file name, alongside the ZIP body.
     */
    @Operation(summary = "Download an evidence package", description = "Auditor. The signed ZIP file; README.txt says how to check it.")
    @ApiResponses({
            // The string and binary schema tells generated clients to treat the body as a file
            // rather than as JSON.
            @ApiResponse(responseCode = "200", description = "ZIP file",
                    content = @Content(mediaType = "application/zip",
                            schema = @Schema(type = "string", format = "binary"))),
            @ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @GetMapping(value = "/api/v1/evidence-packages/{packageId}/file", produces = "application/zip")
    ResponseEntity<byte[]> evidencePackageFile(@PathVariable("packageId") UUID packageId);

    /**
     * The ledger is returned as a String rather than as an object. Spring then writes the prepared
     * canonical JSON unchanged instead of serializing it again, which could reorder keys or change
     * spacing and break hashes computed over the exact bytes.
     */
    @Operation(
            summary = "Export the evidence ledger",
            description = "Auditor. Canonical JSON in format tdp-evidence-ledger with every "
                    + "package position and every signing key.")
    @ApiResponse(
            responseCode = "200", description = "Ledger",
            content = @Content(mediaType = "application/json",
                    schema = @Schema(type = "object")))
    @GetMapping(value = "/api/v1/evidence-ledger", produces = "application/json")
    ResponseEntity<String> evidenceLedger();

    /**
     * The empty SecurityRequirements annotation overrides any global security setting in the
     * generated docs for this one operation. Whether the endpoint really needs no sign-in depends
     * on the security configuration. Keys come oldest first, so a client can walk them in the
     * order they became valid.
     */
    @Operation(
            summary = "List signing keys",
            description = "No sign-in. Public keys of the Designer and the Provisioner.")
    @SecurityRequirements
    @ApiResponse(responseCode = "200", description = "Keys, oldest first")
    @GetMapping("/api/v1/evidence-keys")
    List<EvidenceKeyView> evidenceKeys();

    /**
     * Spring treats both parameters as optional, so choosing between versionId and runId happens
     * in the implementation. The description asks the caller for one of them.
     */
    @Operation(
            summary = "Summarize the evidence of a version or a run",
            description = "Viewer. Give versionId or runId.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Summary"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/api/v1/evidence-summary")
    EvidenceSummary evidenceSummary(
            @RequestParam(value = "versionId", required = false) UUID versionId,
            @RequestParam(value = "runId", required = false) UUID runId);

    /**
     * Only 200 is documented. The per-plan list reports just the latest approved version of each
     * plan, not the full version history.
     */
    @Operation(
            summary = "Read the audit evidence of a source",
            description = "Viewer. Protection of each plan's latest approved version, kept "
                    + "sensitive columns with review dates, and packages.")
    @ApiResponse(responseCode = "200", description = "Source evidence")
    @GetMapping("/api/v1/sources/{sourceId}/evidence")
    SourceEvidenceView sourceEvidence(@PathVariable("sourceId") UUID sourceId);

    /**
     * The response is the updated KeptColumnView, so a screen can replace that row and its overdue
     * flag without reloading the whole source view. The new review date is counted from today
     * using the source's reviewPeriod.
     */
    @Operation(
            summary = "Review a kept sensitive column",
            description = "Approver. Sets the next review date one review period from today.")
    @ApiResponses({
            // 400 covers a request body Spring cannot bind, such as a columnId that is not a UUID.
            @ApiResponse(responseCode = "200", description = "The column with its new review date"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @PostMapping("/api/v1/sources/{sourceId}/evidence/reviews")
    KeptColumnView reviewException(
            @PathVariable("sourceId") UUID sourceId,
            @RequestBody NewExceptionReview review);
}
