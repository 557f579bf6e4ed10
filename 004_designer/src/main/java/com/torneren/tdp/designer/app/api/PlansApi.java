/*
 * Declares the HTTP contract for editing a plan draft: listing, creating, reading and patching
 * plans, storing per-table subset modes and per-link child decisions, and listing the plan's own
 * rules. A Spring controller that implements this interface inherits the request mappings, binding
 * and status annotations, and the Swagger annotations feed the OpenAPI document. The descriptions
 * name role needs such as Viewer, Editor, Approver, Admin and SqlAuthor, but nothing declared here
 * checks them.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The tag groups every operation below under one heading in the generated API document.
 */
@Tag(name = "Plans", description =
        "The draft of a plan: settings, subset and rules. "
        + "Every change is audited; versions freeze it.")
interface PlansApi {

    /**
     * indexerSourceId has required = false, so a plain GET /api/v1/plans with no query hands the
     * method null.
     */
    @Operation(
            summary = "List plans",
            description = "Viewer. Newest change first.")
    @ApiResponse(
            responseCode = "200",
            description = "The plans")
    @GetMapping("/api/v1/plans")
    List<EditorViews.Plan> listPlans(
            @Parameter(description = "Only plans of this indexer source")
            @RequestParam(required = false) UUID indexerSourceId);

    @Operation(
            summary = "Create a plan",
            description = "Editor. An approval level other than the source's needs Approver. "
                    + "Lowering two-person approval requires Admin. Copying needs the same source.")
    @ApiResponse(responseCode = "201", description = "The new plan")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "409", ref = "Conflict", description = "A plan with that name exists")
    @PostMapping("/api/v1/plans")
    @ResponseStatus(HttpStatus.CREATED)
    EditorViews.Plan createPlan(@Valid @RequestBody EditorViews.CreatePlan request);

    /**
     * A planId path segment that is not a UUID fails conversion, so the request never reaches the
     * method.
     */
    @Operation(summary = "Get one plan", description = "Viewer.")
    @ApiResponse(responseCode = "200", description = "The plan")
    @GetMapping("/api/v1/plans/{planId}")
    EditorViews.Plan getPlan(@PathVariable UUID planId);

    @Operation(
            summary = "Change plan settings",
            description = "Editor. Changing the approval level needs Approver. "
                    + "Lowering two-person approval requires Admin. "
                    + "Absent fields stay.")
    @ApiResponse(responseCode = "200", description = "The plan")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @ApiResponse(responseCode = "409", ref = "Conflict", description = "A plan with that name exists")
    @PatchMapping("/api/v1/plans/{planId}")
    EditorViews.Plan updatePlan(
            @PathVariable UUID planId,
            @Valid @RequestBody EditorViews.PlanUpdate request);

    // ---- subset -------------------------------------------------------

    @Operation(summary = "Get the subset settings", description = "Viewer.")
    @ApiResponse(responseCode = "200", description = "The subset settings")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/api/v1/plans/{planId}/subset")
    EditorViews.Subset getSubset(@PathVariable UUID planId);

    /**
     * The setting is keyed by the pair of planId and tableId, both taken from the path, and the
     * body is validated before the call.
     */
    @Operation(
            summary = "Set the mode of a table",
            description = "Editor. A free SQL condition needs SqlAuthor. "
                    + "ROOT tables take a selector.")
    @ApiResponse(responseCode = "200", description = "The stored setting")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @PutMapping("/api/v1/plans/{planId}/subset/tables/{tableId}")
    EditorViews.SubsetTable putSubsetTable(
            @PathVariable UUID planId,
            @Parameter(description = "Indexer table ID") @PathVariable UUID tableId,
            @Valid @RequestBody EditorViews.SubsetTableRequest request);

    @Operation(summary = "Remove the setting of a table", description = "Editor.")
    @ApiResponse(responseCode = "204", description = "Removed")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @DeleteMapping("/api/v1/plans/{planId}/subset/tables/{tableId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void deleteSubsetTable(
            @PathVariable UUID planId,
            @PathVariable UUID tableId,
            @RequestParam Long revision);

    /**
     * linkId may name either an indexer link or a manual link, so one path covers both kinds.
     */
    @Operation(
            summary = "Decide which children a link takes",
            description = "Editor. A free SQL child filter needs SqlAuthor.")
    @ApiResponse(responseCode = "200", description = "The stored decision")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @PutMapping("/api/v1/plans/{planId}/subset/edges/{linkId}")
    EditorViews.SubsetEdge putSubsetEdge(
            @PathVariable UUID planId,
            @Parameter(description = "Indexer link ID or manual link ID") @PathVariable UUID linkId,
            @Valid @RequestBody EditorViews.SubsetEdgeRequest request);

    /**
     * As with the table delete, a missing revision query parameter is rejected before the method
     * runs, and success answers 204 with no body.
     */
    @Operation(
            summary = "Remove the decision of a link",
            description = "Editor. A reachable link without a decision blocks release.")
    @ApiResponse(responseCode = "204", description = "Removed")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @DeleteMapping("/api/v1/plans/{planId}/subset/edges/{linkId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void deleteSubsetEdge(
            @PathVariable UUID planId,
            @PathVariable UUID linkId,
            @RequestParam Long revision);

    // ---- rules --------------------------------------------------------

    @Operation(
            summary = "List the rules of a plan",
            description = "Viewer. Only its own rules; global rules are under /api/v1/rules.")
    @ApiResponse(responseCode = "200", description = "The rules")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/api/v1/plans/{planId}/rules")
    List<EditorViews.Rule> listPlanRules(@PathVariable UUID planId);
}
