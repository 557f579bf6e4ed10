/*
 * Declares the read-only HTTP surface for browsing one source's catalog. It is an interface
 * carrying the Spring MVC mappings and OpenAPI metadata, and CatalogBrowseController implements
 * it. Every path sits under the source ID. Most reads take an optional revision, so a client can
 * read revisions or the overview first and then pin that number across later calls. Each operation
 * is bounded by a page limit, an ID count or a depth. The Schema and ArraySchema bounds describe
 * the contract to clients; these annotations do not check the values themselves.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.store.CatalogBrowseData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Tag groups these operations in the generated API docs. The class-level RequestMapping
 * prefixes every GetMapping below, so the header page, for example, is served at
 * /api/v1/sources/{sourceId}/catalog/table-headers, with sourceId bound into each method's UUID
 * parameter.
 */
@Tag(name = "Catalog browsing",
        description = "Revision-pinned overview and bounded metadata reads for large catalogs")
@RequestMapping("/api/v1/sources/{sourceId}/catalog")
interface CatalogBrowseApi {
    /**
     * Revision is a boxed Long, so an absent parameter arrives as null rather than zero. TableId
     * is optional and arrives as null when absent; the controller turns that into an empty list
     * before querying. Limit defaults to 25 and offset to 0. The documented bounds are 1 to 100
     * rows and up to 100 unique IDs. To read the next page, a client repeats the revision returned
     * by the previous page and sends that page's next offset, so every page comes from one catalog
     * state.
     */
    @Operation(summary = "Page table names and column counts", description =
            "Returns a catalog page without comments or measurements. Optional table IDs limit the selection"
            + " to active matches. Repeat revision to continue.")
    @ApiResponse(responseCode = "200", description = "Table header page")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/table-headers")
    CatalogBrowseViews.TableHeaderPage tableHeaders(
            @PathVariable UUID sourceId,
            @Parameter(schema = @Schema(type = "integer", format = "int64", minimum = "0"))
            @RequestParam(required = false) Long revision,
            @Parameter(array = @ArraySchema(maxItems = 100, uniqueItems = true,
                    schema = @Schema(type = "string", format = "uuid"))) @RequestParam(required = false)
            List<UUID> tableId,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "100",
                    defaultValue = "25")) @RequestParam(defaultValue = "25") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0") int offset);

    /**
     * This is the only operation without a revision parameter. It takes just the source ID, and
     * the revision it returns is the number the other operations accept, so a client can read it
     * once and pin it for a browsing session.
     */
    @Operation(summary = "Read the current catalog revision and last source change",
            description = "Returns revision numbers without aggregating table counts or measurements.")
    @ApiResponse(responseCode = "200", description = "Catalog revisions")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/revisions")
    CatalogBrowseViews.CatalogRevisions revisions(@PathVariable UUID sourceId);

    /**
     * Takes only the source and an optional revision, with no paging parameters, because the
     * result is a small aggregate. A null revision is passed through to the controller unchanged.
     */
    @Operation(summary = "Read schema counts and known table measurements", description =
            "Returns a small overview without table names, columns or keys. Measurements must match each"
            + " table's version. Reader access is sufficient.")
    @ApiResponse(responseCode = "200", description = "Overview")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/overview")
    CatalogBrowseViews.Overview overview(
            @PathVariable UUID sourceId,
            @Parameter(description = "Catalog revision; newest when absent", schema =
                    @Schema(type = "integer", format = "int64", minimum = "0")) @RequestParam(required = false)
            Long revision);

    /**
     * Sort and direction bind by enum constant name to CatalogBrowseData types and default to
     * SCHEMA and ASC. A value that names no constant fails conversion before the handler runs.
     * Schema and q arrive as null when absent. Example: limit 100 with offset 200 asks for rows
     * 201 to 300 in the chosen sort order, so the same revision, sort and direction must be sent
     * on every page for the offsets to line up.
     */
    @Operation(summary = "Find and page table headers", description =
            "Returns at most 200 active table headers. Search is a case-insensitive literal substring of the "
            + "full table name. It reads no column definitions. Pin revision from the overview when paging. "
            + "Sorting applies before paging. Unknown measurements come last in either direction.")
    @ApiResponse(responseCode = "200", description = "Table header page")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/tables")
    CatalogBrowseViews.TablePage tables(
            @PathVariable UUID sourceId,
            @Parameter(description = "Catalog revision; newest when absent", schema =
                    @Schema(type = "integer", format = "int64", minimum = "0")) @RequestParam(required = false)
            Long revision,
            @Parameter(description = "Exact schema name") @RequestParam(required = false) String schema,
            @Parameter(description = "Literal name fragment, at most 200 characters", schema =
                    @Schema(maxLength = 200)) @RequestParam(required = false) String q,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "200",
                    defaultValue = "100"))
            @RequestParam(defaultValue = "100") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0")
            int offset,
            @Parameter(description = "Column to sort by") @RequestParam(defaultValue = "SCHEMA")
            CatalogBrowseData.TableSort sort,
            @Parameter(description = "Sort direction") @RequestParam(defaultValue = "ASC")
            CatalogBrowseData.SortDirection direction);

    /**
     * Field and kind bind to CatalogBrowseViews enums, not the store's enums. The controller
     * converts them by constant name, so both enum sets must keep matching names. An absent kind
     * arrives as null and is passed on as null. TableId, schema and q are all optional filters.
     * Limit defaults to 100 with a documented maximum of 500. Offsets are only stable when the
     * revision is pinned.
     */
    @Operation(summary = "Search tables, columns, keys, links, checks, indexes and sequences", description =
            "Returns at most 500 hits of active tables and of their columns, keys, links, checks and indexes,"
            + " and of active sequences. The search is a case-insensitive literal substring of the full table"
            + " name, the name of the other object or its comment. Without q it lists them. Without kind it"
            + " searches tables and columns. Hits are ordered by schema and table, then by kind, column"
            + " position and name; a table comes before its other hits. Counts give the hits of each searched"
            + " kind. Details and comments are loaded only for the returned page. Pin revision when paging.")
    @ApiResponse(responseCode = "200", description = "Search hit page")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/search")
    CatalogBrowseViews.SearchPage search(
            @PathVariable UUID sourceId,
            @Parameter(description = "Catalog revision; newest when absent", schema =
                    @Schema(type = "integer", format = "int64", minimum = "0")) @RequestParam(required = false)
            Long revision,
            @Parameter(description = "Exact schema name") @RequestParam(required = false) String schema,
            @Parameter(description = "Only these active tables and their columns; unknown IDs are rejected",
                    array = @ArraySchema(maxItems = 100, uniqueItems = true, schema =
                            @Schema(type = "string", format = "uuid"))) @RequestParam(required = false)
            List<UUID> tableId,
            @Parameter(description = "Literal text, at most 200 characters", schema =
                    @Schema(maxLength = 200)) @RequestParam(required = false) String q,
            @Parameter(description = "Where q is searched") @RequestParam(defaultValue = "NAME")
            CatalogBrowseViews.SearchField field,
            @Parameter(description = "Kinds to search; TABLE and COLUMN when absent", array =
                    @ArraySchema(uniqueItems = true, schema =
                            @Schema(implementation = CatalogBrowseViews.SearchKind.class))) @RequestParam(required = false)
            List<CatalogBrowseViews.SearchKind> kind,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "500",
                    defaultValue = "100"))
            @RequestParam(defaultValue = "100") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0")
            int offset);

    /**
     * Inferred defaults to false, so only declared links are paged unless a client asks for more.
     * Limit defaults to 500, with a documented range of 1 to 1000. A client continues by raising
     * offset at the same revision.
     */
    @Operation(summary = "Page foreign key endpoints", description =
            "Returns at most 1000 link identities and endpoints, without columns or values. Self-links and"
            + " parallel constraints remain separate. Pin revision while paging.")
    @ApiResponse(responseCode = "200", description = "Link endpoint page")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/links")
    CatalogBrowseViews.LinkPage links(
            @PathVariable UUID sourceId,
            @Parameter(description = "Catalog revision; newest when absent", schema =
                    @Schema(type = "integer", format = "int64", minimum = "0")) @RequestParam(required = false)
            Long revision,
            @Parameter(description = "Include inferred constraints; does not imply a person's acceptance") @RequestParam(defaultValue = "false")
            boolean inferred,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "1000",
                    defaultValue = "500"))
            @RequestParam(defaultValue = "500") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0")
            int offset);

    /**
     * Unlike the list-valued ID parameters elsewhere, tableId here is a single required UUID, so
     * omitting it fails binding. Direction is one of the view enum's constants and defaults to
     * BOTH. Depth defaults to 1, with a documented range of 0 to 32. Limit defaults to 150, with a
     * documented maximum of 300.
     */
    @Operation(summary = "Read a bounded table neighborhood", description =
            "Follows active foreign keys and returns at most 300 nearest tables. The root is always first. "
            + "Zero depth means all reachable tables. No source values or column definitions are loaded.")
    @ApiResponse(responseCode = "200", description = "Neighborhood")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/neighbors")
    CatalogBrowseViews.Neighborhood neighbors(
            @PathVariable UUID sourceId,
            @Parameter(description = "Catalog revision; newest when absent", schema =
                    @Schema(type = "integer", format = "int64", minimum = "0")) @RequestParam(required = false)
            Long revision,
            @Parameter(description = "Active root table in this source at the revision") @RequestParam UUID tableId,
            @Parameter(description = "PARENTS follows child to parent; CHILDREN follows parent to child; BOTH follows either") @RequestParam(defaultValue = "BOTH")
            CatalogBrowseViews.Direction direction,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", maximum = "32",
                    defaultValue = "1"))
            @RequestParam(defaultValue = "1") int depth,
            @Parameter(description = "Include inferred constraints; does not imply a person's acceptance") @RequestParam(defaultValue = "false")
            boolean inferred,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "300",
                    defaultValue = "150"))
            @RequestParam(defaultValue = "150") int limit);

    /**
     * TableId is required here, with no required=false, so an absent list fails binding. The
     * documented contract is 1 to 100 unique IDs. The result type comes from StructureViews rather
     * than CatalogBrowseViews. The controller builds it with the source record's engine, which is
     * why that handler keeps the looked-up source.
     */
    @Operation(summary = "Read the structure of named tables", description =
            "Loads detail only for 1 to 100 distinct table IDs at one revision. It includes their columns,"
            + " constraints and indexes. Link endpoints outside the selection keep their IDs, without loading"
            + " the other tables' columns. Unknown, inactive or foreign-source table IDs are rejected.")
    @ApiResponse(responseCode = "200", description = "Selected structure")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/structure")
    StructureViews.SourceStructure structure(
            @PathVariable UUID sourceId,
            @Parameter(description = "Catalog revision; newest when absent", schema =
                    @Schema(type = "integer", format = "int64", minimum = "0")) @RequestParam(required = false)
            Long revision,
            @Parameter(array = @ArraySchema(minItems = 1, maxItems = 100, uniqueItems = true,
                    schema = @Schema(type = "string", format = "uuid"))) @RequestParam List<UUID> tableId);

    /**
     * TableId is required and documented as 1 to 20 unique IDs. Paging is over columns, not
     * tables: limit defaults to 12, with a documented maximum of 30. Example: after a first page
     * with offset 0, the next call repeats the same tableId list and revision and sends the
     * returned next offset.
     */
    @Operation(summary = "Page column facts for selected tables", description =
            "Pages active columns before reading type, counts and up to three classifier findings per column. "
            + "Counts and findings match the column version. Repeat the table IDs and revision "
            + "on following pages.")
    @ApiResponse(responseCode = "200", description = "Value-free column facts page")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/column-facts")
    CatalogBrowseViews.ColumnFactPage columnFacts(
            @PathVariable UUID sourceId,
            @Parameter(schema = @Schema(type = "integer", format = "int64", minimum = "0"))
            @RequestParam(required = false)
            Long revision,
            @Parameter(array = @ArraySchema(minItems = 1, maxItems = 20, uniqueItems = true,
                    schema = @Schema(type = "string", format = "uuid"))) @RequestParam List<UUID> tableId,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "1", maximum = "30",
                    defaultValue = "12"))
            @RequestParam(defaultValue = "12") int limit,
            @Parameter(schema = @Schema(type = "integer", format = "int32", minimum = "0", defaultValue = "0"))
            @RequestParam(defaultValue = "0")
            int offset);

    /**
     * Takes no limit or offset; the selection of up to 30 unique column IDs bounds the result. It
     * returns the same ColumnFactPage type as the paged read, so clients can handle both responses
     * the same way.
     */
    @Operation(summary = "Read facts for selected columns", description =
            "Reads type, counts and up to three findings for each selected active column at one catalog "
            + "revision. Repeat columnId for up to 30 distinct IDs.")
    @ApiResponse(responseCode = "200", description = "Value-free column facts")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/column-facts/selection")
    CatalogBrowseViews.ColumnFactPage columnFactsById(
            @PathVariable UUID sourceId,
            @Parameter(schema = @Schema(type = "integer", format = "int64", minimum = "0"))
            @RequestParam(required = false)
            Long revision,
            @Parameter(array = @ArraySchema(minItems = 1, maxItems = 30, uniqueItems = true,
                    schema = @Schema(type = "string", format = "uuid"))) @RequestParam List<UUID> columnId);

    /**
     * ForeignKeys defaults to false. When it is true, the returned context also carries child and
     * parent column ID pairs next to the column types. ColumnId is required and documented as 1 to
     * 100 IDs.
     */
    @Operation(summary = "Read source types for selected columns", description =
            "Returns active columns in the source at one catalog revision. With foreignKeys, includes"
            + " declared foreign key pairs touching the selected columns and both endpoints' types. Reader"
            + " access is sufficient.")
    @ApiResponse(responseCode = "200", description = "Column types and optional foreign key pairs")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/column-types")
    CatalogBrowseViews.ColumnTypeContext columnTypes(
            @PathVariable UUID sourceId,
            @Parameter(description = "Catalog revision; newest when absent", schema =
                    @Schema(type = "integer", format = "int64", minimum = "0")) @RequestParam(required = false)
            Long revision,
            @Parameter(array = @ArraySchema(minItems = 1, maxItems = 100,
                    schema = @Schema(type = "string", format = "uuid"))) @RequestParam List<UUID> columnId,
            @RequestParam(defaultValue = "false") boolean foreignKeys);
}
