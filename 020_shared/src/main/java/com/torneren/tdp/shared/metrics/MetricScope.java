/*
 * Keeps one MetricRun per thread in a ThreadLocal. enter installs a run and returns a Scope whose
 * close restores the run that was there before, so scopes must close in reverse order of entry.
 * step falls back to StepTimer.NONE when the thread has no run.
 */
package com.torneren.tdp.shared.metrics;

import java.util.Optional;

/// Holds the current thread's run.
public final class MetricScope {

	private static final ThreadLocal<MetricRun> CURRENT = new ThreadLocal<>();

	private MetricScope() {
	}

	@FunctionalInterface
	public interface Scope extends AutoCloseable {
		@Override
		void close();
	}

	/// Re-entrant: the previous run is restored on close.
	public static Scope enter(MetricRun run) {
		var previous = CURRENT.get();
		CURRENT.set(run);
		return () -> {
			if (previous == null) {
				// Removing, not setting null, leaves no value behind once the outermost scope
				// closes.
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		};
	}

	public static Optional<MetricRun> current() {
		return Optional.ofNullable(CURRENT.get());
	}

	public static StepTimer step(StepKey key) {
		var run = CURRENT.get();
		return run == null ? StepTimer.NONE : run.step(key);
	}
}
