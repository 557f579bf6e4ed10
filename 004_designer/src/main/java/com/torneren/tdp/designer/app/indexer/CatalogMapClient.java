/*
 * Reads one source's catalog from the Indexer as a single snapshot pinned to one revision. The
 * overview is read first, then tables in pages of 200 and links in pages of 1,000, with every page
 * request carrying the overview's revision. Each response is checked for its source id, revision,
 * array size, a steady total and offset continuity. Any IllegalArgumentException raised by those
 * checks, including one from a malformed UUID, is turned into a DesignerException with code
 * INDEXER_UNAVAILABLE. The Progress callback runs after the overview and after every page, and it
 * can cancel the read.
 */
package com.torneren.tdp.designer.app.indexer;

import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.core.map.MapGraph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;

/** Builds a consistent snapshot of paginated evidence endpoints owned by Indexer. */
@Component
public class CatalogMapClient {
    private final IndexerClient indexer;

    public CatalogMapClient(IndexerClient indexer) {
        this.indexer = indexer;
    }

    /**
     * lastChange is null when the response has no non-null lastChange; tables is capped at
     * 1,000,000 by count.
     */
    public record Overview(long revision, Long lastChange, int tables) {
    }

    /**
     * In a Snapshot, parent is always non-null and origin is either DECLARED or INFERRED.
     */
    public record Link(UUID id, UUID child, UUID parent, String origin) {
    }

    /**
     * Both lists are unmodifiable copies made by List.copyOf.
     */
    public record Snapshot(Overview overview, List<MapGraph.Table> tables, List<Link> links) {
    }

    /**
     * Cancelled is thrown outside the try blocks, so it reaches the caller unwrapped.
     */
    @FunctionalInterface
    public interface Progress {
        /** Publishes one read progress sample; false requests cancellation. */
        boolean update(long revision, int loaded, int total);
    }

    public static final class Cancelled extends RuntimeException {
    }

    /**
     * When expected is non-null, it is sent as a query parameter and the response must echo that
     * same revision; when it is null, any revision is accepted.
     */
    public Overview overview(UUID source, Long expected) {
        // The get call sits outside the try, so its own failures pass through unchanged.
        JsonNode result = indexer.get("GET /api/v1/sources/{sourceId}/catalog/overview",
                base(source) + "/overview" + (expected == null ? "" : "?revision=" + expected));
        try {
            source(result, source);
            long revision = revision(result, expected);
            int count = count(result, "tables");
            Long last = result.hasNonNull("lastChange") ? revisionField(result, "lastChange") : null;
            return new Overview(revision, last, count);
        } catch (IllegalArgumentException invalid) {
            throw invalid();
        }
    }

    public Snapshot read(UUID source, Long expected, Progress progress) {
        Overview overview = overview(source, expected);
        check(progress, overview, 0);
        List<MapGraph.Table> tables = new ArrayList<>();
        Set<UUID> tableIds = new HashSet<>();
        // The loop always ends, because next either advances the offset or throws. For example,
        // 450 tables are read at offsets 0, 200 and 400, and next returns 200, 400 and 450.
        for (int offset = 0; offset < overview.tables();) {
            JsonNode page = indexer.get(
                    "GET /api/v1/sources/{sourceId}/catalog/tables",
                    base(source) + "/tables?revision=" + overview.revision() + "&limit=200&offset=" + offset);
            try {
                page(page, source, overview.revision(), "tables", 200);
                // Every page must repeat the overview's table count, so a catalog that changes
                // mid-read fails instead of being merged.
                if (count(page, "total") != overview.tables()) {
                    throw new IllegalArgumentException();
                }
                for (JsonNode node : page.path("tables")) {
                    UUID id = uuid(node, "id");
                    // A table id repeated on any page rejects the whole read.
                    if (!tableIds.add(id)) {
                        throw new IllegalArgumentException();
                    }
                    String comment = node.hasNonNull("comment") ? text(node, "comment", 4000) : null;
                    tables.add(new MapGraph.Table(id, uuid(node, "schemaId"), text(node, "schema", 1024),
                            text(node, "name", 1024), comment));
                }
                offset = next(page, "tables", offset, overview.tables());
            } catch (IllegalArgumentException invalid) {
                throw invalid();
            }
            check(progress, overview, tables.size());
        }

        List<Link> links = new ArrayList<>();
        Set<UUID> linkIds = new HashSet<>();
        // The value -1 marks the total as unknown, which forces at least one request. A first page
        // that declares total 0 with no links returns offset 0, and the loop then stops.
        int total = -1;
        for (int offset = 0; total < 0 || offset < total;) {
            JsonNode page = indexer.get(
                    "GET /api/v1/sources/{sourceId}/catalog/links",
                    base(source) + "/links?revision=" + overview.revision() + "&inferred=true&limit=1000&offset=" + offset);
            try {
                page(page, source, overview.revision(), "links", 1_000);
                int declared = count(page, "total");
                // Later pages must declare the same total as the first page.
                if (total >= 0 && total != declared) {
                    throw new IllegalArgumentException();
                }
                total = declared;
                for (JsonNode node : page.path("links")) {
                    UUID id = uuid(node, "id");
                    UUID child = uuid(node, "childTableId");
                    UUID parent = node.hasNonNull("parentTableId") ? uuid(node, "parentTableId") : null;
                    String origin = text(node, "origin", 16);
                    // A link is accepted only if its id is unique, its child is a loaded table,
                    // its parent (when present) is a loaded table, and its origin is DECLARED or
                    // INFERRED.
                    if (!linkIds.add(id) || !tableIds.contains(child) || parent != null && !tableIds.contains(parent)
                            || !Set.of("DECLARED", "INFERRED").contains(origin)) {
                        throw new IllegalArgumentException();
                    }
                    // Parentless links are validated and counted toward the paging total but are
                    // left out of the snapshot.
                    if (parent != null) {
                        links.add(new Link(id, child, parent, origin));
                    }
                }
                offset = next(page, "links", offset, total);
            } catch (IllegalArgumentException invalid) {
                throw invalid();
            }
            // During link paging, loaded and total still report the table figures, so progress
            // does not move in this phase.
            check(progress, overview, tables.size());
        }
        return new Snapshot(overview, List.copyOf(tables), List.copyOf(links));
    }

