/*
 * Looks up the schema checks of a source: the newest ones, the ones still RUNNING, and a single
 * check under a row lock.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;

/**
 * newest sorts by startedAt and then by id, both descending, so checks that started at the same
 * instant still come back in a fixed order.
 */
public interface SchemaCheckRepository extends JpaRepository<SchemaCheck, UUID> {

  /** Newest checks first, up to the given limit. */
  @Query("select c from SchemaCheck c where c.sourceId = :sourceId " +
      "order by c.startedAt desc, c.id desc")
  List<SchemaCheck> newest(UUID sourceId, Limit limit);

  /**
   * PESSIMISTIC_WRITE holds the row lock until the surrounding transaction ends, so concurrent
   * updates to the same check wait instead of overwriting each other.
   */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  @Query("select c from SchemaCheck c where c.id = :id")
  Optional<SchemaCheck> lock(UUID id);

  /** Checks of a source that are still RUNNING. */
  @Query("select c from SchemaCheck c where c.sourceId = :sourceId " +
      "and c.status = 'RUNNING'")
  List<SchemaCheck> running(UUID sourceId);
}
