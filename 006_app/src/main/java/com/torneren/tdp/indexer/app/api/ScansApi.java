/*
 * Declares the scan-run REST contract under /api/v1/scans/{runId} together with its OpenAPI
 * documentation. It covers reading a run and its activity, paging foreign keys that leave the
 * scan's scope, and starting confirmation, resume or cancellation. Spring MVC maps the
 * implementing controller through these annotations. Paths, parameter defaults and documented
 * response codes therefore live here, not in the controller. The two nested records form the paged
 * body of the scope-dependency call.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Each path below is relative to this class-level mapping, so runId is a path variable of every
 * operation.
 */
@Tag(name = "Scans", description = "Status, confirmation, resume and cancellation of scan runs")
@RequestMapping("/api/v1/scans/{runId}")
interface ScansApi {
  @Operation(summary = "Get the status, progress and summary of a scan run")
  @ApiResponses({
    // The ref values NotFound, BadRequest, Conflict and Busy name reusable response components
    // rather than describing the response inline.
    @ApiResponse(responseCode = "200", description = "The run"),
    @ApiResponse(responseCode = "404", ref = "NotFound")
  })
  @GetMapping
  Views.ScanRun getScan(@PathVariable UUID runId);

  /**
   * Activity counts only tasks planned so far, so totals can grow while a run is still going.
   */
  @Operation(
      summary = "Get scan activity by step and the active schemas or tables",
      description =
          "Counts cover tasks planned so far. Later steps may add tasks. Returns at most 16 active "
              + "tasks with names, start times and available structure progress. Retained runs may "
              + "have no task detail.")
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "Current activity"),
    @ApiResponse(responseCode = "404", ref = "NotFound")
  })
  @GetMapping("/progress")
  Views.ScanActivity getProgress(@PathVariable UUID runId);

  /**
   * Only a PUBLISHED run yields results; any other status gets an empty page rather than an error.
   */
  @Operation(
      summary = "List foreign keys that point outside a scan's scope",
      description =
          "Uses the scope and catalog state of the published scan. Only declared foreign keys with "
              + "a known parent name are checked. Other scan states have no results.")
  @ApiResponses({
    // The minimum, maximum and default in these schemas only document the range. The controller
    // itself rejects a limit outside 1 to 100 or a negative offset.
    @ApiResponse(responseCode = "200", description = "Foreign keys outside scope"),
    @ApiResponse(responseCode = "400", ref = "BadRequest"),
    @ApiResponse(responseCode = "404", ref = "NotFound")
  })
  @GetMapping("/scope-dependencies")
  ScanScopeDependencies scopeDependencies(
      @PathVariable UUID runId,
      @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1",
          maximum = "100", defaultValue = "20"))
          @RequestParam(defaultValue = "20")
          int limit,
      @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0",
          defaultValue = "0"))
          @RequestParam(defaultValue = "0")
          int offset);

  /**
   * Confirmation queues background work and returns at once; the run is not finished when 202 is
   * sent.
   */
  @Operation(
      summary = "Confirm the held schemas of a run",
      description =
          "Scans the held schemas of a HELD run again in the background, this time without the "
              + "removal guard. The run returns to RUNNING. Fails with 409 when the run is not "
              + "held or another structure scan of the source is running.")
  @ApiResponses({
    // The Location header gives the getScan URL of the run, which clients poll for progress.
    @ApiResponse(
        responseCode = "202",
        description = "Confirmation accepted",
        headers =
            @Header(
                name = "Location",
                description = "Status URL of the run",
                schema = @Schema(type = "string"))),
    @ApiResponse(responseCode = "404", ref = "NotFound"),
    @ApiResponse(responseCode = "409", ref = "Conflict"),
    @ApiResponse(responseCode = "503", ref = "Busy")
  })
  @PostMapping("/confirmation")
  ResponseEntity<Views.ScanRun> confirmScan(@PathVariable UUID runId);

  /**
   * The whole check runs behind one queue claim, so a run already queued answers 409
   * RUN_NOT_RESUMABLE.
   */
  @Operation(
      summary = "Resume a failed or interrupted run",
      description =
          "Continues a FAILED run, or a RUNNING run whose process stopped and whose lease expired, "
              + "in the background. Tasks that are done stay; failed, pending and interrupted "
              + "tasks run again, and their results replace those of earlier attempts, so nothing "
              + "is duplicated. "
              + "Only the newest run of a source can be resumed, and only while retention has not "
              + "removed its tasks. Fails with 409 RUN_NOT_RESUMABLE or SCAN_ALREADY_RUNNING. A "
              + "held run is confirmed, not resumed.")
  @ApiResponses({
    // 503 covers the case where the queue refuses the background job; that run is then left
    // FAILED.
    @ApiResponse(
        responseCode = "202",
        description = "Resume accepted; the run is RUNNING",
        headers =
            @Header(
                name = "Location",
                description = "Status URL of the run",
                schema = @Schema(type = "string"))),
    @ApiResponse(responseCode = "404", ref = "NotFound"),
    @ApiResponse(responseCode = "409", ref = "Conflict"),
    @ApiResponse(responseCode = "503", ref = "Busy")
  })
  @PostMapping("/resume")
  ResponseEntity<Views.ScanRun> resumeScan(@PathVariable UUID runId);

  /**
   * Unlike confirmation and resume, cancellation is synchronous and returns the updated run with
   * 200.
   */
  @Operation(
      summary = "Cancel a running or held run",
      description =
          "The run becomes CANCELLED at once, and its pending, running and held tasks too. "
              + "Running source statements are cancelled through JDBC. Schemas and tasks written "
              + "before stay; a "
              + "task that was running writes nothing. Fails with 409 RUN_NOT_CANCELLABLE when the "
              + "run is not running or held.")
  @ApiResponses({
    // 409 RUN_NOT_CANCELLABLE applies to any run that is neither running nor held.
    @ApiResponse(responseCode = "200", description = "The cancelled run"),
    @ApiResponse(responseCode = "404", ref = "NotFound"),
    @ApiResponse(responseCode = "409", ref = "Conflict")
  })
  @PostMapping("/cancel")
  Views.ScanRun cancelScan(@PathVariable UUID runId);

  /**
   * nextOffset is the only field marked nullable. For runs that are not PUBLISHED, the controller
   * sends total 0, a null offset and an empty list.
   */
  record ScanScopeDependencies(
      @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int total,
      @Schema(nullable = true) Integer nextOffset,
      @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
          List<ScanScopeDependency> items) {}

  /**
   * One foreign key per item: its id and name, the child table that declares it, and the parent
   * table it references outside the scope.
   */
  record ScanScopeDependency(
      @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID foreignKeyId,
      @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String foreignKey,
      @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String childSchema,
      @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String childTable,
      @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String parentSchema,
      @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String parentTable) {}
}
