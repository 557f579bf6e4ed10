package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;

/** Persistence of sources. */
public interface SourceRepository extends JpaRepository<Source, UUID> {

    /** Names are unique, so at most one source matches. */
    Optional<Source> findByName(String name);

    /** All sources, sorted by name. */
    List<Source> findAllByOrderByNameAsc();

    /**
     * Loads a source under a pessimistic write lock held until the transaction ends, so it must run
     * inside one.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from Source s where s.id = :id")
    Optional<Source> lock(UUID id);
}
