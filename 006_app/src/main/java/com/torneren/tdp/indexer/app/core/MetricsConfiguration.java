package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.store.MetricRecords;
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
   * The worker's {@link Metrics} collaborator: buffered when enabled, the
   * silent {@code off} implementation otherwise. {@code destroyMethod} so the
   * Spring context closes it on shutdown.
   */
  @Bean(destroyMethod = "close")
  Metrics metrics(MetricRecords records, MetricsProperties properties,
      @Value("${spring.application.version:development}") String version) {
    MetricSettings settings = properties.settings();
    // Disabled metrics still yield a bean, so callers need no null check. The version falls back
    // to "development" when no application version property is set.
    return settings.enabled()
        ? new BufferedMetrics("INDEXER", version, records, settings, Clock.systemUTC())
        : new NoMetrics();
  }
}
