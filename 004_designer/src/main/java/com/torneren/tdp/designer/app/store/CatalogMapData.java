/*
 * Plain records returned to callers for catalog maps, with converters from the persisted job and
 * group entities. job copies fields one to one. group resolves the shown name and turns the stored
 * grid range into pixel bounds.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.map.MapGroups;
import com.torneren.tdp.designer.core.map.MapPositions;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** The catalog-map exchange shapes. */
public final class CatalogMapData {

  private CatalogMapData() {
  }

  /**
   * revision carries the job's catalogRevision, and totalTables stays null until it is known.
   */
  public record Job(UUID id, UUID mapId, CatalogMapEntities.JobState status, boolean full,
      Long revision,
      int loadedTables, Integer totalTables, Instant requestedAt, Instant finishedAt,
      String errorCode) {
  }

  public record Group(UUID id, String name, String automaticName, boolean renamed, long version,
      int tables,
      MapPositions.Bounds bounds, String changedBy, Instant changedAt) {
  }

  /**
   * One map view with its groups and its job.
   */
  public record Overview(UUID id, UUID sourceId, MapGroups.Grouping grouping, long version,
      long generation,
      Long revision, int tables, MapPositions.Bounds bounds, List<Group> groups, Job job) {
  }

  public record Position(UUID tableId, UUID groupId, double x, double y) {
  }

  public record Positions(UUID mapId, long generation, long total, List<Position> positions) {
  }

  static Job job(CatalogMapEntities.Job row) {
    return new Job(row.id, row.mapId, row.status, row.full, row.catalogRevision, row.loadedTables,
        row.totalTables, row.requestedAt, row.finishedAt, row.errorCode);
  }

  static Group group(CatalogMapEntities.Group row) {
    // The shown name is the override when present, otherwise the automatic name. renamed is true
    // exactly when an override exists.
    return new Group(row.id,
        row.nameOverride == null ? row.automaticName : row.nameOverride,
        row.automaticName, row.nameOverride != null, row.version, row.tableCount,
        row.range.bounds(), row.changedBy, row.changedAt);
  }
}
