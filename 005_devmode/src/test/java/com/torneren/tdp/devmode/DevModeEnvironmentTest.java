/*
 * Boots a bare Spring application from command-line arguments and checks the environment it ends
 * up with. In dev mode the listener address becomes loopback and actuator exposure is narrowed. A
 * dev run against a remote database fails at startup, while the same database without dev mode
 * starts with no listener address added.
 */
package com.torneren.tdp.devmode;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;

class DevModeEnvironmentTest {

  @Configuration(proxyBeanMethods = false)
  static class Empty {
  }

  private static ConfigurableApplicationContext start(String... args) {
    SpringApplication application = new SpringApplication(Empty.class);
    // A web type, so the listener default applies, without starting a server.
    application.setWebApplicationType(WebApplicationType.SERVLET);
    // A plain generic context replaces the servlet one, so the application reports a web type but
    // no embedded server is created or bound.
    application.setApplicationContextFactory(type -> new GenericApplicationContext());
    return application.run(args);
  }

  @Test
  void devModeDefaultsTheListenerToLoopback() {
    try (ConfigurableApplicationContext context = start("--tdp.mode=dev")) {
      assertThat(context.getEnvironment().getProperty("server.address")).isEqualTo("127.0.0.1");
      assertThat(context.getEnvironment().getProperty("management.endpoints.web.exposure.include"))
          .isEqualTo("health,info");
    }
  }

  @Test
  void devModeRefusesARemoteDatabaseAndProductionIsLeftAlone() {
    assertThatThrownBy(() -> start("--tdp.mode=dev", "--spring.datasource.url=jdbc:postgresql://db.example/x"))
        .isInstanceOf(IllegalStateException.class).hasMessageContaining("db.example");
    // Without --tdp.mode the application runs in production, so the remote URL is accepted and
    // server.address stays unset.
    try (ConfigurableApplicationContext context = start("--spring.datasource.url=jdbc:postgresql://db.example/x")) {
      assertThat(context.getEnvironment().getProperty("server.address")).isNull();
    }
  }
}
