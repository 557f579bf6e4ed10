/*
 * Declares the HTTP contract for link tests: a single POST under /api/v1 that takes a source ID
 * from the path and a JSON LinkTestRequest body, and returns a LinkTest. The Spring mapping,
 * validation and OpenAPI annotations sit on this interface, so an implementing controller needs
 * only the method body.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.UUID;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/** Link tests. A test samples child rows and looks up each
 *  distinct complete key in the full parent table. The API returns counts and never values. */
@Tag(name = "Link tests", description = "Test a possible link on the data. Counts only, never values")
@RequestMapping("/api/v1")
interface LinkTestsApi {

    @Operation(summary = "Test a link between chosen columns on a bounded sample", description = """
            Samples child rows and looks up each distinct complete key in the full parent table, \
            the same check that a relationship scan runs. It answers within the request, within \
            `timeoutSeconds`. It stores nothing but an audit entry. It returns counts and no \
            values. A timeout or a missing privilege is a `status` with no counts, never zero. \
            Columns of different kinds fail with 400 INVALID_REQUEST; text compares with integers \
            as numbers. Fails with 503 BUSY when too many tests run.""")
    @ApiResponses({
            // A 200 means only that a LinkTest came back, so callers read its status rather than
            // the HTTP code. The 400, 404 and 503 entries point by name at shared response
            // definitions. @Valid makes the body's constraints, such as 1 to 8 columns per side,
            // run before the method is called.
            @ApiResponse(responseCode = "200", description = "The test ran; `status` says how it ended"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "503", ref = "Busy") })
    @PostMapping("/sources/{sourceId}/link-tests")
    LinkTestViews.LinkTest testLink(@PathVariable UUID sourceId,
            @Valid @RequestBody LinkTestViews.LinkTestRequest request);
}
