package com.torneren.tdp.shared.metrics;

/// `RUNNING` is the only non-terminal value.
public enum MetricStatus {
	RUNNING, DONE, FAILED, CANCELLED
}
