/*
 * A stored step record; rows and items are boxed and may be null, while the counts and times are
 * not.
 */
package com.torneren.tdp.shared.metrics;

import java.time.Instant;
import java.util.UUID;

public record StepRow(
	UUID runId, StepKey key, int calls, long totalMs, long maxMs,
	Long rows, Long items, int failures, Instant firstStartedAt, Instant lastFinishedAt) {
}
