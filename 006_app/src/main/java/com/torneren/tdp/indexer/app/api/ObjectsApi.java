/*
 * Declares the HTTP contract for one catalog object under /api/v1/objects: its current detail, its
 * stored versions and its measurements. Each endpoint answers 404 through a reusable response
 * component named NotFound. The Spring mappings and OpenAPI annotations live on the interface, so
 * an implementing controller supplies only the method bodies and takes the paths, parameters and
 * documentation from here.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "Objects", description = "Catalog objects with their versions and measurements")
@RequestMapping("/api/v1/objects")
interface ObjectsApi {

    @Operation(summary = "Get one object",
            description = "The object with its current attributes and, for keys, links and indexes, its members. "
                    + "Removed objects are found as well.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The object"),
            @ApiResponse(responseCode = "404", ref = "NotFound")})
    @GetMapping("/{objectId}")
    Views.ObjectDetail getObject(@PathVariable UUID objectId);

    @Operation(summary = "List the versions of one object",
            description = "Every stored version of the object, newest first, with the revision and run that wrote it.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Versions, newest first"),
            @ApiResponse(responseCode = "404", ref = "NotFound")})
    @GetMapping("/{objectId}/versions")
    List<Views.ObjectVersion> listObjectVersions(@PathVariable UUID objectId);

    @Operation(summary = "List the measurements of one object",
            description = "Measurements of the object, newest first.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Measurements, newest first"),
            @ApiResponse(responseCode = "404", ref = "NotFound")})
    @GetMapping("/{objectId}/measurements")
    List<Views.Measurement> listObjectMeasurements(
            @PathVariable UUID objectId,
            @Parameter(description = "Only this metric, for example ROW_COUNT", example = "ROW_COUNT")
            @RequestParam(required = false) String metric,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "1", maximum = "5000", defaultValue = "500"))
            @RequestParam(defaultValue = "500") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0") int offset);
}
