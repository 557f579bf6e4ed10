package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.ObjectKind;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** One stored catalog object as the reconciler sees it. parentId is null for a schema. */
public record CatalogObject(
    UUID id,
    UUID parentId,
    ObjectKind kind,
    String naturalKey,
    String name,
    String comment,
    Map<String, String> extras,
    Lifecycle lifecycle,
    Definition definition,
    Members members) {

  /** A null extras map becomes empty and null members become none. */
  public CatalogObject {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(lifecycle, "lifecycle");
    extras = extras == null ? Map.of() : extras;
    members = members == null ? Members.NONE : members;
  }
}
