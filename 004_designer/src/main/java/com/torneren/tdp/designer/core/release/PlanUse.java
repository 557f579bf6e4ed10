/*
 * Works out which catalog objects a plan touches, starting from table ids and a catalog in JSON.
 * `tables` reads the non-excluded table ids from plan content. `of` collects the columns, keys,
 * indexes and checks of those tables, the sequences tied to their columns, and every link with
 * either end in the set. `affects` then tests an object, or its parent table, against the result.
 */
package com.torneren.tdp.designer.core.release;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

/** Что план использует: таблицы и объекты модели, относящиеся к этим таблицам. */
public record PlanUse(Set<UUID> tables, Set<UUID> objects) {

    public PlanUse {
        tables = Set.copyOf(tables);
        objects = Set.copyOf(objects);
    }

    /**
     * Использование по каталогу: колонки, ключи, индексы и проверки таблиц, последовательности
     * их колонок и связи, в которых участвует одна из таблиц.
     */
    public static PlanUse of(Set<UUID> tables, JsonNode catalog) {
        tables = new java.util.HashSet<>(tables);
        // `used` starts with the table ids themselves, so affects(tableId, null) is true for a
        // plan table.
        var used = new java.util.HashSet<>(tables);
        var columns = new java.util.HashSet<UUID>();
        // Only the "columns" pass fills `columns`, and the sequences loop below depends on it, so
        // that loop must come after this one.
        for (var collection : new String[]{"columns", "keys", "indexes", "checks"}) {
            for (var object : catalog.path(collection)) {
                if (tables.contains(id(object, "tableId"))) {
                    used.add(id(object, "id"));
                    if (collection.equals("columns")) {
                        columns.add(id(object, "id"));
                        if (object.hasNonNull("sequenceId")) {
                            used.add(id(object, "sequenceId"));
                        }
                    }
                }
            }
        }
        for (var link : catalog.path("links")) {
            if (!tables.contains(id(link, "tableId"))
                    && !tables.contains(id(link, "referencedTableId"))) {
                continue;
            }
            used.add(id(link, "id"));
        }
        for (var sequence : catalog.path("sequences")) {
            for (var column : sequence.path("columns")) {
                if (columns.contains(id(column, "columnId"))) {
                    // The sequence id comes from a nested "object" node when one is present,
                    // otherwise from the sequence node itself.
                    used.add(id(sequence.has("object") ? sequence.path("object") : sequence, "id"));
                }
            }
        }
        // Ids missing from the JSON come back as null. Removing null matters because Set.copyOf in
        // the constructor rejects null elements.
        used.remove(null);
        return new PlanUse(tables, used);
    }

    /** Таблицы плана, кроме исключённых (режим EXCLUDE). */
    public static Set<UUID> tables(JsonNode content) {
        var tables = new HashSet<UUID>();
        for (var table : content.path("tables")) {
            // Only the mode "EXCLUDE" drops a table, so a table with no mode still counts.
            if (!"EXCLUDE".equals(table.path("mode").asString())) {
                tables.add(id(table, "tableId"));
            }
        }
        tables.remove(null);
        return tables;
    }

    public boolean affects(UUID object, UUID parent) {
        // With a null parent, only direct membership in `objects` counts.
        return objects.contains(object) || parent != null && tables.contains(parent);
    }

    private static UUID id(JsonNode object, String field) {
        // UUID.fromString throws IllegalArgumentException on a malformed id.
        return object.hasNonNull(field) ? UUID.fromString(object.path(field).asString()) : null;
    }
}
