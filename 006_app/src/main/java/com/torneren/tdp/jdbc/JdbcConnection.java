package com.torneren.tdp.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** Opens JDBC connections that name the application to the server. */
public final class JdbcConnection {

  private JdbcConnection() {
  }

  /** Opens a connection with the given credentials; the application name is set where the driver takes one. */
  public static Connection openCatalog(String url, String user, String password, String applicationName)
      throws SQLException {
    Properties properties = new Properties();
    if (user != null) {
      properties.setProperty("user", user);
    }
    if (password != null) {
      properties.setProperty("password", password);
    }
    String property = applicationNameProperty(url);
    if (property != null) {
      properties.setProperty(property, applicationName);
    }
    return DriverManager.getConnection(url, properties);
  }

  private static String applicationNameProperty(String url) {
    if (url.startsWith("jdbc:postgresql:")) {
      return "ApplicationName";
    }
    if (url.startsWith("jdbc:oracle:")) {
      return "v$session.program";
    }
    if (url.startsWith("jdbc:sqlserver:")) {
      return "applicationName";
    }
    return null;
  }
}
