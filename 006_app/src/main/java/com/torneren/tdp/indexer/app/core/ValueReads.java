package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.engine.ProfileColumn;
import com.torneren.tdp.indexer.store.CatalogQueries;
import com.torneren.tdp.indexer.store.ProfileStore;
import com.torneren.tdp.indexer.store.ValueStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Reads the stored values of a table or a column from the values schema: those of the newest profile run that
 * stored values for it.
 */
@Component
public class ValueReads {

  private static final Set<String> TABLE_KINDS = Set.of("TABLE", "VIEW", "MVIEW");
  private static final List<String> COLUMN_KINDS = List.of(
      "SAMPLE_INFO", "FIRST_INFO", "SAMPLE_ROW", "FIRST_ROW", "SAMPLE_VALUE", "TOP", "MIN", "MAX");

  private final CatalogQueries queries;
  private final ProfileStore profiles;
  private final ValueStore values;

  public ValueReads(CatalogQueries queries, ProfileStore profiles, ValueStore values) {
    this.queries = queries;
    this.profiles = profiles;
    this.values = values;
  }

  /** One stored value; null stands for SQL NULL. */
  public record Cell(String value, boolean truncated) {
    @Override
    public String toString() {
      return "Cell[truncated=" + truncated + "]";
    }
  }

  public record SampleColumn(UUID columnId, String name, boolean stored) {}

  public record SampleRow(int position, List<Cell> cells) {}

  public record SampleRows(UUID tableId, String path, UUID runId, List<SampleColumn> columns,
                           List<SampleRow> rows, String samplingMethod, String sampleSelector,
                           String sampleReason) {}

  /** A distinct value of one collection with the number of its rows. */
  public record GroupedValue(int position, String value, boolean truncated, long frequency) {
    @Override
    public String toString() {
      return "GroupedValue[" + position + ", frequency=" + frequency + "]";
    }
  }

  public record ColumnValues(UUID columnId, String path, UUID runId, List<GroupedValue> top, Cell min, Cell max,
                             List<ValueStore.StoredValue> catalogValues, Map<String, Object> sourceStatistics,
                             String samplingMethod, String sampleSelector, List<GroupedValue> sampleValues,
                             List<GroupedValue> sampleRows, List<GroupedValue> firstRows, String sampleStatus,
                             String sampleReason, String firstRowsStatus, String firstRowsReason) {}

  /**
   * Refuses a read of an unknown object (NOT_FOUND), of an object that holds no values (INVALID_REQUEST) and any
   * read while the indexer has no values store (VALUES_DISABLED). The caller audits the read under the actor.
   */
  public void requireAccess(UUID objectId, String actor) {
    var object = object(objectId);
    if (!TABLE_KINDS.contains(object.kind()) && !"COLUMN".equals(object.kind())) {
      throw new IndexerException("INVALID_REQUEST", "Only tables and columns have stored values");
    }
    if (!values.enabled()) {
      throw new IndexerException("VALUES_DISABLED", "Value storage is not configured");
    }
  }

  /** The stored sample rows of a table, one cell per column in column order. */
  public SampleRows sample(UUID tableId) {
    var table = object(tableId);
    if (!TABLE_KINDS.contains(table.kind())) {
      throw new IndexerException("INVALID_REQUEST", "The object is not a table");
    }
    List<ProfileColumn> columns = profiles.table(tableId).map(ProfileStore.ProfileTable::columns)
        .orElse(List.of());
    var sampleColumns = columns.stream()
        .map(c -> new SampleColumn(c.id(), c.name(), !c.lob())).toList();
    var ids = columns.stream().filter(c -> !c.lob()).map(ProfileColumn::id).toList();
    var found = newest(ids, List.of("SAMPLE_ROW", "SAMPLE_INFO"));
    if (found == null) {
      return new SampleRows(tableId, table.path(), null, sampleColumns, List.of(), null, null, null);
    }
    var index = new HashMap<UUID, Integer>();
    for (int i = 0; i < columns.size(); i++) {
      index.put(columns.get(i).id(), i);
    }
    var rows = new TreeMap<Integer, Cell[]>();
    ValueStore.StoredValue info = null;
    for (var value : found.values()) {
      if (value.kind().equals("SAMPLE_INFO")) {
        info = info == null ? value : info;
        continue;
      }
      var cells = rows.computeIfAbsent(value.position(), p -> new Cell[columns.size()]);
      cells[index.get(value.columnId())] = value.text() == null ? null : new Cell(value.text(), value.truncated());
    }
    var sampled = rows.entrySet().stream()
        .map(e -> new SampleRow(e.getKey(), Arrays.asList(e.getValue()))).toList();
    var meta = info != null ? info.payload()
        : found.values().isEmpty() ? Map.<String, Object>of() : found.values().getFirst().payload();
    return new SampleRows(tableId, table.path(), found.runId(), sampleColumns, sampled,
        text(meta, "method"), text(meta, "selector"), info == null ? null : text(info.payload(), "reason"));
  }

