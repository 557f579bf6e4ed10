/*
 * Declares the HTTP routes of the custom-domain API under /api/v1, together with their OpenAPI
 * documentation; an implementing controller supplies the behaviour. The request bodies are marked
 * @Valid, so Spring checks the Bean Validation constraints of the CustomDomainViews records before
 * a handler method is entered. A client lists the domains to learn their versions, can test a rule
 * on a source before saving it, creates it with POST and changes it with PATCH at the version it
 * read.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Benutzerdefinierte Erkennungsregeln.
 *
 * <p>Dieses Interface trägt nur Routen, Annotationen und DTOs.</p>
 */
@Tag(name = "Custom domains",
        description = "Detection rules that users define with regular expressions on table names, column names "
                + "and values. Active domains are listed in /api/v1/domains, and the next profiling scan proposes "
                + "them. Patterns run with a deadline; a pattern that backtracks too long on long text is refused.")
@RequestMapping("/api/v1")
interface CustomDomainsApi {

    /**
     * Returns every stored domain, whatever its status, without paging. Each entry carries the
     * version that a later PATCH needs as expectedVersion.
     */
    @Operation(summary = "List the custom domains, active and disabled")
    @ApiResponse(responseCode = "200", description = "The domains by code")
    @GetMapping("/custom-domains")
    List<CustomDomainViews.CustomDomain> listCustomDomains();

    /**
     * Returning ResponseEntity lets the implementation set the 201 status itself; a plain return
     * value would be answered with 200.
     */
    @Operation(summary = "Define a custom domain", description = "Checks the code, the patterns and their speed. "
            + "At most 200 domains exist. Fails with 400 INVALID_PATTERN, 409 DUPLICATE_CODE or "
            + "409 TOO_MANY_DOMAINS.")
    @ApiResponses({
            // The 400 and 409 entries refer by name to shared response components, so their body
            // shape is defined once in the OpenAPI document.
            @ApiResponse(responseCode = "201", description = "The new domain, version 1"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @PostMapping("/custom-domains")
    ResponseEntity<CustomDomainViews.CustomDomain> createCustomDomain(
            @Valid @RequestBody CustomDomainViews.CustomDomainRequest request);

    /**
     * This PATCH replaces all fields rather than merging them. For example, suppose a domain at
     * version 3 has a value pattern and is changed with expectedVersion 3 and valuePattern null:
     * it loses its value pattern. If another change had already raised it to version 4, the call
     * is answered with 409.
     */
    @Operation(summary = "Change or disable a custom domain", description = "Sets all fields at the version that "
            + "was read. Fails with 409 VERSION_CONFLICT when the domain changed. Findings of earlier scans "
            + "keep their version.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The domain"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @PatchMapping("/custom-domains/{domainId}")
    CustomDomainViews.CustomDomain updateCustomDomain(@PathVariable UUID domainId,
            @Valid @RequestBody CustomDomainViews.CustomDomainChange change);

    /**
     * The body names a source by id rather than a stored domain, so the route works for rules that
     * were never saved.
     */
    @Operation(summary = "Test a rule on the catalog of a source",
            description = "Runs the rule on column names and, for callers with the ValueReader role, on the stored "
                    + "samples. Stores nothing and returns counts and column paths, never values.")
    @ApiResponses({
            // No 409 is listed, because the test stores nothing and so no code or version is
            // involved.
            @ApiResponse(responseCode = "200", description = "What the rule would find"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @PostMapping("/custom-domains/test")
    CustomDomainViews.CustomDomainTestResult testCustomDomain(
            @Valid @RequestBody CustomDomainViews.CustomDomainTest test);
}
