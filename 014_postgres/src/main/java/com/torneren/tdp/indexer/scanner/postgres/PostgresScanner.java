/*
 * Implements the Scanner entry points for PostgreSQL 13 and later. Probing, schema listing and
 * schema scans run here; row counts, sizes, sequences, samples, column statistics and key or link
 * checks are delegated to package helpers. SQL text is loaded from classpath resources under
 * /sql/postgres/, and identifier quoting and ONLY-qualified table names are shared with the
 * helpers. The probe reads the system identifier before the main probe query, so a missing
 * privilege downgrades the database identity and adds a warning instead of failing.
 */
package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import com.torneren.tdp.indexer.spi.scan.NameRules;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.spi.scan.ServerInfo;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** PostgreSQL scanner facade and stateless scan-time helpers. */
public final class PostgresScanner implements Scanner {

  static final String ENGINE = "postgresql";

  /**
   * Loads a named statement from the classpath under /sql/postgres/ for this class and its
   * helpers.
   */
  static String sql(String name) { return Sql.load(PostgresScanner.class, "/sql/postgres/" + name); }

  @Override public String engine() { return ENGINE; }

  @Override
  public boolean supports(String productName, int majorVersion) {
    // The product name matches case-insensitively, and any major version below 13 is rejected.
    return "PostgreSQL".equalsIgnoreCase(productName) && majorVersion >= 13;
  }

  @Override public ServerInfo probe(ScanSession session) {
    // The identity lookup runs first and returns null when the role is denied; that null later
    // adds a warning.
    var system = systemIdentifier(session);
    var info = new ArrayList<ServerInfo>();
    // Rows are collected into a list because the callback runs once per row; only the first row is
    // used.
    Sql.query(session, "probe", sql("probe.sql"), List.of(), row -> {
      var version = row.getInt("version_num");
      var warnings = new ArrayList<String>();
      if (!row.getBoolean("superuser") && !row.getBoolean("read_all_stats")) {
        warnings.add("Statistics of other roles' tables may be hidden (pg_read_all_stats)");
      }
      var database = row.getString("database_name");
      if (system == null) {
        warnings.add("Without the right to call pg_control_system(), the database identity is only the database OID and name");
      }
      try {
        var meta = session.connection().getMetaData();
        // version_num is split into version / 10000 and version % 10000, so 150004 gives 15 and 4.
        info.add(new ServerInfo(ENGINE, meta.getDatabaseProductName(),
            row.getString("server_version"), version / 10000, version % 10000,
            meta.getDriverName(), meta.getDriverVersion(), row.getString("connected_user"),
            database, row.getString("encoding"), NameRules.EXACT, warnings,
            Extras.of("collation", row.getString("collation")),
            DatabaseIdentity.postgresql(system, row.getString("database_oid"), database)));
      } catch (SQLException e) {
        // Metadata failures inside the callback are wrapped under the probe label.
        throw ScannerException.sql("probe", e);
      }
    });
    if (info.isEmpty()) throw new ScannerException("PROBE_EMPTY", "Probe returned no row", null);
    return info.getFirst();
  }

  /**
   * Reads the system identifier, returning null on insufficient privilege (42501) and rethrowing
   * any other failure.
   */
  private static String systemIdentifier(ScanSession session) {
    var connection = session.connection();
    java.sql.Savepoint savepoint = null;
    try {
      // Inside a transaction, a failed statement aborts that transaction in PostgreSQL. The
      // savepoint lets a denied call be rolled back without losing earlier work; autocommit needs
      // none.
      if (!connection.getAutoCommit()) savepoint = connection.setSavepoint();
      try (var statement = connection.createStatement()) {
        // Seconds are truncated, then raised to at least one, so 500 ms becomes 0 and then 1.
        statement.setQueryTimeout(
            (int) Math.max(1, session.statementTimeout().toSeconds()));
        try (var rows = statement.executeQuery(sql("identity.sql"))) {
          // No row yields null, the same result as a denied call.
          var value = rows.next() ? rows.getString("system_identifier") : null;
          if (savepoint != null) connection.releaseSavepoint(savepoint);
          return value;
        }
      }
    } catch (SQLException e) {
      if (!"42501".equals(e.getSQLState())) throw ScannerException.sql("identity", e);
      try {
        if (savepoint != null) connection.rollback(savepoint);
        return null;
      } catch (SQLException rollback) {
        throw ScannerException.sql("identity", rollback);
      }
    }
  }

