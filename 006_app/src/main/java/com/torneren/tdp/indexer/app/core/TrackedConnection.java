/*
 * Wraps a JDBC connection in a dynamic proxy that passes every call to the real connection and
 * records each Statement it returns, prepared and callable ones included, in a concurrent set.
 * Another thread can then cancel them. cancelStatements cancels the statements open now, and
 * stopStatements also sets a flag that cancels any statement created afterwards. close drops the
 * tracked set and closes the real connection, ignoring its SQLException.
 */
package com.torneren.tdp.indexer.app.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A source connection that keeps its open statements, so a stop or a lost lease can cancel a statement blocked in
 * the driver from another thread.
 */
public final class TrackedConnection implements AutoCloseable {

  private final Connection target;
  private final Connection connection;
  private final Set<Statement> statements = ConcurrentHashMap.newKeySet();
  /**
   * Volatile, so a stop set on one thread is seen by the proxy on the thread that creates
   * statements.
   */
  private volatile boolean stopped;

  private TrackedConnection(Connection target) {
    this.target = target;
    this.connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
        new Class<?>[] {Connection.class}, (proxy, method, args) -> {
          Object result;
          try {
            result = method.invoke(target, args);
          } catch (InvocationTargetException e) {
            // Rethrowing the cause lets callers see the driver's own SQLException rather than the
            // reflection wrapper.
            throw e.getCause();
          }
          if (result instanceof Statement statement) {
            statements.add(statement);
            // A statement opened after a stop is cancelled at once.
            if (stopped) {
              cancel(statement);
            }
          }
          return result;
        });
  }

  public static TrackedConnection of(Connection connection) {
    return new TrackedConnection(connection);
  }

  /** The connection to use; statements made through it are tracked. */
  public Connection connection() {
    return connection;
  }

  /** Cancels the running statements and every statement opened from now on. */
  public void stopStatements() {
    stopped = true;
    cancelStatements();
  }

  /** Cancels the statements running now. */
  public void cancelStatements() {
    // Statements that are closed, or whose state cannot be read, are pruned first, so only the
    // remaining ones are cancelled.
    statements.removeIf(statement -> {
      try {
        return statement.isClosed();
      } catch (SQLException e) {
        return true;
      }
    });
    statements.forEach(TrackedConnection::cancel);
  }

  private static void cancel(Statement statement) {
    try {
      statement.cancel();
    } catch (SQLException | RuntimeException ignored) {
      // Already closed or not cancellable: nothing left to stop.
    }
  }

  @Override
  public void close() {
    statements.clear();
    try {
      target.close();
    } catch (SQLException ignored) {
      // The source connection is gone either way.
    }
  }
}
