/*
 * Serves read-only views of a persisted catalog map: its overview with live groups and last job, a
 * job by id, the distinct source ids, and table positions found either inside a viewport rectangle
 * or from a list of table ids. Map rows are loaded with a pessimistic read lock, which holds until
 * the surrounding transaction ends. Both position reads first compare the caller's generation with
 * the stored one, so a client that holds a stale overview gets STATUS_CONFLICT rather than
 * positions from a newer layout. Grid cells become pixel points as column*480+240 and row*608+21,
 * and the viewport query inverts that arithmetic to bound its columns and rows.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.core.map.MapPositions;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.TypedQuery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** Overview, job, and viewport reads over the persisted map. */
@Repository
@Transactional
public class MapReadStore {

  private final EntityManager em;

  public MapReadStore(EntityManager em) {
    this.em = em;
  }

  /**
   * Same locked load as map(id), but a missing map gives an empty Optional instead of a NOT_FOUND
   * error.
   */
  public Optional<CatalogMapData.Overview> find(UUID id) {
    var map = em.find(CatalogMapEntities.SourceMap.class, id, LockModeType.PESSIMISTIC_READ);
    return map == null ? Optional.empty() : Optional.of(view(map));
  }

  public CatalogMapData.Overview overview(UUID id) {
    return view(map(id));
  }

  /**
   * Distinct source ids across every map; the query sets no ordering.
   */
  public List<UUID> sources() {
    return em.createQuery("select distinct m.sourceId from CatalogMap m", UUID.class)
        .getResultList();
  }

  /**
   * Unlike map rows, the job is read without a lock.
   */
  public CatalogMapData.Job job(UUID id) {
    var job = em.find(CatalogMapEntities.Job.class, id);
    if (job == null)
      throw new DesignerException("NOT_FOUND", "Map job not found");
    return CatalogMapData.job(job);
  }

  /**
   * Only groups that still hold tables and have not been merged into another group appear, ordered
   * by id; the last job is null when the map records no job id.
   */
  private CatalogMapData.Overview view(CatalogMapEntities.SourceMap row) {
    var groups = em.createQuery(
            "select g from CatalogMapGroup g where g.mapId = :map and g.tableCount > 0 and g.mergedInto is null order by g.id",
            CatalogMapEntities.Group.class)
        .setParameter("map", row.id).getResultList().stream()
        .map(CatalogMapData::group).toList();
    return new CatalogMapData.Overview(row.id, row.sourceId, row.grouping, row.version,
        row.generation, row.catalogRevision, row.tableCount, row.range.bounds(), groups,
        row.lastJobId == null ? null
            : CatalogMapData.job(
                em.find(CatalogMapEntities.Job.class, row.lastJobId)));
  }

  private CatalogMapEntities.SourceMap map(UUID id) {
    var row = em.find(CatalogMapEntities.SourceMap.class, id, LockModeType.PESSIMISTIC_READ);
    if (row == null)
      throw new DesignerException("NOT_FOUND", "Map not found");
    return row;
  }

  /**
   * Loads and locks the map, then rejects the request when its generation differs from the one the
   * caller last saw.
   */
  private CatalogMapEntities.SourceMap generation(UUID id, long generation) {
    var row = map(id);
    if (row.generation != generation)
      throw new DesignerException("STATUS_CONFLICT",
          "The map changed; reload its overview");
    return row;
  }

