/*
 * Implements Metrics as a no-op. Every opened or served run is MetricRun.NONE, no run ever reports
 * open steps, and flush and close do nothing, so the metrics code can be switched off without
 * callers changing.
 */
package com.torneren.tdp.shared.metrics.off;

import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricRunStart;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.OpenStep;
import com.torneren.tdp.shared.metrics.RunRef;

import java.util.List;
import java.util.UUID;

/** Metrics that record nothing. */
public final class NoMetrics implements Metrics {

  @Override public MetricRun open(MetricRunStart start) { return MetricRun.NONE; }
  @Override public MetricRun serve(RunRef root) { return MetricRun.NONE; }
  @Override public List<OpenStep> openSteps(UUID runId) { return List.of(); }
  @Override public void flush() {}
  @Override public void close() {}
}
