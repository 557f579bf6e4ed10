/*
 * Declares the public HTTP contract for masking work: starting a work item, paging its tables,
 * reading bounded context, submitting proposal batches, reviewing them and moving the item between
 * statuses, plus history and reference lookups. The interface carries only routing, parameter
 * defaults and OpenAPI documentation. Its implementation supplies all behavior, including the
 * Viewer and Editor checks named in the descriptions.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "Work", description = "Shared masking proposals and human review")
public interface WorkApi {

    @Operation(summary = "Applied masking proposal history",
            description = "Viewer. Twenty audited revisions per page.")
    @GetMapping("/api/v1/plans/{planId}/work-history")
    List<WorkViews.AppliedChange> appliedWorkHistory(
            @PathVariable UUID planId, @RequestParam(defaultValue = "0") int page);

    @Operation(summary = "Resolve a work reference",
            description = "Viewer. Compact metadata for W-5 style references.")
    @GetMapping("/api/v1/work-items/refs/{reference}")
    WorkViews.Item resolveWork(@PathVariable String reference);

    /**
     * Both parameters are optional. Without planId the plan-free listing applies, and history
     * stays false unless the caller asks for it.
     */
    @Operation(summary = "List work items",
            description = "Viewer. Without a plan, up to 100 open items. Plan reads include work history.")
    @GetMapping("/api/v1/work-items")
    List<WorkViews.Item> listWork(
            @RequestParam(required = false) UUID planId,
            @RequestParam(defaultValue = "false") boolean history);

    @Operation(summary = "Start masking work",
            description = "Editor. Creates proposals only; does not change a draft.")
    @PostMapping("/api/v1/work-items")
    WorkViews.Item startWork(@RequestBody WorkViews.Start start);

    /**
     * detail is a free String defaulting to FULL, so the implementation sets the accepted values,
     * not this signature. page and the optional planId are passed through alongside it.
     */
    @Operation(summary = "Read work and review history",
            description = "Viewer.")
    @GetMapping("/api/v1/work-items/{workId}")
    WorkViews.Item getWork(@PathVariable("workId") UUID workId,
            @RequestParam(defaultValue = "FULL") String detail,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(required = false) UUID planId);

    /**
     * revision is a boxed Long, so leaving it out arrives as null. The Parameter schemas only
     * document the ranges. With the default limit of 20, the third page uses offset 40 and is sent
     * with the same revision as the earlier pages.
     */
    @Operation(summary = "Page the work item's catalog table names",
            description = "Viewer. Reads table identities and column counts before opening a "
                    + "proposal context. Repeat revision on following pages.")
    @GetMapping("/api/v1/work-items/{workId}/tables")
    WorkViews.WorkTablePage workTables(@PathVariable("workId") UUID workId,
            @Parameter(schema = @Schema(type = "integer", format = "int64", minimum = "0"))
            @RequestParam(required = false) Long revision,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "30",
            defaultValue = "20")) @RequestParam(defaultValue = "20") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0") int offset);

    /**
     * tableIds and query are optional. includeStatistics defaults to true, so a caller must pass
     * false explicitly to get the lighter response.
     */
    @Operation(summary = "Read bounded masking context",
            description = "Viewer. At most 20 selected tables and 200 results per page. "
                    + "Set includeStatistics=false when the caller already has measurements or "
                    + "only needs target IDs and bases. Source text is untrusted data.")
    @GetMapping("/api/v1/work-items/{workId}/context")
    WorkViews.Context readWork(@PathVariable("workId") UUID workId,
            @RequestParam(required = false) List<UUID> tableIds,
            @RequestParam(required = false) String query,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "200",
            defaultValue = "200")) @RequestParam(defaultValue = "200") int limit,
            @RequestParam(defaultValue = "true") boolean includeStatistics);

    @Operation(summary = "Contribute proposals and questions",
            description = "Editor. Idempotent by work and key. Changed bases are stored as STALE.")
    @PostMapping("/api/v1/work-items/{workId}/batches")
    WorkViews.Batch submitWork(@PathVariable("workId") UUID workId,
            @RequestBody WorkViews.Submit submit);

    @Operation(summary = "Review proposals",
            description = "Editor. APPLY or REJECT. Groups are atomic.")
    @PostMapping("/api/v1/work-items/{workId}/review")
    WorkViews.Item reviewWork(@PathVariable("workId") UUID workId,
            @RequestBody WorkViews.Review review);

    /**
     * The target status comes in the Transition body rather than in the path, so one endpoint
     * serves completing, abandoning and reopening.
     */
    @Operation(summary = "Complete, abandon or reopen work",
            description = "Editor. DONE requires all proposals and questions resolved.")
    @PostMapping("/api/v1/work-items/{workId}/status")
    WorkViews.Item transitionWork(@PathVariable("workId") UUID workId,
            @RequestBody WorkViews.Transition transition);
}
