/*
 * Declares the HTTP contract for reading and replacing the approval setting of one source, using
 * Spring mapping annotations and OpenAPI annotations. The GET and PUT calls share one path keyed
 * by the source UUID and exchange the same SourceSettings body. A client can therefore read the
 * body, change the approval and send it back unchanged in shape.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/** What a person sets for the whole source. */
@Tag(name = "Source settings", description = "What a person sets for a whole source")
interface SourceSettingsApi {

    /**
     * Declares only a 200 response, so an unknown source UUID gets the default settings rather
     * than an error status.
     */
    @Operation(summary = "Read the settings of a source",
            description = "A source nobody set uses the defaults. This call does not check that the "
                    + "source exists. Viewer.")
    @ApiResponse(responseCode = "200", description = "The settings")
    @GetMapping("/api/v1/sources/{sourceId}/settings")
    SourceSettings getSourceSettings(@PathVariable UUID sourceId);

    /**
     * The body replaces the whole setting. The returned record carries the approval as stored
     * after the change, so a client can use it instead of reading again.
     */
    @Operation(summary = "Change the settings of a source",
            description = "Sets the approval of the source and of all its plans. A version that was "
                    + "already proposed keeps the approval frozen with it. Approver. Lowering two-person "
                    + "approval requires Admin.")
    @ApiResponses({
        // The 400 and 404 entries point by name at shared response components instead of defining
        // their own content.
        @ApiResponse(responseCode = "200", description = "The new settings"),
        @ApiResponse(responseCode = "400", ref = "BadRequest"),
        @ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @PutMapping("/api/v1/sources/{sourceId}/settings")
    SourceSettings putSourceSettings(@PathVariable UUID sourceId, @RequestBody SourceSettings settings);

    /**
     * The allowableValues list only documents the choices in the generated schema. The record
     * itself has no constructor checks and accepts any string, including null.
     */
    @Schema(description = "What a person sets for a whole source")
    record SourceSettings(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"ONE_PERSON", "TWO_PERSONS", "SECOND_PERSON_FOR_EXCEPTIONS"},
                    description = "Who approves a version. SECOND_PERSON_FOR_EXCEPTIONS, the default for "
                            + "a new source, needs a second person only when the version keeps a column "
                            + "real that has detected sensitive data: a finding at 0.8 or higher or a "
                            + "sensitive classification")
            String approval) {}
}
