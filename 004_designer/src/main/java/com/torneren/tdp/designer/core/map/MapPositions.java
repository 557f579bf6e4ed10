/*
 * Assigns each table a grid cell and derives pixel rectangles for each group and for the whole
 * map. layout checks that the groups exactly partition the graph's tables. It then either packs
 * every group from scratch (initial) or keeps the stored cells and fits only the new tables around
 * them (grow); both fill one shared id-to-position map. Results are sorted by table id and group
 * key, so equal input gives equal output.
 */
package com.torneren.tdp.designer.core.map;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/** Deterministic, group-compact map layout in full cells. */
public final class MapPositions {

    public static final int NODE_WIDTH = 384;
    public static final int NODE_HEIGHT = 512;
    public static final int HEADER_HEIGHT = 42;
    /**
     * A cell is a node plus 96 units of spacing, so it is 480 wide and 608 tall; all grid-to-pixel
     * maths uses these two values.
     */
    public static final int CELL_WIDTH = NODE_WIDTH + 96;
    public static final int CELL_HEIGHT = NODE_HEIGHT + 96;

    private MapPositions() {}

    public record Cell(int column, int row) {}

    public record Position(UUID tableId, String group, int column, int row, boolean active) {
        public double x() {
            // Horizontal centre of the cell: column 2 gives 2 * 480 + 240 = 1200.
            return column * (double) CELL_WIDTH + CELL_WIDTH / 2.0;
        }

        public double y() {
            // This is the top of the cell plus half the header, not the cell centre: row 1 gives
            // 608 + 21 = 629.
            return row * (double) CELL_HEIGHT + HEADER_HEIGHT / 2.0;
        }
    }

    public record Bounds(double x, double y, double width, double height) {}

    public record Area(String group, Bounds bounds) {}

    public record Result(List<Position> positions, List<Area> groups, Bounds bounds) {}

    public static Result layout(MapGraph graph, List<MapGroups.Group> groups,
            List<Position> previous, boolean full) {
        var membership = new HashMap<UUID, String>();
        for (MapGroups.Group group : groups) {
            for (UUID table : group.tables()) {
                // put returns the earlier key when an id was already seen, so a table listed twice
                // is rejected, even when both listings are in one group.
                if (membership.put(table, group.key()) != null) {
                    throw new IllegalArgumentException("A table belongs to multiple groups");
                }
            }
        }
        var active = new HashSet<>(graph.tables().stream().map(MapGraph.Table::id).toList());
        // An extra id and a missing id both fail, so every active table ends up with exactly one
        // group.
        if (!membership.keySet().equals(active)) {
            throw new IllegalArgumentException("Map groups must cover the active tables");
        }
        var positions = new HashMap<UUID, Position>();
        // A full relayout, or having no stored cells, packs everything afresh; otherwise stored
        // cells are kept and only unplaced tables are added.
        if (full || previous.isEmpty()) {
            initial(groups, positions);
        } else {
            grow(graph, membership, previous, positions);
        }
        var placed = positions.values().stream()
                .sorted(java.util.Comparator.comparing(Position::tableId)).toList();
        var byGroup = new TreeMap<String, List<Position>>();
        // Only active positions feed the group areas; stored positions of tables no longer in the
        // graph stay in the result and in the overall bounds.
        placed.stream().filter(Position::active)
                .forEach(p -> byGroup.computeIfAbsent(p.group(), _k -> new ArrayList<>()).add(p));
        var areas = byGroup.entrySet().stream()
                .map(e -> new Area(e.getKey(), bounds(e.getValue()))).toList();
        return new Result(placed, areas, bounds(placed));
    }

