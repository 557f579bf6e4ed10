/*
 * Reads PostgreSQL row counts and relation sizes: optimizer estimates for one table or a filtered
 * schema-wide batch, per-table heap, index and large-object byte sizes, and an exact COUNT(*) run
 * under its own timeout. The single and bulk estimate paths share one private row mapper, so both
 * turn a negative estimate into an UNKNOWN status. Privilege and timeout failures whose SQL state
 * the code recognises become statuses instead of exceptions; other failures propagate as
 * ScannerException.
 */
package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** PostgreSQL estimates, sizes, and bounded exact counts. */
final class PostgresRowCounts {

  private PostgresRowCounts() {}

  /** Returns the optimizer estimate, unknown when negative, with the row-security flag. */
  static RowCount estimate(ScanSession session, TableRef table) {
    // Rows are collected into a list because the callback cannot assign a local variable; only the
    // first row is returned.
    var result = new ArrayList<RowCount>();
    Sql.query(session,
        "estimate",
        PostgresScanner.sql("estimate.sql"),
        List.of(table.schema(), table.name()),
        row -> result.add(estimate(row)));
    // No row means no catalog entry matched schema and name, so this is reported as NOT_FOUND
    // rather than as an unknown count.
    if (result.isEmpty()) {
      throw new ScannerException("NOT_FOUND", "Table not found for estimate", null);
    }
    return result.getFirst();
  }

  /** Bulk estimates for requested tables only. */
  static Map<String, RowCount> estimates(ScanSession session, String schema, Collection<String> tables) {
    // The set gives a constant-time filter per row. Requested tables the query does not return are
    // simply absent, and the LinkedHashMap keeps the query's row order.
    var wanted = new HashSet<>(tables);
    var result = new LinkedHashMap<String, RowCount>();
    Sql.query(session, "estimates", PostgresScanner.sql("estimates.sql"), List.of(schema), row -> {
      var table = row.getString("table_name");
      if (wanted.contains(table)) {
        result.put(table, estimate(row));
      }
    });
    return result;
  }

  private static RowCount estimate(ResultSet row) throws SQLException {
    var estimate = row.getLong("estimate");
    var statsTime = row.getTimestamp("stats_time");
    var asOf = statsTime == null ? null : statsTime.toInstant();
    // A negative estimate means there is no usable value: -1 gives a null count with UNKNOWN
    // status, while 0 is a real DONE estimate of zero rows.
    var hasEstimate = estimate >= 0;
    return new RowCount(
        hasEstimate ? estimate : null,
        RowCount.Method.OPTIMIZER,
        hasEstimate ? RowCount.Status.DONE : RowCount.Status.UNKNOWN,
        Instant.now(),
        asOf,
        null,
        row.getBoolean("row_security"));
  }

  /** Relation sizes for requested tables; all are denied when the size query lacks privileges. */
  static Map<String, TableSize> sizes(ScanSession session, String schema, Collection<String> tables) {
    var wanted = new HashSet<>(tables);
    var result = new LinkedHashMap<String, TableSize>();
    try {
      Sql.query(session, "sizes", PostgresScanner.sql("sizes.sql"), List.of(schema), row -> {
        var table = row.getString("table_name");
        // Unrequested tables are skipped before any other column is read.
        if (!wanted.contains(table)) return;
        var relkind = row.getString("relkind");
        var tableSize = Sql.longValue(row, "table_size");
        // Partitioned (p) and foreign (f) relations get an unsupported size with a reason. Other
        // relkinds with a null table_size get no entry at all.
        if (relkind.equals("p")) {
          result.put(table, TableSize.unsupported("PARTITIONED"));
        } else if (relkind.equals("f")) {
          result.put(table, TableSize.unsupported("FOREIGN"));
        } else if (tableSize != null) {
          var lob = row.getLong("lob_bytes");
          // Large-object bytes are taken out of table_size, so table_size 1000 and lob_bytes 200
          // pass 800 as the first argument, the index bytes as read, and 200.
          result.put(table, TableSize.done(
              tableSize - lob, row.getLong("index_bytes"), lob));
        }
      });
    } catch (ScannerException e) {
      // Only a wrapped SQLException with state 42501 (insufficient privilege) is absorbed;
      // anything else is rethrown. In that case every requested table is marked denied,
      // overwriting any entries that earlier rows had already put.
      if (!(e.getCause() instanceof SQLException sql) || !"42501".equals(sql.getSQLState())) throw e;
      for (var table : tables) result.put(table, TableSize.denied());
    }
    return result;
  }

  /** Guarded COUNT(*) with a local session timeout. */
  static RowCount exact(
      ScanSession session,
      TableRef table,
      Duration timeout) {
    // The derived session shares the connection but carries the count's timeout in place of the
    // caller's statement timeout.
    var limited = new ScanSession(session.connection(), timeout, 1);
    try {
      // The one-element array lets the row callback store the count.
      long[] rows = new long[1];
      // The table name is resolved first by a catalog lookup that may prefix ONLY, so rows of
      // inheritance children are not counted for a parent.
      Sql.query(limited, "count",
          "select count(*) from " + PostgresScanner.tableName(
              limited, table, timeout),
          List.of(),
          row -> rows[0] = row.getLong(1));
      return new RowCount(
          rows[0], RowCount.Method.EXACT, RowCount.Status.DONE,
          Instant.now(), null, null, false);
    } catch (ScannerException | SQLException e) {
      // The SQLException is taken directly or from a ScannerException's cause, because both the
      // name lookup and Sql.query can fail.
      var sql = e instanceof SQLException s ? s :
          e.getCause() instanceof SQLException c ? c : null;
      var state = sql == null ? null : sql.getSQLState();
      // 57014 (query canceled) maps to TIMEOUT and 42501 to DENIED. Any other or missing state
      // rethrows, wrapping a bare SQLException into a ScannerException.
      var status = switch (state == null ? "" : state) {
        case "57014" -> RowCount.Status.TIMEOUT;
        case "42501" -> RowCount.Status.DENIED;
        default -> throw e instanceof ScannerException s ? s : ScannerException.sql("count", sql);
      };
      return new RowCount(null, RowCount.Method.EXACT, status,
          Instant.now(), null, null, false);
    }
  }
}
