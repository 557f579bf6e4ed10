package com.torneren.tdp.indexer.store.jpa;

import org.springframework.data.jpa.repository.JpaRepository;

/** Persistence of per-object metric steps. */
public interface MetricStepRepository extends JpaRepository<MetricStepEntity, Long> {
}
