package com.torneren.tdp.designer.core.release;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Кандидаты в переименования: пары удалённой и добавленной колонки одной таблицы, найденные эвристикой. */
public final class RenameCandidates {

    private RenameCandidates() {
    }

    /**
     * All matching attributes are strings compared with Objects.equals, so two nulls count as
     * equal.
     */
    public record Side(UUID changeId, boolean added, UUID tableId, String scan, String valueType,
                       String charLength, String nullable, String position) {
    }

    /** Пары change id -> change id в обе стороны; пара берётся, если удалённая и добавленная колонки выбирают друг друга. */
    public static Map<UUID, UUID> of(List<Side> sides) {
        var groups = new java.util.HashMap<String, List<Side>>();
        for (var side : sides) {
            // Sides without a table, scan or valueType never pair.
            if (side.tableId() == null || side.scan() == null || side.valueType() == null) {
                continue;
            }
            // Only sides with the same table and scan are compared with each other.
            groups.computeIfAbsent(side.tableId() + "/" + side.scan(), k -> new ArrayList<>()).add(side);
        }
        var result = new java.util.HashMap<UUID, UUID>();
        for (var group : groups.values()) {
            var removed = group.stream().filter(s -> !s.added()).toList();
            var added = group.stream().filter(Side::added).toList();
            for (var r : removed) {
                var a = best(r, added);
                // A pair is kept only when the removed and added sides pick each other. This stops
                // one added column from being claimed by two removed ones.
                if (a != null && r.equals(best(a, removed))) {
                    result.put(r.changeId(), a.changeId());
                    result.put(a.changeId(), r.changeId());
                }
            }
        }
        return Map.copyOf(result);
    }

    private static Side best(Side side, List<Side> others) {
        // единственный кандидат с тем же типом, длиной и nullable
        var prime = others.stream()
                .filter(other -> Objects.equals(other.valueType(), side.valueType()))
                .filter(other -> Objects.equals(other.charLength(), side.charLength()))
                .filter(other -> Objects.equals(other.nullable(), side.nullable()))
                .toList();
        // Exactly one match on type, length and nullable wins outright. With none, the position
        // filter below also finds none and gives null.
        if (prime.size() == 1) {
            return prime.get(0);
        }
        // среди них — единственный на той же позиции
        var byPosition = prime.stream()
                .filter(other -> other.position() != null && other.position().equals(side.position()))
                .toList();
        return byPosition.size() == 1 ? byPosition.get(0) : null;
    }
}
