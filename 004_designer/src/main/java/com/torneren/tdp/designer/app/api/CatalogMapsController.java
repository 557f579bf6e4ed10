/*
 * Implements the catalog map endpoints by handing each call to one collaborator and converting the
 * returned store record with CatalogMapsMapping. Opening goes through CatalogMaps, plain reads
 * through MapReadStore, refresh and cancel through MapJobStore, and group edits through
 * MapGroupStore. Group edits run inside Actor.as with the caller taken from Roles, so each change
 * is made under that identity.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.CatalogMaps;
import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.app.store.CatalogMapData;
import com.torneren.tdp.designer.app.store.MapGroupStore;
import com.torneren.tdp.designer.app.store.MapJobStore;
import com.torneren.tdp.designer.app.store.MapReadStore;
import com.torneren.tdp.designer.core.map.MapGroups;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
class CatalogMapsController implements CatalogMapsApi {
    private final CatalogMaps maps;
    private final MapReadStore reads;
    private final MapJobStore jobs;
    private final MapGroupStore groups;

    /**
     * The four collaborators arrive by constructor injection; the controller holds no state of its
     * own beyond them.
     */
    CatalogMapsController(CatalogMaps maps, MapReadStore reads, MapJobStore jobs, MapGroupStore groups) {
        this.maps = maps;
        this.reads = reads;
        this.jobs = jobs;
        this.groups = groups;
    }

    @Override
    public Overview open(UUID sourceId, Grouping grouping) {
        // The API grouping enum is turned into the core enum by constant name before the service
        // call, and the mapper turns it back by name on the way out.
        return CatalogMapsMapping.overview(
                maps.open(sourceId, MapGroups.Grouping.valueOf(grouping.name())));
    }

    @Override
    public Overview overview(UUID mapId) {
        return CatalogMapsMapping.overview(reads.overview(mapId));
    }

    @Override
    public ResponseEntity<Job> refresh(UUID mapId, Refresh request) {
        // The job store decides whether to queue a new job or return a matching active one; either
        // way the response is 202 with that job.
        CatalogMapData.Job job = jobs.request(mapId, request.revision(), request.full(), request.expectedVersion());
        return ResponseEntity.accepted()
                .location(URI.create("/api/v1/map-jobs/" + job.id()))
                .body(CatalogMapsMapping.job(job));
    }

    @Override
    public Job job(UUID jobId) {
        return CatalogMapsMapping.job(reads.job(jobId));
    }

    @Override
    public Job cancel(UUID jobId) {
        return CatalogMapsMapping.job(jobs.cancel(jobId));
    }

    @Override
    public Positions positions(UUID mapId, long generation, double x, double y, double width,
                               double height, int limit) {
        return CatalogMapsMapping.positions(reads.viewport(
                mapId, generation, x, y, width, height, limit));
    }

    @Override
    public Positions locate(UUID mapId, long generation, List<UUID> tableId) {
        return CatalogMapsMapping.positions(reads.locate(mapId, generation, tableId));
    }

    @Override
    public Group rename(UUID mapId, UUID groupId, Rename request) {
        // The store call runs as a supplier inside Actor.as, so it executes while the caller
        // returned by Roles is the acting actor.
        return CatalogMapsMapping.group(Actor.as(Roles.caller(), () -> groups.rename(
                mapId, groupId, request.name(), request.expectedVersion())));
    }

    @Override
    public Overview merge(UUID mapId, Merge request) {
        // The overview is re-read inside the same Actor.as block after the merge. Reading it first
        // would return the groups as they were before the merge, and the merge call's own result
        // is not used.
        return Actor.as(Roles.caller(), () -> {
            groups.merge(mapId, request.groupIds(), request.targetId(), request.name(),
                    request.expectedVersion());
            return CatalogMapsMapping.overview(reads.overview(mapId));
        });
    }
}
