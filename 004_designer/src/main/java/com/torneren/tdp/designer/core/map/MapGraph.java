/*
 * Holds the tables and links that the map groupings read, and rejects a graph in which two tables
 * share an id.
 */
package com.torneren.tdp.designer.core.map;

import java.util.List;
import java.util.UUID;

/** Graph containing only the input required for a structural suggestion. */
public record MapGraph(List<Table> tables, List<Link> links) {
    /**
     * List.copyOf throws on a null list or element and returns unmodifiable lists.
     */
    public MapGraph { tables = List.copyOf(tables); links = List.copyOf(links);
        if (tables.stream().map(Table::id).distinct().count() != tables.size())
            throw new IllegalArgumentException("Duplicate map table"); }
    public record Table(UUID id, UUID schemaId, String schema, String name, String comment) { }
    public record Link(UUID id, UUID child, UUID parent) { }
}
