package com.torneren.tdp.shared.metrics;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/// Rows and items are optional. The end instant is startedAt plus nanos.
public record Measure(
	Instant startedAt,
	long nanos,
	Long rows,
	Long items,
	boolean failed) {

	public Measure {
		Objects.requireNonNull(startedAt);
		if (nanos < 0) {
			throw new IllegalArgumentException("Negative metric duration");
		}
	}

	/// For callers that already hold milliseconds.
	public static Measure ofMillis(Instant startedAt, long millis, Long rows, boolean failed) {
		// Items are unknown in this form. toNanos saturates at Long.MAX_VALUE instead of
		// overflowing; negative millis still fail.
		return new Measure(startedAt, TimeUnit.MILLISECONDS.toNanos(millis), rows, null, failed);
	}
}
