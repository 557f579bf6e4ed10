package com.torneren.tdp.indexer.store;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.UUID;

/**
 * Oracle Database: upper-case dictionary names, and a schema that is an account somebody has to
 * create.
 *
 * <p>The indexer does not create that account; it accepts one that is already there, and refuses
 * to start without one.
 */
final class OracleStoreDialect implements StoreDialect {
  static final OracleStoreDialect INSTANCE = new OracleStoreDialect();

  private OracleStoreDialect() {}

  @Override
  public String engine() {
    return "oracle";
  }

  @Override
  public Object uuid(UUID id) {
    // Ids go in and come back as bytes, so this method and the reader below must agree on the byte
    // form.
    return StoreDialect.bytes(id);
  }

  @Override
  public UUID uuid(ResultSet row, String column) throws SQLException {
    return StoreDialect.uuid(row.getBytes(column));
  }

  @Override
  public String withRecursive() {
    // Oracle's plain WITH already allows a subquery to refer to itself; "with recursive" is a
    // syntax error there.
    return "with";
  }

  @Override
  public String binarySort(String expression) {
    // Comparison collation is already binary.
    return expression;
  }

  @Override
  public String fromDual() {
    // Oracle's SELECT always needs a FROM, and dual is its one-row table.
    return " from dual";
  }

  @Override
  public String dictionaryName(String name) {
    // Oracle folds unquoted identifiers to upper case, and the dictionary stores them that way.
    return name.toUpperCase(Locale.ROOT);
  }

  @Override
  public void configurePool(HikariDataSource pool, String schema) {
    // A schema already set on the pool is kept.
    if (pool.getSchema() == null) {
      pool.setSchema(dictionaryName(schema));
    }
    // Binary sort and comparison on every session, unless the pool already has its own init SQL.
    if (pool.getConnectionInitSql() == null) {
      pool.setConnectionInitSql(SESSION_SETUP);
    }
  }

  /** Run on every new pooled connection. */
  static final String SESSION_SETUP = "alter session set nls_sort = binary nls_comp = binary";

  @Override
  public void prepareSchema(Connection connection, String schema) throws SQLException {
    // The account must already exist: creating it needs privileges the indexer is not expected to
    // have, so fail with a message that says what is missing.
    if (!accountExists(connection, schema)) {
      throw new IllegalStateException(
        "The schema "
          + dictionaryName(schema)
          + " does not exist. On Oracle a schema is an account: a DBA creates it before the"
          + " indexer starts.");
    }
  }

  @Override
  public String currentSchema(Connection connection) throws SQLException {
    try (Statement statement = connection.createStatement();
      ResultSet row =
        statement.executeQuery("select sys_context('userenv', 'current_schema') from dual")) {
      return row.next() ? row.getString(1) : null;
    }
  }

  @Override
  public void setUpValuesAccount(Connection admin, String user, String password, String schema)
    throws SQLException {
    StoreDialect.identifier("tdp.values.user", user);
    StoreDialect.identifier("tdp.values.schema", schema);
    // An Oracle schema is an account, so the two names must be the same, for example TDP_VALUES
    // for both.
    if (!user.equals(schema)) {
      throw new IllegalArgumentException(
        "On Oracle the values schema is the values account: set tdp.values.schema to " + user);
    }
    // The password is spliced in between double quotes, as it cannot be a bind parameter here, so
    // one that holds a quote or a NUL is refused.
    if (password == null || password.isEmpty() || password.indexOf('"') >= 0 || password.indexOf('\0') >= 0) {
      throw new IllegalArgumentException("The values password is empty or contains a double quote");
    }
    final boolean exists = accountExists(admin, user);
    // Read before any DDL runs, so a database with no default tablespace fails before an account
    // is created.
    final String tablespace = defaultTablespace(admin);
    try (Statement statement = admin.createStatement()) {
      // An existing account gets its password reset and is unlocked.
      if (!exists) {
        // The user name is unquoted, so Oracle folds it to upper case. This matches the
        // upper-cased name that accountExists looks for.
        statement.execute("create user " + user + " identified by \"" + password + "\"");
      } else {
        statement.execute("alter user " + user + " identified by \"" + password + "\" account unlock");
      }
      // Issued on both paths, so a rerun leaves the same privileges and quota in place.
      statement.execute("grant create session, create table to " + user);
      statement.execute("alter user " + user + " quota unlimited on " + tablespace);
    }
  }

  private boolean accountExists(Connection connection, String name) throws SQLException {
    try (PreparedStatement query =
      connection.prepareStatement("select count(*) from all_users where username = ?")) {
      query.setString(1, dictionaryName(name));
      try (ResultSet row = query.executeQuery()) {
        // count(*) always returns one row; the account exists when that count is above zero.
        return row.next() && row.getLong(1) > 0;
      }
    }
  }

  private static String defaultTablespace(Connection connection) throws SQLException {
    try (Statement statement = connection.createStatement();
      ResultSet row =
        statement.executeQuery(
          "select property_value from database_properties where property_name ="
            + " 'DEFAULT_PERMANENT_TABLESPACE'")) {
      if (!row.next()) {
        throw new IllegalStateException("The database has no default tablespace");
      }
      final String name = row.getString(1);
      // Read back from the database and then spliced into an `alter user`, which cannot take a
      // bind parameter: hold it to the shape of a tablespace name rather than trusting it.
      if (!name.matches("[A-Za-z][A-Za-z0-9_$#]{0,127}")) {
        throw new IllegalStateException("Unexpected tablespace name");
      }
      return name;
    }
  }
}
