package com.torneren.tdp.indexer.store;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

/** The catalog database's differences, decided from its JDBC product name. */
public sealed interface StoreDialect permits PostgresStoreDialect, OracleStoreDialect {

  /** Matches a PostgreSQL or Oracle product name to its dialect. */
  static StoreDialect ofProduct(String product) {
    // A null product becomes "" and so ends in the exception below, whose message then names null.
    var name = product == null ? "" : product.toLowerCase(Locale.ROOT);
    // Matched by substring, so longer product names still match. PostgreSQL is tested first.
    if (name.contains("postgres")) {
      return PostgresStoreDialect.INSTANCE;
    }
    if (name.contains("oracle")) {
      return OracleStoreDialect.INSTANCE;
    }
    throw new IllegalStateException(
        "The indexer catalog runs on PostgreSQL and Oracle only, not on " + product);
  }

  /** Reads the product name off a connection. */
  static StoreDialect of(Connection connection) throws SQLException {
    return ofProduct(connection.getMetaData().getDatabaseProductName());
  }

  /** Reads the product name off a connection of the pool. */
  static StoreDialect of(DataSource dataSource) {
    try (var connection = dataSource.getConnection()) {
      return of(connection);
    } catch (SQLException e) {
      throw new IllegalStateException("Cannot read the database product of the catalog", e);
    }
  }

  /** Dialect by JDBC URL, without connecting; null when unknown. */
  static StoreDialect ofUrl(String url) {
    // Returns null instead of throwing, so callers can fall back to connecting.
    if (url == null) {
      return null;
    }
    if (url.startsWith("jdbc:postgresql:")) {
      return PostgresStoreDialect.INSTANCE;
    }
    if (url.startsWith("jdbc:oracle:")) {
      return OracleStoreDialect.INSTANCE;
    }
    return null;
  }

  /** The name of the database engine. */
  String engine();

  /** The UUID as this database binds it. */
  Object uuid(UUID id);

  default List<Object> uuids(Collection<UUID> ids) {
    // Keeps the input order. The returned list is unmodifiable.
    return ids.stream().map(this::uuid).toList();
  }

  /** Reads a UUID column. */
  UUID uuid(ResultSet resultSet, String column) throws SQLException;

  /** The clause that starts a recursive common table expression. */
  String withRecursive();

  /** Wraps {@code expression} so it sorts by its bytes. */
  String binarySort(String expression);

  /** The from clause of a one-row select. */
  String fromDual();

  /** A schema name in the spelling of the database dictionary. */
  String dictionaryName(String schema);

  /** Engine-specific pool settings. */
  void configurePool(HikariDataSource pool, String schema);

  /** Prepares a schema for Liquibase. */
  void prepareSchema(Connection connection, String schema) throws SQLException;

  /** The schema the connection works in, in the dictionary's spelling. */
  String currentSchema(Connection connection) throws SQLException;

  /** Sets up the values account and its schema. */
  void setUpValuesAccount(Connection connection, String user, String password, String schema)
      throws SQLException;

  /** A UUID from its 16 bytes, most significant first. */
  static UUID uuid(byte[] bytes) {
    // Null passes through, matching a NULL column.
    if (bytes == null) {
      return null;
    }
    if (bytes.length != 16) {
      throw new IllegalStateException("A UUID needs 16 bytes, not " + bytes.length);
    }
    // ByteBuffer is big-endian, so bytes 0 to 7 are the most significant bits. This is the exact
    // inverse of bytes(UUID).
    var buffer = ByteBuffer.wrap(bytes);
    return new UUID(buffer.getLong(), buffer.getLong());
  }

  static byte[] bytes(UUID id) {
    if (id == null) {
      return null;
    }
    return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
        .putLong(id.getLeastSignificantBits()).array();
  }

  /** A configured lower case schema name of at most 63 characters. */
  static String identifier(String setting, String name) {
    // A lower case letter or underscore, then up to 62 more lower case letters, digits or
    // underscores: 63 characters at most. "tdp_values" passes, while "Tdp" and "1tdp" fail.
    if (name == null || !name.matches("[a-z_][a-z0-9_]{0,62}")) {
      throw new IllegalArgumentException(
          setting + " must be a lower case name of at most 63 characters");
    }
    return name;
  }
}
