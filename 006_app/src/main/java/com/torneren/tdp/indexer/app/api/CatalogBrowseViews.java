/*
 * Defines the response shapes of the catalog-browse API as immutable records and enums nested in
 * one non-instantiable holder class, so they stay package-private to this API package. Each record
 * only carries data: there is no compact constructor, so the required markers, minimum values,
 * patterns and maximum lengths in the Swagger @Schema annotations describe the OpenAPI contract
 * but are not enforced here. Page records wrap lists of header, fact or hit records and pin them
 * to a source ID and a catalog revision. Summaries nest MetricSummary and MetricStatus, and search
 * and neighborhood results reuse the enums declared below together with types from Views and
 * StructureViews.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Catalog-browse view contracts.
 */
final class CatalogBrowseViews {
    /**
     * The private constructor stops anyone creating the holder class; it only groups the nested
     * types. Those types are package-private because neither the class nor the records are
     * declared public.
     */
    private CatalogBrowseViews() {
    }

    /**
     * A lighter table page: unlike TablePage it has no lastChange, and its entries are
     * CatalogTableHeader with only schema, name and column count. nextOffset is a boxed Integer so
     * it can be null, while total is a primitive int and so is always present. Nothing here checks
     * that nextOffset stays below total.
     */
    record TableHeaderPage(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int total,
            @Schema(nullable = true) Integer nextOffset,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<CatalogTableHeader> tables) {}

    /**
     * Minimal table identity for the lighter page. columnCount is a primitive int, so it cannot be
     * absent, and unlike TableHeader no minimum of zero is declared in its schema.
     */
    record CatalogTableHeader(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String schema,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int columnCount) {}

    /**
     * This column page has no total field, so a client can only tell whether more pages exist,
     * from a non-null nextOffset, and not how many columns remain.
     */
    @Schema(description = "A revision-pinned page of value-free column facts")
    record ColumnFactPage(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
            @Schema(nullable = true) Integer nextOffset,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<CatalogColumnFact> columns) {}

