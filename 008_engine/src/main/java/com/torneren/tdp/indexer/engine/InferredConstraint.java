package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.scan.NameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A key (UK) or link (FK) inferred from the data, as reconciled into the catalog. Referenced
 * columns are positional and empty for a key.
 */
public record InferredConstraint(
    ObjectKind kind,
    UUID tableId,
    List<UUID> columnIds,
    List<String> columnNames,
    String referencedSchema,
    String referencedTable,
    List<UUID> referencedColumnIds,
    List<String> referencedColumnNames,
    UUID referencedKeyId) {

  public InferredConstraint {
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(tableId, "tableId");
    if (kind != ObjectKind.UK && kind != ObjectKind.FK) {
      throw new IllegalArgumentException("An inferred constraint is a UK or an FK: " + kind);
    }
    columnIds = List.copyOf(columnIds);
    columnNames = List.copyOf(columnNames);
    referencedColumnIds = referencedColumnIds == null ? List.of() : List.copyOf(referencedColumnIds);
    referencedColumnNames =
        referencedColumnNames == null ? List.of() : List.copyOf(referencedColumnNames);
    if (columnIds.isEmpty() || columnIds.size() != columnNames.size()) {
      throw new IllegalArgumentException("One name per column, and at least one column");
    }
    if (kind == ObjectKind.FK
        && (referencedSchema == null || referencedTable == null
            || referencedColumnIds.size() != columnIds.size()
            || referencedColumnNames.size() != columnIds.size())) {
      throw new IllegalArgumentException("A link names its parent table and one column per column");
    }
  }

  /** An inferred unique key over the given columns. */
  public static InferredConstraint key(UUID tableId, List<UUID> columnIds, List<String> columnNames) {
    return new InferredConstraint(
        ObjectKind.UK, tableId, columnIds, columnNames, null, null, List.of(), List.of(), null);
  }

  /** An inferred link from the child columns to the parent columns. */
  public static InferredConstraint link(
      UUID tableId,
      List<UUID> columnIds,
      List<String> columnNames,
      String referencedSchema,
      String referencedTable,
      List<UUID> referencedColumnIds,
      List<String> referencedColumnNames,
      UUID referencedKeyId) {
    return new InferredConstraint(ObjectKind.FK, tableId, columnIds, columnNames,
        referencedSchema, referencedTable, referencedColumnIds, referencedColumnNames,
        referencedKeyId);
  }

  /**
   * The identity within the table, from names passed through the name rules: "INF:UK(a,b)" for a
   * key, "INF:FK(a)>schema.table(x)" for a link. The referenced key is not part of it.
   */
  public String naturalKey(NameRules names) {
    StringBuilder key = new StringBuilder("INF:").append(kind.name()).append('(')
        .append(String.join(",", keys(names, columnNames))).append(')');
    if (kind == ObjectKind.FK) {
      key.append('>').append(names.key(ObjectKind.SCHEMA, referencedSchema)).append('.')
          .append(names.key(ObjectKind.TABLE, referencedTable)).append('(')
          .append(String.join(",", keys(names, referencedColumnNames))).append(')');
    }
    return key.toString();
  }

  private static List<String> keys(NameRules names, List<String> columns) {
    return columns.stream().map(c -> names.key(ObjectKind.COLUMN, c)).toList();
  }

  /** A readable name, such as "UK(a,b)" or "FK(a)>table(x)". */
  public String name() {
    String name = kind.name() + "(" + String.join(",", columnNames) + ")";
    return kind == ObjectKind.FK
        ? name + ">" + referencedTable + "(" + String.join(",", referencedColumnNames) + ")"
        : name;
  }

  /** An inferred constraint is neither enforced nor validated by the source. */
  public ConstraintDefinition definition() {
    return new ConstraintDefinition(true, false, false, false, null, null, null, null,
        referencedSchema, referencedTable, referencedKeyId, Origin.INFERRED);
  }

  public Members members() {
    List<Members.ConstraintMember> members = new ArrayList<>();
    for (int i = 0; i < columnIds.size(); i++) {
      boolean link = kind == ObjectKind.FK;
      members.add(new Members.ConstraintMember(i + 1, columnIds.get(i),
          link ? referencedColumnNames.get(i) : null, link ? referencedColumnIds.get(i) : null));
    }
    return Members.constraint(members);
  }
}
