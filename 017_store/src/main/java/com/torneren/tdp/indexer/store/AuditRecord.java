package com.torneren.tdp.indexer.store;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/** Audit event returned by public audit APIs. */
public record AuditRecord(
        UUID id, Instant occurredAt, String actor, String actorIssuer, String action,
        String objectType, UUID objectId, UUID runId, Map<String, Object> details) { }
