/*
 * Declares the HTTP contract for test database requests, from submission through listing and
 * reading to choosing a plan and an approver's approval or rejection. The Spring mapping and
 * OpenAPI annotations sit on this interface and the implementing controller inherits them, so
 * paths, body binding and documentation are changed here rather than in the class. Each request
 * body is a small record holding only what its step needs, and every operation that returns one
 * request answers with the full TestDatabaseRequest record.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The tag puts all six operations under one heading in the generated OpenAPI document, so renaming
 * it moves them in any client generated from that document.
 */
@Tag(name = "Test database requests", description = "Tester requests and approver decisions")
interface TestRequestsApi {

    /**
     * The body is bound from JSON into NewTestRequest. The controller makes the SqlAuthor check
     * before the service runs, and only when the condition is not blank.
     */
    @Operation(summary = "Submit a test database request",
            description = "Editor. A free SQL condition needs SqlAuthor. The request stores intent only; it starts no scan or run.")
    @ApiResponse(responseCode = "200", description = "Saved request")
    @PostMapping("/api/v1/test-requests")
    TestDatabaseRequest createTestRequest(
            @RequestBody NewTestRequest request);

    /**
     * There are no paging or filter parameters, so the newest-first cap of 200 is the only limit a
     * caller gets on the size of the result.
     */
    @Operation(summary = "List test database requests",
            description = "Viewer sees own requests. Editor sees all requests. Newest first, at most 200.")
    @ApiResponse(responseCode = "200", description = "Requests")
    @GetMapping("/api/v1/test-requests")
    List<TestDatabaseRequest> testRequests();

    /**
     * The path variable is named explicitly, so binding does not depend on the compiler keeping
     * parameter names.
     */
    @Operation(summary = "Read a test database request",
            description = "Its requester, an Editor, or the Approver who decided the request.")
    @ApiResponse(responseCode = "200", description = "Request")
    @GetMapping("/api/v1/test-requests/{requestId}")
    TestDatabaseRequest testRequest(
            @PathVariable("requestId") UUID requestId);

    @Operation(summary = "Choose the plan used to prepare a request",
            description = "Editor. The plan must use the requested source. It remains a normal plan with its masking and approval requirements.")
    @ApiResponse(responseCode = "200", description = "Updated request")
    @PostMapping("/api/v1/test-requests/{requestId}/plan")
    TestDatabaseRequest requestPlan(
            @PathVariable("requestId") UUID requestId, @RequestBody RequestPlan plan);

    /**
     * The approver names both the plan version and the source connection in the body. A caller
     * retrying after a connection failure can tell from the returned status whether the request is
     * approved or already submitted.
     */
    @Operation(summary = "Approve a request as one plan run",
            description = "Approver other than the requester. Validates an approved version with one requested root, an equal condition, no higher root limit, and only the requested child links. Needed parents are included. The version, connections and run ID are frozen before the run starts in Provisioner with the approver's bearer token. Retry after a connection failure to submit the same run; a submitted request never starts a second run.")
    @ApiResponse(responseCode = "200", description = "Approved or submitted request")
    @PostMapping("/api/v1/test-requests/{requestId}/approval")
    TestDatabaseRequest approveTestRequest(
            @PathVariable("requestId") UUID requestId,
            @RequestBody RequestApproval approval);

    @Operation(summary = "Reject an open request with a reason", description = "Approver.")
    @ApiResponse(responseCode = "200", description = "Rejected request")
    @PostMapping("/api/v1/test-requests/{requestId}/rejection")
    TestDatabaseRequest rejectTestRequest(
            @PathVariable("requestId") UUID requestId,
            @RequestBody RequestRejection rejection);

    /**
     * The Schema bounds document the contract, but these annotations do not enforce them. rowLimit
     * is a Java long yet documented only up to 2147483647, the largest int, so a larger value fits
     * the field but falls outside the published range.
     */
    record NewTestRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 200) String title,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "1", maximum = "2147483647") long rowLimit,
            @Schema(nullable = true, maxLength = 5000) String condition,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<UUID> linkIds,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID targetConnectionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 5000) String purpose) {
    }

    record RequestPlan(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID planId) {
    }

    /**
     * Both IDs are supplied at decision time. The stored request carries only a plan ID, so the
     * approver names the exact version to run.
     */
    record RequestApproval(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID planVersionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceConnectionId) {
    }

    record RequestRejection(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 5000) String reason) {
    }

    /**
     * Every operation here returns this record. Status is a plain String limited by
     * allowableValues, so adding a state means updating that list too. The nullable fields hold
     * plan, connection, run and decision data that a request may not have yet.
     */
    @Schema(description = "A retained request and its approver decision; no source row values")
    record TestDatabaseRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String title,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long rowLimit,
            @Schema(nullable = true) String condition,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<UUID> linkIds,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID targetConnectionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String purpose,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String requestedBy,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant requestedAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"OPEN", "APPROVED", "SUBMITTED", "REJECTED"}) String status,
            @Schema(nullable = true) UUID planId,
            @Schema(nullable = true) UUID planVersionId,
            @Schema(nullable = true) UUID sourceConnectionId,
            @Schema(nullable = true) UUID runId,
            @Schema(nullable = true) String decidedBy,
            @Schema(nullable = true) Instant decidedAt,
            @Schema(nullable = true) String note) {
    }
}
