/*
 * Holds metric settings and checks them on construction: all three durations are required,
 * flushInterval and serveIdle must be positive, objectThreshold may be zero but not negative,
 * maxObjectsPerStep may be zero, and keepDays must be at least one.
 */
package com.torneren.tdp.shared.metrics;

import java.time.Duration;
import java.util.Objects;

public record MetricSettings(
	boolean enabled,
	Duration flushInterval,
	Duration objectThreshold,
	int maxObjectsPerStep,
	int keepDays,
	Duration serveIdle) {

	public static final MetricSettings DEFAULTS = new MetricSettings(
		true, Duration.ofSeconds(30), Duration.ofMillis(10), 5_000, 90, Duration.ofMinutes(10));

	public MetricSettings {
		Objects.requireNonNull(flushInterval);
		Objects.requireNonNull(objectThreshold);
		Objects.requireNonNull(serveIdle);
		if (!flushInterval.isPositive() || objectThreshold.isNegative()
			|| maxObjectsPerStep < 0 || keepDays < 1 || !serveIdle.isPositive()) {
			throw new IllegalArgumentException("Invalid metric settings");
		}
	}
}
