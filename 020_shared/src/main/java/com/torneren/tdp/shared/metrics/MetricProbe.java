package com.torneren.tdp.shared.metrics;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.OptionalLong;

/// Measures the median of five validity checks on `connection`; any failure
/// yields an empty result instead of an exception.
public final class MetricProbe {

	private MetricProbe() {
	}

	public static OptionalLong roundTripMicros(Connection connection) {
		try {
			// A connection outside auto-commit mode is not probed and gives no result.
			if (!connection.getAutoCommit()) {
				return OptionalLong.empty();
			}
			var times = new long[5];
			for (int index = 0; index < times.length; index++) {
				long start = System.nanoTime();
				// Each check waits at most five seconds.
				if (!connection.isValid(5)) {
					return OptionalLong.empty();
				}
				times[index] = (System.nanoTime() - start) / 1_000;
			}
			Arrays.sort(times);
			// The middle of five sorted samples, so one slow outlier does not move the result.
			return OptionalLong.of(times[times.length / 2]);
		} catch (SQLException | RuntimeException ignored) {
			return OptionalLong.empty();
		}
	}
}
