/*
 * Maps engine names to scanners, built either from ServiceLoader discovery or from an explicit
 * list, each keyed by the scanner's own engine() value. Callers resolve a scanner with forEngine,
 * then check a live connection with requireSupported, which passes the database product name and
 * major version to the scanner.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.spi.Scanner;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;

/** Resolves the single registered scanner for an engine. */
public final class Scanners {

  /**
   * Immutable copy, so the registry cannot change after construction.
   */
  private final Map<String, Scanner> byEngine;

  private Scanners(Map<String, Scanner> byEngine) {
    this.byEngine = Map.copyOf(byEngine);
  }

  /** Discovers scanners through the ServiceLoader registry. */
  public static Scanners load() {
    TreeMap<String, Scanner> map = new TreeMap<>();
    for (Scanner scanner : ServiceLoader.load(Scanner.class)) {
      // Two scanners reporting the same engine do not coexist: the one met later in iteration
      // replaces the earlier.
      map.put(scanner.engine(), scanner);
    }
    return new Scanners(map);
  }

  /** Builds the registry from explicit scanners. */
  public static Scanners of(Scanner... scanners) {
    TreeMap<String, Scanner> map = new TreeMap<>();
    for (Scanner scanner : scanners) {
      map.put(scanner.engine(), scanner);
    }
    return new Scanners(map);
  }

  public Scanner forEngine(String engine) {
    Scanner scanner = byEngine.get(engine);
    if (scanner == null) {
      // An unknown engine, null included, fails here rather than returning null.
      throw new IndexerException("UNKNOWN_ENGINE", "No scanner for engine " + engine);
    }
    return scanner;
  }

  /** Verifies a connected database against the scanner's support contract. */
  static void requireSupported(Scanner scanner, Connection connection) throws SQLException {
    DatabaseMetaData metadata = connection.getMetaData();
    // Only the major version reaches the scanner, so 14.2 and 14.9 are judged alike.
    if (!scanner.supports(metadata.getDatabaseProductName(), metadata.getDatabaseMajorVersion())) {
      throw new IndexerException(
          "UNSUPPORTED_VERSION",
          "Scanner "
              + scanner.engine()
              + " does not support major version "
              + metadata.getDatabaseMajorVersion());
    }
  }

  public Set<String> engines() {
    // Map.copyOf does not keep the TreeMap's sorted order, so this set's iteration order is
    // unspecified.
    return byEngine.keySet();
  }
}
