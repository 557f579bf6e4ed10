package com.torneren.tdp.devmode;

import java.util.Map;

import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * The mode wiring, active only when {@code tdp.mode=dev}: the repeating startup banner and the {@code mode} field of
 * {@code /actuator/info}.
 */
@AutoConfiguration
@ConditionalOnProperty(name = TdpMode.PROPERTY, havingValue = "dev")
public class DevModeAutoConfiguration {

  /** Logs dev mode on startup and re-states it every {@link DevModeBanner#INTERVAL}. */
  @Bean
  DevModeBanner tdpDevModeBanner(Environment environment) {
    // Falls back to "application" when spring.application.name is unset, so the banner always
    // names a service.
    return new DevModeBanner(environment.getProperty("spring.application.name", "application"));
  }

  /** {@code mode} in the status endpoint, only where {@code /actuator/info} exists. */
  @Configuration(proxyBeanMethods = false)
  @ConditionalOnClass(InfoContributor.class)
  static class Info {

    @Bean
    InfoContributor tdpModeInfo() {
      // Reports dev without reading the property, since this whole configuration is only active
      // when tdp.mode=dev.
      return info -> info.withDetail("tdp", Map.of("mode", TdpMode.DEV.value));
    }
  }
}
