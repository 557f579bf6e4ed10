package com.torneren.tdp.devmode;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Refuses to start in development mode unless the HTTP listeners and the databases point at the loopback and the
 * process does not run from a release artifact.
 */
public final class DevModeGuard {

  /** A release artifact carries this file; a source build does not. */
  public static final Path RELEASE_MARKER = Path.of("/opt/tdp/RELEASE");

  private final Path releaseMarker;

  public DevModeGuard() {
    this(RELEASE_MARKER);
  }

  DevModeGuard(Path releaseMarker) {
    this.releaseMarker = releaseMarker;
  }

  /** Throws when anything in {@link #failures} is wrong; says all of what is wrong, at once. */
  public void check(Map<String, String> listeners, Map<String, String> databases) {
    // Collects every failure first, so one start reports all problems together.
    List<String> failed = failures(listeners, databases);
    if (!failed.isEmpty()) {
      throw new IllegalStateException("TDP_MODE=dev refused: " + String.join("; ", failed));
    }
  }

  /**
   * Every reason to refuse, in one list, naming the exact address and setting. A database setting without a value is
   * skipped.
   */
  public List<String> failures(Map<String, String> listeners, Map<String, String> databases) {
    ArrayList<String> failed = new ArrayList<>();
    listeners.forEach((setting, address) -> {
      // An unset listener is refused, unlike an unset database, which is skipped.
      if (address == null || address.isBlank()) {
        failed.add("listener: " + setting + " is unset, which means all interfaces; set 127.0.0.1");
      } else if (!loopback(address)) {
        failed.add("listener: " + setting + " is " + address.strip() + ", not a loopback address; set 127.0.0.1");
      }
    });
    // Checked regardless of the listeners; the package-private constructor takes another marker
    // path.
    if (Files.exists(releaseMarker)) {
      failed.add("release-artifact: " + releaseMarker + " exists; development mode runs only from a source build");
    }
    databases.forEach((setting, url) -> {
      if (url == null || url.isBlank()) {
        return;
      }
      List<String> hosts = JdbcHosts.of(url);
      // An unreadable host is refused; the loop below adds nothing for an empty list.
      if (hosts.isEmpty()) {
        failed.add("database: the host of " + setting + " cannot be read; use localhost, 127.0.0.1 or ::1");
      }
      for (String host : hosts) {
        if (!loopback(host)) {
          failed.add("database: " + setting + " uses host " + host + "; use localhost, 127.0.0.1 or ::1");
        }
      }
    });
    return failed;
  }

  /**
   * True for {@code localhost} and for loopback address literals such as 127/8 and ::1, IPv6 in brackets included.
   */
  static boolean loopback(String address) {
    String value = address.strip();
    // Accepted by name, without resolving it.
    if (value.equalsIgnoreCase("localhost")) {
      return true;
    }
    if (value.startsWith("[") && value.endsWith("]")) {
      // JdbcHosts returns IPv6 hosts in brackets: "[::1]" becomes "::1".
      value = value.substring(1, value.length() - 1);
    }
    try {
      return InetAddress.ofLiteral(value).isLoopbackAddress();
    } catch (IllegalArgumentException notAnAddress) {
      return false;
    }
  }
}
