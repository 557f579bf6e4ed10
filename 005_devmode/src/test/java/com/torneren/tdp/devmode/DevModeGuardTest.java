/*
 * Exercises DevModeGuard directly, using maps of listener properties and datasource URLs and a
 * release marker path in a JUnit temporary directory. failures returns one message per problem and
 * is empty when everything is loopback. check turns any failure into an IllegalStateException.
 */
package com.torneren.tdp.devmode;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevModeGuardTest {

  @TempDir
  Path dir;

  @Test
  void acceptsLoopbackListenersAndDatabases() {
    DevModeGuard guard = new DevModeGuard(dir.resolve("RELEASE"));
    assertThat(guard.failures(Map.of("server.address", "127.0.0.1"),
        Map.of("a", "jdbc:postgresql://localhost:5432/x", "b", "jdbc:mariadb://[::1]:3306/x"))).isEmpty();
  }

  @Test
  void refusesRemoteHostsUnsetListenersAndReleaseArtifacts() throws Exception {
    Path marker = Files.createFile(dir.resolve("RELEASE"));
    HashMap<String, String> listeners = new HashMap<>();
    listeners.put("server.address", "0.0.0.0");
    listeners.put("management.server.address", null);
    DevModeGuard guard = new DevModeGuard(marker);
    assertThat(guard.failures(listeners, Map.of("spring.datasource.url", "jdbc:postgresql://db.example:5432/x")))
        .hasSize(4)
        .anyMatch(failure -> failure.startsWith("release-artifact"))
        .anyMatch(failure -> failure.contains("db.example"))
        .anyMatch(failure -> failure.contains("unset"));
    // The marker and the listeners still fail with no databases given, so check throws with the
    // refusal prefix.
    assertThatThrownBy(() -> guard.check(listeners, Map.of())).isInstanceOf(IllegalStateException.class)
        .hasMessageStartingWith("TDP_MODE=dev refused");
  }
}
