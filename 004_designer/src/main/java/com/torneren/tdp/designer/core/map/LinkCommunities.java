/*
 * Groups tables into communities of densely linked tables in the manner of the Louvain method.
 * partition moves nodes to the neighbouring community with the best modularity gain, and aggregate
 * folds each community into one node. The two steps alternate until a level merges nothing.
 * Sorting by table UUID and using TreeMaps make the result independent of the order of the input
 * tables and links.
 */
package com.torneren.tdp.designer.core.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class LinkCommunities {
    private LinkCommunities() { }

    /**
     * ids holds each node's smallest table UUID, members its tables, and adjacency the summed edge
     * weight to each node index, self-loops included.
     */
    private record Graph(List<UUID> ids, List<List<UUID>> members, List<Map<Integer, Double>> adjacency) { }

    static List<MapGroups.Group> groups(MapGraph source) {
        var ids = source.tables().stream().map(MapGraph.Table::id).sorted().toList();
        var positions = new HashMap<UUID, Integer>();
        for (int i = 0; i < ids.size(); i++) {
            positions.put(ids.get(i), i);
        }
        var graph = new Graph(ids, ids.stream().map(List::of).toList(), rows(ids.size()));
        for (var link : source.links()) {
            var child = positions.get(link.child());
            var parent = positions.get(link.parent());
            // Links to unknown tables are skipped; repeated links add up, and a link from a table
            // to itself adds 2 to its own row.
            if (child != null && parent != null) {
                add(graph.adjacency().get(child), parent, 1);
                add(graph.adjacency().get(parent), child, 1);
            }
        }
        var degree = new HashMap<UUID, Double>();
        var names = new HashMap<UUID, String>();
        var displayNames = new HashMap<UUID, String>();
        source.tables().forEach(table -> names.put(table.id(), table.schema() + "." + table.name()));
        source.tables().forEach(table -> displayNames.put(table.id(), table.name()));
        // These degrees come from the table graph, before any aggregation, and serve only to
        // choose group names.
        for (int i = 0; i < ids.size(); i++) {
            degree.put(ids.get(i), degree(graph.adjacency().get(i)));
        }
        // A level that merges nothing returns a graph of the same size, which ends the loop.
        for (int level = 0; level < 8 && !graph.ids().isEmpty(); level++) {
            var next = aggregate(graph, partition(graph));
            if (next.ids().size() == graph.ids().size()) {
                break;
            }
            graph = next;
        }
        return graph.members().stream()
                .map(members -> {
                    // The name comes from the most linked table, with ties going to the lower
                    // schema.name and then to the lower UUID, while the key uses the smallest
                    // member UUID.
                    var representative = members.stream().min(Comparator
                            .comparingDouble((UUID id) -> -degree.get(id))
                            .thenComparing(names::get)
                            .thenComparing(Comparator.naturalOrder()))
                            .orElseThrow();
                    return new MapGroups.Group("links:" + members.getFirst(),
                            displayNames.get(representative), members);
                })
                .sorted(Comparator.comparing(MapGroups.Group::key))
                .toList();
    }

    private static List<Map<Integer, Double>> rows(int count) {
        var result = new ArrayList<Map<Integer, Double>>();
        for (int i = 0; i < count; i++) {
            result.add(new TreeMap<>());
        }
        return result;
    }

    private static void add(Map<Integer, Double> row, int key, double amount) {
        row.merge(key, amount, Double::sum);
    }

    private static double degree(Map<Integer, Double> row) {
        return row.values().stream().mapToDouble(Double::doubleValue).sum();
    }

    /**
     * totals holds each community's summed degree and mass is twice the total link weight; nodes
     * without links never move, and a graph without links keeps its starting labels.
     */
    private static int[] partition(Graph graph) {
        int n = graph.ids().size();
        var labels = new int[n];
        var degrees = new double[n];
        for (int i = 0; i < n; i++) {
            labels[i] = i;
            degrees[i] = degree(graph.adjacency().get(i));
        }
        var totals = degrees.clone();
        double mass = Arrays.stream(degrees).sum();
        if (mass == 0) {
            return labels;
        }
        for (int pass = 0; pass < 12; pass++) {
            boolean changed = false;
            for (int node = 0; node < n; node++) {
                int current = labels[node];
                double weight = degrees[node];
                if (weight == 0) {
                    continue;
                }
                // Removing the node's degree first keeps it from counting against staying in its
                // own community.
                totals[current] -= weight;
                var weights = new TreeMap<Integer, Double>();
                for (var edge : graph.adjacency().get(node).entrySet()) {
                    if (edge.getKey() != node) {
                        add(weights, labels[edge.getKey()], edge.getValue());
                    }
                }
                int best = current;
                double bestScore = score(weights, totals, weight, mass, current);
                for (var candidate : weights.keySet()) {
                    double candidateScore = score(weights, totals, weight, mass, candidate);
                    // A move needs a gain above 1e-10; ties between other communities go to the
                    // smaller id, while a tie with the current community keeps the node in place.
                    if (candidateScore > bestScore + 1e-10
                            || (best != current && Math.abs(candidateScore - bestScore) <= 1e-10
                                    && graph.ids().get(candidate).compareTo(graph.ids().get(best)) < 0)) {
                        best = candidate;
                        bestScore = candidateScore;
                    }
                }
                labels[node] = best;
                totals[best] += weight;
                changed |= best != current;
            }
            if (!changed) {
                break;
            }
        }
        return labels;
    }

    /**
     * Example: two tables, one link, mass 2. Node 0 leaves, so totals[0] is 0; staying scores 0,
     * joining node 1 scores 1 - 1*1/2 = 0.5, so it moves.
     */
    private static double score(Map<Integer, Double> weights, double[] totals,
                                double weight, double mass, int community) {
        return weights.getOrDefault(community, 0.0) - weight * totals[community] / mass;
    }

    /**
     * Communities are ordered by smallest member UUID, not by label; edges inside a community
     * become a self-loop counted from both ends.
     */
    private static Graph aggregate(Graph graph, int[] labels) {
        var members = new TreeMap<Integer, List<UUID>>();
        for (int i = 0; i < labels.length; i++) {
            members.computeIfAbsent(labels[i], ignored -> new ArrayList<>()).addAll(graph.members().get(i));
        }
        var ordered = members.entrySet().stream()
                .map(entry -> Map.entry(entry.getKey(), entry.getValue().stream().sorted().toList()))
                .sorted(Comparator.comparing(entry -> entry.getValue().getFirst()))
                .toList();
        var positions = new HashMap<Integer, Integer>();
        for (int i = 0; i < ordered.size(); i++) {
            positions.put(ordered.get(i).getKey(), i);
        }
        var rows = rows(ordered.size());
        for (int node = 0; node < labels.length; node++) {
            for (var edge : graph.adjacency().get(node).entrySet()) {
                add(rows.get(positions.get(labels[node])), positions.get(labels[edge.getKey()]), edge.getValue());
            }
        }
        return new Graph(ordered.stream().map(entry -> entry.getValue().getFirst()).toList(),
                ordered.stream().map(Map.Entry::getValue).toList(), rows);
    }
}
