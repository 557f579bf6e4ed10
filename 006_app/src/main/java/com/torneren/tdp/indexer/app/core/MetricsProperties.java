package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.shared.metrics.MetricSettings;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binding of {@code tdp.metrics.*} onto the shared {@link MetricSettings};
 * {@code serveIdle} keeps the shared default.
 */
@ConfigurationProperties("tdp.metrics")
public record MetricsProperties(
    boolean enabled,
    Duration flushInterval,
    Duration objectThreshold,
    int maxObjectsPerStep,
    int keepDays) {

  /**
   * Arguments must follow the MetricSettings constructor order. serveIdle has no property of its
   * own here.
   */
  MetricSettings settings() {
    return new MetricSettings(enabled, flushInterval, objectThreshold,
        maxObjectsPerStep, keepDays, MetricSettings.DEFAULTS.serveIdle());
  }
}
