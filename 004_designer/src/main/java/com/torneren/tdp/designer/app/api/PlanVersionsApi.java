/*
 * Declares the read-only HTTP contract for fetching one frozen plan version by its UUID. The
 * Spring request mapping and the OpenAPI annotations sit on this interface, so an implementing
 * controller only has to supply the lookup. A GET on the path binds its last segment as a UUID and
 * answers with a Views.PlanVersion.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

@Tag(name = "PlanVersions", description = "Frozen plan versions, as the provisioner runs them")
interface PlanVersionsApi {

    @Operation(
            summary = "Get one plan version with its content",
            description = "Returns the version in any status; only APPROVED versions may run. "
                    + "The content is returned as it was frozen. Hash it in its canonical form "
                    + "and compare the result with contentSha256 before a run. Viewer."
    )
    @ApiResponses({
            // The 400 and 404 entries use ref to point at named, reusable response components of
            // the OpenAPI document instead of describing a body inline.
            @ApiResponse(responseCode = "200", description = "The plan version"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound")})
    @GetMapping("/api/v1/plan-versions/{planVersionId}")
    Views.PlanVersion getPlanVersion(
            @Parameter(description = "Plan version ID")
            @PathVariable UUID planVersionId);
}
