package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.ObjectKind;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Looks up already-known relations and sequences by their schema and object keys. */
@FunctionalInterface
public interface ReferenceLookup {

  /**
   * Knows no objects: relation lookups and, through the default, sequence lookups always return
   * empty.
   */
  ReferenceLookup NONE = (schemaKey, tableKey) -> Optional.empty();

  Optional<RelationRef> relation(String schemaKey, String tableKey);

  /**
   * The default keeps relation() the only abstract method, so a lambda can still implement this
   * interface.
   */
  default Optional<UUID> sequence(String schemaKey, String sequenceKey) {
    return Optional.empty();
  }

  record RelationRef(UUID id, Map<String, UUID> columns, List<KeyRef> keys) {}

  /** A constraint/index target, identified by its columns. */
  record KeyRef(UUID id, ObjectKind kind, Set<UUID> columns) {}
}
