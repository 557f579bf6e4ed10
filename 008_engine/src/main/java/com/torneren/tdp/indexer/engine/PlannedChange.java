/*
 * Builds a preview of a ReconcilePlan against the current catalog snapshot, with one PlannedChange
 * per write in plan order. Each change carries a type, the owning table name and, for
 * modifications, the fields that differ. The type comes from comparing the write's lifecycle with
 * the stored object's. Changed fields come from comparing common attributes and then each
 * definition record component by reflection.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.ObjectKind;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

public record PlannedChange(
    Type type,
    ObjectKind kind,
    UUID objectId,
    String schema,
    String table,
    String name,
    List<String> changedFields) {

  public enum Type {
    ADDED,
    MODIFIED,
    REMOVED,
    READDED,
    NOT_OBSERVED,
    OUT_OF_SCOPE
  }

  public PlannedChange {
    changedFields = List.copyOf(changedFields);
  }

  public static List<PlannedChange> of(
      CatalogSnapshot current, ReconcilePlan plan, String schema) {

    // Writes are indexed by id first so that table() can resolve a parent written in the same
    // plan; that parent wins over the stored one.
    final var writes = new HashMap<UUID, ReconcilePlan.ObjectWrite>();
    for (ReconcilePlan.ObjectWrite write : plan.writes()) {
      writes.put(write.id(), write);
    }

    final var changes = new ArrayList<PlannedChange>();

    for (ReconcilePlan.ObjectWrite write : plan.writes()) {
      final CatalogObject before = current.get(write.id());
      final Type type = type(write, before);
      // objectId is filled only when the object already exists in the snapshot, so ADDED changes
      // carry none; changed fields are listed only for MODIFIED.
      changes.add(new PlannedChange(
          type,
          write.kind(),
          before == null ? null : write.id(),
          schema,
          table(write, current, writes),
          write.name(),
          type == Type.MODIFIED ? changedFields(before, write) : List.of()));
    }

    return changes;
  }

  private static Type type(
      ReconcilePlan.ObjectWrite write, CatalogObject before) {

    if (before == null) {
      return Type.ADDED;
    }

    // A changed lifecycle decides the type, and an unchanged one is reported as MODIFIED even if
    // no field differs. Example: a stored REMOVED object whose write has any lifecycle other than
    // REMOVED, NOT_OBSERVED or OUT_OF_SCOPE gives READDED.
    if (write.lifecycle() != before.lifecycle()) {
      return switch (write.lifecycle()) {
        case REMOVED -> Type.REMOVED;
        case NOT_OBSERVED -> Type.NOT_OBSERVED;
        case OUT_OF_SCOPE -> Type.OUT_OF_SCOPE;
        default ->
            before.lifecycle() == Lifecycle.REMOVED ? Type.READDED : Type.MODIFIED;
      };
    }

    return Type.MODIFIED;
  }

  private static String table(
      ReconcilePlan.ObjectWrite write,
      CatalogSnapshot current,
      HashMap<UUID, ReconcilePlan.ObjectWrite> writes) {

    // A relation is its own table, and schemas and sequences have none. Other kinds take their
    // parent's name, from the plan first, then from the snapshot, else null.
    if (write.kind().isRelation()) {
      return write.name();
    }

    if (write.kind() == ObjectKind.SCHEMA || write.kind() == ObjectKind.SEQUENCE) {
      return null;
    }

    final var parent = writes.get(write.parentId());

    if (parent != null) {
      return parent.name();
    }

    final var stored = current.get(write.parentId());
    return stored == null ? null : stored.name();
  }

  static List<String> changedFields(
      CatalogObject before, ReconcilePlan.ObjectWrite after) {

    // The TreeSet keeps field names sorted and unique.
    final var fields = new TreeSet<String>();

    if (!Objects.equals(before.name(), after.name())) {
      fields.add("name");
    }
    if (!Objects.equals(before.comment(), after.comment())) {
      fields.add("comment");
    }
    if (!Objects.equals(before.extras(), after.extras())) {
      fields.add("extras");
    }
    if (before.lifecycle() != after.lifecycle()) {
      fields.add("lifecycle");
    }
    if (!Objects.equals(before.members(), after.members())) {
      fields.add("members");
    }

    final Definition old = before.definition();
    final Definition now = after.definition();

    // Both definitions must be non-null. Different record classes count as a single definition
    // change; records of the same class are compared component by component through their
    // accessors.
    if (old.getClass() != now.getClass()) {
      fields.add("definition");
    } else {
      for (RecordComponent component : old.getClass().getRecordComponents()) {
        try {
          final Method accessor = component.getAccessor();

          if (!Objects.equals(accessor.invoke(old), accessor.invoke(now))) {
            fields.add(snake(component.getName()));
          }
        } catch (IllegalAccessException | InvocationTargetException e) {
          throw new IllegalStateException(e);
        }
      }
    }

    return List.copyOf(fields);
  }

  /**
   * Converts camelCase component names to snake_case, for example charLength to char_length.
   */
  private static String snake(String name) {
    return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
  }
}
