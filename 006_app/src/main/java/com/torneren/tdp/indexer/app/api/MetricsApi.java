/*
 * Declares the read-only HTTP contract for timing measurements under /api/v1/metrics/runs and
 * produces JSON. A client lists runs with optional filters and paging, opens one run by ID, and
 * then pages through that run's step sums grouped by object. Only the mappings and annotations are
 * here; an implementing controller supplies the reads.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.shared.metrics.MetricsViews;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/** Read-only view of work timings. */
@Tag(name = "Metrics", description = "Read timing measurements for service work")
@RequestMapping(path = "/api/v1/metrics/runs", produces = MediaType.APPLICATION_JSON_VALUE)
interface MetricsApi {
    /**
     * The time window is half-open: from is inclusive and to is exclusive. With from=10:00 and
     * to=11:00, a run started at 10:00 is included but one started at 11:00 is not, so
     * back-to-back windows never list a run twice. offset and limit page through the newest-first
     * order: offset=100 with limit=50 returns the 101st to the 150th run. The minimum and maximum
     * appear only in the schema; no validation annotation here enforces them.
     */
    @Operation(summary = "List metric runs", description = "Returns newest runs first.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "One page of metric runs"),
            @ApiResponse(responseCode = "400", ref = "BadRequest") })
    @GetMapping
    MetricsViews.MetricRunPage metricRuns(
            @Parameter(description = "Work kind") @RequestParam(required = false) String kind,
            @Parameter(description = "Indexer source ID") @RequestParam(required = false) UUID sourceId,
            @Parameter(description = "ID of the measured work") @RequestParam(required = false) UUID workId,
            @Parameter(description = "ID of the root work") @RequestParam(required = false) UUID rootId,
            @Parameter(description = "Include runs started at or after this instant")
                    @RequestParam(required = false) Instant from,
            @Parameter(description = "Include runs started before this instant")
                    @RequestParam(required = false) Instant to,
            @Parameter(description = "Number of results to skip", schema = @Schema(minimum = "0"))
                    @RequestParam(defaultValue = "0") int offset,
            @Parameter(description = "Page size", schema = @Schema(minimum = "1", maximum = "200"))
                    @RequestParam(defaultValue = "50") int limit);

    @Operation(summary = "Read one metric run")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Run, facts, timing breakdown and open steps"),
            @ApiResponse(responseCode = "404", ref = "NotFound") })
    @GetMapping("/{id}")
    MetricsViews.MetricRunDetail metricRun(
            @Parameter(description = "Metric run ID") @PathVariable UUID id);

    /**
     * The filters change what comes back. Any of domain, step or part limits the result to catalog
     * objects, slowest first. With none of them set, the result is every key, including sums
     * without an object, for exporting a whole run. This page defaults to 100 and allows up to
     * 1000 in the schema, compared with 50 and 200 for the run list.
     */
    @Operation(summary = "List step sums by object", description = """
            With filters, returns only catalog objects, slowest first. With no filters, returns \
            every key (including sums without an object) for export.""")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "One page of grouped step sums"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound") })
    @GetMapping("/{id}/objects")
    MetricsViews.MetricObjectPage metricObjects(
            @Parameter(description = "Metric run ID") @PathVariable UUID id,
            @Parameter(description = "Domain code") @RequestParam(required = false) String domain,
            @Parameter(description = "Step code") @RequestParam(required = false) String step,
            @Parameter(description = "Part code") @RequestParam(required = false) String part,
            @Parameter(description = "Number of results to skip", schema = @Schema(minimum = "0"))
                    @RequestParam(defaultValue = "0") int offset,
            @Parameter(description = "Page size", schema = @Schema(minimum = "1", maximum = "1000"))
                    @RequestParam(defaultValue = "100") int limit);
}
