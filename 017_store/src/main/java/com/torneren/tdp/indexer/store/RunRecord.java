/*
 * Immutable read model of one scan run: its source and sequence, scope, server and driver details,
 * confirmation, timing, lease and heartbeat state, retention time and per-status task progress;
 * fields that may be absent use boxed or reference types.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ServerInfo;

import java.time.Instant;
import java.util.UUID;

public record RunRecord(
        UUID id, UUID sourceId, long seq, String kind, String status, ScanScope scope,
        UUID previousRunId, String serverVersion, String driverVersion, String connectedUser,
        ServerInfo serverInfo, String indexerVersion, String summaryJson, String errorCode,
        String confirmedBy, String confirmedByIssuer, Instant confirmedAt,
        Instant startedAt, Instant finishedAt, Long lastRevision,
        Integer rulesetVersion, String workerId, Instant leaseUntil,
        Instant lastHeartbeatAt, Instant resumedAt, boolean memoryLow,
        Instant retainedAt, RunProgress progress) {
}
