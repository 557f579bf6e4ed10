package com.torneren.tdp.jdbc;

import java.sql.SQLException;

/** Explains a failed connection attempt without repeating what the driver may have echoed of the credentials. */
public final class JdbcFailures {

  private JdbcFailures() {
  }

  public static String explain(SQLException failure) {
    String state = failure.getSQLState() == null ? "" : failure.getSQLState();
    if (state.startsWith("28")) {
      return "The server refused the user name or password.";
    }
    if (state.equals("3D000") || state.equals("42000") && failure.getErrorCode() == 1049) {
      return "The database does not exist.";
    }
    if (state.startsWith("08")) {
      return "The server cannot be reached; check the host, port and network.";
    }
    if (failure.getErrorCode() == 1017) {
      return "The server refused the user name or password.";
    }
    return "SQL state " + (state.isEmpty() ? "unknown" : state) + ".";
  }
}
