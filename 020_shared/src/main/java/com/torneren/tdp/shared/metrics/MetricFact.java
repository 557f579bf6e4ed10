package com.torneren.tdp.shared.metrics;

/// The closed set of run dimensions; `numeric` tells whether a fact holds a
/// number or a code.
public enum MetricFact {

	/**
	 * Numeric facts hold a number; the others hold a code such as an engine or version.
	 */
	COMPONENT_VERSION(false), PROCESSORS(true), HEAP_MAX_MB(true),
	WORK_KIND(false),
	STORE_ENGINE(false), STORE_ENGINE_VERSION(false),
	SOURCE_ENGINE(false), SOURCE_ENGINE_VERSION(false), SOURCE_DRIVER_VERSION(false),
	TARGET_ENGINE(false), TARGET_ENGINE_VERSION(false),
	WORKERS(true), SOURCE_ROUND_TRIP_MICROS(true), TARGET_ROUND_TRIP_MICROS(true),
	STORE_ROUND_TRIP_MICROS(true),
	SCHEMAS(true), TABLES(true), COLUMNS(true),
	ROWS_SELECTED(true), ROWS_WRITTEN(true);

	private final boolean numeric;

	MetricFact(boolean numeric) {
		this.numeric = numeric;
	}

	public boolean numeric() {
		return numeric;
	}
}
