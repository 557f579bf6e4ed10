/*
 * Declares four read and write endpoints on a plan's subset under /api/v1/plans/{planId}/subset.
 * One resolves the saved subset for a counts-only calculation, one ranks start tables, one
 * analyzes the saved draft with an optional overlay, and one writes child-link decisions. The
 * analysis and the decision batch work as a pair. A client analyzes the saved draft with no
 * changes to get a fingerprint. It then sends that fingerprint with each edge's expected version
 * to confirmSubsetDecisions, and analyzes again after success. Paged analysis calls must repeat
 * the same changes and fingerprint until the overlay changes.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "Subset analysis", description = "Draft subset paths, proposals, issues and estimates from metadata only")
interface SubsetAnalysisApi {

    /**
     * Declares no error responses of its own, so the generated document lists no 4xx or 5xx cases
     * for this call.
     */
    @Operation(summary = "Resolve the saved subset for a counts-only calculation",
            description = "Viewer. Requires complete subset decisions, but no masking decisions or approval."
            + " Returns temporary KEEP rules solely to compile a draft dry run. No draft or release is changed.")
    @GetMapping("/api/v1/plans/{planId}/subset/calculation-content")
    SubsetAnalysisViews.SubsetCalculationContent calculationContent(@PathVariable UUID planId);

    /**
     * The explicit operationId fixes the name that generated clients use, independent of the Java
     * method name. The revision is required and must match the catalog revision shown to the user,
     * which is how a moved catalog can be reported as 409.
     */
    @Operation(
            operationId = "suggestStartTables",
            summary = "Suggest start tables from catalog metadata",
            description = "Viewer. Read-only: no draft writes, source queries or values. Ranks eligible"
            + " tables across the catalog using optional purpose words, key ownership and links, then"
            + " compares at most twelve candidates with the saved subset plus a 1 percent start"
            + " sample. Returns up to five suggestions with reasons, warnings and estimates. Explicit"
            + " purpose replaces the saved purpose; an empty purpose uses structural signals only."
            + " Suggestions do not identify business roles or confirm child-link decisions.")
    @ApiResponses({
        // The 200 response includes suggestions whose estimates are unknown, so an empty or
        // partial estimate is not an error. The 502 response signals that indexer metadata could
        // not be read.
        @ApiResponse(responseCode = "200", description = "Ranked suggestions, including unknown estimates"),
        @ApiResponse(responseCode = "400", ref = "BadRequest"),
        @ApiResponse(responseCode = "404", ref = "NotFound"),
        @ApiResponse(responseCode = "409", ref = "Conflict"),
        @ApiResponse(responseCode = "502", description = "Indexer metadata is unavailable")
    })
    @GetMapping("/api/v1/plans/{planId}/subset/start-table-suggestions")
    StartTableViews.StartTableSuggestions suggestStartTables(
            @PathVariable UUID planId,
            @Parameter(description = "Catalog revision shown in subsetting", required = true)
            @RequestParam long revision,
            @Parameter(description = "Optional words to match in table names and comments; defaults to the saved purpose")
            @RequestParam(required = false) @Schema(maxLength = 200) String purpose);

    /**
     * The call is a POST only so it can take the overlay as a request body, yet it changes
     * nothing. An empty body analyzes the saved draft. Continuations must resend identical changes
     * and the expectedFingerprint. A new overlay must start without tokens or an old fingerprint,
     * otherwise the call fails as stale.
     */
    @Operation(operationId = "analyzeSubset",
            summary = "Analyze a saved draft with optional unsaved changes",
            description = "Viewer. Read-only POST: no draft writes, source queries or source values. Uses the saved draft,"
            + " accepted inferred and manual links, the catalog and stored measurements. An empty"
            + " request analyzes the saved draft. Changes are an overlay only and are never stored."
            + " Returns summary and independently paged tree branches, table estimates, link"
            + " decisions and issues. Undecided links count as their proposals in the tree and the"
            + " estimates unless useProposals is false. Proposals never act as decisions: every"
            + " reachable link without a saved decision blocks subset readiness. This is the subset"
            + " part of release readiness, not the masking or approval check. Every call compares"
            + " saved and overlay totals and returns signed row and byte changes, for use on each"
            + " edit. Repeat the identical changes and expectedFingerprint for a continuation, a"
            + " branch expansion or branchLinksOf. Start each changed overlay without tokens or an"
            + " old expectedFingerprint.")
    @ApiResponses({
        // The 409 and 502 entries write out their error code in the description and point their
        // content at ApiErrors.Error, while 400 and 404 reuse shared components. A 409 here means
        // paging must restart from the first page.
        @ApiResponse(responseCode = "200", description = "Subset analysis, including blocking issues"),
        @ApiResponse(responseCode = "400", ref = "BadRequest"),
        @ApiResponse(responseCode = "404", ref = "NotFound"),
        @ApiResponse(responseCode = "409", description = "STALE: saved draft, shared link/key decisions,"
                + " catalog, measurements or overlay differ from expectedFingerprint. Restart paging.",
                content = @Content(schema = @Schema(implementation = ApiErrors.Error.class))),
        @ApiResponse(responseCode = "502", description = "INDEXER_UNAVAILABLE: required catalog or stored measurements unavailable",
                content = @Content(schema = @Schema(implementation = ApiErrors.Error.class)))
    })
    @PostMapping("/api/v1/plans/{planId}/subset/analysis")
    SubsetAnalysisViews.SubsetAnalysisResult analyzeSubset(
            @Parameter(description = "Saved plan whose draft is the analysis base") @PathVariable UUID planId,
            @RequestBody SubsetAnalysisViews.SubsetAnalysisRequest request);

    /**
     * The batch is all or nothing. For example, with three edges where one sends expectedVersion 4
     * but the stored version is 5, none of the three is written. An edge with no stored decision
     * is sent as -1. The fingerprint must come from an analysis without changes, so an overlay
     * analysis cannot authorize the write. A free SQL child filter in any decision also needs
     * SqlAuthor.
     */
    @Operation(operationId = "confirmSubsetDecisions",
            summary = "Confirm or change several child-link decisions",
            description = "Editor. A free SQL child filter needs SqlAuthor. Atomically writes 1 to 5000"
            + " explicit decisions using the existing subset-edge storage. Requires the fingerprint of"
            + " an analysis of the saved draft without changes, plus each edge's expectedVersion"
            + " (-1 if absent). Duplicate link IDs, an invalid decision or any stale version reject"
            + " the whole batch. Proposals are never accepted implicitly. Analyze again after success."
            + " An analysis with an unsaved overlay cannot authorize this write; save those edits"
            + " first.")
    @ApiResponses({
        // On success the response returns the saved decision IDs and the new edge versions, which
        // a client must use as expectedVersion in its next batch.
        @ApiResponse(responseCode = "200", description = "Saved decision IDs and new edge versions"),
        @ApiResponse(responseCode = "400", ref = "BadRequest"),
        @ApiResponse(responseCode = "404", ref = "NotFound"),
        @ApiResponse(responseCode = "409", ref = "Conflict"),
        @ApiResponse(responseCode = "502", description = "INDEXER_UNAVAILABLE: analysis basis could not be checked",
                content = @Content(schema = @Schema(implementation = ApiErrors.Error.class)))
    })
    @PutMapping("/api/v1/plans/{planId}/subset/edge-decisions")
    SubsetAnalysisViews.SubsetDecisionBatchResult confirmSubsetDecisions(
            @PathVariable UUID planId, @RequestBody SubsetAnalysisViews.SubsetDecisionBatchRequest request);
}