  @Override public List<Schema> listSchemas(ScanSession session, ScanScope scope) {
    var schemas = new ArrayList<Schema>();
    Sql.query(session, "schemas", sql("schemas.sql"), List.of(), row -> {
      var name = row.getString("schema_name");
      // Scope filtering happens here, over every schema row the query returns.
      if (scope.includes(name)) {
        schemas.add(new Schema(name, row.getString("native_id"),
            row.getString("schema_comment"),
            Extras.of("owner", row.getString("owner"))));
      }
    });
    return schemas;
  }

  @Override public void scanSchema(ScanSession session, Schema schema, ScanScope scope, ScanListener listener) {
    // The reader gets the server major version from driver metadata and a scope narrowed to this
    // schema. onSchema is sent before the reader reports anything.
    var reader = new PostgresCatalogReader(session, majorVersion(session), scope.forSchema(schema.name()));
    listener.onSchema(schema);
    reader.read(schema.name(), listener);
  }

  private static int majorVersion(ScanSession session) {
    try { return session.connection().getMetaData().getDatabaseMajorVersion(); }
    catch (SQLException e) { throw ScannerException.sql("version", e); }
  }

  @Override public RowCount estimatedRowCount(ScanSession session, TableRef table) {
    return PostgresRowCounts.estimate(session, table);
  }

  /** Timeouts and missing privileges are reported as statuses. */
  @Override
  public RowCount exactRowCount(
      ScanSession session, TableRef table, Duration timeout) {
    return PostgresRowCounts.exact(session, table, timeout);
  }

  @Override
  public java.util.Map<String, RowCount> estimatedRowCounts(
      ScanSession session, String schema, Collection<String> tables) {
    return PostgresRowCounts.estimates(session, schema, tables);
  }

  @Override
  public java.util.Map<String, TableSize> tableSizes(
      ScanSession session, String schema, Collection<String> tables) {
    return PostgresRowCounts.sizes(session, schema, tables);
  }

  @Override
  public java.util.Map<String, SequenceValue> sequenceValues(
      ScanSession session, String schema, Collection<String> sequences) {
    return PostgresSequences.values(session, schema, sequences);
  }

  @Override
  public com.torneren.tdp.indexer.spi.profile.TableSample sample(
      ScanSession session, SampleRequest request) {
    return PostgresSampler.sample(session, request);
  }

  @Override
  public java.util.Map<String, com.torneren.tdp.indexer.spi.profile.ColumnStatistics>
      columnStatistics(ScanSession session, SampleRequest request) {
    return PostgresColumnStatistics.read(session, request);
  }

  @Override
  public com.torneren.tdp.indexer.spi.check.KeyCheckCounts checkKey(
      ScanSession session, com.torneren.tdp.indexer.spi.check.KeyCheckRequest request) {
    return com.torneren.tdp.indexer.spi.jdbc.CheckQueries.key(session, request, PostgresChecks.DIALECT);
  }

  @Override
  public com.torneren.tdp.indexer.spi.check.LinkCheckCounts checkLink(
      ScanSession session,
      com.torneren.tdp.indexer.spi.check.LinkCheckRequest request) {
    return com.torneren.tdp.indexer.spi.jdbc.CheckQueries.link(session, request, PostgresChecks.DIALECT);
  }

  /**
   * Quoting follows the postgresql engine model's name rules.
   */
  @Override public String quote(String identifier) { return quoteName(identifier); }

  static String quoteName(String identifier) {
    return EngineModels.of(ENGINE).names().quote(identifier);
  }

  /**
   * ONLY restricts a read to the named table, leaving out rows of inheritance children.
   */
  static String tableName(TableRef table, boolean only) {
    return (only ? "only " : "") + quoteName(table.schema()) + "."
        + quoteName(table.name());
  }

  /**
   * Looks up whether the relation is an ordinary table with children. A table missing from the
   * catalog, or the other relkinds, gets no ONLY prefix.
   */
  static String tableName(ScanSession session, TableRef table, Duration timeout)
      throws SQLException {
    try (var ps = session.connection().prepareStatement("""
        select c.relkind = 'r' and c.relhassubclass
        from pg_class c join pg_namespace n on n.oid = c.relnamespace
        where n.nspname = ? and c.relname = ?
        """)) {
      ps.setString(1, table.schema());
      ps.setString(2, table.name());
      // The timeout is converted to whole seconds the same way as in the sampler: rounded up, with
      // a minimum of one.
      ps.setQueryTimeout((int) Math.max(1, Math.ceil(timeout.toMillis() / 1000.0)));
      try (var rs = ps.executeQuery()) {
        return tableName(table, rs.next() && rs.getBoolean(1));
      }
    }
  }
}
