package com.torneren.tdp.indexer.store.migration;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LockException;
import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.lockservice.StandardLockService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liquibase lock service for Oracle and PostgreSQL that takes a session-level database lock before
 * the changelog lock row: a PostgreSQL advisory lock or an Oracle {@code DBMS_LOCK} lock. While the
 * session lock is held, a leftover changelog lock row is treated as stale and released. Where Oracle
 * has no grant for {@code DBMS_LOCK}, only the changelog lock row is used.
 */
public class SessionChangeLogLock extends StandardLockService {
  private static final Logger LOG = LoggerFactory.getLogger(SessionChangeLogLock.class);
  /**
   * Part of both the PostgreSQL key and the Oracle digest; processes with a different value would
   * not exclude each other.
   */
  private static final String OWNER = "torneren-liquibase";

  /**
   * Once DBMS_LOCK proves uncallable, later acquires skip the session lock until reset().
   */
  private boolean sessionLockUnavailable;
  private boolean hasSessionLock;

  @Override
  public int getPriority() {
    return 10;
  }

  @Override
  public boolean supports(Database database) {
    return database instanceof OracleDatabase || database instanceof PostgresDatabase;
  }

  @Override
  public boolean acquireLock() throws LockException {
    // hasChangeLogLock comes from StandardLockService; a repeated call while the lock is held
    // succeeds at once.
    if (hasChangeLogLock) return true;
    // The session lock is only tried, never waited for; if another session holds it, the lock is
    // not acquired.
    if (!hasSessionLock && !sessionLockUnavailable && !trySessionLock()) return false;
    boolean acquired = false;
    try {
      // A leftover row is cleared only under the session lock; without one, the standard wait and
      // fail logic applies to it.
      if (hasSessionLock) clearStaleRow();
      acquired = super.acquireLock();
      return acquired;
    } finally {
      // On false or an exception the session lock is given up, so another process can take it; the
      // release does nothing when no lock is held.
      if (!acquired) releaseSessionLock();
    }
  }

  @Override
  public void releaseLock() throws LockException {
    try {
      super.releaseLock();
    } finally {
      // The session lock is released even when releasing the row fails.
      releaseSessionLock();
    }
  }

  @Override
  public void reset() {
    super.reset();
    // The next acquire tries DBMS_LOCK again; hasSessionLock is left as it is.
    sessionLockUnavailable = false;
  }

  /**
   * Called only while the session lock is held, so a changelog lock row that is still present was
   * left behind by a holder that is gone and is released.
   */
  private void clearStaleRow() throws LockException {
    DatabaseChangeLogLock[] locks = listLocks();
    // Only the first row is logged.
    if (locks.length == 0) return;
    LOG.warn("event=migration_lock_stale table={} lockedBy={} since={}",
        database.getDatabaseChangeLogLockTableName(), locks[0].getLockedBy(),
        locks[0].getLockGranted() == null ? null : locks[0].getLockGranted().toInstant());
    super.releaseLock();
  }

  private boolean trySessionLock() throws LockException {
    try {
      Connection connection = connection();
      if (database instanceof PostgresDatabase) {
        try (PreparedStatement query = connection.prepareStatement(
            "select pg_try_advisory_lock(hashtext(?), hashtext(?))")) {
          query.setString(1, OWNER);
          query.setString(2, lockName());
          try (ResultSet row = query.executeQuery()) {
            // No row, or false, means another session holds the lock.
            hasSessionLock = row.next() && row.getBoolean(1);
          }
        }
        return hasSessionLock;
      }
      // Exclusive mode (6), no wait (0), held until released rather than until commit.
      int id = oracleLockId(connection);
      try (CallableStatement call = connection.prepareCall("begin ? := sys.dbms_lock.request(?, 6, 0, false); end;")) {
        call.registerOutParameter(1, java.sql.Types.INTEGER);
        call.setInt(2, id);
        call.execute();
        int result = call.getInt(1);
        // With a wait of 0, result 1 (timeout) means another session holds the lock; 4 means this
        // session already owns it.
        if (result == 1) return false;
        if (result != 0 && result != 4) throw new LockException("DBMS_LOCK.REQUEST returned " + result);
        // The lock belongs to this session until it is released or the session ends.
        hasSessionLock = true;
        return true;
      }
    } catch (SQLException e) {
      // ORA-06550 here means DBMS_LOCK cannot be called; fall back to the changelog lock row alone.
      if (database instanceof OracleDatabase && e.getErrorCode() == 6550) {
        sessionLockUnavailable = true;
        LOG.warn("event=migration_session_lock_unavailable reason=no_dbms_lock_grant table={}",
            database.getDatabaseChangeLogLockTableName());
        // Reports success without a session lock; hasSessionLock stays false, so no stale row is
        // cleared.
        return true;
      }
      throw new LockException(e);
    }
  }

  private void releaseSessionLock() throws LockException {
    if (!hasSessionLock) return;
    // Cleared first, so a later release does not retry a failed unlock.
    hasSessionLock = false;
    try {
      Connection connection = connection();
      if (database instanceof PostgresDatabase) {
        try (PreparedStatement query = connection.prepareStatement(
            "select pg_advisory_unlock(hashtext(?), hashtext(?))")) {
          query.setString(1, OWNER);
          query.setString(2, lockName());
          // The boolean that pg_advisory_unlock returns is not checked.
          query.executeQuery().close();
        }
        return;
      }
      try (CallableStatement call = connection.prepareCall("begin ? := sys.dbms_lock.release(?); end;")) {
        call.registerOutParameter(1, java.sql.Types.INTEGER);
        // Recomputed, so it matches the requested id only while the container and lockName() are
        // unchanged.
        call.setInt(2, oracleLockId(connection));
        call.execute();
      }
    } catch (SQLException e) {
      throw new LockException(e);
    }
  }

  /** The lock name: the Liquibase schema and the changelog lock table, in lower case. */
  private String lockName() {
    String schema = database.getLiquibaseSchemaName();
    // With no Liquibase schema set, the default schema names the lock.
    if (schema == null) schema = database.getDefaultSchemaName();
    return (schema + "." + database.getDatabaseChangeLogLockTableName()).toLowerCase(Locale.ROOT);
  }

  private int oracleLockId(Connection connection) throws SQLException {
    String container;
    try (Statement query = connection.createStatement();
         ResultSet row = query.executeQuery("select sys_context('USERENV','CON_ID') from dual")) {
      // The container id is part of the digest, so each container gets its own lock id.
      row.next();
      container = row.getString(1);
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest((OWNER + "/" + container + "/" + lockName()).getBytes(StandardCharsets.UTF_8));
      // The mask keeps the id non-negative and within [0, 0x3fff_ffff].
      return ByteBuffer.wrap(digest).getInt() & 0x3fff_ffff;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private Connection connection() {
    // The raw JDBC connection, so the lock calls run in the same session that Liquibase uses.
    return ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
  }

}