    private static void check(Progress progress, Overview overview, int loaded) {
        if (!progress.update(overview.revision(), loaded, overview.tables())) {
            throw new Cancelled();
        }
    }

    private static String base(UUID source) {
        return "/api/v1/sources/" + source + "/catalog";
    }

    private static void source(JsonNode node, UUID source) {
        if (!uuid(node, "sourceId").equals(source)) {
            throw new IllegalArgumentException();
        }
    }

    private static long revision(JsonNode node, Long expected) {
        long value = revisionField(node, "revision");
        if (expected != null && value != expected) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    /**
     * Accepts only an integral JSON number that fits in a long and is non-negative; a missing
     * field fails the integral test.
     */
    private static long revisionField(JsonNode node, String name) {
        JsonNode value = node.path(name);
        if (!value.isIntegralNumber() || !value.canConvertToLong() || value.asLong() < 0) {
            throw new IllegalArgumentException();
        }
        return value.asLong();
    }

    /**
     * The 1,000,000 cap keeps the int cast exact and bounds every loop and offset.
     */
    private static int count(JsonNode node, String name) {
        long value = revisionField(node, name);
        if (value > 1_000_000) {
            throw new IllegalArgumentException();
        }
        return (int) value;
    }

    /**
     * Checks the envelope shared by every page: same source, pinned revision, and an array no
     * longer than the requested limit.
     */
    private static void page(JsonNode node, UUID source, long revision, String field, int limit) {
        source(node, source);
        revision(node, revision);
        if (!node.path(field).isArray() || node.path(field).size() > limit) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * For example, at offset 0 with 200 of 450 items, seen is 200 and nextOffset must equal 200.
     * At offset 400 with 50 items, seen is 450 and nextOffset must be absent. An empty page that
     * arrives before the total is reached is rejected.
     */
    private static int next(JsonNode node, String field, int offset, int total) {
        int seen = offset + node.path(field).size();
        if (seen > total || seen < total && node.path(field).isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (seen == total) {
            if (node.hasNonNull("nextOffset")) {
                throw new IllegalArgumentException();
            }
        } else if (!node.hasNonNull("nextOffset") || count(node, "nextOffset") != seen) {
            throw new IllegalArgumentException();
        }
        return seen;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on bad text, so the callers map that failure
     * to invalid().
     */
    private static UUID uuid(JsonNode node, String name) {
        return UUID.fromString(text(node, name, 36));
    }

    private static String text(JsonNode node, String name, int max) {
        JsonNode value = node.path(name);
        // Whitespace is kept; the length is bounded in code points.
        if (!value.isString()) {
            throw new IllegalArgumentException();
        }
        String text = value.asString();
        if (text.codePointCount(0, text.length()) > max) {
            throw new IllegalArgumentException();
        }
        return text;
    }

    /**
     * Builds a new exception on each call; the original IllegalArgumentException is not attached.
     */
    private static DesignerException invalid() {
        return new DesignerException("INDEXER_UNAVAILABLE",
                "The bounded catalog response is invalid");
    }
}
