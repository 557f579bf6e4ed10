/*
 * Describes one table with its columns, keys, indexes, foreign keys, checks, triggers and write
 * rules. The compact constructor requires a name and copies each list to an unmodifiable one, so
 * later changes to the caller's lists do not reach the record. Every list except checks must be
 * non-null. keys() places the primary key, if there is one, ahead of the unique keys.
 */
package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record TableModel(
    QualifiedName name,
    List<ColumnModel> columns,
    KeyModel primaryKey,
    List<KeyModel> uniqueKeys,
    List<IndexModel> indexes,
    List<ForeignKeyModel> foreignKeys,
    List<CheckModel> checks,
    List<TriggerModel> triggers,
    List<WriteRuleModel> writeRules,
    boolean partitioned,
    String comment) {

  public TableModel(
      QualifiedName name,
      List<ColumnModel> columns,
      KeyModel primaryKey,
      List<KeyModel> uniqueKeys,
      List<IndexModel> indexes,
      List<ForeignKeyModel> foreignKeys,
      List<CheckModel> checks,
      List<TriggerModel> triggers,
      List<WriteRuleModel> writeRules,
      boolean partitioned) {
    // The ten-argument form leaves the comment null.
    this(
        name, columns, primaryKey, uniqueKeys, indexes, foreignKeys, checks, triggers,
        writeRules, partitioned, null);
  }

  public TableModel {
    Objects.requireNonNull(name, "name"); columns = List.copyOf(columns);
    uniqueKeys = List.copyOf(uniqueKeys); indexes = List.copyOf(indexes);
    foreignKeys = List.copyOf(foreignKeys);
    // Null checks stay null, kept apart from an empty list.
    checks = checks == null ? null : List.copyOf(checks);
    triggers = List.copyOf(triggers); writeRules = List.copyOf(writeRules);
  }

  /**
   * With no primary key, the stored unique list is returned as is. With one, for example a primary
   * key plus two unique keys, the result is a new three-element unmodifiable list with the primary
   * key at index 0.
   */
  public List<KeyModel> keys() {
    if (primaryKey == null) {
      return uniqueKeys;
    }
    ArrayList<KeyModel> keys = new ArrayList<>(uniqueKeys.size() + 1);
    keys.add(primaryKey); keys.addAll(uniqueKeys);
    return List.copyOf(keys);
  }
}
