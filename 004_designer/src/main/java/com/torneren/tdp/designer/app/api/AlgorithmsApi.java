/*
 * Declares the read-only HTTP contract for the algorithm catalog: one GET that returns the
 * algorithms a rule may use together with the names of active masking keys. The OpenAPI
 * documentation is carried by annotations, and Spring MVC applies the GetMapping to a class
 * implementing the interface.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.core.rules.Algorithm;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;

/**
 * The tag groups this operation in the generated document, where ApiContract.sortedTags orders
 * tags alphabetically by name.
 */
@Tag(name = "Algorithms", description = "The Provisioner algorithm catalog for rules")
public interface AlgorithmsApi {

    @Operation(
            summary = "Read the algorithm catalog",
            description = "Viewer. The Provisioner algorithms with their settings, and the names of "
                    + "active masking keys. Never key material."
    )
    @ApiResponses({
            // The 200 response is documented with the AlgorithmCatalog return type. The 502
            // response declares an empty content, so no body schema is listed for it.
            @ApiResponse(responseCode = "200", description = "The catalog"),
            @ApiResponse(responseCode = "502",
                    description = "Provisioner unavailable", content = @Content)
    })
    @GetMapping("/api/v1/algorithms")
    AlgorithmCatalog algorithmCatalog();

    /// The algorithms plus the names of the active masking keys. Names only, never key
    /// material; a new name gets a key on its first use.
    @Schema(description = "The algorithms a rule can use and the names of active masking keys")
    record AlgorithmCatalog(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Algorithm> algorithms,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Active masking key names; no key material")
            List<String> maskingKeys,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "A new key name gets a key on its first use")
            boolean defaultKey
    ) {}
}
