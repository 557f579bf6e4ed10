/*
 * Writes a worker's finished layout. Under the map lock it confirms the claim still owns the job,
 * that progress reached the pinned total, and that the layout's active positions match that total.
 * It then matches new automatic group definitions to stored groups, creating groups for unmatched
 * ones, and writes one point per position, either after deleting all points for a full job or by
 * updating existing points for an incremental one. Each point's group follows merge links,
 * per-group active positions feed MapGroupGeometry.apply, and the map and job are then marked
 * current and DONE.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.map.MapGroupIdentity;
import com.torneren.tdp.designer.core.map.MapGroups;
import com.torneren.tdp.designer.core.map.MapPositions;

import jakarta.persistence.EntityManager;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** Publishes one complete validated map layout. */
@Repository
@Transactional
public class MapPublicationStore {
    private final EntityManager em;
    private final Clock clock;

    /** Creates a publication store. */
    public MapPublicationStore(EntityManager em, Clock clock) {
        this.em = em;
        this.clock = clock;
    }

    /** Stores layout points, refreshes automatic groups, and increments generation. */
    public boolean publish(
            MapJobStore.Claim claim,
            List<MapGroups.Group> definitions,
            MapPositions.Result layout) {
        CatalogMapEntities.SourceMap map = MapLocks.map(em, claim.mapId());
        CatalogMapEntities.Job job = em.find(CatalogMapEntities.Job.class, claim.id());
        // Returns false when the claim's token is no longer accepted, leaving the layout
        // unwritten.
        if (!job.owned(claim.owner())) return false;
        // Progress must have reached the pinned total; e.g. 40 of 40 passes, 39 of 40 throws.
        if (job.catalogRevision == null
                || job.totalTables == null
                || job.loadedTables != job.totalTables) {
            throw new IllegalStateException("Cannot publish an incomplete map");
        }
        // Only active positions count toward the table total, though inactive ones are still
        // stored as points.
        long count = layout.positions().stream().filter(MapPositions.Position::active).count();
        if (count != job.totalTables) {
            throw new IllegalStateException("Map table count does not match its pinned catalog");
        }

        Map<UUID, CatalogMapEntities.Group> groups = MapGroupGeometry.groups(em, map.id);
        // Maps each table id to its current automatic group id, passed to MapGroupIdentity.match
        // with the stored group keys.
        HashMap<UUID, UUID> stored = new HashMap<>();
        em.createQuery(
                        "select p.tableId, p.automaticGroupId from CatalogMapPoint p where p.mapId = :map",
                        Object[].class)
                .setParameter("map", map.id)
                .getResultList()
                .forEach(row -> stored.put((UUID) row[0], (UUID) row[1]));
        var matches =
                MapGroupIdentity.match(
                        definitions,
                        groups.values().stream()
                                .map(group -> new MapGroupIdentity.Stored(group.id, group.automaticKey))
                                .toList(),
                        stored);
        // Keys already used by this map's groups; a new group whose key collides gets a random
        // group: key instead.
        HashSet<String> canonicalKeys = new HashSet<>(groups.values().stream().map(g -> g.automaticKey).toList());
        HashMap<String, CatalogMapEntities.Group> automatic = new HashMap<>();
        for (var definition : definitions) {
            // When no stored group is matched for the definition key, a new group is created.
            CatalogMapEntities.Group group = groups.get(matches.get(definition.key()));
            if (group == null) {
                String key = definition.key();
                while (!canonicalKeys.add(key)) key = "group:" + UUID.randomUUID();
                group = new CatalogMapEntities.Group(map.id, key, definition.name());
                em.persist(group);
                groups.put(group.id, group);
            } else {
                // A matched group keeps its id and key; only its automatic name is refreshed.
                group.automaticName = definition.name();
            }
            // Indexed by definition key, the value positions carry as their group.
            automatic.put(definition.key(), group);
        }
        // New groups are written before points that refer to their ids.
        em.flush();

        // A full job replaces every point; an incremental job updates existing points in place.
        if (claim.full()) {
            em.createQuery("delete from CatalogMapPoint p where p.mapId = :map")
                    .setParameter("map", map.id)
                    .executeUpdate();
        }
        HashMap<UUID, CatalogMapEntities.Point> existing = new HashMap<>();
        // For a full job existing stays empty, so every position creates a new point.
        if (!claim.full()) {
            em.createQuery(
                            "select p from CatalogMapPoint p where p.mapId = :map",
                            CatalogMapEntities.Point.class)
                    .setParameter("map", map.id)
                    .getResultList()
                    .forEach(point -> existing.put(point.tableId, point));
        }
        var effective = new HashMap<UUID, List<MapPositions.Position>>();
        for (var position : layout.positions()) {
            CatalogMapEntities.Point point = existing.get(position.tableId());
            // Active positions take their group from the new definitions; inactive ones keep their
            // existing point's automatic group, so an inactive table with no stored point throws.
            CatalogMapEntities.Group group =
                    position.active()
                            ? automatic.get(position.group())
                            : point == null ? null : groups.get(point.automaticGroupId);
            if (group == null) throw new IllegalStateException("Map position has no automatic group");
            boolean isNew = point == null;
            if (isNew) point = new CatalogMapEntities.Point(map.id, position.tableId());
            point.automaticGroupId = group.id;
            // Following merge links places a table whose automatic group was merged into another
            // in the merge target.
            point.groupId = MapLocks.destination(group, groups);
            point.column = position.column();
            point.row = position.row();
            point.active = position.active();
            if (isNew) em.persist(point);
            // Only active positions feed group geometry, keyed by the effective group.
            if (point.active) {
                effective.computeIfAbsent(point.groupId, ignored -> new ArrayList<>())
                        .add(position);
            }
        }
        MapGroupGeometry.apply(groups, effective);

        // The map's revision becomes the job's pinned revision, which refreshStale compares with
        // later catalog changes.
        map.catalogRevision = job.catalogRevision;
        map.generation++;
        map.tableCount = (int) count;
        map.range = CatalogMapEntities.Range.of(layout.positions());
        // Completion repeats the steps of MapJobStore.finish and also clears any error code.
        job.status = CatalogMapEntities.JobState.DONE;
        job.finishedAt = clock.instant();
        job.leaseOwner = null;
        job.leaseUntil = null;
        job.errorCode = null;
        return true;
    }
}
