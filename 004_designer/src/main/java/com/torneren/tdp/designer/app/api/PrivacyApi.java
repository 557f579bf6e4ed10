/*
 * Declares the HTTP contract for per-plan decisions to keep a sensitive column unchanged, each
 * holding a written reason and the catalog revision it was based on. Clients list, put and delete
 * one decision per column, addressed by planId and columnId in the path. The two nested records
 * are the request and response bodies, and a put returns the stored decision together with who
 * made it and when.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Tag(name = "Privacy coverage", description = "Explicit reasons for keeping sensitive columns unchanged")
interface PrivacyApi {

    @Operation(summary = "List reasons for keeping sensitive data",
            description = "Viewer. These decisions belong to this plan.")
    @ApiResponse(responseCode = "200", description = "The decisions")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/api/v1/plans/{planId}/privacy-keeps")
    List<PrivacyKeep> listPrivacyKeeps(@PathVariable UUID planId);

    /**
     * PUT on the same planId and columnId addresses the same single decision, and a 409 is
     * documented for a revision that is no longer current.
     */
    @Operation(summary = "Record why a sensitive column is kept",
            description = "Editor. The revision must still be current. The release check requires a reason for each kept sensitive column.")
    @ApiResponse(responseCode = "200", description = "The decision")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @ApiResponse(responseCode = "409", ref = "Conflict")
    @PutMapping("/api/v1/plans/{planId}/privacy-keeps/{columnId}")
    PrivacyKeep putPrivacyKeep(@PathVariable UUID planId, @PathVariable UUID columnId,
                               @RequestBody KeepRequest request);

    /**
     * Unlike the subset deletes, this takes no revision parameter; it answers 204 with no body.
     */
    @Operation(summary = "Remove a reason for keeping sensitive data",
            description = "Editor. The column becomes uncovered if it is still sensitive and kept.")
    @ApiResponse(responseCode = "204", description = "Decision removed")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @DeleteMapping("/api/v1/plans/{planId}/privacy-keeps/{columnId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void deletePrivacyKeep(@PathVariable UUID planId, @PathVariable UUID columnId);

    @Schema(description = "A reason for keeping one sensitive column unchanged")
    record KeepRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minLength = 1, maxLength = 2000) String reason,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "The source catalog revision reviewed") long basedOnRevision) {}

    /**
     * Response view of a stored decision; decidedAt is an Instant, a point on the UTC timeline.
     */
    @Schema(description = "An audited decision to keep a sensitive column unchanged")
    record PrivacyKeep(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String reason,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long basedOnRevision,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String decidedBy,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant decidedAt) {}
}
