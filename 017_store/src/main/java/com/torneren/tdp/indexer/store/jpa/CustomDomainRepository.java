/*
 * Spring Data derives the three find queries from their method names. lock uses an explicit JPQL
 * query so it can read one domain by id under a row lock.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;

/** Custom domain reads and writes plus a row lock. */
public interface CustomDomainRepository extends JpaRepository<CustomDomain, UUID> {

    List<CustomDomain> findAllByOrderByCodeAsc();

    List<CustomDomain> findAllByStatusOrderByCodeAsc(String status);

    Optional<CustomDomain> findByCode(String code);

    /**
     * Must be called inside a transaction. The pessimistic write lock is held until that
     * transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select d from CustomDomain d where d.id = :id")
    Optional<CustomDomain> lock(UUID id);
}
