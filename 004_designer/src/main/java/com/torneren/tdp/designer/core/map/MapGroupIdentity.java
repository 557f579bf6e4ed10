/*
 * Matches new suggested groups to stored groups. For each stored group, its former tables are
 * counted by the new group that now holds them. The pairs sharing the most tables are assigned
 * first, with each key and each stored id used at most once.
 */
package com.torneren.tdp.designer.core.map;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Keeps already stored group ids stable when a new suggestion repeats or regroups a grouping. */
public final class MapGroupIdentity {
    private MapGroupIdentity() { }
    public record Stored(UUID id, String key) { }

    private record Pair(String key, UUID group) { }
    private record Candidate(String key, UUID group, int overlap, boolean sameKey) { }

    /** Returns the stored id to reuse for every new suggested key it is safe to associate. */
    public static Map<String, UUID> match(List<MapGroups.Group> definitions,
                                          Collection<Stored> stored,
                                          Map<UUID, UUID> previousMembership) {
        var newOwner = new HashMap<UUID, String>();
        // A table listed in two definitions is owned by the later one.
        definitions.forEach(group -> group.tables().forEach(table -> newOwner.put(table, group.key())));
        var storedById = new HashMap<UUID, Stored>();
        var storedByKey = new HashMap<String, UUID>();
        stored.forEach(group -> { storedById.put(group.id(), group); storedByKey.put(group.key(), group.id()); });
        var overlap = new HashMap<Pair, Integer>();
        previousMembership.forEach((table, storedId) -> {
            var newKey = newOwner.get(table);
            // Tables no new group holds and ids absent from stored add nothing.
            if (newKey != null && storedById.containsKey(storedId)) {
                overlap.merge(new Pair(newKey, storedId), 1, Integer::sum);
            }
        });
        var ranked = overlap.entrySet().stream()
                .map(entry -> new Candidate(entry.getKey().key(), entry.getKey().group(), entry.getValue(),
                        storedById.get(entry.getKey().group()).key().equals(entry.getKey().key())))
                .sorted(Comparator.comparingInt(Candidate::overlap).reversed()
                        .thenComparing(candidate -> !candidate.sameKey())
                        .thenComparing(Candidate::key)
                        .thenComparing(Candidate::group))
                .toList();
        var assigned = new HashMap<String, UUID>();
        var used = new HashSet<UUID>();
        for (var candidate : ranked) {
            if (!assigned.containsKey(candidate.key()) && used.add(candidate.group())) {
                assigned.put(candidate.key(), candidate.group());
            }
        }
        // Keys still without a match reuse the stored group with the same key, if it is free.
        for (var group : definitions.stream().sorted(Comparator.comparing(MapGroups.Group::key)).toList()) {
            var id = storedByKey.get(group.key());
            if (!assigned.containsKey(group.key()) && id != null && used.add(id)) {
                assigned.put(group.key(), id);
            }
        }
        // Keys left without an id are absent from the result.
        return Map.copyOf(assigned);
    }
}
