/*
 * Reads a check's stored changes one page at a time, with optional filters on change type and
 * object kind. page and count apply the same filters, so the total from count matches the rows
 * that page can return.
 */
package com.torneren.tdp.indexer.store.jpa;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Passing null for change or kind turns that filter off. For example, a kind with a null change
 * returns changes of every type for that kind, ordered by position.
 */
public interface SchemaCheckChangeRepository extends JpaRepository<SchemaCheckChange, UUID> {

  /** Filtered read page in the order the check persisted. */
  @Query("select c from SchemaCheckChange c where c.checkId = :checkId " +
      "and (:change is null or c.changeType = :change) " +
      "and (:kind is null or c.objectKind = :kind) " +
      "order by c.position")
  List<SchemaCheckChange> page(UUID checkId, String change, String kind, Pageable pageable);

  /** Count for the same filter. */
  @Query("select count(c) from SchemaCheckChange c where c.checkId = :checkId " +
      "and (:change is null or c.changeType = :change) " +
      "and (:kind is null or c.objectKind = :kind)")
  long count(UUID checkId, String change, String kind);
}
