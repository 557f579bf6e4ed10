package com.torneren.tdp.indexer.store.jpa;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Persistence of observed metric runs. */
public interface MetricRunRepository extends JpaRepository<MetricRunEntity, UUID> {
}
