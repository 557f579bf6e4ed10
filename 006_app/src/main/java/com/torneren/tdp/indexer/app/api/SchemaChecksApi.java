/*
 * Declares the HTTP contract of schema checks under `/api/v1`. It covers starting a check for a
 * source, reading a source's newest check, reading one check by id, paging a check's stored
 * changes, and cancelling a check. The interface holds only request mappings and OpenAPI
 * documentation; an implementing controller inherits both. The error responses point by name to
 * reusable OpenAPI response components: `NotFound`, `Conflict`, `Busy` and `BadRequest`.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * REST-Schnittstelle der Schemaprüfungen: Start, Status, Änderungen und Abbruch.
 */
@Tag(name = "Schema checks", description =
        "Compare the live schema with the catalog. A check reads metadata only and changes no catalog object")
@RequestMapping("/api/v1")
interface SchemaChecksApi {

    /**
     * The start answers 202 with a `Location` header instead of waiting for the check to end. The
     * summary promises the running check back rather than a second one. Besides 404 and 409, 503
     * `Busy` is declared.
     */
    @Operation(summary = "Start a schema check, or return the one that is running", description =
            "Compares the live schema with the catalog in the background and reports new, changed "
                    + "and removed objects. It reads no rows, samples, estimates or sizes. It writes "
                    + "no catalog object and no measurement, so the catalog revision stays the same. "
                    + "It uses the scope of the source's published run. Fails with 409 "
                    + "SCAN_ALREADY_RUNNING while a scan writes the catalog of this source.")
    @ApiResponses({
            // The header is documented only as a plain string holding the check's status URL.
            @ApiResponse(responseCode = "202", description = "The check runs in the background",
                    headers = @Header(name = "Location",
                            description = "Status URL of the check",
                            schema = @Schema(type = "string"))),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "409", ref = "Conflict"),
            @ApiResponse(responseCode = "503", ref = "Busy")
    })
    @PostMapping("/sources/{sourceId}/schema-checks")
    ResponseEntity<SchemaCheckViews.SchemaCheck> startSchemaCheck(
            @PathVariable UUID sourceId);

    /**
     * Answers 200 even before any check, with `check` null. 404 is declared for this case.
     */
    @Operation(summary = "Read the newest schema check of a source and the date of its last sample scan",
            description = "Reads only stored state and never connects to the source. "
                    + "`check` is null before the first check.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The newest check, if any"),
            @ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @GetMapping("/sources/{sourceId}/schema-checks/latest")
    SchemaCheckViews.LatestSchemaCheck latestSchemaCheck(
            @PathVariable UUID sourceId);

    @Operation(summary = "Read the status, progress and counts of a schema check")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The check"),
            @ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @GetMapping("/schema-checks/{checkId}")
    SchemaCheckViews.SchemaCheck getSchemaCheck(@PathVariable UUID checkId);

    /**
     * `change` and `kind` are optional filters. Spring rejects a `change` value that is not a
     * `ChangeType` constant name while converting it. `limit` defaults to 100 and is documented as
     * 1 to 500; `offset` defaults to 0. Example: with total 250 and limit 100, offsets 0 and 100
     * return full pages, and offset 200 returns the last 50, where `nextOffset` is documented as
     * null.
     */
    @Operation(summary = "Page the changes that a schema check found", description =
            "Returns object names, kinds and the names of changed fields. Never returns old or new values, "
                    + "comments or definitions. A check keeps at most 5,000 changes; the counts on the "
                    + "check always cover all of them.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "One page of changes"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @GetMapping("/schema-checks/{checkId}/changes")
    SchemaCheckViews.ChangePage schemaCheckChanges(@PathVariable UUID checkId,
            @Parameter(description = "Keep only this change")
            @RequestParam(required = false) SchemaCheckViews.ChangeType change,
            @Parameter(description = "Keep only this object kind, for example TABLE or COLUMN")
            @RequestParam(required = false) String kind,
            @Parameter(schema = @Schema(minimum = "1", maximum = "500"))
            @RequestParam(defaultValue = "100") int limit,
            @Parameter(schema = @Schema(minimum = "0"))
            @RequestParam(defaultValue = "0") int offset);

    /**
     * The 200 body is the check after cancellation. 409 `Conflict` covers a check that is not
     * running.
     */
    @Operation(summary = "Cancel a running schema check", description =
            "The check becomes CANCELLED at once and its running source statements are cancelled "
                    + "through JDBC. Fails with 409 CHECK_NOT_CANCELLABLE when the check is not running.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The cancelled check"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @PostMapping("/schema-checks/{checkId}/cancel")
    SchemaCheckViews.SchemaCheck cancelSchemaCheck(@PathVariable UUID checkId);
}
