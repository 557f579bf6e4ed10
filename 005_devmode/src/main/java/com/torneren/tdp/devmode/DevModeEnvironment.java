package com.torneren.tdp.devmode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Applies the development mode to the environment before any listener binds or any database is reached: defaults the
 * HTTP listener to loopback and refuses a non-loopback listener or database.
 */
public class DevModeEnvironment implements EnvironmentPostProcessor, Ordered {

  /**
   * Comma-separated names of the properties that hold the JDBC URLs to check; {@code spring.datasource.url} when unset.
   */
  public static final String DATABASE_PROPERTIES = "tdp.dev-mode.database-properties";

  /** Its own property source, so whoever reads the effective configuration can see where an override came from. */
  static final String SOURCE = "tdpDevMode";

  private final DevModeGuard guard;

  public DevModeEnvironment() {
    this(new DevModeGuard());
  }

  DevModeEnvironment(DevModeGuard guard) {
    this.guard = guard;
  }

  @Override
  public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
    // An unknown mode value throws here and stops startup instead of being taken as production.
    if (TdpMode.parse(environment.getProperty(TdpMode.PROPERTY)) != TdpMode.DEV) {
      return;
    }
    boolean web = application.getWebApplicationType() != WebApplicationType.NONE;

    /*
     * A web host listens on all interfaces by default, so the loopback default is added when nothing set an
     * address at all.
     */
    LinkedHashMap<String, Object> defaults = new LinkedHashMap<>();
    if (web && !environment.containsProperty("server.address")) {
      defaults.put("server.address", "127.0.0.1");
    }
    // Added last, at the lowest precedence, so any other source that sets server.address wins over
    // this default.
    environment.getPropertySources().addLast(new MapPropertySource("tdpDevModeDefaults", defaults));

    LinkedHashMap<String, String> listeners = new LinkedHashMap<>();
    if (web) {
      listeners.put("server.address", environment.getProperty("server.address"));
      // A separate management server is checked only when one is configured; a port without an
      // address yields null, which the guard reports as all interfaces.
      if (environment.containsProperty("management.server.address")
          || environment.containsProperty("management.server.port")) {
        listeners.put("management.server.address", environment.getProperty("management.server.address"));
      }
    }
    LinkedHashMap<String, String> databases = new LinkedHashMap<>();
    // For example "spring.datasource.url, app.db.url" gives two entries; blank names from stray
    // commas are dropped.
    String names = environment.getProperty(DATABASE_PROPERTIES, "spring.datasource.url");
    Arrays.stream(names.split(","))
        .map(String::strip)
        .filter(name -> !name.isEmpty())
        .forEach(name -> databases.put(name, optional(environment, name)));
    // Throws IllegalStateException on any refusal, before the exposure list below is touched.
    guard.check(listeners, databases);

    /*
     * The status endpoint: adds {@code info} to the exposed endpoints so that {@code mode} can be read.
     */
    String exposed = environment.getProperty("management.endpoints.web.exposure.include", "health");
    // For example "health" becomes "health,info"; "*" already exposes everything and is left
    // alone.
    if (!Arrays.stream(exposed.split(",")).map(String::strip).toList().contains("info")
        && !exposed.strip().equals("*")) {
      // Added first, so it overrides the value read above from whatever source set it.
      environment.getPropertySources().addFirst(new MapPropertySource(SOURCE,
          Map.of("management.endpoints.web.exposure.include", exposed + ",info")));
    }
  }

  /** The property value, or null when it holds a placeholder that cannot be resolved. */
  private static String optional(ConfigurableEnvironment environment, String name) {
    try {
      return environment.getProperty(name);
    } catch (IllegalArgumentException unresolvablePlaceholder) {
      return null;
    }
  }

  @Override
  public int getOrder() {
    // Runs after the post-processors with higher precedence, such as the one that loads config
    // files, so their properties are visible here.
    return Ordered.LOWEST_PRECEDENCE;
  }
}
