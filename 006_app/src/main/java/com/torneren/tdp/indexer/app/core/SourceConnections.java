package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.jdbc.JdbcConnection;
import com.torneren.tdp.jdbc.JdbcFailures;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;

import org.springframework.jdbc.datasource.AbstractDataSource;

/** Opens source connections with passwords read from the source secret store. */
public class SourceConnections {

  private final SourceSecrets secrets;

  public SourceConnections(SourceSecrets secrets) {
    this.secrets = secrets;
  }

  /** Opens an authenticated connection; connect failures carry the SQL state in their code. */
  public Connection open(SourceRecord source) {
    // Read on every open, so a rotated password takes effect on the next connection.
    String password = secrets.read(source.secretRef());
    try {
      return JdbcConnection.openCatalog(source.url(), source.user(), password, "tdp");
    } catch (SQLException e) {
      // e.g. SQL state 08001 gives the code SOURCE_CONNECT_08001.
      String state = e.getSQLState() == null ? "unknown" : e.getSQLState();
      throw new IndexerException(
          "SOURCE_CONNECT_" + state,
          "Cannot connect to source " + source.name() + ". " + JdbcFailures.explain(e));
    }
  }

  /** A dedicated bounded, read-only pool for source profiling. */
  HikariDataSource profilePool(SourceRecord source, int maxConnections) {
    HikariDataSource pool = new HikariDataSource();
    pool.setMinimumIdle(0);
    pool.setMaximumPoolSize(maxConnections);
    pool.setReadOnly(true);
    // A negative value lets the pool start even when the source is unreachable; connect failures
    // show up when a connection is borrowed.
    pool.setInitializationFailTimeout(-1);
    // Every new pooled connection reads the current secret.
    pool.setDataSource(
        new org.springframework.jdbc.datasource.AbstractDataSource() {
          @Override
          public Connection getConnection() {
            return open(source);
          }

          @Override
          public Connection getConnection(String user, String password) {
            // The given credentials are ignored; the source record and secret store always supply
            // them.
            return getConnection();
          }

          @Override
          public int getLoginTimeout() {
            return 10;
          }
        });
    return pool;
  }

  /**
   * Borrows a profiling connection.
   *
   * <p>The checkpoint runs before each attempt and after each failure; a pool timeout is retried
   * while the pool still holds connections.
   */
  static TrackedConnection borrowProfile(HikariDataSource pool, Runnable checkpoint) {
    while (true) {
      checkpoint.run();
      try {
        return TrackedConnection.of(pool.getConnection());
      } catch (SQLException e) {
        // A stop requested while waiting on the pool ends the loop here rather than retrying.
        checkpoint.run();
        if (Thread.currentThread().isInterrupted()) {
          throw new RunControl.Interrupted(RunControl.Stop.STOPPED);
        }
        HikariPoolMXBean state = pool.getHikariPoolMXBean();
        // A timeout with live connections means they are all in use, so waiting again may succeed.
        // With none, connecting itself is failing.
        if (e instanceof SQLTransientConnectionException && state != null && state.getTotalConnections() > 0) {
          continue;
        }
        // Keeps the specific connect code from open() when the pool reports it as the cause.
        if (e.getCause() instanceof IndexerException failure) {
          throw failure;
        }
        throw new IndexerException("SOURCE_CONNECT_POOL", "Cannot borrow a source connection");
      }
    }
  }
}
