package com.torneren.tdp.devmode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host names in a JDBC URL: everything between the scheme and the first path or query delimiter, stripped of
 * credentials, ports and, for Oracle, of the descriptor syntax. A URL can carry a hosts list
 * ({@code jdbc:postgresql://host1,host2/db}) and any of the hosts can be the one that is not local, so all of them are
 * returned. A URL whose host cannot be read comes back empty.
 */
final class JdbcHosts {

  /**
   * Captures each HOST value in a descriptor, case-insensitive: "(HOST = db1)" gives db1.
   */
  private static final Pattern ORACLE_HOST = Pattern.compile("(?i)\\(\\s*HOST\\s*=\\s*([^)\\s]+)\\s*\\)");

  private JdbcHosts() {}

  /** The hosts named in the URL, possibly none. */
  static List<String> of(String url) {
    String value = url.strip();
    // Anything that is not a JDBC URL comes back empty, which the guard refuses as unreadable.
    if (!value.regionMatches(true, 0, "jdbc:", 0, 5)) {
      return List.of();
    }
    String rest = value.substring(5);
    String lower = rest.toLowerCase(Locale.ROOT);
    if (lower.startsWith("oracle:thin:")) {
      return oracle(rest.substring("oracle:thin:".length()));
    }
    int slashes = rest.indexOf("//");
    int colon = rest.indexOf(':');
    if (colon < 0) {
      return List.of();
    }
    /*
     * Postgres without `://` (`jdbc:postgresql:dbname`) names no host and connects to localhost. Anything with
     * `://` carries an authority, and that is what comes next.
     */
    if (lower.startsWith("postgresql:") && !lower.startsWith("postgresql://")) {
      return List.of("localhost");
    }
    if (slashes != colon + 1) {
      return List.of();
    }
    return authority(rest.substring(slashes + 2));
  }

  private static List<String> oracle(String rest) {
    int at = rest.indexOf('@');
    if (at < 0) {
      return List.of();
    }
    String target = rest.substring(at + 1).strip();
    // The descriptor form; no HOST entry gives an empty list.
    if (target.startsWith("(")) {
      ArrayList<String> hosts = new ArrayList<>();
      Matcher matcher = ORACLE_HOST.matcher(target);
      while (matcher.find()) {
        hosts.add(matcher.group(1));
      }
      return hosts;
    }
    /*
     * The easy-connect names can carry a scheme (`tcps://host:port/service`, `//host:port/service`); strip it,
     * or the scheme is mistaken for the host.
     */
    String lower = target.toLowerCase(Locale.ROOT);
    for (String prefix : List.of("tcps://", "tcp://", "//")) {
      if (lower.startsWith(prefix)) {
        target = target.substring(prefix.length());
        break;
      }
    }
    // "orcl" is an alias and comes back empty; "h:1521:sid" goes on and yields h.
    if (target.indexOf(':') < 0 && target.indexOf('/') < 0) {
      // a TNS alias: no host to read in the URL.
      return List.of();
    }
    return authority(target);
  }

  private static List<String> authority(String rest) {
    int end = rest.length();
    // Cut at the earliest of the three: "h1:5432,h2/db?x" gives "h1:5432,h2".
    for (char delimiter : new char[] {'/', '?', ';'}) {
      int index = rest.indexOf(delimiter);
      if (index >= 0 && index < end) {
        end = index;
      }
    }
    String hostList = rest.substring(0, end);
    /*
     * The credentials are not a host and may contain anything (`user:p,ss@prod`), so cut them off before the
     * host list is split on `,`.
     */
    int at = hostList.lastIndexOf('@');
    if (at >= 0) {
      hostList = hostList.substring(at + 1);
    }
    ArrayList<String> hosts = new ArrayList<>();
    for (String entry : hostList.split(",")) {
      String part = entry.strip();
      String host;
      // IPv6 keeps its brackets, so its colons are not taken as a port: "[::1]:5432" gives
      // "[::1]".
      if (part.startsWith("[")) {
        int close = part.indexOf(']');
        if (close < 0) {
          return List.of();
        }
        host = part.substring(0, close + 1);
      } else {
        int port = part.indexOf(':');
        host = port < 0 ? part : part.substring(0, port);
      }
      // One empty entry, as in "h1,,h2" or ":5432", empties the whole result rather than returning
      // the rest.
      if (host.isEmpty()) {
        return List.of();
      }
      hosts.add(host);
    }
    return hosts;
  }
}
