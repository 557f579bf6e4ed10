/*
 * Registers the designer's Metrics bean from the tdp.metrics properties: when enabled, metrics are
 * buffered and written through MetricRecords under the "DESIGNER" name with the application
 * version and a UTC clock; otherwise a no-op implementation is used.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.store.MetricRecords;
import com.torneren.tdp.shared.metrics.MetricSettings;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.buffered.BufferedMetrics;
import com.torneren.tdp.shared.metrics.off.NoMetrics;

import java.time.Clock;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(MetricsProperties.class)
class MetricsConfiguration {

    /**
     * Spring calls close on this bean at shutdown; the version falls back to "development" when
     * spring.application.version is unset.
     */
    @Bean(destroyMethod = "close")
    Metrics metrics(MetricRecords records, MetricsProperties properties,
            @Value("${spring.application.version:development}") String version) {
        MetricSettings settings = properties.settings();
        return settings.enabled()
                ? new BufferedMetrics("DESIGNER", version, records, settings, Clock.systemUTC())
                : new NoMetrics();
    }
}
