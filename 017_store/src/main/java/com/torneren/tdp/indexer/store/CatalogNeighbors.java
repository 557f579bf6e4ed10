/*
 * Finds the tables reachable from a root table through foreign-key links in a catalog snapshot.
 * index turns the snapshot into adjacency maps in both directions and flags every link whose
 * origin is not DECLARED as inferred. find walks these maps breadth-first from the root and
 * records each table's shortest hop count. It can skip inferred edges and can follow only parents
 * or only children. It returns the closest tables up to the budget, together with the total number
 * reached.
 */
package com.torneren.tdp.indexer.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class CatalogNeighbors {
    private CatalogNeighbors() {}

    /**
     * Both ranges are inclusive. Depth 32 and budget 300 pass, while depth 33 or budget 0 fail.
     */
    static void validate(int depth, int limit) {
        if (depth < 0 || depth > 32 || limit < 1 || limit > 300) {
            throw new StoreException("INVALID_REQUEST", "Depth must be 0 to 32 and the table budget 1 to 300");
        }
    }

    static CatalogBrowseData.Neighborhood find(CatalogBrowseData.Snapshot graph, UUID root,
            CatalogBrowseData.Direction direction, int depth, boolean inferred, int limit) {
        // Rebuilds the index on every call. Callers with several roots can call index once and use
        // the other overload.
        return find(index(graph), graph.revision(), graph.lastChange(), root, direction, depth, inferred, limit);
    }

    record Edge(UUID neighbor, boolean inferred) {}
    record Graph(Map<UUID, CatalogBrowseData.Table> tables, Map<UUID, List<Edge>> parents,
            Map<UUID, List<Edge>> children) {}

    /**
     * A link is skipped unless both of its tables are in the snapshot, so every edge points at an
     * indexed table. Each link is stored twice: under the child in parents and under the parent in
     * children.
     */
    static Graph index(CatalogBrowseData.Snapshot snapshot) {
        HashMap<UUID, CatalogBrowseData.Table> tables = new HashMap<>();
        snapshot.tables().forEach(table -> tables.put(table.id(), table));
        HashMap<UUID, List<Edge>> parents = new HashMap<>(), children = new HashMap<>();
        for (CatalogBrowseData.Link link : snapshot.links()) {
            if (!tables.containsKey(link.parentTableId()) || !tables.containsKey(link.childTableId())) continue;
            boolean inferred = !link.origin().equals("DECLARED");
            parents.computeIfAbsent(link.childTableId(), key -> new ArrayList<>()).add(
                    new Edge(link.parentTableId(), inferred));
            children.computeIfAbsent(link.parentTableId(), key -> new ArrayList<>()).add(
                    new Edge(link.childTableId(), inferred));
        }
        return new Graph(tables, parents, children);
    }

    static CatalogBrowseData.Neighborhood find(Graph graph, long revision, Long lastChange,
            UUID root, CatalogBrowseData.Direction direction, int depth, boolean inferred, int limit) {
        validate(depth, limit);
        Map<UUID, CatalogBrowseData.Table> tables = graph.tables();
        if (!tables.containsKey(root)) {
            throw new StoreException("NOT_FOUND", "Active table not found in this source at the revision");
        }
        // distance doubles as the visited set. The queue is read by position rather than emptied.
        HashMap<UUID, Integer> distance = new HashMap<>();
        ArrayList<UUID> queue = new ArrayList<>();
        distance.put(root, 0);
        queue.add(root);
        // Breadth-first walk; a depth of 0 leaves the walk unbounded.
        for (int position = 0; position < queue.size(); position++) {
            UUID id = queue.get(position);
            int hops = distance.get(id);
            // Tables at the depth limit are recorded but not expanded. With depth 2, tables two
            // hops away are included, but their own links are not followed.
            if (depth > 0 && hops >= depth) continue;
            // Any direction except CHILDREN follows parent edges, and any except PARENTS follows
            // child edges, so a direction that is neither follows both.
            if (direction != CatalogBrowseData.Direction.CHILDREN)
                visit(graph.parents().get(id), inferred, hops, distance, queue);
            if (direction != CatalogBrowseData.Direction.PARENTS)
                visit(graph.children().get(id), inferred, hops, distance, queue);
        }
        // Sorts by hop count, then table path, then id. Only the root has distance 0, so it always
        // comes first and survives any budget of at least 1.
        List<CatalogBrowseData.Neighbor> selected = distance.entrySet().stream()
                .sorted(Comparator.comparingInt(Map.Entry<UUID, Integer>::getValue)
                        .thenComparing(e -> tables.get(e.getKey()).path())
                        .thenComparing(Map.Entry::getKey))
                .limit(limit).map(e -> new CatalogBrowseData.Neighbor(e.getKey(), e.getValue())).toList();
        // The total counts every table reached, including the root, before the budget cuts the
        // list.
        return new CatalogBrowseData.Neighborhood(revision, lastChange, distance.size(), selected);
    }

    private static void visit(List<Edge> edges, boolean inferred, int hops,
            Map<UUID, Integer> distance, List<UUID> queue) {
        if (edges == null) return;
        for (Edge edge : edges) {
            if (!inferred && edge.inferred()) continue;
            // putIfAbsent returns null only the first time a table is seen. Under breadth-first
            // order, the first distance is the shortest, each table is queued once, and cycles end
            // the walk.
            if (distance.putIfAbsent(edge.neighbor(), hops + 1) == null) queue.add(edge.neighbor());
        }
    }
}
