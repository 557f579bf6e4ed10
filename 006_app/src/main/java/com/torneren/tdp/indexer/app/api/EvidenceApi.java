/*
 * Declares the single evidence endpoint and its OpenAPI documentation; Spring maps GET
 * /api/v1/sources/{sourceId}/evidence to the bean implementing this interface, here
 * EvidenceController. Both period bounds arrive as optional raw strings, so parsing, defaults and
 * the ordering check happen in the implementation rather than in request binding.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "Evidence", description = "The Indexer's part of audit evidence; Auditor or Admin")
@RequestMapping("/api/v1")
interface EvidenceApi {

    /**
     * The description is the contract clients see. EvidenceController.bound picks instant or date
     * reading by text length. The ordering check also rejects equal bounds, because an empty
     * period does not start before its end.
     */
    @Operation(summary = "Read the evidence of a source for a period",
        description = "Scans and schema checks started in the period, with scope, coverage, versions, held "
            + "schemas and confirmations; the audit events of the source without their details; and the "
            + "number of denied requests. Names, codes, counts, times and identities only, never values. "
            + "`from` and `to` are ISO 8601 instants or dates (a date is its start in UTC); `to` is "
            + "exclusive. Without `from` the period starts with the first record, without `to` it ends "
            + "now. Fails with 400 INVALID_REQUEST when `from` is not before `to` or a bound cannot be read.")
    @ApiResponses({
        // Only the 200 response is described inline; the 400 and 404 entries refer by name to
        // reusable response components.
        @ApiResponse(responseCode = "200", description = "The evidence of the source"),
        @ApiResponse(responseCode = "400", ref = "BadRequest"),
        @ApiResponse(responseCode = "404", ref = "NotFound")})
    @GetMapping("/sources/{sourceId}/evidence")
    EvidenceViews.SourceEvidence sourceEvidence(@PathVariable UUID sourceId,
                                  @Parameter(description = "Start of the period, inclusive", example = "2026-10-01")
                                  @RequestParam(required = false) String from,
                                  @Parameter(description = "End of the period, exclusive", example = "2026-11-01")
                                  @RequestParam(required = false) String to);
}
