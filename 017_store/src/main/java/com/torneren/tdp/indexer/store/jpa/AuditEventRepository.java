package com.torneren.tdp.indexer.store.jpa;

import java.util.UUID;

import org.springframework.data.repository.Repository;

/** Append-only surface: save only, no update or delete paths. */
public interface AuditEventRepository extends Repository<AuditEvent, UUID> {

    AuditEvent save(AuditEvent event);
}
