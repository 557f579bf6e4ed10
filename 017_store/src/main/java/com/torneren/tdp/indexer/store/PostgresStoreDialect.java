/*
 * Implements the store dialect for PostgreSQL through one shared instance. Ids are bound and read
 * as native uuid values, and byte-order sorting is added with a "C" collation. The pool setup and
 * prepareSchema make sure the configured schema is selected and exists. setUpValuesAccount creates
 * the values role and schema if they are missing, or updates the ones already there.
 */
package com.torneren.tdp.indexer.store;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * PostgreSQL: a native {@code uuid}, and {@code COLLATE "C"} for a byte-order sort.
 */
final class PostgresStoreDialect implements StoreDialect {
  static final PostgresStoreDialect INSTANCE = new PostgresStoreDialect();

  private PostgresStoreDialect() {}

  @Override
  public String engine() {
    return "postgresql";
  }

  @Override
  public Object uuid(UUID id) {
    // The id is bound as it is, with no conversion to bytes.
    return id;
  }

  @Override
  public UUID uuid(ResultSet row, String column) throws SQLException {
    // The driver maps a uuid column straight to UUID.
    return row.getObject(column, UUID.class);
  }

  @Override
  public String withRecursive() {
    return "with recursive";
  }

  @Override
  public String binarySort(String expression) {
    // For example, binarySort("name") gives name collate "C". Rows then compare by byte value
    // rather than by locale rules.
    return expression + " collate \"C\"";
  }

  @Override
  public String fromDual() {
    // PostgreSQL accepts a select without a from clause, so nothing is appended.
    return "";
  }

  @Override
  public String dictionaryName(String name) {
    // Names are looked up as given, with no case folding.
    return name;
  }

  @Override
  public void configurePool(HikariDataSource pool, String schema) {
    // Any schema already set on the pool is replaced.
    pool.setSchema(schema);
  }

  @Override
  public void prepareSchema(Connection connection, String schema) throws SQLException {
    // If the namespace is found, the method returns early, so create schema runs only for a
    // missing schema.
    try (PreparedStatement exists =
      connection.prepareStatement("select 1 from pg_namespace where nspname = ?")) {
      exists.setString(1, schema);
      try (ResultSet row = exists.executeQuery()) {
        if (row.next()) {
          return;
        }
      }
    }
    // The name is checked as an identifier before it is spliced in.
    try (Statement create = connection.createStatement()) {
      create.execute("create schema " + StoreDialect.identifier("schema", schema));
    }
  }

  @Override
  public String currentSchema(Connection connection) throws SQLException {
    try (Statement statement = connection.createStatement();
      ResultSet row = statement.executeQuery("select current_schema()")) {
      return row.next() ? row.getString(1) : null;
    }
  }

  @Override
  public void setUpValuesAccount(Connection admin, String user, String password, String schema)
    throws SQLException {
    StoreDialect.identifier("tdp.values.user", user);
    StoreDialect.identifier("tdp.values.schema", schema);
    if (password == null || password.isEmpty() || password.indexOf('\0') >= 0) {
      throw new IllegalArgumentException("The values password is empty or not valid");
    }
    // Role DDL takes no bind parameters, so the password goes in as a literal with its quotes
    // doubled.
    final boolean exists;
    try (PreparedStatement query = admin.prepareStatement("select 1 from pg_roles where rolname = ?")) {
      query.setString(1, user);
      try (ResultSet row = query.executeQuery()) {
        // A returned row means the role exists.
        exists = row.next();
      }
    }
    final boolean schemaExists;
    try (PreparedStatement query =
      admin.prepareStatement("select 1 from pg_namespace where nspname = ?")) {
      query.setString(1, schema);
      try (ResultSet row = query.executeQuery()) {
        schemaExists = row.next();
      }
    }
    try (Statement statement = admin.createStatement()) {
      if (!exists) {
        statement.execute("create role " + user + " login");
      }
      // This runs on every call, so an existing role always gets the new password. For example,
      // it's is written as 'it''s'.
      statement.execute(
        "alter role " + user + " with login password '" + password.replace("'", "''") + "'");
      if (!schemaExists) {
        statement.execute("create schema " + schema + " authorization " + user);
      } else {
        // An existing schema keeps its owner; the account is only allowed to use it.
        statement.execute("grant usage, create on schema " + schema + " to " + user);
      }
    }
  }
}
