/*
 * Declares the HTTP contract for operational work: a POST that runs a retention pass on demand,
 * and a GET that lists audit events with optional time and action filters and a page size. Request
 * mappings and OpenAPI documentation live in this interface, while OperationsController supplies
 * the behavior. Paths, parameter names and documented responses are therefore changed here.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/** Operational endpoints: retention and the audit log. */
@Tag(name = "Operations", description = "Retention (Admin) and the audit log (Auditor or Admin)")
@RequestMapping("/api/v1")
interface OperationsApi {

    /**
     * Mapped as POST because the pass deletes stored data. The 409 entry refers to the shared
     * Conflict response component instead of describing the body here, and the controller returns
     * the pass counts mapped through RetentionResult.
     */
    @Operation(
            summary = "Apply retention now",
            description = "Runs the retention pass that the server also runs on its schedule. Measurements and "
                    + "findings of every run stay for tdp.retention.full-days (default 90); after that, one run per "
                    + "object and metric (or column and domain) and month stays, and the newest measurement of an "
                    + "object is never deleted. Old finished runs lose their task rows and keep their summary. "
                    + "Stored values keep the newest tdp.values.keep-runs runs per source. Envers history, structure "
                    + "and the audit log stay. The answer comes when the pass ends; a pass stops after "
                    + "tdp.retention.max-duration and the next one continues. Fails with 409 RETENTION_RUNNING "
                    + "while a pass runs.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Counts of the pass"),
        @ApiResponse(responseCode = "409", ref = "Conflict"),
    })
    @PostMapping("/retention")
    Views.RetentionResult applyRetention();

    /**
     * The since filter is parsed as an ISO 8601 date-time into an Instant and is null when
     * omitted. Action binds to the API-side enum and is translated to the store enum in the
     * controller. The schema advertises limit 1..1000 with default 100, but only the controller's
     * clamp enforces that range, so 0 becomes 1 and 5000 becomes 1000.
     */
    @Operation(
            summary = "List audit events",
            description = "Security-relevant actions and access denials, newest first: source registration and "
                    + "changes, scan start, confirmation, resume, cancellation, publication, retention, stored "
                    + "value reads and denied requests, each with the user. The log is append-only and never holds "
                    + "secrets or values.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Audit events, newest first"),
        @ApiResponse(responseCode = "400", ref = "BadRequest"),
    })
    @GetMapping("/audit")
    List<Views.AuditEvent> listAudit(
            @Parameter(description = "Only events at or after this time (ISO 8601)",
                            example = "2026-10-27T00:00:00Z")
                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(required = false)
                    Instant since,
            @Parameter(description = "Only this action") @RequestParam(required = false) Views.AuditAction action,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "1000",
                            defaultValue = "100"))
                    @RequestParam(defaultValue = "100") int limit);
}
