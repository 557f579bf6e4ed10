/*
 * Declares the HTTP contract for reviewing and releasing plans: Spring mapping annotations define
 * the routes, and OpenAPI annotations supply the generated documentation. The endpoints form one
 * workflow. Review items are listed and closed, the draft is checked, paged and previewed, and
 * then it is released as a proposed version that is later approved, rejected or retired. The
 * problem and original-column pages reuse a check id returned by an earlier call, so those reads
 * must follow the call that issued it. The interface holds only signatures and metadata and keeps
 * no state.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The tag groups every operation below under one heading in the generated documentation. The role
 * named at the end of each description (Viewer, Editor, Approver) is description text only, and
 * nothing in this interface enforces it.
 */
@Tag(name = "Review and release",
        description = "What must be looked at again, what blocks a release, and the versions of a plan")
interface ReleaseApi {

    /**
     * The status parameter is optional, so an absent query parameter reaches the method as null.
     * The 404 entry points to a shared response component by reference instead of repeating its
     * content.
     */
    @Operation(summary = "List review items of a plan", description = "Open items first. Viewer.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The review items"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @GetMapping("/api/v1/plans/{planId}/review-items")
    List<EditorViews.ReviewItem> listReviewItems(
            @PathVariable UUID planId,
            @Parameter(description = "Only items in this status") @RequestParam(required = false) String status);

    /**
     * The resolution arrives in a required request body, unlike the version status changes below,
     * whose bodies may be omitted. Closing an item that is no longer open is documented as a 409,
     * so a second close of the same item conflicts.
     */
    @Operation(summary = "Close a review item", description = "Editor.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The closed item"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", description = "The item is not open", ref = "Conflict")
    })
    @PostMapping("/api/v1/review-items/{reviewItemId}/resolution")
    EditorViews.ReviewItem resolveReviewItem(@PathVariable UUID reviewItemId,
                                             @RequestBody EditorViews.ReviewResolution resolution);

