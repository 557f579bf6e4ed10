/*
 * Read model of a run's activity: per-step task counts and summaries, the steps now in flight,
 * heartbeat and resume times, a low-memory flag, the failed step and tables whose samples were
 * denied.
 */
package com.torneren.tdp.indexer.store;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-step activity of a run and its current in-flight steps.
 */
public record ScanActivity(
        List<ScanActivity.Step> steps,
        List<ScanActivity.Active> active,
        Instant lastFinishedAt,
        Instant lastHeartbeatAt,
        Instant resumedAt,
        boolean memoryLow,
        String failedStep,
        List<ScanActivity.SampleAccessDenied> sampleAccessDenied) {

    public record Step(String type, RunProgress counts, Map<String, Object> summary) {
    }

    /**
     * progressDone and progressTotal are boxed and may be absent.
     */
    public record Active(
            UUID id, String type, String schema, String table,
            Instant startedAt, String stage, Long progressDone, Long progressTotal) {
    }

    public record SampleAccessDenied(String schema, String table) {
    }
}
