/*
 * Groups the immutable read models of catalog browsing: snapshots of schemas, tables and links,
 * overall and per-schema totals, table listings with measurements, search hits and counts, generic
 * pages and link neighborhoods. Enums pick table sorting, search scope and kinds, and traversal
 * direction. Snapshot, Overview, Page and Neighborhood each carry the revision they were read at
 * plus a nullable lastChange, and SearchResult inherits these through its Page.
 */
package com.torneren.tdp.indexer.store;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Read models for catalog browsing. */
public final class CatalogBrowseData {

    private CatalogBrowseData() { }

    public record Schema(UUID id, String name) { }

    public record Table(UUID id, UUID schemaId, String schema, String name, String kind,
            long version) {

        /**
         * Joins schema and name with a dot, e.g. "sales" and "orders" give "sales.orders".
         */
        public String path() {
            return schema + "." + name;
        }
    }

    public record Link(UUID id, String name, UUID childTableId, UUID parentTableId, String origin,
            long version) { }

    /**
     * lastChange is a boxed Long and may be null, unlike revision.
     */
    public record Snapshot(long revision, Long lastChange, List<Schema> schemas, List<Table> tables,
            List<Link> links) { }

    public record Measurement(UUID tableId, long version, String metric, String method, String status,
            BigDecimal value, Instant measuredAt, Instant statsAsOf) { }

    public record Status(String metric, String method, String status, int tables) { }

    /**
     * Aggregates one metric over a set of tables: a summed known value, counts of tables per
     * outcome, and a breakdown by metric, method and status.
     */
    public record Metric(BigDecimal knownValue, int knownTables, int unknownTables,
            int partialTables, int estimatedTables, int zeroTables,
            List<Status> statuses) { }

    public record Totals(int tables, int declaredLinks, int inferredLinks, Metric rows,
            Metric bytes) { }

    public record SchemaTotals(Schema schema, Totals totals) { }

    public record Overview(long revision, Long lastChange, Totals totals, List<SchemaTotals> schemas) { }

    /**
     * commentTruncated tells callers that comment is not the full text.
     */
    public record TableItem(Table table, String comment, boolean commentTruncated, int columnCount,
            List<Measurement> measurements) { }

    public enum TableSort {
        SCHEMA, NAME, COLUMNS, ROWS, STORAGE
    }

    public enum SortDirection {
        ASC, DESC
    }

    public enum SearchField {
        NAME, COMMENT, ANY
    }

    public enum SearchKind {
        TABLE, COLUMN, KEY, LINK, CHECK, INDEX, SEQUENCE
    }

    public record Column(UUID id, String name, int position, String nativeType, String typeFamily,
            String nullable, long version) { }

    /**
     * unique is a boxed Boolean, so it may be null.
     */
    public record SearchObject(UUID id, String name, String type, String origin, Boolean unique,
            List<String> columns, String referencedSchema, String referencedTable,
            String expression, long version) { }

    /**
     * One hit carries whichever of column or object its kind uses, plus flags telling whether the
     * name, the comment or both matched.
     */
    public record SearchHit(SearchKind kind, String schema, Table table, Column column, SearchObject object,
            String comment, boolean commentTruncated, boolean nameMatched,
            boolean commentMatched) { }

    /**
     * counts holds a per-kind total next to the single page of hits.
     */
    public record SearchResult(Page<SearchHit> page, Map<SearchKind, Integer> counts) { }

    /**
     * nextOffset is null when there is no further page to request, and total is the full count,
     * not the page size.
     */
    public record Page<T>(long revision, Long lastChange, int total, Integer nextOffset,
            List<T> items) { }

    /**
     * distance is the number of link steps from the starting table.
     */
    public record Neighbor(UUID tableId, int distance) { }

    public record Neighborhood(long revision, Long lastChange, int total, List<Neighbor> tables) { }

    public enum Direction {
        PARENTS, CHILDREN, BOTH
    }
}
