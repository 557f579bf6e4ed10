/*
 * Declares the REST and OpenAPI contract for stored catalog maps. Clients open or read a map's
 * overview, queue and watch layout jobs, read table positions by viewport or by table ID, and
 * rename or merge shared groups. Spring mapping annotations on the interface methods define the
 * endpoints, and the nested records are the request and response bodies. Clients echo the
 * overview's generation on position reads so that every page comes from one snapshot. They send
 * the map or group version back as expectedVersion on edits and refreshes, where a mismatch is
 * reported as 409.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * These interface-level responses apply to every operation. Each one points by name to a reusable
 * response component rather than declaring its own schema.
 */
@Tag(name = "Catalog maps", description = "Stored positions and shared groups, without column definitions or source values")
@RequestMapping("/api/v1")
@ApiResponse(responseCode = "400", ref = "BadRequest")
@ApiResponse(responseCode = "404", ref = "NotFound")
@ApiResponse(responseCode = "409", ref = "Conflict")
interface CatalogMapsApi {
    /**
     * The controller and the mapper convert this enum to and from the core MapGroups.Grouping by
     * constant name with valueOf. A constant added to only one side makes that conversion throw
     * IllegalArgumentException.
     */
    @Schema(enumAsRef = true, description = "Suggested groups; LINKS uses declared and accepted inferred links")
    enum Grouping {LINKS, SCHEMA, PREFIX, COMMENTS}

    /**
     * The mapper copies the stored job status into this enum by constant name, so both must
     * declare the same constants.
     */
    @Schema(enumAsRef = true, description = "Persistent layout job state; failed or cancelled jobs preserve the previous published map")
    enum JobState {QUEUED, RUNNING, DONE, FAILED, CANCELLED}

    /**
     * Spring converts the grouping path segment to the enum by exact constant name, so a lowercase
     * or unknown value fails argument conversion before the method runs.
     */
    @GetMapping("/sources/{sourceId}/maps/{grouping}")
    @Operation(summary = "Open the stored map of a source", description = "Viewer. Returns the published overview without contacting Indexer. The first open validates the source through its small overview and queues its initial layout. Groups contain no table ID lists. A layout has at most 128 overview groups; smaller suggestions are collected under Other groups.")
    @ApiResponse(responseCode = "200", description = "Published overview and newest job")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    Overview open(@PathVariable UUID sourceId, @PathVariable Grouping grouping);

    @GetMapping("/maps/{mapId}")
    @Operation(summary = "Read a stored map", description = "Viewer. No Indexer request or source values. Revision and generation describe the last published snapshot.")
    @ApiResponse(responseCode = "200", description = "Result")
    Overview overview(@PathVariable UUID mapId);

    /**
     * The method returns ResponseEntity rather than Job so the controller can set status 202 and a
     * Location header that points at job(jobId) for polling.
     */
    @PostMapping("/maps/{mapId}/refresh")
    @Operation(summary = "Refresh or fully lay out a map", description = "Editor. Returns 202 with a persistent job and Location. Incremental refresh preserves every existing position and removed-table gap. Full layout clears gaps. A running job with different options or a stale version returns 409.")
    @ApiResponse(responseCode = "202", description = "Layout queued or matching active job")
    @ApiResponse(responseCode = "409", ref = "Conflict")
    ResponseEntity<Job> refresh(@PathVariable UUID mapId,
                                @RequestBody Refresh request);

    @GetMapping("/map-jobs/{jobId}")
    @Operation(summary = "Read layout progress", description = "Viewer. Jobs survive server restarts; expired leases can be resumed by a worker.")
    @ApiResponse(responseCode = "200", description = "Result")
    Job job(@PathVariable UUID jobId);

    @PostMapping("/map-jobs/{jobId}/cancel")
    @Operation(summary = "Cancel a queued or running layout", description = "Editor. Preserves the last published map. Repeating cancellation is safe; a completed job is unchanged.")
    @ApiResponse(responseCode = "200", description = "Result")
    Job cancel(@PathVariable UUID jobId);

