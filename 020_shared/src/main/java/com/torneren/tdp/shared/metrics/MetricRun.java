package com.torneren.tdp.shared.metrics;

import java.util.Optional;
import java.util.UUID;

/// A recorded run; timings are recorded per `StepKey`.
public interface MetricRun {

	/// The no-op instance, which records nothing.
	MetricRun NONE = new MetricRun() {
		@Override
		public boolean recording() {
			return false;
		}

		@Override
		public java.util.UUID id() {
			return null;
		}

		@Override
		public java.util.Optional<com.torneren.tdp.shared.metrics.RunRef> root() {
			return java.util.Optional.empty();
		}

		@Override
		public void fact(MetricFact fact, long value) {
		}

		@Override
		public void fact(MetricFact fact, String code) {
		}

		@Override
		public StepTimer step(StepKey key) {
			return StepTimer.NONE;
		}

		@Override
		public void record(StepKey key, Measure measure) {
		}

		@Override
		public void close(MetricStatus status, String errorCode) {
		}
	};

	/// False for the no-op instance, so callers can skip work whose result
	/// would not be stored.
	default boolean recording() {
		return true;
	}

	/**
	 * Null for NONE.
	 */
	UUID id();

	/**
	 * Empty when there is no root to pass to other components.
	 */
	Optional<RunRef> root();

	void fact(MetricFact fact, long value);

	void fact(MetricFact fact, String code);

	/**
	 * The returned timer is closed to end the step, as PeerTiming does with try-with-resources.
	 */
	StepTimer step(StepKey key);

	/// Records an already-measured step.
	void record(StepKey key, Measure measure);

	void close(MetricStatus status, String errorCode);
}