    private static void initial(List<MapGroups.Group> groups, Map<UUID, Position> positions) {
        record Size(MapGroups.Group group, int columns, int width, int height) {}
        var sized = groups.stream().filter(g -> !g.tables().isEmpty())
                .sorted(java.util.Comparator.comparing(MapGroups.Group::key))
                .map(g -> {
                    // The column count makes the block roughly square in pixels: 5 tables give
                    // ceil(sqrt(5 * 608 / 480)) = ceil(2.52) = 3 columns and 2 rows, so the box is
                    // 5 by 4 cells with a one-cell margin all round.
                    int columns = (int) Math.ceil(Math.sqrt(
                            g.tables().size() * (double) CELL_HEIGHT / CELL_WIDTH));
                    return new Size(g, columns, columns + 2,
                            (g.tables().size() + columns - 1) / columns + 2);
                }).toList();
        // Adding 1 to each side counts the gap between boxes, so the 5 by 4 box contributes 6 * 5
        // = 30.
        double area = sized.stream()
                .mapToDouble(s -> (s.width() + 1.0) * (s.height() + 1.0)).sum();
        // The target shelf width in cells aims for a roughly square map with 40% slack: an area of
        // 30 gives ceil(sqrt(30 * 1.4 * 1.267)) = ceil(7.29) = 8.
        int target = (int) Math.ceil(Math.sqrt(
                area * 1.4 * CELL_HEIGHT / (double) CELL_WIDTH));
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (Size size : sized) {
            // A box that would pass the target starts a new shelf below the tallest box so far; a
            // box that is first on its shelf is placed even when it is wider than the target.
            if (x > 0 && x + size.width() > target) {
                x = 0;
                y += rowHeight + 1;
                rowHeight = 0;
            }
            var ids = size.group().tables().stream().sorted().toList();
            for (int i = 0; i < ids.size(); i++) {
                var id = ids.get(i);
                // Tables fill the box row by row in id order, offset by one for the margin, so
                // rows start at 1.
                positions.put(id, new Position(id, size.group().key(),
                        x + 1 + i % size.columns(), y + 1 + i / size.columns(), true));
            }
            x += size.width() + 1;
            rowHeight = Math.max(rowHeight, size.height());
        }
    }

    private static void grow(MapGraph graph, Map<UUID, String> membership,
            List<Position> previous, Map<UUID, Position> result) {
        var occupied = new HashSet<Cell>();
        for (Position point : previous) {
            // A repeated table id, or two tables on one cell, fails before anything new is placed.
            if (result.containsKey(point.tableId())
                    || !occupied.add(new Cell(point.column(), point.row()))) {
                throw new IllegalArgumentException("Duplicate stored map position");
            }
            result.put(point.tableId(),
                    new Position(point.tableId(),
                            membership.getOrDefault(point.tableId(), point.group()),
                            point.column(), point.row(), membership.containsKey(point.tableId())));
        }
        var adjacency = new HashMap<UUID, Set<UUID>>();
        for (MapGraph.Link link : graph.links()) {
            // Links count in both directions and only between current tables, and the TreeSet
            // gives neighbour iteration in id order.
            if (membership.containsKey(link.child()) && membership.containsKey(link.parent())) {
                adjacency.computeIfAbsent(link.child(), _k -> new TreeSet<>()).add(link.parent());
                adjacency.computeIfAbsent(link.parent(), _k -> new TreeSet<>()).add(link.child());
            }
        }
        var distance = new HashMap<UUID, Integer>();
        var queue = new ArrayDeque<UUID>();
        // A breadth-first search, seeded in id order from every placed active table, gives each
        // reachable table its hop count to the nearest placed one.
        result.values().stream().filter(Position::active).map(Position::tableId).sorted()
                .forEach(id -> { distance.put(id, 0); queue.add(id); });
        while (!queue.isEmpty()) {
            var id = queue.remove();
            for (UUID next : adjacency.getOrDefault(id, Set.of())) {
                if (distance.putIfAbsent(next, distance.get(id) + 1) == null) {
                    queue.add(next);
                }
            }
        }
        // New tables are placed nearest first, with ties broken by id, so each can anchor on
        // neighbours placed just before it; tables with no path come last.
        var added = membership.keySet().stream().filter(id -> !result.containsKey(id))
                .sorted(java.util.Comparator
                        .comparingInt((UUID id) -> distance.getOrDefault(id, Integer.MAX_VALUE))
                        .thenComparing(java.util.Comparator.naturalOrder())).toList();
        var byGroup = new HashMap<String, Center>();
        result.values().stream().filter(Position::active)
                .forEach(p -> byGroup.computeIfAbsent(p.group(), _k -> new Center()).add(p));
        // The fallback column is three past the rightmost stored cell, counting inactive ones.
        int edge = previous.stream().mapToInt(Position::column).max().orElse(0) + 3;
        for (UUID id : added) {
            var neighbors = adjacency.getOrDefault(id, Set.of()).stream()
                    .map(result::get).filter(Objects::nonNull).filter(Position::active).toList();
            var anchor = new Center();
            neighbors.forEach(anchor::add);
            // The anchor is the mean of placed active neighbours; failing that, the mean of the
            // table's group; failing that, the edge column on row 1.
            if (anchor.count == 0) anchor = byGroup.getOrDefault(membership.get(id), anchor);
            // Neighbours at (2,1) and (5,4) give round(3.5) = 4 and round(2.5) = 3, so the search
            // starts at column 4, row 3.
            int column = anchor.count == 0 ? edge : (int) Math.round(anchor.column / (double) anchor.count);
            int row = anchor.count == 0 ? 1 : (int) Math.round(anchor.row / (double) anchor.count);
            var cell = vacant(column, row, occupied);
            var point = new Position(id, membership.get(id), cell.column(), cell.row(), true);
            result.put(id, point);
            // Recording the cell and the group centre here lets later new tables in this loop see
            // this one.
            occupied.add(cell);
            byGroup.computeIfAbsent(point.group(), _k -> new Center()).add(point);
            edge = Math.max(edge, cell.column() + 3);
        }
    }

