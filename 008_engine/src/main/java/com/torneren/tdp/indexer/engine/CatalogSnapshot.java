package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.ObjectKind;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The stored catalog of one schema: its root and every object below it. */
public final class CatalogSnapshot {

  private static final CatalogSnapshot EMPTY = new CatalogSnapshot(List.of());

  private final List<CatalogObject> objects;
  private final Map<UUID, CatalogObject> byId = new LinkedHashMap<>();
  private final Map<UUID, List<CatalogObject>> byParent = new HashMap<>();
  private final CatalogObject root;

  public CatalogSnapshot(List<CatalogObject> objects) {
    this.objects = List.copyOf(objects);
    CatalogObject schema = null;
    for (CatalogObject object : this.objects) {
      byId.putIfAbsent(object.id(), object);
      if (object.parentId() != null) {
        byParent.computeIfAbsent(object.parentId(), k -> new ArrayList<>()).add(object);
      }
      if (schema == null && object.kind() == ObjectKind.SCHEMA) {
        schema = object;
      }
    }
    this.root = schema;
  }

  public static CatalogSnapshot empty() {
    return EMPTY;
  }

  /** The schema object, or null when the schema was never stored. */
  public CatalogObject root() {
    return root;
  }

  public List<CatalogObject> objects() {
    return objects;
  }

  /** The object with this id, or null. */
  public CatalogObject get(UUID id) {
    return id == null ? null : byId.get(id);
  }

  /** Direct children in snapshot order. */
  public List<CatalogObject> children(UUID parentId) {
    return parentId == null ? List.of() : List.copyOf(byParent.getOrDefault(parentId, List.of()));
  }

  /** Every object below the given one, parents before their children. */
  public List<CatalogObject> descendants(UUID id) {
    List<CatalogObject> result = new ArrayList<>();
    ArrayDeque<UUID> pending = new ArrayDeque<>();
    pending.add(id);
    while (!pending.isEmpty()) {
      for (CatalogObject child : byParent.getOrDefault(pending.poll(), List.of())) {
        result.add(child);
        pending.add(child.id());
      }
    }
    return result;
  }
}