    /**
     * Every fact repeats its owning table's ID, schema and name, so each entry stands on its own.
     * Statistics are boxed Long or Integer, so an unknown length, precision, scale or count is
     * null rather than zero. Nullability comes from StructureViews.Nullability rather than a
     * boolean. findingsTruncated is a primitive flag that must be read together with the findings
     * list to know whether that list was shortened.
     */
    record CatalogColumnFact(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String schema,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String table,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, enumAsRef = true) TypeFamily typeFamily,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) StructureViews.Nullability nullable,
            @Schema(nullable = true) Long charLength,
            @Schema(nullable = true) Integer precision,
            @Schema(nullable = true) Integer scale,
            @Schema(nullable = true) Long nullCount,
            @Schema(nullable = true) Long distinctCount,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<CatalogFinding> findings,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean findingsTruncated) {}

    /**
     * A domain code paired with a double score. The schema declares no range for score, so clients
     * cannot rely on one from this contract.
     */
    record CatalogFinding(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String domainCode,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) double score) {}

    /**
     * foreignKeys is a required list even though the foreign keys are described as optional, so
     * when there are no pairs the contract expects an empty list rather than null.
     */
    @Schema(description = "Source types for selected columns and optional declared foreign keys")
    record ColumnTypeContext(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<CatalogColumnType> columns,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<CatalogColumnPair> foreignKeys) {}

    /**
     * nativeType and logicalType are nullable independently, so a column may have a native type
     * string without a portable LogicalType, or the reverse.
     */
    @Schema(description = "A column's native and portable source types")
    record CatalogColumnType(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(nullable = true) String nativeType,
            @Schema(nullable = true) LogicalType logicalType) {}

    /**
     * A single child-to-parent column pair. A multi-column foreign key therefore shows up as
     * several pairs, and this record carries no key ID to group them.
     */
    @Schema(description = "One pair of active columns in a resolved declared foreign key")
    record CatalogColumnPair(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID childColumnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID parentColumnId) {}

    /**
     * metric is a plain String rather than an enum, so the four listed names are documented but
     * not type-checked. method and status, by contrast, are Views enums. tables is the number of
     * tables that have this metric, method and status combination.
     */
    @Schema(description = "Availability of one measurement kind in a table aggregate")
    record MetricStatus(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "ROW_COUNT, TABLE_BYTES, INDEX_BYTES or LOB_BYTES") String metric,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.MeasurementMethod method,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.MeasurementStatus status,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int tables) {}

    /**
     * Keeps unknown values apart from zero: knownValue is a nullable BigDecimal, and zeroTables
     * counts real zeros separately. For example, three tables with row counts 100, 0 and unknown
     * give knownValue 100, knownTables 2, unknownTables 1 and zeroTables 1. If all three were
     * unknown, knownValue would be null, not 0.
     */
    @Schema(description = "Sum of known table measurements; missing measurements never become zero")
    record MetricSummary(
            @Schema(nullable = true,
                    description = "Sum of known values, null when none is known") BigDecimal knownValue,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int knownTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int unknownTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0",
                    description = "Tables with a known partial measurement or incomplete size components") int partialTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0",
                    description = "Tables with catalog row estimates rather than exact counts") int estimatedTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0",
                    description = "Complete known measurements equal to zero") int zeroTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Statuses of the newest matching measurements by metric and method") List<MetricStatus> statuses) {}

    /**
     * A per-schema slice of Overview with the same link counters and two MetricSummary values, one
     * for rows and one for bytes. It identifies the schema only by ID and name.
     */
    @Schema(description = "Counts and known measurements of one active schema; no table or column detail")
    record SchemaOverview(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int tables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int declaredLinks,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int inferredLinks,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) MetricSummary rows,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) MetricSummary bytes) {}

    /**
     * A change-detection view. revision is a primitive and is always present, while lastChange is
     * a boxed Long and can be null. sourceFingerprint must match 64 lowercase hexadecimal
     * characters, so two fingerprints can be compared as plain strings.
     */
    @Schema(description = "Catalog revision and last change of this source")
    record CatalogRevisions(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") long revision,
            @Schema(nullable = true,
                    description = "Last catalog revision that changed this source") Long lastChange,

            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Current catalog and profile state of this source",
                    pattern = "^[0-9a-f]{64}$") String sourceFingerprint) {}

    /**
     * Source-wide totals that mirror SchemaOverview field for field. It adds revision, lastChange
     * and the list of per-schema overviews in place of a schema ID and name.
     */
    @Schema(description = "Small source overview at a catalog revision. It contains no columns, keys or individual table names")
    record Overview(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") long revision,
            @Schema(nullable = true,
                    description = "Last catalog revision that changed this source") Long lastChange,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int tables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int declaredLinks,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int inferredLinks,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) MetricSummary rows,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) MetricSummary bytes,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SchemaOverview> schemas) {}

    /**
     * value is nullable and only meaningful together with status, so a client checks status before
     * using the number. measuredAt is required, while statsAsOf stays null unless the source
     * reported when its statistics were gathered.
     */
    @Schema(description = "A version-matching table measurement, without detail payloads or source values")
    record TableMeasurement(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "ROW_COUNT, TABLE_BYTES, INDEX_BYTES or LOB_BYTES") String metric,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.MeasurementMethod method,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.MeasurementStatus status,
            @Schema(nullable = true,
                    description = "Recorded number; status determines whether it is usable") BigDecimal value,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant measuredAt,
            @Schema(nullable = true,
                    description = "Age of source catalog statistics when reported") Instant statsAsOf) {}

    /**
     * A fuller header than CatalogTableHeader: it adds the schema ID, object kind, version, a
     * comment excerpt and the newest measurements. commentTruncated is a primitive flag telling
     * whether the excerpt, capped at 4000 characters, was cut. measurements is required, so an
     * unknown state is an empty list rather than null.
     */
    @Schema(description = "One active table header, without its column definitions or keys")
    record TableHeader(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID schemaId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String schema,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "TABLE, VIEW or MVIEW") Views.ObjectKind kind,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int columnCount,
            @Schema(nullable = true, maxLength = 4000,
        description = "Comment excerpt, at most 4000 characters") String comment,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean commentTruncated,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Newest counts and sizes for this table version; an empty list is unknown")
            List<TableMeasurement> measurements) {}

    /**
     * Unlike ColumnFactPage, this page carries lastChange and a primitive total, so a client can
     * show the full count while it pages by nextOffset.
     */
    @Schema(description = "A bounded page of table headers, ordered by schema, name and ID")
    record TablePage(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
            @Schema(nullable = true,
                    description = "Last change of this source") Long lastChange,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int total,
            @Schema(nullable = true, description = "Offset of the next page, null at the end") Integer nextOffset,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<TableHeader> tables) {}

    /**
     * parentTableId is the only nullable identifier, so a link can still be listed from its child
     * when its parent is not resolved. origin uses the Views.Origin enum, and version belongs to
     * the link itself.
     */
    @Schema(description = "A foreign key's identity and endpoints, without column definitions or row values")
    record LinkHeader(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID childTableId,
            @Schema(nullable = true,
                    description = "Resolved active parent, null when outside the active graph") UUID parentTableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Origin origin,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version) {}

    /**
     * Uses the same paging fields as TablePage. Because parallel constraints keep their own IDs,
     * two links with the same child and parent tables are separate entries.
     */
    @Schema(description = "A bounded page of foreign key endpoints; parallel constraints keep separate IDs")
    record LinkPage(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
            @Schema(nullable = true, description = "Last change of this source") Long lastChange,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int total,
            @Schema(nullable = true, description = "Offset of the next page, null at the end") Integer nextOffset,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<LinkHeader> links) {}

    /**
     * enumAsRef makes the generated OpenAPI document declare this enum once as a named component
     * instead of inlining its values wherever it is used.
     */
    @Schema(enumAsRef = true, description = "Where a search looks: NAME, COMMENT, or ANY for either")
    enum SearchField { NAME, COMMENT, ANY }

    /**
     * Java enums compare and sort by declaration order, here TABLE first and SEQUENCE last.
     * Reordering the constants therefore changes any ordering that relies on that natural order.
     */
    @Schema(enumAsRef = true,
            description = "What a hit is: TABLE (also a view), COLUMN, KEY (primary or unique), LINK (foreign key), CHECK, INDEX or SEQUENCE")
    enum SearchKind { TABLE, COLUMN, KEY, LINK, CHECK, INDEX, SEQUENCE }

    /**
     * One flat record serves every SearchKind, so most fields are nullable and which ones are
     * filled depends on kind. keyType and origin are plain Strings rather than enums, unlike
     * LinkHeader.origin. unique is a boxed Boolean so it can be null for hits that are not
     * indexes. nameMatched, commentMatched and version are primitives and are present on every
     * hit.
     */
    @Schema(description = "A table, a column with its table, or a key, link, check, index or sequence with its table. Column fields are null except for a column hit; object fields are null for a table or column hit. A sequence has the table of the first column it feeds, or none. Never contains source row values")
    record SearchHit(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SearchKind kind,
            @Schema(nullable = true, description = "Null only for a sequence that feeds no column") UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Exact name of the schema") String schema,
            @Schema(nullable = true,
                    description = "Exact name of the table; null only for a sequence that feeds no column") String table,
            @Schema(nullable = true, description = "TABLE, VIEW or MVIEW") Views.ObjectKind tableKind,
            @Schema(nullable = true) UUID columnId,
            @Schema(nullable = true, description = "Exact name of the column") String column,
            @Schema(nullable = true, description = "Position in the table, from 1") Integer ordinalPosition,
            @Schema(nullable = true,
                    description = "The declared type, for example VARCHAR2(50 CHAR)") String nativeType,
            @Schema(nullable = true) TypeFamily typeFamily,
            @Schema(nullable = true) StructureViews.Nullability nullable,
            @Schema(nullable = true,
                    description = "The key, link, check, index or sequence") UUID objectId,
            @Schema(nullable = true,
                    description = "Exact name of the key, link, check, index or sequence") String objectName,
            @Schema(nullable = true, description = "PK or UK for a key") String keyType,
            @Schema(nullable = true, description = "DECLARED or INFERRED for a key or link") String origin,
            @Schema(nullable = true, description = "For an index: whether it is unique") Boolean unique,
            @Schema(nullable = true,
                    description = "The key, link or index columns in order; an index part without a column gives its expression. A sequence gives the column it feeds in its table, or none")
            List<String> columns,
            @Schema(nullable = true, description = "Schema of the parent table of a link") String referencedSchema,
            @Schema(nullable = true, description = "Parent table of a link") String referencedTable,
            @Schema(nullable = true, maxLength = 300,
                    description = "The expression of a check or the condition of a partial index, at most 300 characters, ending with … when cut") String expression,
            @Schema(nullable = true, maxLength = 4000,
                    description = "Untrusted source comment of the hit, at most 4000 characters") String comment,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean commentTruncated,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The name holds the search text") boolean nameMatched,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The comment holds the search text") boolean commentMatched,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Version of the hit object") long version) {}

    /**
     * A total for one kind, as a primitive int with minimum zero. A kind appears in the counts
     * list only as one of the searched kinds.
     */
    @Schema(description = "The number of hits of one searched kind")
    record SearchCount(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SearchKind kind,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int total) {}

    /**
     * Holds two levels of counts: total for the whole result, and counts broken down by kind. hits
     * holds only the current page, which nextOffset continues.
     */
    @Schema(description = "A bounded page of search hits, ordered by schema and table, then by kind, column position and name; a table comes before its other hits")
    record SearchPage(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
            @Schema(nullable = true, description = "Last change of this source") Long lastChange,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int total,
            @Schema(nullable = true, description = "Offset of the next page, null at the end") Integer nextOffset,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Hits of each searched kind, in kind order, before paging") List<SearchCount> counts,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SearchHit> hits) {}

    /**
     * BOTH follows parent and child links from the selected table. PARENTS and CHILDREN each
     * follow one side only.
     */
    @Schema(enumAsRef = true, description = "Direction followed from the selected table")
    enum Direction { PARENTS, CHILDREN, BOTH }

    /**
     * distance is the shortest hop count from the root in the chosen direction. Its minimum of 0
     * leaves room for the root itself.
     */
    @Schema(description = "One selected table and its shortest distance from the root")
    record Neighbor(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int distance) {}

    /**
     * depth and total are primitives, so they are always present. total counts every table reached
     * before the response budget is applied. When the budget cuts the result, truncated is set and
     * tables holds fewer entries than total. For example, 500 reachable tables with a budget of
     * 200 would give total 500, truncated true and 200 neighbors.
     */
    @Schema(description = "Nearest-first bounded neighborhood, ordered by distance, full table name and ID. No column detail is loaded")
    record Neighborhood(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
            @Schema(nullable = true, description = "Last change of this source") Long lastChange,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID rootId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Direction direction,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Requested hop limit; zero means all reachable tables") int depth,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Exact number reached before the response budget is applied") int total,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean truncated,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Neighbor> tables) {}

}
