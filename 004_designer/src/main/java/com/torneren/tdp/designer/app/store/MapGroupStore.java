/*
 * Applies user edits to a map's groups: renaming one group, or merging several groups into one
 * target. Each public method locks the map row through MapLocks.map, refuses to act while the
 * map's last layout job is active, and checks an expected version. It then changes managed
 * entities, which are written at flush or commit. A rename bumps only the map's settingsRevision,
 * while a merge also moves points, refreshes group geometry and bumps generation. Names are
 * validated before any lock is taken.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.app.service.DesignerException;

import jakarta.persistence.EntityManager;

import java.time.Clock;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** Writes user intent over automatic map groups. */
@Repository
@Transactional
public class MapGroupStore {
    private final EntityManager em;
    private final Clock clock;

    /** Creates a group store. */
    public MapGroupStore(EntityManager em, Clock clock) {
        this.em = em;
        this.clock = clock;
    }

    /** Renames or clears a target group and increments settings. */
    public CatalogMapData.Group rename(UUID mapId, UUID groupId, String name, Long expectedVersion) {
        // A null name stays null, so a rename with no name clears the override instead of failing.
        name = name(name);
        CatalogMapEntities.SourceMap map = MapLocks.map(em, mapId);
        // The idle check reads lastJobId from the locked row, and MapJobStore.request takes the
        // same lock, so a job cannot be queued between this check and the write.
        MapLocks.idle(em, map);
        CatalogMapEntities.Group group = em.find(CatalogMapEntities.Group.class, groupId);
        // A group counts only if it belongs to this map, is not merged away and still has tables;
        // every other case reads as not found, so a foreign group looks the same as a missing one.
        if (group == null
                || !group.mapId.equals(mapId)
                || group.mergedInto != null
                || group.tableCount == 0) {
            throw new DesignerException("NOT_FOUND", "Active map group not found");
        }
        // A rename checks the group's own version, while a merge checks the map's version.
        MapLocks.version(group.version, expectedVersion);
        group.nameOverride = name;
        group.changedBy = Actor.current();
        group.changedAt = clock.instant();
        // Only settingsRevision changes because a rename moves no points.
        map.settingsRevision++;
        // Flushing writes the change before the group is converted, so a database error is raised
        // inside this call.
        em.flush();
        return CatalogMapData.group(group);
    }

    /** Merges groups, transfers points, refreshes group geometry, and increments generation. */
    public void merge(
            UUID mapId,
            List<UUID> ids,
            UUID targetId,
            String name,
            Long expectedVersion) {
        name = name(name);
        // The list needs 2 to 100 distinct non-null ids that include the target; e.g. [A, B, A]
        // fails the set-size check (2 != 3), and [A, B] with target C fails the contains check.
        if (ids == null
                || ids.size() < 2
                || ids.size() > 100
                || ids.stream().anyMatch(Objects::isNull)
                || new HashSet<>(ids).size() != ids.size()
                || targetId == null
                || !ids.contains(targetId)) {
            throw new DesignerException(
                    "INVALID_REQUEST", "Choose 2 to 100 distinct groups and a target from that list");
        }
        CatalogMapEntities.SourceMap map = MapLocks.map(em, mapId);
        MapLocks.idle(em, map);
        MapLocks.version(map.version, expectedVersion);
        var groups = MapGroupGeometry.groups(em, mapId);
        // Every id is checked in a first pass, so a bad id throws before any group is modified.
        for (var id : ids) {
            CatalogMapEntities.Group group = groups.get(id);
            if (group == null || group.mergedInto != null || group.tableCount == 0) {
                throw new DesignerException("NOT_FOUND", "Active map group not found");
            }
        }
        for (var id : ids) {
            CatalogMapEntities.Group group = groups.get(id);
            // The target keeps mergedInto null and gets only the audit fields; groups merged
            // earlier into one of these ids still point at it, and MapLocks.destination follows
            // such chains.
            if (!id.equals(targetId)) group.mergedInto = targetId;
            group.changedBy = Actor.current();
            group.changedAt = clock.instant();
        }
        // A null name keeps the target's existing override, unlike rename, where null clears it.
        if (name != null) groups.get(targetId).nameOverride = name;
        // A bulk update bypasses the persistence context, so point entities already loaded in this
        // transaction keep their old groupId.
        em.createQuery(
                        "update CatalogMapPoint p set p.groupId = :target"
                                + " where p.mapId = :map and p.groupId in (:groups)")
                .setParameter("target", targetId)
                .setParameter("map", mapId)
                .setParameter("groups", ids)
                .executeUpdate();
        MapGroupGeometry.refresh(em, mapId, groups);
        map.settingsRevision++;
        map.generation++;
    }

    /**
     * Returns null for null, otherwise the stripped value; the limit counts code points, so 200
     * emoji pass even though their UTF-16 length is 400.
     */
    private static String name(String value) {
        if (value == null) return null;
        value = value.strip();
        if (value.isEmpty() || value.codePointCount(0, value.length()) > 200) {
            throw new DesignerException("INVALID_REQUEST", "A group name needs 1 to 200 characters");
        }
        return value;
    }
}