  /** The stored values of a column with the catalog statistics of the same run. */
  public ColumnValues values(UUID columnId) {
    var column = object(columnId);
    if (!"COLUMN".equals(column.kind())) {
      throw new IndexerException("INVALID_REQUEST", "The object is not a column");
    }
    var found = newest(List.of(columnId), COLUMN_KINDS);
    if (found == null) {
      return new ColumnValues(columnId, column.path(), null, List.of(), null, null, List.of(), null, null, null,
          List.of(), List.of(), List.of(), null, null, null, null);
    }
    var byKind = new LinkedHashMap<String, List<ValueStore.StoredValue>>();
    found.values().forEach(v -> byKind.computeIfAbsent(v.kind(), k -> new ArrayList<>()).add(v));
    var catalog = new ArrayList<ValueStore.StoredValue>();
    Map<String, Object> statistics = null;
    for (var value : values.readCatalog(found.runId(), List.of(columnId))) {
      if (value.kind().equals("SOURCE_STATISTICS")) {
        statistics = value.payload();
      } else {
        catalog.add(value);
      }
    }
    var sampleInfo = first(byKind, "SAMPLE_INFO");
    var firstInfo = first(byKind, "FIRST_INFO");
    Map<String, Object> sampling = sampleInfo != null ? sampleInfo.payload()
        : found.values().stream().filter(v -> !v.kind().startsWith("FIRST_")).findFirst()
            .map(ValueStore.StoredValue::payload).orElse(Map.of());
    return new ColumnValues(columnId, column.path(), found.runId(),
        counted(byKind.getOrDefault("TOP", List.of())), cell(first(byKind, "MIN")), cell(first(byKind, "MAX")),
        List.copyOf(catalog), statistics, text(sampling, "method"), text(sampling, "selector"),
        counted(byKind.getOrDefault("SAMPLE_VALUE", List.of())),
        grouped(byKind.getOrDefault("SAMPLE_ROW", List.of())), grouped(byKind.getOrDefault("FIRST_ROW", List.of())),
        sampleInfo == null ? null : text(sampleInfo.payload(), "status"),
        sampleInfo == null ? null : text(sampleInfo.payload(), "reason"),
        firstInfo == null ? null : text(firstInfo.payload(), "status"),
        firstInfo == null ? null : text(firstInfo.payload(), "reason"));
  }

  private CatalogQueries.ObjectView object(UUID objectId) {
    return queries.object(objectId).map(CatalogQueries.ObjectDetail::object)
        .orElseThrow(() -> new IndexerException("NOT_FOUND", "Object not found"));
  }

  private record Found(UUID runId, List<ValueStore.StoredValue> values) {}

  /** The values of the newest profile run, among those values keeps, that stored any of these kinds. */
  private Found newest(Collection<UUID> columnIds, List<String> kinds) {
    for (var run : profiles.profiledRuns(columnIds, values.keepRuns() + 2)) {
      var stored = values.read(run, columnIds, kinds);
      if (!stored.isEmpty()) {
        return new Found(run, stored);
      }
    }
    return null;
  }

  private static ValueStore.StoredValue first(Map<String, List<ValueStore.StoredValue>> byKind, String kind) {
    var list = byKind.get(kind);
    return list == null || list.isEmpty() ? null : list.getFirst();
  }

  private static Cell cell(ValueStore.StoredValue value) {
    return value == null ? null : new Cell(value.text(), value.truncated());
  }

  /** Values stored with their own count, in stored order. */
  private static List<GroupedValue> counted(List<ValueStore.StoredValue> stored) {
    return stored.stream().map(v -> new GroupedValue(v.position(), v.text(), v.truncated(),
        v.frequency() == null ? 1 : v.frequency())).toList();
  }

  /** The distinct values of stored rows, most frequent first, then in the order they first occur. */
  private static List<GroupedValue> grouped(List<ValueStore.StoredValue> rows) {
    var counts = new LinkedHashMap<Cell, Long>();
    rows.forEach(v -> counts.merge(new Cell(v.text(), v.truncated()), 1L, Long::sum));
    var sorted = new ArrayList<>(counts.entrySet());
    sorted.sort(Map.Entry.<Cell, Long>comparingByValue().reversed());
    var result = new ArrayList<GroupedValue>();
    for (var entry : sorted) {
      result.add(new GroupedValue(result.size() + 1, entry.getKey().value(), entry.getKey().truncated(),
          entry.getValue()));
    }
    return List.copyOf(result);
  }

  private static String text(Map<String, Object> payload, String key) {
    return payload.get(key) instanceof String value ? value : null;
  }
}
