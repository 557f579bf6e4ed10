/*
 * Declares the read contract for value-free facts pinned to one published generation of a source,
 * mounted under that source's published-facts path. A client first reads the current generation
 * and publication identity. It then passes that same generation to every structure, findings,
 * measurement, statistics, recognition and comment read of one load, paging findings by a column
 * and domain cursor and measurements by offset. The digest endpoint hashes the output of those
 * same compact reads. The records at the end are response bodies owned by this interface.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.store.PublishedFindings;
import com.torneren.tdp.indexer.store.PublishedMeasurements;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/** Review reads pinned to published facts. */
@Tag(name = "Published facts", description = "Value-free facts pinned to one source publication")
@RequestMapping("/api/v1/sources/{sourceId}/catalog/published-facts")
interface PublishedFactsApi {

    /**
     * Both known parameters are optional, but sameStructure can be true only when knownGeneration
     * and knownPublicationId are both supplied. With either one missing, the controller answers
     * false without consulting the stored publications.
     */
    @Operation(
            summary = "Read the published generation of a source",
            description = "A working scan never changes the generation until it publishes.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Published facts marker"),
        @ApiResponse(responseCode = "404", ref = "NotFound")
    })
    @GetMapping
    PublishedState publishedState(
            @PathVariable UUID sourceId,
            @Parameter(description = "Generation of the cached structure") @RequestParam(required = false)
                    Long knownGeneration,
            @Parameter(description = "Publication ID of the cached generation")
                    @RequestParam(required = false)
                    UUID knownPublicationId);

    /**
     * The generation parameter selects the facts. When structureGeneration is given, it replaces
     * only the number written into the structure header, and it must lie in 0..generation, so
     * generation 7 with structureGeneration 9 is rejected as INVALID_REQUEST. Only one digest per
     * source runs at a time, and a concurrent second request fails with a StoreException coded
     * CONTEXT_CHANGED.
     */
    @Operation(
            summary = "Recompute the digest of a facts generation",
            description = "Reads the compact structure, findings and measurements again. Admin or background service.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Recomputed digest"),
        @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/digest")
    FactsDigest publishedDigest(
            @PathVariable UUID sourceId,
            @RequestParam long generation,
            @Parameter(description = "Write this generation number into the structure header for the digest")
                    @RequestParam(required = false)
                    Long structureGeneration);

    /**
     * Reads the column against the publication basis of the given generation. The column version
     * and active flag come from the catalog at that basis, and the findings are mapped into the
     * shared Finding views.
     */
    @Operation(
            summary = "Read the full recognition evidence of a column at a published generation")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Column version and value-free recognition evidence"),
        @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/recognition/{columnId}")
    PublishedRecognition publishedRecognition(
            @PathVariable UUID sourceId, @PathVariable UUID columnId, @RequestParam long generation);

    /**
     * Object IDs arrive as repeated objectId query parameters. An empty list or one with more than
     * 50 entries is rejected before any lookup, and duplicates are collapsed before the IDs reach
     * the statistics query.
     */
    @Operation(summary = "Read published statistics for up to 50 tables or columns by ID")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Value-free statistics for the requested objects"),
        @ApiResponse(responseCode = "400", ref = "BadRequest"),
        @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/work-statistics")
    List<PublishedMeasurements.WorkStatistic> publishedWorkStatistics(
            @PathVariable UUID sourceId,
            @RequestParam long generation,
            @RequestParam(name = "objectId") List<UUID> objectIds);

    /**
     * Column IDs are repeated columnId parameters. Leaving them out returns the whole review
     * structure, while a list that binds empty or has more than 500 entries is rejected rather
     * than read as all columns.
     */
    @Operation(
            summary = "Read review structure at a published generation",
            description =
                    "Use the same generation for every read in a load. Optional column IDs limit the structure "
                            + "to at most 500 columns.")
    @ApiResponses({
        // Documented because the structure read looks up the source record and throws a NOT_FOUND
        // StoreException when it is missing.
        @ApiResponse(responseCode = "200", description = "Tables, columns, keys, links and checks"),
        @ApiResponse(responseCode = "404", ref = "NotFound"),
        @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/structure")
    StructureViews.PublishedStructure publishedStructure(
            @PathVariable UUID sourceId,
            @RequestParam long generation,
            @RequestParam(name = "columnId", required = false) List<UUID> columnIds);

    /**
     * The cursor is the pair afterColumnId and afterDomainCode, both absent for the first page.
     * The next call copies nextColumnId and nextDomainCode from the returned page, and a null
     * nextColumnId ends the walk. Limit is clamped to 1..8000, so 0 becomes 1 and 10000 becomes
     * 8000.
     */
    @Operation(
            summary = "Page findings and recognized formats at a published generation",
            description =
                    "Returns findings from the latest compatible published profile of each column as of the "
                            + "generation. Includes high-certainty findings, the best review finding, recognized "
                            + "formats and values-without-digits indicators. Continue with the returned cursor "
                            + "fields and the same generation. A page can advance the cursor without finding "
                            + "any matches.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Compact finding and format page"),
        @ApiResponse(responseCode = "400", ref = "BadRequest"),
        @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/findings")
    PublishedFindings.FindingPage publishedFindings(
            @PathVariable UUID sourceId,
            @RequestParam long generation,
            @RequestParam(required = false) UUID afterColumnId,
            @RequestParam(required = false) String afterDomainCode,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "8000"))
                    @RequestParam(defaultValue = "8000")
                    int limit);

    /**
     * The metric parameter names one of the six listed kinds and is passed on as a plain string.
     * Offset is floored at 0 and limit is clamped to 1..5000. A null nextOffset marks the last
     * page, which is the same loop condition the digest uses.
     */
    @Operation(
            summary = "Page measurements at a published generation",
            description = "Pages catalog objects first, then returns their numbers for review and subsets. "
                    + "Continue with nextOffset and the same generation, even if a page has no readings.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Value-free measurement page"),
        @ApiResponse(responseCode = "400", ref = "BadRequest"),
        @ApiResponse(responseCode = "409", ref = "Conflict")
    })
    @GetMapping("/measurements")
    PublishedMeasurements.MeasurementPage publishedMeasurements(
            @PathVariable UUID sourceId,
            @RequestParam long generation,
            @Parameter(
                            schema =
                                    @Schema(
                                            allowableValues = {
                                                "ROW_COUNT",
                                                "AVG_ROW_DATA_BYTES",
                                                "CHILDREN_PER_PARENT",
                                                "MATCHED_KEYS",
                                                "DISTINCT_COUNT",
                                                "NULL_COUNT"
                                            }))
                    @RequestParam
                    String metric,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0"))
                    @RequestParam(defaultValue = "0")
                    int offset,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "5000"))
                    @RequestParam(defaultValue = "5000")
                    int limit);

    /**
     * The q parameter is passed unchanged to the comment search at the catalog revision held by
     * the generation. Offset is floored at 0 and limit is clamped to 1..5000, so offset -1 with
     * limit 0 reads from 0 with limit 1.
     */
    @Operation(
            summary = "Find text in catalog comments longer than 250 characters",
            description =
                    "Returns column IDs matching their own or their table's full comment at the generation.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Matching column IDs"),
        @ApiResponse(responseCode = "409", ref = "Conflict"),
    })
    @GetMapping("/comment-matches")
    List<UUID> publishedCommentMatches(
            @PathVariable UUID sourceId,
            @RequestParam long generation,
            @RequestParam String q,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0"))
                    @RequestParam(defaultValue = "0")
                    int offset,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "5000"))
                    @RequestParam(defaultValue = "5000")
                    int limit);

    /** Publication identity and current context. */
    @Schema(description = "The current published facts of one source")
    record PublishedState(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Source-local generation number")
                    long generation,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Catalog revision held by the generation")
                    long revision,
            @Schema(nullable = true, description = "When the scan published its facts")
                    Instant scanPublishedAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Whether a scan is writing")
                    boolean scanRunning,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Whether a scan awaits confirmation")
                    boolean confirmationPending,
            @Schema(nullable = true, description = "Publication identity. Absent before the first publication.")
                    UUID publicationId,
            @Schema(description = "The supplied publication still exists and has the same catalog structure")
                    boolean sameStructure) {}

    /**
     * The sha256 value is the lowercase hex form of the 32-byte digest, so it is always 64
     * characters long.
     */
    @Schema(description = "Recomputed SHA-256 of the compact published facts and measurements")
    record FactsDigest(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) String sha256) {}

    /** Full column recognition evidence. */
    record PublishedRecognition(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long columnVersion,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean active,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Views.Finding> findings) {}
}
