/*
 * Binds the tdp.metrics properties and converts them into MetricSettings, taking the serve-idle
 * value from MetricSettings.DEFAULTS because no property supplies it.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.shared.metrics.MetricSettings;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("tdp.metrics")
public record MetricsProperties(
        boolean enabled,
        Duration flushInterval,
        Duration objectThreshold,
        int maxObjectsPerStep,
        int keepDays) {

    MetricSettings settings() {
        return new MetricSettings(enabled, flushInterval, objectThreshold, maxObjectsPerStep, keepDays,
                MetricSettings.DEFAULTS.serveIdle());
    }
}
