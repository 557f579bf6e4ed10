package com.torneren.tdp.indexer.store;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/** A task as stored. */
public record TaskRecord(
    UUID id,
    UUID runId,
    String workKey,
    String type,
    Map<String, String> target,
    String status,
    int attempt,
    String errorCode,
    String summaryJson,
    String workerId,
    Instant leaseUntil,
    Instant startedAt,
    Instant finishedAt) {}