    /**
     * Pass generation as returned by open or overview. The limit defaults to 500. The response's
     * truncated flag is derived as total greater than the number returned, so with 1200 matching
     * tables and limit 500 the result holds 500 positions and is marked truncated.
     */
    @GetMapping("/maps/{mapId}/positions")
    @Operation(summary = "Read positions in a viewport", description = "Viewer. At most 1000 active positions. The total is exact before the budget; use closer zoom when truncated. Generation changes return 409 instead of mixing snapshots. Coordinates and sizes must be finite; width and height are nonnegative.")
    @ApiResponse(responseCode = "200", description = "Result")
    Positions positions(@PathVariable UUID mapId, @Parameter(schema = @Schema(type = "integer", format = "int64", minimum = "0")) @RequestParam long generation,
                        @RequestParam double x, @RequestParam double y,
                        @Parameter(schema = @Schema(type = "number", format = "double", minimum = "0")) @RequestParam double width,
                        @Parameter(schema = @Schema(type = "number", format = "double", minimum = "0")) @RequestParam double height,
                        @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "1000", defaultValue = "500"))
                        @RequestParam(defaultValue = "500") int limit);

    /**
     * The parameter name tableId is also the query key, so clients repeat it for each table
     * (tableId=a&tableId=b) and Spring collects the values into the list.
     */
    @GetMapping("/maps/{mapId}/positions/by-id")
    @Operation(summary = "Locate selected tables", description = "Viewer. At most 300 distinct IDs. Unknown, removed or foreign-map tables return 404. Generation changes return 409.")
    @ApiResponse(responseCode = "200", description = "Result")
    Positions locate(@PathVariable UUID mapId, @Parameter(schema = @Schema(type = "integer", format = "int64", minimum = "0")) @RequestParam long generation,
                     @RequestParam @Parameter(array = @ArraySchema(minItems = 1, maxItems = 300, uniqueItems = true,
                                     schema = @Schema(type = "string", format = "uuid"))) List<UUID> tableId);

    /**
     * The expectedVersion in the body must match the current version or the call fails with 409.
     * Re-read the group or overview after a 409 before retrying.
     */
    @PatchMapping("/maps/{mapId}/groups/{groupId}")
    @Operation(summary = "Rename a shared group", description = "Editor. Keeps positions fixed. Null resets its automatic name. A stale version or active layout job returns 409.")
    @ApiResponse(responseCode = "200", description = "Result")
    Group rename(@PathVariable UUID mapId, @PathVariable UUID groupId,
                 @RequestBody Rename request);

    /**
     * The response is the whole refreshed overview rather than a single group, because a merge
     * changes several groups and their table counts at once.
     */
    @PostMapping("/maps/{mapId}/groups/merge")
    @Operation(summary = "Merge shared groups", description = "Editor. Group identity and merge choices survive refreshes. Tables retain their coordinates. A stale map version or active layout job returns 409.")
    @ApiResponse(responseCode = "200", description = "Result")
    Overview merge(@PathVariable UUID mapId,
                   @RequestBody Merge request);

    /**
     * The same record is used for the map's overall extent and for each group's extent, so both
     * share one coordinate space with position x and y.
     */
    @Schema(description = "World coordinates shared by overview and detail")
    record Bounds(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) double x,
                  @Schema(requiredMode = Schema.RequiredMode.REQUIRED) double y,
                  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") double width,
                  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") double height) {
    }

    /**
     * The version field is the value a client compares when sending expectedVersion on a rename.
     * When renamed is false, name and automaticName are expected to match.
     */
    @Schema(description = "Stored group and its active table count. The label is plain, untrusted text")
    record Group(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                 @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
                 @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String automaticName,
                 @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean renamed,
                 @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version,
                 @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int tables,
                 @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Bounds bounds,
                 @Schema(nullable = true, description = "Actor of the last shared name or merge change") String changedBy,
                 @Schema(nullable = true) Instant changedAt) {
    }

    @Schema(description = "A skinny table position. Use the Indexer bounded header/detail APIs for definitions")
    record Position(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID groupId,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) double x,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) double y) {
    }

    /**
     * The generation echoes the generation the request asked for, so a client can check that the
     * page belongs to the snapshot it is drawing.
     */
    @Schema(description = "Bounded viewport positions, nearest to the requested center first")
    record Positions(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID mapId,
                     @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long generation,
                     @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") long total,
                     @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean truncated,
                     @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Position> positions) {
    }

    /**
     * Both version and generation are carried here: version guards edits and refreshes, and
     * generation is what position reads must quote. The revision is a nullable Long, so it may be
     * absent.
     */
    @Schema(description = "Stored source map. Initial generation zero has no published positions yet; poll its job")
    record Overview(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Grouping grouping,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") long generation,
                    @Schema(nullable = true, description = "Catalog revision of the published positions") Long revision,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int tables,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Bounds bounds,
                    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Group> groups,
                    @Schema(nullable = true, description = "Newest job, including its terminal result") Job job) {
    }

    /**
     * The loadedTables field is a primitive that starts countable, while totalTables is a nullable
     * Integer. A client can therefore show indeterminate progress until a total is known.
     */
    @Schema(description = "Persistent, leased layout job; progress counts headers, never columns")
    record Job(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
               @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID mapId,
               @Schema(requiredMode = Schema.RequiredMode.REQUIRED) JobState status,
               @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean full,
               @Schema(nullable = true) Long revision,
               @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int loadedTables,
               @Schema(nullable = true) Integer totalTables,
               @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant requestedAt,
               @Schema(nullable = true) Instant finishedAt,
               @Schema(nullable = true, description = "Stable failure code without source text or connection settings") String errorCode) {
    }

    /**
     * Because full is a primitive boolean, an omitted field binds as false. Because
     * expectedVersion is a boxed Long, an omitted value arrives as null and is handed to the job
     * store unchanged.
     */
    @Schema(description = "Refresh a map, retaining existing coordinates unless full is true")
    record Refresh(@Schema(nullable = true, minimum = "0", description = "Catalog revision, newest when absent") Long revision,
                   @Schema(defaultValue = "false", description = "True clears removed-table gaps; false when omitted")
                   boolean full,
                   @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0", description = "Current map version") Long expectedVersion) {
    }

    /**
     * A null name and an absent name both bind to null here, so the body cannot tell "reset to
     * automatic" apart from "field not sent".
     */
    @Schema(description = "Shared group name. Null resets the automatic name")
    record Rename(@Schema(nullable = true, maxLength = 200) String name,
                  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") Long expectedVersion) {
    }

    /**
     * The targetId must be one of groupIds. The controller passes the list, target, optional name
     * and expected version straight to the group store.
     */
    @Schema(description = "Merge two to 100 groups into a target from that list. Coordinates stay fixed")
    record Merge(@ArraySchema(minItems = 2, maxItems = 100, uniqueItems = true,
                         arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED),
                         schema = @Schema(type = "string", format = "uuid")) List<UUID> groupIds,
                 @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID targetId,
                 @Schema(nullable = true, maxLength = 200) String name,
                 @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0",
                         description = "Current map version") Long expectedVersion) {
    }
}
