/*
 * Pairs an engine name with an identity string for one database, plus a flag telling whether the
 * value came from a server-issued identifier or from a weaker fallback. The static factories build
 * values per engine. Equality, hashing and the text form all ignore the exact flag.
 */
package com.torneren.tdp.dbmodel.engine;

import java.util.Objects;

/** An engine-scoped, non-blank database identity value object. */
public record DatabaseIdentity(String engine, String value, boolean exact) {

  /**
   * A null engine or value throws NullPointerException, and a blank value throws
   * IllegalArgumentException; the engine string itself is not checked for blank.
   */
  public DatabaseIdentity {
    Objects.requireNonNull(engine, "engine");
    Objects.requireNonNull(value, "value");
    if (value.isBlank()) {
      throw new IllegalArgumentException("Empty database identity");
    }
  }

  public DatabaseIdentity(String engine, String value) {
    this(engine, value, true);
  }

  /**
   * With no system identifier, falls back to the oid and marks the result inexact; e.g. (null,
   * "16384", "app") gives "oid:16384/app" with exact false, while ("S", "16384", "app") gives
   * "S/app" with exact true.
   */
  public static DatabaseIdentity postgresql(String systemIdentifier, String oid, String database) {
    return systemIdentifier == null
        ? new DatabaseIdentity("postgresql", "oid:" + oid + "/" + database, false)
        : new DatabaseIdentity("postgresql", systemIdentifier + "/" + database);
  }

  /**
   * With no dbid, uses the unique name with the container id and marks the result inexact.
   */
  public static DatabaseIdentity oracle(String dbid, String uniqueName, String containerId) {
    return dbid == null
        ? new DatabaseIdentity("oracle", "name:" + uniqueName + "/" + containerId, false)
        : new DatabaseIdentity("oracle", dbid + "/" + containerId);
  }

  public static DatabaseIdentity mysql(String serverUuid) {
    return serverIdentity("mysql", serverUuid);
  }

  public static DatabaseIdentity mariadb(String serverUid) {
    return serverIdentity("mariadb", serverUid);
  }

  /**
   * Returns null instead of throwing when the id is null or blank, so these factories never reach
   * the constructor's blank check.
   */
  private static DatabaseIdentity serverIdentity(String engine, String value) {
    return value == null || value.isBlank() ? null : new DatabaseIdentity(engine, value);
  }

  /**
   * Identities that differ only in exact compare equal, so an inexact fallback and an exact value
   * with the same text collide in sets and maps.
   */
  @Override
  public boolean equals(Object other) {
    return other instanceof DatabaseIdentity identity
        && engine.equals(identity.engine)
        && value.equals(identity.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(engine, value);
  }

  @Override
  public String toString() {
    return engine + ":" + value;
  }
}
