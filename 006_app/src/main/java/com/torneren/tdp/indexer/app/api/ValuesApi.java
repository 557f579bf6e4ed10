/*
 * Declares the two HTTP GET endpoints for stored values: one returns a table's stored sample rows,
 * the other a column's stored values with counts and smallest and largest value. Spring mapping
 * annotations bind the paths, each with a catalog object id as path variable, and the OpenAPI
 * annotations describe the operations and their responses for the generated documentation. The
 * 400, 404 and 409 responses point to named response definitions instead of repeating them per
 * operation, and the 409 case is the VALUES_DISABLED refusal given in the descriptions. The
 * implementing controller supplies all behavior.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * The tag only groups and describes both operations in the generated OpenAPI document; it enforces
 * nothing by itself.
 */
@Tag(name = "Values", description = "Stored production values. Needs the ValueReader role. Each read is audited with the user. Values come from the values schema, which keeps the newest runs of each source.")
interface ValuesApi {

    /**
     * Stored sample rows of a table: the sample rows of the newest profile that kept
     * values. LOB values are never stored and values are cut at the size limit.
     */
    @GetMapping("/api/v1/objects/{tableId}/sample")
    @Operation(summary = "Get the stored sample rows of a table",
            description = "The sample rows of the newest profile that stored values for the table, "
                    + "one cell per column. LOB values are never stored. Values are cut at the "
                    + "size limit. Without stored values, runId is null and rows is empty. "
                    + "409 VALUES_DISABLED when the indexer has no values user.")
    @ApiResponses({
            // Only the 200 response has its own description; the error responses reuse the named
            // definitions.
            @ApiResponse(responseCode = "200", description = "The sample rows"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "409", ref = "Conflict")})
    Views.TableSample getTableSample(@PathVariable UUID tableId);

    /**
     * Stored values of a column: the frequent values of the newest profile with stored
     * values, plus its smallest and largest value.
     */
    @GetMapping("/api/v1/objects/{columnId}/values")
    @Operation(summary = "Get the stored values of a column",
            description = "Sample frequent values with their counts and the smallest and largest value "
                    + "of the newest profile that stored values for the column. Without stored values, "
                    + "runId is null and the lists are empty. 409 VALUES_DISABLED when the indexer has "
                    + "no values user. Includes the source statistics snapshot and derived catalog "
                    + "values, each with its origin and frequency basis. Catalog values are not sampled "
                    + "rows. Only existing source statistics are read; the indexer never gathers or "
                    + "refreshes them. Includes distinct values and frequencies for the full profiling "
                    + "sample, stored sample rows and separate first rows. These collections can "
                    + "overlap; their counts must not be added.")
    @ApiResponses({
            // The same set of responses as the sample endpoint, with 409 again standing for
            // VALUES_DISABLED.
            @ApiResponse(responseCode = "200", description = "The values"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "409", ref = "Conflict")})
    Views.ColumnValues getColumnValues(@PathVariable UUID columnId);
}
