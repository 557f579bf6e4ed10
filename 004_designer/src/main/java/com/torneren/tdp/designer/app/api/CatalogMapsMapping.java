/*
 * Converts store records into the API's response records with static methods, copying fields one
 * to one. Enums cross by constant name, and nested bounds, groups and jobs are converted by the
 * sibling methods. The one derived value is the positions truncated flag.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.store.CatalogMapData;
import com.torneren.tdp.designer.core.map.MapPositions;

final class CatalogMapsMapping {
    private CatalogMapsMapping() {}

    static CatalogMapsApi.Bounds bounds(MapPositions.Bounds value) {
        return new CatalogMapsApi.Bounds(value.x(), value.y(), value.width(), value.height());
    }

    static CatalogMapsApi.Job job(CatalogMapData.Job value) {
        // The valueOf call throws IllegalArgumentException if the stored status has a name that
        // JobState lacks.
        return new CatalogMapsApi.Job(value.id(), value.mapId(),
                CatalogMapsApi.JobState.valueOf(value.status().name()), value.full(), value.revision(),
                value.loadedTables(), value.totalTables(), value.requestedAt(), value.finishedAt(),
                value.errorCode());
    }

    static CatalogMapsApi.Group group(CatalogMapData.Group value) {
        return new CatalogMapsApi.Group(value.id(), value.name(), value.automaticName(),
                value.renamed(), value.version(), value.tables(), bounds(value.bounds()),
                value.changedBy(), value.changedAt());
    }

    static CatalogMapsApi.Overview overview(CatalogMapData.Overview value) {
        return new CatalogMapsApi.Overview(value.id(), value.sourceId(),
                CatalogMapsApi.Grouping.valueOf(value.grouping().name()), value.version(),
                value.generation(), value.revision(), value.tables(), bounds(value.bounds()),
                value.groups().stream().map(CatalogMapsMapping::group).toList(),
                value.job() == null ? null : job(value.job()));
    }

    static CatalogMapsApi.Positions positions(CatalogMapData.Positions value) {
        // The truncated flag is computed as total greater than the number of rows returned. With a
        // total of 1200 and 500 rows it is true; with a total of 300 and 300 rows it is false.
        return new CatalogMapsApi.Positions(value.mapId(), value.generation(), value.total(),
                value.total() > value.positions().size(), value.positions().stream()
                .map(p -> new CatalogMapsApi.Position(p.tableId(), p.groupId(), p.x(), p.y()))
                .toList());
    }
}
