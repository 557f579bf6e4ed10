/*
 * Scans MySQL 8 and later servers on top of the shared InnoDB scanner, loading its queries from
 * SQL resources under /sql/mysql/. probe turns one row of server version, character set, settings
 * and global privileges into a ServerInfo with privilege warnings. listSchemas keeps the schemas
 * the scan scope includes. Each schema is read by a new MySqlCatalogReader, and column statistics
 * come from MySqlColumnStatistics.
 */
package com.torneren.tdp.indexer.scanner.mysql;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.indexer.scanner.innodb.InnoDbCatalogReader;
import com.torneren.tdp.indexer.scanner.innodb.InnoDbScanner;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.spi.scan.ServerInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** MySQL 8+ scanner. */
public final class MySqlScanner extends InnoDbScanner {
  static final String ENGINE = "mysql";

  /**
   * Every query is loaded from the classpath by name, so any name passed here must exist under
   * /sql/mysql/.
   */
  static String sql(String name) {
    return Sql.load(MySqlScanner.class, "/sql/mysql/" + name);
  }

  public MySqlScanner() {
    super(ENGINE, MySqlScanner::sql);
  }

  @Override
  public boolean supports(String product, int major) {
    // The product name is compared ignoring case, and only major version 8 or higher is accepted,
    // so a 5.7 server is rejected.
    return "MySQL".equalsIgnoreCase(product) && major >= 8;
  }

  @Override
  public ServerInfo probe(ScanSession session) {
    // The probe's rows are collected here so that only the first becomes the result, and an empty
    // result throws PROBE_EMPTY.
    var rows = new ArrayList<ServerInfo>();
    Sql.query(
        session,
        "probe",
        sql("probe.sql"),
        // The global privileges warnings() looks for, in the order of probe.sql's placeholders.
        List.of("SELECT", "SHOW VIEW", "TRIGGER"),
        row -> {
          var grants = row.getString("global_privileges");
          try {
            var meta = session.connection().getMetaData();
            rows.add(
                new ServerInfo(
                    ENGINE,
                    meta.getDatabaseProductName(),
                    row.getString("server_version"),
                    meta.getDatabaseMajorVersion(),
                    meta.getDatabaseMinorVersion(),
                    meta.getDriverName(),
                    meta.getDriverVersion(),
                    row.getString("connected_user"),
                    null,
                    row.getString("charset"),
                    tableNameRules(row.getInt("lower_case_table_names")),
                    warnings(grants),
                    Extras.of(
                        "collation",
                        row.getString("collation"),
                        "lower_case_table_names",
                        row.getString("lower_case_table_names"),
                        "sql_mode",
                        row.getString("sql_mode"),
                        "information_schema_stats_expiry",
                        row.getString("stats_expiry"),
                        "version_comment",
                        row.getString("version_comment")),
                    DatabaseIdentity.mysql(row.getString("server_uuid"))));
          } catch (SQLException e) {
            // An SQLException from the connection metadata is rethrown, wrapped as a scanner
            // exception tagged probe.
            throw ScannerException.sql("probe", e);
          }
        });
    if (rows.isEmpty()) throw new ScannerException("PROBE_EMPTY", "Probe returned no row", null);
    return rows.getFirst();
  }

  /**
   * Adds one warning for each of SELECT, SHOW VIEW and TRIGGER that is missing from the
   * comma-separated grant list. Names are matched exactly, with no trimming or case folding. For
   * example, SELECT,TRIGGER yields only the SHOW VIEW warning, and a null list yields all three.
   */
  static List<String> warnings(String grants) {
    var granted = grants == null ? Set.<String>of() : Set.copyOf(Arrays.asList(grants.split(",")));
    var warnings = new ArrayList<String>();
    if (!granted.contains("SELECT"))
      warnings.add("Without a global SELECT privilege, objects without grants are not visible");
    if (!granted.contains("SHOW VIEW"))
      warnings.add(
          "Without a global SHOW VIEW privilege, view definitions can be empty");
    if (!granted.contains("TRIGGER"))
      warnings.add(
          "Without a global TRIGGER privilege, tables with triggers can show none");
    return warnings;
  }

  @Override
  public List<Schema> listSchemas(ScanSession session, ScanScope scope) {
    var schemas = new ArrayList<Schema>();
    Sql.query(
        session,
        "schemas",
        sql("schemas.sql"),
        List.of(),
        row -> {
          var name = row.getString("schema_name");
          // Scope filtering happens here row by row, so the query still returns the schemas that
          // get excluded.
          if (scope.includes(name))
            schemas.add(
                new Schema(
                    name,
                    null,
                    null,
                    Extras.of(
                        "charset",
                        row.getString("charset"),
                        "collation",
                        row.getString("collation"),
                        "encryption",
                        row.getString("encryption"),
                        "options",
                        InnoDbCatalogReader.blankToNull(row.getString("options")))));
        });
    return schemas;
  }

  @Override
  protected void readSchema(
      ScanSession session, Schema schema, ScanScope scope, ScanListener listener) {
    // Each schema gets a new catalog reader built with this call's session and scope.
    new MySqlCatalogReader(session, scope).read(schema.name(), listener);
  }

  @Override
  public Map<String, ColumnStatistics> columnStatistics(
      ScanSession session, SampleRequest request) {
    return MySqlColumnStatistics.read(session, request);
  }
}
