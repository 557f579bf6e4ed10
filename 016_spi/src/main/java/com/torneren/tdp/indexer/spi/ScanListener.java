package com.torneren.tdp.indexer.spi;

import com.torneren.tdp.indexer.spi.model.Check;
import com.torneren.tdp.indexer.spi.model.Column;
import com.torneren.tdp.indexer.spi.model.DbObject;
import com.torneren.tdp.indexer.spi.model.ForeignKey;
import com.torneren.tdp.indexer.spi.model.Index;
import com.torneren.tdp.indexer.spi.model.Key;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.Sequence;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.StatementTiming;
import com.torneren.tdp.indexer.spi.scan.StructureStage;

/** Receives the facts discovered during a scan. Most methods have no-op defaults. */
public interface ScanListener {

  /** A phase of structure discovery began or ended. */
  default void onStructureStage(StructureStage stage) {
    // Optional diagnostic callback.
  }

  /** One structure metadata statement completed or failed. */
  default void onStructureStatement(StatementTiming timing) {
    // Optional diagnostic callback.
  }

  /** @param schema a discovered schema */
  default void onSchema(Schema schema) { onObject(schema); }

  /** @param table a discovered table */
  default void onTable(Table table) { onObject(table); }

  /** @param column a discovered column */
  default void onColumn(Column column) { onObject(column); }

  /** @param key a discovered key */
  default void onKey(Key key) { onObject(key); }

  /** @param foreignKey a discovered foreign key */
  default void onForeignKey(ForeignKey foreignKey) { onObject(foreignKey); }

  /** @param check a CHECK constraint */
  default void onCheck(Check check) { onObject(check); }

  /** @param index an index */
  default void onIndex(Index index) { onObject(index); }

  /** @param sequence a sequence */
  default void onSequence(Sequence sequence) { onObject(sequence); }

  /** @param trigger a trigger */
  default void onTrigger(Trigger trigger) { onObject(trigger); }

  /** @param object any discovered object; the typed callbacks forward here by default */
  default void onObject(DbObject object) {
    // Optional catch-all callback.
  }

  /** @param enumeration one named enumeration type and its labels */
  void onEnumerated(Enumeration enumeration);

  /** Dispatches any object to its typed callback.
   * @param object the object to dispatch */
  default void dispatch(DbObject object) {
    // Pattern switch without a default compiles only while these cases cover every DbObject type,
    // so a new model type has to be added here. A null object throws NullPointerException. Each
    // typed callback forwards to onObject only if it is not overridden.
    switch (object) {
      case Schema value -> onSchema(value);
      case Table value -> onTable(value);
      case Column value -> onColumn(value);
      case Key value -> onKey(value);
      case ForeignKey value -> onForeignKey(value);
      case Check value -> onCheck(value);
      case Index value -> onIndex(value);
      case Sequence value -> onSequence(value);
      case Trigger value -> onTrigger(value);
    }
  }
}