    /**
     * Three independent flags widen the result. Fingerprint and estimates default to false and
     * details defaults to true, so a bare GET returns full resolved detail without a fingerprint
     * or estimates. A call with includeDetails=false is the one whose check id release-originals
     * reuses.
     */
    @Operation(summary = "Check whether the draft can be released",
            description = "Reads the newest indexer revision and resolves the draft, without freezing anything. Lists every problem: blocking ones stop the release. Viewer.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The result"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @GetMapping("/api/v1/plans/{planId}/release-check")
    EditorViews.ReleaseCheck checkRelease(
            @PathVariable UUID planId,
            @Parameter(description = "Include the approval fingerprint and policy when ready")
            @RequestParam(defaultValue = "false") boolean includeFingerprint,
            @Parameter(description = "Include subset estimates and target warnings from the same catalog")
            @RequestParam(defaultValue = "false") boolean includeEstimates,
            @Parameter(description = "Include all resolved columns, tables and privacy entries")
            @RequestParam(defaultValue = "true") boolean includeDetails);

    /**
     * The first call sends no checkId and offset 0; later calls send the returned checkId with
     * offsets 25, 50 and so on. The page size of 25 and the five-minute life are the PAGE_SIZE and
     * LIFE values in ReleaseCheckPages, which also refuses an offset that is negative or not a
     * multiple of 25.
     */
    @Operation(summary = "Page through release problems",
            description = "Viewer. Omit checkId to start a check. Reuse checkId to read 25 problems from the same result, which expires after five minutes.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The problem page"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/api/v1/plans/{planId}/release-problems")
    EditorViews.ReleaseProblemPage releaseProblems(
            @PathVariable UUID planId,
            @RequestParam(required = false) UUID checkId,
            @RequestParam(defaultValue = "0") int offset);

    /**
     * Unlike release-problems, checkId is required here because no original-column list exists
     * until a release check builds one. Only the 409 is listed for a bad check, so an unknown or
     * expired id has no separate not-found answer.
     */
    @Operation(summary = "Page through sensitive columns that retain original data",
            description = "Viewer. Reuse the checkId from a release check with includeDetails=false.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Up to 25 columns, in check order"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/api/v1/plans/{planId}/release-originals")
    List<EditorViews.OriginalColumn> releaseOriginals(
            @PathVariable UUID planId, @RequestParam UUID checkId, @RequestParam(defaultValue = "0") int offset);

    /**
     * The return type is Object because the content is the plan content format rather than a view
     * record, so this interface's types do not fix its shape. A 409 here means resolution itself
     * stopped on a blocking problem, not that the plan is missing.
     */
    @Operation(summary = "Preview the content of the draft",
            description = "The plan content format 1 the release would freeze now. The provisioner's dry run of a draft takes it. Viewer.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The content"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", description = "A blocking problem prevents resolving the draft", ref = "Conflict")
    })
    @GetMapping("/api/v1/plans/{planId}/draft-content")
    Object getDraftContent(@PathVariable UUID planId);

    /**
     * The fingerprint returned here is the value a client sends back when releasing, so a draft
     * changed between this call and the release is rejected. For that guard to apply, this preview
     * must come before the release.
     */
    @Operation(summary = "Preview the exact draft release",
            description = "Viewer. Returns resolved content, kept-sensitive-data reasons and a fingerprint. Send that fingerprint when releasing to reject changes made after review.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The release preview"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/api/v1/plans/{planId}/release-preview")
    EditorViews.ReleasePreview previewRelease(@PathVariable UUID planId);

    /**
     * Only summaries come back, so listing never loads version content, and the list is ordered
     * newest first as the description states.
     */
    @Operation(summary = "List the versions of a plan", description = "Newest first, without content. Viewer.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The versions"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @GetMapping("/api/v1/plans/{planId}/versions")
    List<EditorViews.VersionSummary> listVersions(@PathVariable UUID planId);

    /**
     * The request body is optional and arrives as null when absent, which releases without the
     * fingerprint guard from release-preview. Success answers 201 through the response status
     * annotation. The new version starts in the proposed state that approval and rejection act on.
     */
    @Operation(summary = "Release the draft as a new version",
            description = "Resolves the draft for the newest indexer revision, freezes it with its hash and proposes it. "
                    + "Fails while the release check finds a blocking problem. Editor.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "201", description = "The proposed version"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", description = "A blocking problem prevents the release", ref = "Conflict")
    })
    @PostMapping("/api/v1/plans/{planId}/versions")
    @ResponseStatus(HttpStatus.CREATED)
    Views.PlanVersion releaseVersion(@PathVariable UUID planId,
                                     @RequestBody(required = false) EditorViews.ReleaseRequest request);

    /**
     * Approval compares the proposed content with the current subset and its source objects, so a
     * version proposed earlier can go stale and answer 409 even if the plan was not edited. The
     * same 409 covers a version that is not proposed and, under TWO_PERSONS, an approver who is
     * the same person as the proposer.
     */
    @Operation(summary = "Approve a proposed version",
            description = "Approver. With the version's frozen TWO_PERSONS policy, both actors need user identities and must differ. "
                    + "A service identity never counts as a person. The proposed content must still match the current subset and the source objects it uses.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The approved version"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", description = "Out of date, not proposed, or the same person", ref = "Conflict")
    })
    @PostMapping("/api/v1/plan-versions/{planVersionId}/approval")
    Views.PlanVersion approveVersion(@PathVariable UUID planVersionId,
                                     @RequestBody(required = false) EditorViews.StatusChange change);

    /**
     * Rejection, like approval, requires a proposed version, so after either one succeeds the
     * other answers 409.
     */
    @Operation(summary = "Reject a proposed version", description = "Approver.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The rejected version"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", description = "Not proposed", ref = "Conflict")
    })
    @PostMapping("/api/v1/plan-versions/{planVersionId}/rejection")
    Views.PlanVersion rejectVersion(@PathVariable UUID planVersionId,
                                    @RequestBody(required = false) EditorViews.StatusChange change);

    /**
     * Approval, rejection and retirement share the optional StatusChange body, which is null when
     * the client sends none. Retirement requires an approved version and returns the retired
     * version rather than deleting it.
     */
    @Operation(summary = "Retire an approved version", description = "It can no longer run. Approver.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The retired version"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", description = "Not approved", ref = "Conflict")
    })
    @PostMapping("/api/v1/plan-versions/{planVersionId}/retirement")
    Views.PlanVersion retireVersion(@PathVariable UUID planVersionId,
                                    @RequestBody(required = false) EditorViews.StatusChange change);
}
