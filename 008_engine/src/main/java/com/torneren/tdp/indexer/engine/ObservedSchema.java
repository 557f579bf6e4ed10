/*
 * Accumulates one schema's catalog scan. A Collector is handed to the scanner as a listener and
 * receives each object and each per-kind enumeration event. It files them into its ObservedSchema,
 * whose getters serve the results afterwards. Objects are filtered first by schema name, then by
 * the scope's table filter, and each rejected one is counted in ignored. Tables and sequences keep
 * arrival order, while other table-owned objects are grouped in maps keyed by table name. The
 * missing and outOfScope factories build schemas with no listing and no objects, told apart by
 * listStatus and inScope.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.model.Check;
import com.torneren.tdp.indexer.spi.model.Column;
import com.torneren.tdp.indexer.spi.model.DbObject;
import com.torneren.tdp.indexer.spi.model.ForeignKey;
import com.torneren.tdp.indexer.spi.model.Index;
import com.torneren.tdp.indexer.spi.model.Key;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.Sequence;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.EnumerationStatus;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.StatementTiming;
import com.torneren.tdp.indexer.spi.scan.StructureStage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

/**
 * The view of one schema as delivered by a catalog scan: its listing status and every structural
 * object, grouped by table.
 */
public final class ObservedSchema {

  private final String name;
  private final Schema schema;
  private final EnumerationStatus listStatus;
  private final boolean inScope;

  private final List<Table> relations = new ArrayList<>();
  /**
   * Keyed by the table name exactly as the object reports it; the getters return an empty list for
   * a table with no entries.
   */
  private final Map<String, List<Column>> columns = new HashMap<>();
  private final Map<String, List<Key>> keys = new HashMap<>();
  private final Map<String, List<ForeignKey>> foreignKeys = new HashMap<>();
  private final Map<String, List<Check>> checks = new HashMap<>();
  private final Map<String, List<Index>> indexes = new HashMap<>();
  private final List<Sequence> sequences = new ArrayList<>();
  private final Map<String, List<Trigger>> triggers = new HashMap<>();
  /**
   * Holds the accepted enumeration per kind; add(Enumeration) decides when a later delivery
   * replaces an earlier one.
   */
  private final Map<ObjectKind, Enumeration> enumerations = new EnumMap<>(ObjectKind.class);

  private int ignored;
  /**
   * Defaults to the all-tables scope, which collect(Schema) keeps; the scoped collect overloads
   * replace it.
   */
  private ScanScope scope = ScanScope.all();

  private ObservedSchema(
      String name, Schema schema, EnumerationStatus listStatus, boolean inScope) {
    this.name = Objects.requireNonNull(name, "name");
    this.schema = schema;
    this.listStatus = Objects.requireNonNull(listStatus, "listStatus");
    this.inScope = inScope;
  }

  public static Collector collect(Schema schema) {
    return new Collector(new ObservedSchema(schema.name(), schema, EnumerationStatus.COMPLETE, true));
  }

  public static Collector collect(Schema schema, ScanScope scope) {
    return collect(schema, scope, (stage, count) -> {}, timing -> {});
  }

  public static Collector collect(
      Schema schema,
      ScanScope scope,
      ObjIntConsumer<StructureStage> progress,
      Consumer<StatementTiming> timings) {
    final var observed =
        new ObservedSchema(schema.name(), schema, EnumerationStatus.COMPLETE, true);
    observed.scope = Objects.requireNonNull(scope);
    return new Collector(observed, progress, timings);
  }

  public boolean includesTable(String table) {
    return scope.includesTable(name, table);
  }

  /** A schema without a listing, carrying the status of the listing attempt. */
  public static ObservedSchema missing(String name, EnumerationStatus listStatus) {
    return new ObservedSchema(name, null, listStatus, true);
  }

  /** A schema outside the scan scope. */
  public static ObservedSchema outOfScope(String name) {
    return new ObservedSchema(name, null, EnumerationStatus.UNSUPPORTED, false);
  }

  public String name() {
    return name;
  }

  public Schema schema() {
    return schema;
  }

  /**
   * False for schemas built by missing and outOfScope, since they carry no Schema.
   */
  public boolean listed() {
    return schema != null;
  }

  public EnumerationStatus listStatus() {
    return listStatus;
  }

  public boolean inScope() {
    return inScope;
  }

  public List<Table> relations() {
    return Collections.unmodifiableList(relations);
  }

  public List<Column> columns(String table) {
    return columns.getOrDefault(table, List.of());
  }

  public List<Key> keys(String table) {
    return keys.getOrDefault(table, List.of());
  }

  public List<ForeignKey> foreignKeys(String table) {
    return foreignKeys.getOrDefault(table, List.of());
  }

