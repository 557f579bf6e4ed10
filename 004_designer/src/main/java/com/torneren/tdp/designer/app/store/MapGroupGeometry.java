/*
 * Recomputes the table count and range of every catalog-map group of one map from that map's
 * active points. groups() loads the map's groups keyed by id. refresh() reads the active points,
 * buckets them by group id and passes them to apply(), which writes tableCount and range onto each
 * Group object.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.map.MapPositions;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Recomputes table counts and ranges of catalog-map groups from their active points. */
final class MapGroupGeometry {
    private MapGroupGeometry() {
    }

    static Map<UUID, CatalogMapEntities.Group> groups(EntityManager em, UUID map) {
        HashMap<UUID, CatalogMapEntities.Group> groups = new HashMap<>();
        em.createQuery("select g from CatalogMapGroup g where g.mapId = :map", CatalogMapEntities.Group.class)
                .setParameter("map", map).getResultList().forEach(g -> groups.put(g.id, g));
        return groups;
    }

    static void refresh(EntityManager em, UUID map, Map<UUID, CatalogMapEntities.Group> groups) {
        HashMap<UUID, List<MapPositions.Position>> byGroup = new HashMap<>();
        // Only active points are counted.
        for (Object[] point : em.createQuery(
                "select p.groupId, p.tableId, p.column, p.row from CatalogMapPoint p where p.mapId = :map and p.active = true",
                Object[].class).setParameter("map", map).getResultList()) {
            // Each point becomes a Position with an empty string as its second argument and true
            // as its last.
            byGroup.computeIfAbsent((UUID) point[0], k -> new ArrayList<>()).add(new MapPositions.Position(
                    (UUID) point[1], "", (Integer) point[2], (Integer) point[3], true));
        }
        apply(groups, byGroup);
    }

    static void apply(Map<UUID, CatalogMapEntities.Group> groups, Map<UUID, List<MapPositions.Position>> points) {
        for (CatalogMapEntities.Group group : groups.values()) {
            // A group with no active points gets tableCount 0 and the range computed from an empty
            // list.
            List<MapPositions.Position> members = points.getOrDefault(group.id, List.of());
            group.tableCount = members.size();
            group.range = CatalogMapEntities.Range.of(members);
        }
    }
}
