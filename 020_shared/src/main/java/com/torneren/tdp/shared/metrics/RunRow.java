/*
 * One stored metric run; durationMs is a boxed Long and may be null.
 */
package com.torneren.tdp.shared.metrics;

import java.time.Instant;
import java.util.UUID;

public record RunRow(
	UUID id, String kind, UUID subjectId, UUID sourceId, RunRef root,
	MetricStatus status, String errorCode, Instant startedAt, Instant lastSeenAt,
	Instant finishedAt,
	Long durationMs) {
}
