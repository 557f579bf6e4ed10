/*
 * Declares the HTTP contract for reading findings, the proposed meanings of columns, and the
 * classifier domain vocabulary, with OpenAPI annotations that describe parameters, bounds and
 * error responses. Five read endpoints work per source or per column, and one returns the
 * vocabulary. The nested records are the response shapes that the implementing controller builds
 * from store rows. The review endpoint is paged by a cursor over columns, while the basis, summary
 * and source lists are paged by limit and offset. The schema bounds here only document values; the
 * implementation does its own checking and clamping.
 */
package com.torneren.tdp.indexer.app.api;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/** Findings of columns and sources, and the classifier vocabulary. */
@Tag(name = "Findings", description = "Proposed meanings of columns and the classifier vocabulary")
interface FindingsApi {

    /**
     * Cursor paging: the caller passes nextColumnId back as afterColumnId and nextDomainCode as
     * afterDomainCode. Both score parameters are required, and includeAllFrom must be no lower
     * than minScore. For example, minScore 0.4 with includeAllFrom 0.9 asks for each column's top
     * finding at 0.4 or more, plus any other finding at 0.9 or more. limit counts columns
     * examined, not findings returned, so a page can be empty and still move the cursor.
     */
    @Operation(summary = "Read current finding candidates for column review", description = "For each scanned column in the page, returns its highest qualifying finding and all other findings at or above includeAllFrom. Continue with both response cursors until nextColumnId is absent. A page may advance the cursor without returning findings.")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Current findings and continuation cursors"), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "404", ref = "NotFound") })
    @GetMapping("/api/v1/sources/{sourceId}/findings/review")
    ReviewFindingPage listReviewFindings(@PathVariable UUID sourceId,
            @Parameter(schema = @Schema(minimum = "0", maximum = "1")) @RequestParam BigDecimal minScore,
            @Parameter(schema = @Schema(minimum = "0", maximum = "1")) @RequestParam BigDecimal includeAllFrom,
            @RequestParam(required = false) UUID afterColumnId, @RequestParam(required = false) String afterDomainCode,
            @Parameter(description = "Limit the page to at most 100 distinct column IDs") @RequestParam(required = false) List<UUID> columnId,
            @Parameter(description = "Include current distinct-count measurements for these columns.") @RequestParam(defaultValue = "false") boolean includeStatistics,
            @Parameter(description = "Maximum number of columns examined in the page", schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "2000", defaultValue = "500")) @RequestParam(defaultValue = "500") int limit);

    /**
     * Paged by offset: the implementation clamps limit to 1..5000 and treats a negative offset as
     * 0. minScore and tableId are optional filters, and an omitted minScore is not range-checked.
     */
    @Operation(summary = "List current finding evidence for plan review", description = "Pages finding identity and detector provenance. Reads only scalar fields, with optional score and table filters.")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Finding evidence, highest score first"), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "404", ref = "NotFound") })
    @GetMapping("/api/v1/sources/{sourceId}/findings/basis")
    List<FindingBasis> listSourceFindingBasis(@PathVariable UUID sourceId,
            @RequestParam(required = false) BigDecimal minScore,
            @Parameter(array = @ArraySchema(maxItems = 100, schema = @Schema(type = "string", format = "uuid"))) @RequestParam(required = false) List<UUID> tableId,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "5000", defaultValue = "500")) @RequestParam(defaultValue = "500") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", defaultValue = "0")) @RequestParam(defaultValue = "0") int offset);

    /**
     * Takes no filters, only limit and offset, which are bounded the same way as in the other
     * offset-paged lists; unlike those lists, it declares no 400 response.
     */
    @Operation(summary = "List compact current findings for column review", description = "The same current findings and ordering as the source findings list, with only column ID, domain code and score. Recognition details and source values are not loaded.")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Finding summaries, highest score first"), @ApiResponse(responseCode = "404", ref = "NotFound") })
    @GetMapping("/api/v1/sources/{sourceId}/findings/summary")
    List<FindingSummary> listSourceFindingSummaries(@PathVariable UUID sourceId,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "5000", defaultValue = "500")) @RequestParam(defaultValue = "500") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", defaultValue = "0")) @RequestParam(defaultValue = "0") int offset);


    /**
     * Scoped to one column, so an unknown column ID gives NOT_FOUND. With latest false the full
     * history is returned; with latest true, an empty newest profile yields an empty list rather
     * than older findings.
     */
    @Operation(summary = "List the findings of one column", description = "All findings of the column, newest run first. A new rule set adds findings; those of earlier runs stay. A finding from the name alone has no counts. No finding never means that a column is not sensitive.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Findings, newest run first"),
            @ApiResponse(responseCode = "404", ref = "NotFound") })
    @GetMapping("/api/v1/objects/{columnId}/findings")
    List<Views.Finding> listColumnFindings(
            @PathVariable UUID columnId,
            @Parameter(description = "Only the newest profile of the current active column version. An empty latest profile does not fall back to older findings. False returns history, newest run first.") @RequestParam(defaultValue = "false") boolean latest);

    /**
     * domain, minScore and tableId each narrow the result and may be combined. A minScore outside
     * 0..1 is rejected, and tableId goes through the shared table-list check before the query
     * runs.
     */
    @Operation(summary = "List the latest findings of a source", description = "For each column that is not removed, the findings of the newest run that profiled it, highest score first.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Findings, highest score first"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound") })
    @GetMapping("/api/v1/sources/{sourceId}/findings")
    List<Views.Finding> listSourceFindings(
            @PathVariable UUID sourceId,
            @Parameter(description = "Only this domain code", example = "email_address") @RequestParam(required = false) String domain,
            @Parameter(description = "Only findings with at least this score", schema = @Schema(type = "number", minimum = "0", maximum = "1", example = "0.5")) @RequestParam(required = false) BigDecimal minScore,
            @Parameter(description = "Only these tables and their columns, at most 100", array = @ArraySchema(schema = @Schema(type = "string", format = "uuid"), uniqueItems = true, maxItems = 100)) @RequestParam(required = false) List<UUID> tableId,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "5000", defaultValue = "500")) @RequestParam(defaultValue = "500") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", defaultValue = "0")) @RequestParam(defaultValue = "0") int offset);

    /**
     * Takes no parameters; the result reflects whichever custom domains are active at the time of
     * the call, so it can differ between calls.
     */
    @Operation(summary = "List the classifier domains", description = "The domain codes and their presentation parent groups, with the rule set and detector version of this release.")
    @ApiResponse(responseCode = "200", description = "The vocabulary")
    @GetMapping("/api/v1/domains")
    Views.DomainList listDomains();

    /**
     * Response of the review endpoint. statistics is set only when requested. A null nextColumnId
     * marks the last page, and a non-null nextDomainCode lets the next request resume inside that
     * same column rather than after it.
     */
    record ReviewFindingPage(@Schema(requiredMode = REQUIRED) List<FindingSummary> findings,
            @Schema(description = "Current distinct-count measurements, when requested.") List<ReviewColumnStatistics> statistics,
            @Schema(description = "Column cursor for the next page. Absent at the end.") UUID nextColumnId,
            @Schema(description = "Resume within this column after the named domain, if present.") String nextDomainCode) {}

    /**
     * One distinct-count measurement per column, tied to the column version it was taken on;
     * denominator is nullable, while the other values are required and non-negative.
     */
    record ReviewColumnStatistics(@Schema(requiredMode = REQUIRED) UUID columnId,
            @Schema(requiredMode = REQUIRED, minimum = "0") long columnVersion,
            @Schema(requiredMode = REQUIRED, minimum = "0") long distinctCount,
            @Schema(nullable = true, minimum = "0") Long denominator) {}

    /**
     * Carries the run ID, column version and detector version beside the score, identifying which
     * run and which detector produced each finding.
     */
    @Schema(description = "Current finding identity, score and detector provenance for plan review")
    record FindingBasis(@Schema(requiredMode = REQUIRED) UUID id, @Schema(requiredMode = REQUIRED) UUID runId,
            @Schema(requiredMode = REQUIRED) UUID columnId, @Schema(requiredMode = REQUIRED) long columnVersion,
            @Schema(requiredMode = REQUIRED) String domainCode, @Schema(requiredMode = REQUIRED) String detectorVersion,
            @Schema(requiredMode = REQUIRED) BigDecimal score) {
    }

    /**
     * Smallest finding shape, shared by the summary list and by each review page; it leaves out
     * recognition details and source values.
     */
    @Schema(description = "The finding fields needed to calculate column review status")
    record FindingSummary(@Schema(requiredMode = REQUIRED) UUID columnId,
            @Schema(requiredMode = REQUIRED) String domainCode,
            @Schema(requiredMode = REQUIRED) BigDecimal score) {}
}
