package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.app.service.DesignerException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/** Common map row locking and optimistic-concurrency checks. */
final class MapLocks {
    private MapLocks() {}

    /** Locks the map row, failing when it is missing. */
    static CatalogMapEntities.SourceMap map(EntityManager em, UUID id) {
        // The row lock lasts until the transaction ends and serializes all writes to one map.
        CatalogMapEntities.SourceMap map =
                em.find(CatalogMapEntities.SourceMap.class, id, LockModeType.PESSIMISTIC_WRITE);
        if (map == null) throw new DesignerException("NOT_FOUND", "Map not found");
        return map;
    }

    /** Verifies an optimistic version inside the transaction. */
    static void version(long actual, Long expected) {
        if (expected == null || expected < 0) {
            throw new DesignerException("INVALID_REQUEST", "A current version is required");
        }
        // Compares values, since expected is unboxed after the null check.
        if (actual != expected) {
            throw new DesignerException("STATUS_CONFLICT", "The map or group changed; reload");
        }
    }

    /** Rejects group writes while the map's last layout job is active. */
    static void idle(EntityManager em, CatalogMapEntities.SourceMap map) {
        // Only the job recorded as lastJobId is considered.
        if (map.lastJobId != null
                && em.find(CatalogMapEntities.Job.class, map.lastJobId).active()) {
            throw new DesignerException(
                    "STATUS_CONFLICT", "Wait for the active layout job before changing groups");
        }
    }

    /** Follows merge links to the final group, rejecting cycles and missing targets. */
    static UUID destination(CatalogMapEntities.Group group, Map<UUID, CatalogMapEntities.Group> groups) {
        // For A→B→C with C unmerged, this returns C. For A→B→A, revisiting A throws.
        HashSet<UUID> visited = new HashSet<>();
        while (group.mergedInto != null) {
            if (!visited.add(group.id)) throw new IllegalStateException("Cyclic map group merge");
            group = groups.get(group.mergedInto);
            if (group == null) throw new IllegalStateException("Missing map group merge target");
        }
        return group.id;
    }
}
