/*
 * Opens or serves runs, lists a run's open steps and flushes; close drops AutoCloseable's checked
 * exception.
 */
package com.torneren.tdp.shared.metrics;

import java.util.List;
import java.util.UUID;

public interface Metrics extends AutoCloseable {

	MetricRun open(MetricRunStart start);

	MetricRun serve(RunRef root);

	List<OpenStep> openSteps(UUID runId);

	void flush();

	@Override
	void close();
}
