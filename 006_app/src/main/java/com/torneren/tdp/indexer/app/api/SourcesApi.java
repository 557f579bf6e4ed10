/*
 * Declares the HTTP contract for registered source databases: registration and settings, scope
 * previews, background scans, and reads of the catalog, inferred relationships, sequences,
 * structure, change feed and measurements. The class-level mapping is joined with each method's
 * path, so every route except listing and creating sits under the sourceId path segment. Spring
 * MVC applies the mapping, binding and validation annotations to a class that implements the
 * interface, while the Swagger annotations only shape the published OpenAPI document. The three
 * operations that answer with a status other than 200 return ResponseEntity; the rest return their
 * view, which Spring writes with 200.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "Sources", description = "Source databases, their scans, objects and changes")
@RequestMapping("/api/v1/sources")
interface SourcesApi {

    /**
     * In these text blocks, a trailing backslash continues the line, so the description becomes
     * one paragraph with no newlines and keeps the space written before each backslash.
     * testDatabases is a Boolean, so an absent parameter binds to null rather than false. A value
     * that cannot be converted to a boolean is rejected before the call.
     */
    @Operation(
            summary = "List registered sources",
            description = """
                    Lists the sources of plans. With testDatabases=true, lists the test databases \
                    instead, which are registered only to compare them with their source."""
    )
    @ApiResponse(responseCode = "200", description = "Sources ordered by name")
    @GetMapping
    List<Views.Source> listSources(
            @Parameter(description = "List the test databases instead of the sources")
            @RequestParam(required = false) Boolean testDatabases);

    @Operation(
            summary = "Register a source database",
            description = """
                    Stores the JDBC URL and user. Give the password, which is stored encrypted and \
                    never returned, or secretRef, a secret file that the indexer can read, for \
                    example file:/run/secrets/tdp-sources/shop."""
    )
    @ApiResponse(responseCode = "201", description = "Source registered",
            headers = @Header(name = "Location", description = "URL of the source",
                    schema = @Schema(type = "string")))
    @ApiResponse(ref = "BadRequest", responseCode = "400")
    @ApiResponse(ref = "Conflict", responseCode = "409")
    @PostMapping
    ResponseEntity<Views.Source> createSource(@Valid @RequestBody Views.SourceRequest request);

    /**
     * The method returns the view directly, so the signature cannot express 404; that status comes
     * from an exception raised for an unknown source. A sourceId that is not a valid UUID fails
     * path variable conversion before the method runs.
     */
    @Operation(summary = "Get one source with its live object counts")
    @ApiResponse(responseCode = "200", description = "The source")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @GetMapping("/{sourceId}")
    Views.SourceDetail getSource(@PathVariable UUID sourceId);

    @Operation(
            summary = "Change the settings of a source",
            description = """
                    Changes the given settings; absent fields stay. storeValues false keeps \
                    profiling from storing sampled values of the source, and the next profiling \
                    run deletes the values stored before. scope replaces the default selection \
                    and exclusions for new scans. Running scans keep their snapshots. \
                    checkSchedule and scanOnDifference set scheduled schema checks; an empty \
                    checkSchedule turns them off. The change is audited with the user."""
    )
    @ApiResponse(responseCode = "200", description = "The changed source")
    @ApiResponse(ref = "BadRequest", responseCode = "400")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @PatchMapping("/{sourceId}")
    Views.Source updateSource(
            @PathVariable UUID sourceId,
            @Valid @RequestBody Views.SourceUpdate update);

    /**
     * ResponseEntity<Void> allows a 204 with no body. No annotation on this method expresses the
     * Admin requirement that the description states. The 503 carries its own description instead
     * of a shared ref.
     */
    @Operation(
            summary = "Delete a registered source",
            description = """
                    Removes the scan connection, catalog history, scans, checks and stored values. \
                    Requires Admin. A running scan or schema check blocks deletion."""
    )
    @ApiResponse(responseCode = "204", description = "Source deleted")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @ApiResponse(ref = "Conflict", responseCode = "409")
    @ApiResponse(responseCode = "503", description = "Stored values could not be deleted")
    @DeleteMapping("/{sourceId}")
    ResponseEntity<Void> deleteSource(@PathVariable UUID sourceId);

    @Operation(
            summary = "Preview source exclusions against the stored catalog",
            description = """
                    Validates a replacement scope and shows matches against stored non-removed objects. \
                    Reads no source database. New and undiscovered objects are checked during the next scan."""
    )
    @ApiResponse(responseCode = "200", description = "Scope counts and rule matches")
    @ApiResponse(ref = "BadRequest", responseCode = "400")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @PostMapping("/{sourceId}/scope-preview")
    Views.ScopePreview previewScope(
            @PathVariable UUID sourceId,
            @Valid @RequestBody Views.Scope scope);

    @Operation(summary = "List the newest scan runs of a source")
    @ApiResponse(responseCode = "200", description = "Runs, newest first")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @GetMapping("/{sourceId}/scans")
    List<Views.ScanRun> listScans(
            @PathVariable UUID sourceId,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "1", maximum = "200", defaultValue = "20"))
            @RequestParam(defaultValue = "20") int limit);

    @Operation(
            summary = "Start a scan",
            description = """
                    Starts a background scan. Only one scan per source runs at a time. Without \
                    a body, it is a PROFILE scan of the source's default scope, using bounded samples \
                    and existing column statistics and histograms. Exact counts and relationship \
                    checks require explicit options. Each schema is published on its own as soon \
                    as it is scanned. The scan also stores source row estimates and table sizes. \
                    Source exclusions always apply, including when the request supplies a scope. \
                    Excluded schemas and tables become OUT_OF_SCOPE. With exactCounts, each table is \
                    counted exactly at the end, one bounded query per table. PROFILE and FULL then \
                    sample each table with the engine's own sampling and store column measurements, \
                    findings and, where allowed, values. RELATIONSHIP and FULL then infer keys and \
                    links from the newest profiles, check them in the data and store the accepted \
                    ones as INFERRED constraints. Up to the requested number of workers (Oracle \
                    schema reads, exact counts, profiles and checks) run in parallel, each on its \
                    own source connection; progress counts the tasks by status. Poll the status \
                    URL until the status is PUBLISHED, HELD, FAILED or CANCELLED. A HELD run has \
                    schemas that would lose more than 20% of their objects; they wait for a \
                    confirmation, the other schemas are published. A schema whose scan fails \
                    writes nothing and keeps its objects; the run still ends PUBLISHED and lists \
                    the failure in summary.failedTasks. A failed measurement is listed there too."""
    )
    @ApiResponse(responseCode = "202", description = "Scan accepted",
            headers = @Header(name = "Location", description = "Status URL of the run",
                    schema = @Schema(type = "string")))
    @ApiResponse(ref = "BadRequest", responseCode = "400")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @ApiResponse(ref = "Conflict", responseCode = "409")
    @ApiResponse(ref = "Busy", responseCode = "503")
    @PostMapping("/{sourceId}/scans")
    ResponseEntity<Views.ScanRun> startScan(
            @PathVariable UUID sourceId,
            @Valid @RequestBody(required = false) Views.ScanRequest request);

    /**
     * Paging uses offset and limit, defaulting to 0 and 500. A client reads objects 0 to 499, then
     * sends offset=500 for 500 to 999; the path ordering keeps those pages stable. kind and origin
     * bind to enums by name, so an unknown name fails conversion, and absent filters bind to null.
     */
    @Operation(summary = "List catalog objects of a source",
            description = "With origin, only keys, links and checks of that origin.")
    @ApiResponse(responseCode = "200", description = "Objects ordered by path")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @GetMapping("/{sourceId}/objects")
    List<Views.CatalogObject> listObjects(
            @PathVariable UUID sourceId,
            @RequestParam(required = false) Views.ObjectKind kind,
            @RequestParam(required = false) UUID tableId,
            @RequestParam(required = false) Views.Origin origin,
            @RequestParam(defaultValue = "false") boolean includeRemoved,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "1", maximum = "5000", defaultValue = "500"))
            @RequestParam(defaultValue = "500") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0") int offset);

    /**
     * referencedTableIds binds the repeated parameter referencedTableId, as in
     * ?referencedTableId=a&referencedTableId=b. Spring also splits a single comma-separated value.
     * When the parameter is absent, the list is null. The at-most-100 rule appears only in the
     * description, so no annotation here rejects a longer list.
     */
    @Operation(
            summary = "List inferred keys and links of a source",
            description = """
                    Keys (UK) and links (FK) that relationship runs inferred from the data, \
                    ordered by path, each with its members and the verdict, reasons and \
                    measurements of the newest run that checked it. Every relationship run checks \
                    every active inferred row again. A row stays ACTIVE while its columns exist, \
                    also when the evidence gets weaker; it is REMOVED when one of its columns or \
                    its parent table is removed. Rejected and undecided candidates are not listed; \
                    the run summary counts them."""
    )
    @ApiResponse(responseCode = "200", description = "Inferred keys and links")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @GetMapping("/{sourceId}/inferred")
    List<Views.InferredObject> listInferred(
            @PathVariable UUID sourceId,
            @Parameter(description = "KEY or LINK; both when absent")
            @RequestParam(required = false) Views.InferredKind kind,
            @Parameter(description = "Only links to these tables, at most 100 table IDs")
            @RequestParam(name = "referencedTableId", required = false) List<UUID> referencedTableIds,
            @RequestParam(defaultValue = "false") boolean includeInactive,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "1", maximum = "5000", defaultValue = "500"))
            @RequestParam(defaultValue = "500") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0") int offset);

    /**
     * Paging defaults match listObjects. Applying the rule in the description: if the highest
     * loaded value is 1040 with increment 10 and the source's next value is 1100, the target is
     * set to max(1050, 1100) = 1100.
     */
    @Operation(
            summary = "List the sequences and auto-increment counters of a source",
            description = """
                    Every sequence of the source and every auto-increment column without a \
                    sequence, ordered by path, each with its definition, the columns it feeds with \
                    their identity generation, and its newest NEXT_VALUE. A provisioner uses it to \
                    set the target's sequences after a load: one increment above the highest loaded \
                    value, and at least the source's next value read at load time."""
    )
    @ApiResponse(responseCode = "200", description = "Sequences and auto-increment columns")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @GetMapping("/{sourceId}/sequences")
    List<Views.SequenceInfo> listSequences(
            @PathVariable UUID sourceId,
            @RequestParam(defaultValue = "false") boolean includeRemoved,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "1", maximum = "5000", defaultValue = "500"))
            @RequestParam(defaultValue = "500") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0") int offset);

    /**
     * revision is a Long, so an absent parameter binds to null, which the description treats as
     * the newest revision; minimum 0 is documentation only. schemas binds repeated or
     * comma-separated names and is null when absent. The 409 covers a current read fenced by
     * sourceFingerprint that saw the source change, after which the client restarts the read.
     */
    @Operation(
            summary = "Read the structure of a source at a revision",
            description = """
                    Every schema, table, column, key, link, check, index and sequence of the \
                    source in one read, with typed attributes and members, as the catalog had \
                    them at the revision: by default the newest one. A provisioner reads the \
                    structure of an approved plan with the revision of the plan. Objects that \
                    were removed at the revision are left out; the others have their \
                    lifecycle. Each column has its declared type, its family and its \
                    valueType, the canonical type in which the provisioner's connectors read \
                    its values. Measurements, such as row counts and next values, are not part \
                    of the structure. A current read includes an opaque sourceFingerprint and \
                    fences source settings, catalog and profile state around the projection. \
                    Historical reads omit it. Restart after CONTEXT_CHANGED."""
    )
    @ApiResponse(responseCode = "200", description = "The structure")
    @ApiResponse(ref = "BadRequest", responseCode = "400")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @ApiResponse(responseCode = "409", description = "The source changed during the current read")
    @ApiResponse(responseCode = "503",
            description = "OUT_OF_MEMORY: the Indexer ran out of memory")
    @GetMapping("/{sourceId}/structure")
    StructureViews.SourceStructure getStructure(
            @PathVariable UUID sourceId,
            @Parameter(description = """
                    Catalog revision, for example the lastRevision of a run; the newest \
                    when absent. A revision after the newest one is invalid.""",
                    schema = @Schema(type = "integer", format = "int64",
                            minimum = "0"))
            @RequestParam(required = false) Long revision,
            @Parameter(description = "Only these schemas by exact name, with what they hold; every schema when absent")
            @RequestParam(required = false) List<String> schemas);

    /**
     * The method takes no revision, so it reads only the current catalog, and the 409 reference
     * covers the same fingerprint fence. It returns the same ReviewStructure type as
     * reviewContext, so one client model handles both.
     */
    @Operation(
            summary = "Read current structure for column review",
            description = """
                    Returns tables, column facts, keys, links and checks needed for column review, \
                    including computed flags and hidden sources. The current source fingerprint \
                    is fenced as on the full structure read."""
    )
    @ApiResponse(responseCode = "200", description = "Column review structure")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @ApiResponse(ref = "Conflict", responseCode = "409")
    @GetMapping("/{sourceId}/review-structure")
    StructureViews.ReviewStructure reviewStructure(@PathVariable UUID sourceId);

    /**
     * columnId has no required=false, so a request without it fails before the call, giving 400 by
     * default. Each repetition, as in ?columnId=a&columnId=b, adds one element. A List keeps
     * duplicates, so these annotations do not check the 1-to-100 distinct rule.
     */
    @Operation(
            summary = "Read current review context for selected columns",
            description = """
                    Returns the catalog facts for their tables and the foreign keys touching the \
                    selected columns. Use the same sourceFingerprint across related reads. \
                    Unknown or inactive column IDs have no matching facts. Repeat columnId for \
                    1 to 100 distinct IDs."""
    )
    @ApiResponse(responseCode = "200", description = "Selected column review context")
    @ApiResponse(ref = "BadRequest", responseCode = "400")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @ApiResponse(ref = "Conflict", responseCode = "409")
    @GetMapping("/{sourceId}/review-context")
    StructureViews.ReviewStructure reviewContext(
            @PathVariable UUID sourceId,
            @RequestParam List<UUID> columnId);

    /**
     * sinceRevision defaults to 0, so a first poll reads from the start. For example, with limit
     * 500, if revisions 11 and 12 hold 300 and 250 changes, a page after 10 returns only revision
     * 11, because 550 exceeds 500, and the next call passes sinceRevision=11. A single revision of
     * 800 changes still comes back whole.
     */
    @Operation(
            summary = "List object changes after a revision",
            description = """
                    A change feed for other components. Each entry is one new version of one \
                    object, in revision order. Poll with sinceRevision set to the lastRevision \
                    of the previous page. A page holds whole revisions: it ends before a \
                    revision that does not fit, and a single revision larger than limit is \
                    returned whole. The first scan of a schema is one revision. With runId, \
                    only the changes that this scan wrote; runSeq of each change is its scan \
                    number."""
    )
    @ApiResponse(responseCode = "200", description = "Changes, oldest first")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @GetMapping("/{sourceId}/changes")
    Views.ChangePage listChanges(
            @PathVariable UUID sourceId,
            @Parameter(schema = @Schema(type = "integer", format = "int64",
                    minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0") long sinceRevision,
            @RequestParam(required = false) Views.ObjectKind kind,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "1", maximum = "5000", defaultValue = "500"))
            @RequestParam(defaultValue = "500") int limit,
            @Parameter(description = """
                    Only the changes of this scan run of the source. An unknown run or a \
                    run of another source gives an empty page.""")
            @RequestParam(required = false) UUID runId);

    /**
     * metric is a plain String, so any text binds without a conversion error. latest and
     * includeDetails both default to true, so a bare request gives the newest measurements with
     * details. On tableIds, maxItems and uniqueItems describe the document only; binding accepts
     * any list.
     */
    @Operation(
            summary = "List measurements of a source",
            description = """
                    Row counts and table sizes of the source's tables. With latest (the default), \
                    the newest measurement per object, metric and method of objects that are not \
                    removed, ordered by metric and then by value, largest first: an overview of \
                    table sizes. An estimate and an exact count of the same table both appear. \
                    Without latest, every stored measurement, newest first."""
    )
    @ApiResponse(responseCode = "200", description = "Measurements")
    @ApiResponse(ref = "NotFound", responseCode = "404")
    @GetMapping("/{sourceId}/measurements")
    List<Views.Measurement> listSourceMeasurements(
            @PathVariable UUID sourceId,
            @Parameter(description = "Only this metric, for example TABLE_BYTES",
                    example = "ROW_COUNT")
            @RequestParam(required = false) String metric,
            @RequestParam(defaultValue = "true") boolean latest,
            @Parameter(description = "Include stored measurement details")
            @RequestParam(defaultValue = "true") boolean includeDetails,
            @Parameter(description = "Only these tables and their columns, at most 100",
                    array = @ArraySchema(
                            maxItems = 100,
                            uniqueItems = true,
                            schema = @Schema(type = "string", format = "uuid")))
            @RequestParam(required = false) List<UUID> tableIds,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "1", maximum = "5000", defaultValue = "500"))
            @RequestParam(defaultValue = "500") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32",
                    minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0") int offset);
}
