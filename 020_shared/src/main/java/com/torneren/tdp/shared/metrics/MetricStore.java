/*
 * Declares the persistence calls for metric runs: inserting run and step rows, marking runs as
 * seen, storing facts by MetricFact, finishing a run, and deleting by start time up to a limit.
 */
package com.torneren.tdp.shared.metrics;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface MetricStore {

	void insertRun(RunRow run);

	void seen(Collection<UUID> runIds, Instant seenAt);

	void insertSteps(List<StepRow> steps);

	void putFacts(UUID runId, Map<MetricFact, FactValue> facts);

	void finishRun(UUID runId, MetricStatus status, String errorCode, Instant finishedAt, long durationMs);

	int deleteStartedBefore(Instant cutoff, int limit);
}