  public List<Check> checks(String table) {
    return checks.getOrDefault(table, List.of());
  }

  public List<Index> indexes(String table) {
    return indexes.getOrDefault(table, List.of());
  }

  public List<Sequence> sequences() {
    return Collections.unmodifiableList(sequences);
  }

  public List<Trigger> triggers(String table) {
    return triggers.getOrDefault(table, List.of());
  }

  /** Enumeration status of a structure kind; a kind never visited reports {@code FAILED}. */
  public EnumerationStatus status(ObjectKind kind) {
    final Enumeration enumeration = enumerations.get(kind);
    return enumeration == null ? EnumerationStatus.FAILED : enumeration.status();
  }

  public Collection<Enumeration> enumerations() {
    return Collections.unmodifiableCollection(enumerations.values());
  }

  /** Objects skipped because they belong to another schema or to a table outside the scope. */
  public int ignored() {
    return ignored;
  }

  /**
   * The schema-name check runs first, so an object from another schema is counted as ignored
   * without consulting the table scope.
   */
  private void add(DbObject observation) {
    if (!name.equals(observation.schema())) {
      ignored++;
      return;
    }

    // Schemas and sequences have no owning table and fall to the default, so they skip the table
    // scope check and are filtered by schema name only.
    final String table =
        switch (observation) {
          case Table o -> o.name();
          case Column o -> o.table();
          case Key o -> o.table();
          case ForeignKey o -> o.table();
          case Check o -> o.table();
          case Index o -> o.table();
          case Trigger o -> o.table();
          default -> null;
        };

    // Example: with a scope that excludes table audit, a Column whose table is audit increments
    // ignored and is never stored.
    if (table != null && !includesTable(table)) {
      ignored++;
      return;
    }

    switch (observation) {
      // The schema object itself is accepted but not stored; the schema field already holds the
      // one passed to collect.
      case Schema schema -> {}
      case Table o -> relations.add(o);
      case Column o -> columns.computeIfAbsent(o.table(), k -> new ArrayList<>()).add(o);
      case Key o -> keys.computeIfAbsent(o.table(), k -> new ArrayList<>()).add(o);
      case ForeignKey o -> foreignKeys.computeIfAbsent(o.table(), k -> new ArrayList<>()).add(o);
      case Check o -> checks.computeIfAbsent(o.table(), k -> new ArrayList<>()).add(o);
      case Index o -> indexes.computeIfAbsent(o.table(), k -> new ArrayList<>()).add(o);
      case Sequence o -> sequences.add(o);
      case Trigger o -> triggers.computeIfAbsent(o.table(), k -> new ArrayList<>()).add(o);
    }
  }

  /**
   * Enumerations for another schema are dropped without being counted in ignored, unlike objects.
   */
  private void add(Enumeration enumeration) {
    if (!name.equals(enumeration.schema())) {
      return;
    }
    final Enumeration previous = enumerations.get(enumeration.kind());
    // Once a kind has a non-COMPLETE status recorded, later deliveries for it are kept out.
    if (previous == null || previous.status() == EnumerationStatus.COMPLETE) {
      enumerations.put(enumeration.kind(), enumeration);
    }
  }

  /** Streaming accumulator installed as the {@link ScanListener} of a schema visit. */
  public static final class Collector implements ScanListener {

    private final ObservedSchema observed;
    private final ObjIntConsumer<StructureStage> progress;
    private final Consumer<StatementTiming> timings;
    /**
     * Counts every object event, including those the schema or table filter later ignores.
     */
    private int count;

    private Collector(ObservedSchema observed) {
      this(observed, (stage, count) -> {}, timing -> {});
    }

    private Collector(
        ObservedSchema observed,
        ObjIntConsumer<StructureStage> progress,
        Consumer<StatementTiming> timings) {
      this.observed = observed;
      this.progress = progress;
      this.timings = timings;
    }

    @Override
    public void onStructureStage(StructureStage stage) {
      // Reports the stage together with the number of object events received so far.
      progress.accept(stage, count);
    }

    @Override
    public void onStructureStatement(StatementTiming timing) {
      timings.accept(timing);
    }

    @Override
    public void onObject(DbObject object) {
      count++;
      if (object instanceof Column column && !observed.scope.exclusions().isEmpty()) {
        observed.scope.includesColumn(column.schema(), column.table(), column.name());
      }
      observed.add(object);
    }

    @Override
    public void onEnumerated(Enumeration enumeration) {
      observed.add(enumeration);
    }

    /** Number of object events seen so far. */
    public int count() {
      return count;
    }

    /**
     * Returns the same instance the collector keeps filling, not a snapshot, so events delivered
     * after build still change the returned schema.
     */
    public ObservedSchema build() {
      return observed;
    }
  }
}
