/*
 * Carries what opening a run needs; kind must pass the metric code check, and window, when set,
 * must be positive.
 */
package com.torneren.tdp.shared.metrics;

import java.time.Duration;
import java.util.UUID;

public record MetricRunStart(String kind, UUID subjectId, UUID sourceId, RunRef root, Duration window) {

	public MetricRunStart {
		MetricCodes.requireCode(kind);
		if (window != null && !window.isPositive()) {
			throw new IllegalArgumentException("Metric window must be positive");
		}
	}
}