    /**
     * Running sums of columns and rows, plus a count, from which a mean is taken; long fields keep
     * large sums from overflowing int.
     */
    private static final class Center {
        long column;
        long row;
        long count;

        void add(Position point) {
            column += point.column();
            row += point.row();
            count++;
        }
    }

    private static Cell vacant(int column, int row, Set<Cell> occupied) {
        // Cells are tried in rings of growing Manhattan distance. When the start cell is in range,
        // each ring has an allowed cell (moving right keeps it valid), so n occupied cells cannot
        // cover all n + 2 rings searched.
        for (int radius = 0; radius <= occupied.size() + 1; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int dy = radius - Math.abs(dx);
                // Within a ring, cells go left to right, and above before below: radius 1 from
                // (4,3) tries (3,3), (4,2), (4,4), (5,3).
                for (int sign : dy == 0 ? new int[]{1} : new int[]{-1, 1}) {
                    var cell = new Cell(column + dx, row + dy * sign);
                    // Column 0 or more and row 1 or more, matching the rows the packed layout
                    // uses.
                    if (cell.column() >= 0 && cell.row() >= 1 && !occupied.contains(cell)) {
                        return cell;
                    }
                }
            }
        }
        throw new IllegalStateException("No free map position");
    }

    private static Bounds bounds(Collection<Position> positions) {
        if (positions.isEmpty()) {
            // With no positions, the result is a single cell at the origin rather than an empty
            // rectangle.
            return new Bounds(0, 0, CELL_WIDTH, CELL_HEIGHT);
        }
        int left = positions.stream().mapToInt(Position::column).min().orElseThrow();
        int right = positions.stream().mapToInt(Position::column).max().orElseThrow();
        int top = positions.stream().mapToInt(Position::row).min().orElseThrow();
        int bottom = positions.stream().mapToInt(Position::row).max().orElseThrow();
        // The box runs one cell width past the outer centres on each side: columns 1 to 3 give x =
        // 240, width 4 * 480 = 1920 and an end at 2160. Clamping the start at 0 leaves the width
        // unchanged.
        return new Bounds(Math.max(0, left * (double) CELL_WIDTH - CELL_WIDTH / 2.0),
                Math.max(0, top * (double) CELL_HEIGHT - CELL_HEIGHT / 2.0),
                (right - left + 2.0) * CELL_WIDTH,
                (bottom - top + 2.0) * CELL_HEIGHT);
    }
}
