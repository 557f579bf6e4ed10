/*
 * JPA entities for catalog-map layout: one map per source and grouping, its extraction jobs, named
 * groups and table grid points. Map and point ids come from name-based UUIDs, so rebuilding a
 * layout reuses the same rows instead of duplicating them. Range is embedded in maps and groups
 * and turns a grid extent into pixel bounds. Maps, jobs and groups use a lock_version column for
 * optimistic locking, and only groups are audited.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.map.MapGroups;
import com.torneren.tdp.designer.core.map.MapPositions;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.envers.Audited;

/** Persisted catalog-map layout: maps, extraction jobs, groups and table points. */
public final class CatalogMapEntities {

  private CatalogMapEntities() {
  }

  /** States of an extraction job. */
  public enum JobState {
    QUEUED, RUNNING, DONE, FAILED, CANCELLED
  }

  /** Deterministic per (source, grouping): the same source lands on the same map. */
  public static UUID mapId(UUID source, MapGroups.Grouping grouping) {
    // nameUUIDFromBytes gives a type 3 UUID. The same source and grouping always yield the same
    // id, which makes map creation repeatable.
    return UUID.nameUUIDFromBytes(
        ("tdp:catalog-map:" + source + ":" + grouping).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Same scheme per map and table, so one table has exactly one point per map.
   */
  static UUID pointId(UUID map, UUID table) {
    return UUID.nameUUIDFromBytes(
        ("tdp:catalog-point:" + map + ":" + table).getBytes(StandardCharsets.UTF_8));
  }

  /** The grid extent covered by a set of positions. */
  @Embeddable
  public static class Range {

    @Column(nullable = false)
    int minColumn;
    @Column(nullable = false)
    int maxColumn;
    @Column(nullable = false)
    int minRow;
    @Column(nullable = false)
    int maxRow;

    /**
     * An empty collection leaves all four bounds at 0, the same as an unset Range.
     */
    static Range of(Collection<MapPositions.Position> points) {
      var range = new Range();
      if (!points.isEmpty()) {
        range.minColumn = points.stream().mapToInt(MapPositions.Position::column).min()
            .orElseThrow();
        range.maxColumn = points.stream().mapToInt(MapPositions.Position::column).max()
            .orElseThrow();
        range.minRow = points.stream().mapToInt(MapPositions.Position::row).min().orElseThrow();
        range.maxRow = points.stream().mapToInt(MapPositions.Position::row).max().orElseThrow();
      }
      return range;
    }

    MapPositions.Bounds bounds() {
      // All zeros counts as empty and gives one 480 by 608 cell. A single point at column 0, row 0
      // also lands here.
      if (minColumn == 0 && maxColumn == 0 && minRow == 0 && maxRow == 0) {
        return new MapPositions.Bounds(0.0, 0.0, 480.0, 608.0);
      }
      // Cells are 480 wide and 608 tall, with a half-cell margin. Columns 2 to 3 on row 1 give x =
      // 960 - 240 = 720, y = 608 - 304 = 304, width = 3 * 480 = 1440 and height = 2 * 608 = 1216.
      return new MapPositions.Bounds(Math.max(0.0, minColumn * 480.0 - 240.0),
          Math.max(0.0, minRow * 608.0 - 304.0),
          (maxColumn - minColumn + 2.0) * 480.0,
          (maxRow - minRow + 2.0) * 608.0);
    }
  }

  /** One map per source and grouping mode. */
  @Entity(name = "CatalogMap")
  @Table(name = "dsg_catalog_map")
  public static class SourceMap {

    @Id
    UUID id;
    @Version
    @Column(name = "lock_version", nullable = false)
    long version;
    @Column(nullable = false)
    UUID sourceId;
    @Enumerated(EnumType.STRING)
    @Column(name = "group_mode", nullable = false, length = 16)
    MapGroups.Grouping grouping;
    /**
     * generation and settingsRevision start at 0 in a new map, and catalogRevision may stay null.
     */
    @Column(name = "map_generation", nullable = false)
    long generation;
    @Column(nullable = false)
    long settingsRevision;
    Long catalogRevision;
    @Column(nullable = false)
    int tableCount;
    UUID lastJobId;
    @Embedded
    Range range = new Range();

    protected SourceMap() {
    }

    SourceMap(UUID source, MapGroups.Grouping grouping) {
      this.id = mapId(source, grouping);
      this.sourceId = source;
      this.grouping = grouping;
    }
  }

  /** An extraction request; QUEUED and RUNNING count as active. */
  @Entity(name = "CatalogMapJob")
  @Table(name = "dsg_map_job")
  public static class Job {

    @Id
    UUID id;
    @Version
    @Column(name = "lock_version", nullable = false)
    long version;
    @Column(nullable = false)
    UUID mapId;
    @Enumerated(EnumType.STRING)
    @Column(name = "job_status", nullable = false, length = 16)
    JobState status;
    @Column(name = "full_layout", nullable = false)
    boolean full;
    Long requestedRevision;
    Long catalogRevision;
    @Column(nullable = false)
    int loadedTables;
    Integer totalTables;
    @Column(nullable = false)
    Instant requestedAt;
    Instant finishedAt;
    /** The worker holding the lease. */
    UUID leaseOwner;
    Instant leaseUntil;
    @Column(length = 64)
    String errorCode;

    protected Job() {
    }

    /**
     * A new job is QUEUED with a random id, and its catalogRevision starts equal to the requested
     * revision.
     */
    Job(UUID map, Long requestedRevision, boolean full, Instant now) {
      this.id = UUID.randomUUID();
      this.mapId = map;
      this.requestedRevision = requestedRevision;
      this.catalogRevision = requestedRevision;
      this.full = full;
      this.requestedAt = now;
      this.status = JobState.QUEUED;
    }

    boolean active() {
      return status == JobState.QUEUED || status == JobState.RUNNING;
    }

    /**
     * Ownership needs both RUNNING status and a matching leaseOwner. leaseUntil is not checked
     * here.
     */
    boolean owned(UUID workerInstance) {
      return status == JobState.RUNNING && Objects.equals(leaseOwner, workerInstance);
    }
  }

  /** A group on a map, optionally renamed. */
  @Entity(name = "CatalogMapGroup")
  @Table(name = "dsg_map_group")
  @Audited
  public static class Group {

    @Id
    UUID id;
    @Version
    @Column(name = "lock_version", nullable = false)
    long version;
    @Column(nullable = false)
    UUID mapId;
    @Column(nullable = false, length = 200)
    String automaticKey;
    @Column(nullable = false, length = 200)
    String automaticName;
    @Column(length = 200)
    String nameOverride;
    /** The group this one was merged into. */
    UUID mergedInto;
    @Column(nullable = false)
    int tableCount;
    @Embedded
    Range range = new Range();
    @Column(length = 255)
    String changedBy;
    Instant changedAt;

    protected Group() {
    }

    /**
     * Groups get random ids, unlike maps and points, so recreating a group yields a new row.
     */
    Group(UUID map, String automaticKey, String automaticName) {
      this.id = UUID.randomUUID();
      this.mapId = map;
      this.automaticKey = automaticKey;
      this.automaticName = automaticName;
    }
  }

  /** A table's grid position on a map. */
  @Entity(name = "CatalogMapPoint")
  @Table(name = "dsg_map_point")
  public static class Point {

    @Id
    UUID id;
    @Column(nullable = false)
    UUID mapId;
    @Column(nullable = false)
    UUID tableId;
    /** The group the automatic grouping places the table in. */
    @Column(nullable = false)
    UUID automaticGroupId;
    @Column(nullable = false)
    UUID groupId;
    @Column(name = "grid_column", nullable = false)
    int column;
    @Column(name = "grid_row", nullable = false)
    int row;
    @Column(nullable = false)
    boolean active;

    protected Point() {
    }

    /**
     * Column, row and active start as 0, 0 and false until a layout fills them.
     */
    Point(UUID map, UUID tableId) {
      this.id = pointId(map, tableId);
      this.mapId = map;
      this.tableId = tableId;
    }
  }
}