  public CatalogMapData.Positions viewport(UUID id, long generation, double x, double y,
      double width, double height, int limit) {
    // Checking x + width and y + height catches finite inputs whose sum overflows to infinity; the
    // budget is capped at 1000 points per call.
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(width)
        || !Double.isFinite(height) || !Double.isFinite(x + width)
        || !Double.isFinite(y + height) || width < 0 || height < 0
        || limit < 1 || limit > 1000)
      throw new DesignerException("INVALID_REQUEST",
          "Viewport coordinates or budget are invalid");
    generation(id, generation);
    // Keeps columns whose centre (column*480+240) lies within 192 px of the left or right edge.
    // For x=0 and width=960, left is ceil(-432/480)=0 and right is floor(912/480)=1, so column 2
    // (centre 1200) falls outside.
    int left = integer(Math.ceil((x - 240d - 192d) / 480d));
    int right = integer(Math.floor((x + width - 240d + 192d) / 480d));
    // Keeps rows whose origin row*608 lies between y-512 and y+height; for y=0 and height=608 this
    // gives rows 0 to 1.
    int top = integer(Math.ceil((y - 512d) / 608d));
    int bottom = integer(Math.floor((y + height) / 608d));
    String predicate = " from CatalogMapPoint p where p.mapId = :map and p.active = true "
        + "and p.column between :left and :right and p.row between :top and :bottom";
    // The total counts every matching point before the limit, so the caller can see how many were
    // left out.
    var count = em.createQuery("select count(p)" + predicate, Long.class);
    parameters(count, id, left, right, top, bottom);
    long total = count.getSingleResult();
    // Sorts by squared pixel distance from the viewport centre: 230400 is 480² and 369664 is 608²,
    // which turn column and row differences into pixel units. Table id breaks ties so equal
    // distances come back in a stable order.
    var query = em.createQuery("select p.tableId, p.groupId, p.column, p.row" + predicate
        + " order by (cast(p.column as double) - :cx) * (cast(p.column as double) - :cx)"
        + " * 230400.0 + (cast(p.row as double) - :cy) * (cast(p.row as double) - :cy)"
        + " * 369664.0, p.tableId", Object[].class);
    parameters(query, id, left, right, top, bottom);
    // cx and cy turn the centre pixel into a fractional column and row, using the same offsets
    // that point() adds.
    query.setParameter("cx", (x + width / 2d - 240d) / 480d)
        .setParameter("cy", (y + height / 2d - 21d) / 608d).setMaxResults(limit);
    return new CatalogMapData.Positions(id, generation, total,
        query.getResultList().stream().map(MapReadStore::point).toList());
  }

  public CatalogMapData.Positions locate(UUID id, long generation, List<UUID> tables) {
    // The id list must hold 1 to 300 entries with no nulls and no duplicates; the HashSet size
    // check finds the duplicates.
    if (tables == null || tables.isEmpty() || tables.size() > 300
        || tables.stream().anyMatch(Objects::isNull)
        || new HashSet<>(tables).size() != tables.size())
      throw new DesignerException("INVALID_REQUEST", "Choose 1 to 300 distinct table IDs");
    generation(id, generation);
    var points = em.createQuery(
            "select p.tableId, p.groupId, p.column, p.row from CatalogMapPoint p"
                + " where p.mapId = :map and p.active = true and p.tableId in (:ids)"
                + " order by p.tableId", Object[].class)
        .setParameter("map", id).setParameter("ids", tables).getResultList().stream()
        .map(MapReadStore::point).toList();
    // Every requested table must have an active point in this map; one missing id fails the whole
    // request instead of returning a partial list.
    if (points.size() != tables.size())
      throw new DesignerException("NOT_FOUND", "Active table position not found in this map");
    return new CatalogMapData.Positions(id, generation, points.size(), points);
  }

  /**
   * Called only for its check: it throws NOT_FOUND when the map is absent and otherwise locks it.
   */
  public List<MapPositions.Position> previous(UUID id) {
    map(id);
    // Maps each group id to its automaticKey, so points can carry the key instead of the id.
    var keys = new HashMap<UUID, String>();
    em.createQuery("select g.id, g.automaticKey from CatalogMapGroup g where g.mapId = :map",
        Object[].class).setParameter("map", id).getResultList()
        .forEach(row -> keys.put((UUID) row[0], (String) row[1]));
    // Inactive points are included here, with their active flag. A point whose automaticGroupId is
    // null, or is not among this map's groups, gets a null key.
    return em.createQuery(
            "select p.tableId, p.automaticGroupId, p.column, p.row, p.active"
                + " from CatalogMapPoint p where p.mapId = :map order by p.tableId",
            Object[].class).setParameter("map", id).getResultList().stream()
        .map(r -> new MapPositions.Position((UUID) r[0], keys.get(r[1]),
            (Integer) r[2], (Integer) r[3], (Boolean) r[4])).toList();
  }

  private static void parameters(TypedQuery<?> query, UUID id, int left, int right, int top,
      int bottom) {
    query.setParameter("map", id).setParameter("left", left).setParameter("right", right)
        .setParameter("top", top).setParameter("bottom", bottom);
  }

  /**
   * Clamps a bound to the int range before it is used as a column or row parameter.
   */
  private static int integer(double value) {
    return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
  }

  /**
   * Turns a grid cell into pixels; for example, column 2 and row 1 become (1200, 629).
   */
  private static CatalogMapData.Position point(Object[] row) {
    return new CatalogMapData.Position((UUID) row[0], (UUID) row[1],
        ((Integer) row[2]) * 480d + 240d, ((Integer) row[3]) * 608d + 21d);
  }
}
