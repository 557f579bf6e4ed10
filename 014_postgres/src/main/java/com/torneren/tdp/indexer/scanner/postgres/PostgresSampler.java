/*
 * Builds and runs a bounded row sample of one table. It first queries the catalog for column
 * privileges and for whether the table has inheritance children, and marks denied columns in the
 * builder. It then generates a SELECT of truncated text or hex for each allowed column, plus a
 * byte size for each of those columns. Large tables try TABLESAMPLE SYSTEM with a repeatable seed
 * and fall back to first rows when that returns DONE with no rows; other tables read first rows
 * directly. SQL states map to sample statuses through the shared DIALECT.
 */
package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.jdbc.SampleQueries;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSampleBuilder;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;

/** PostgreSQL bounded table samples. */
final class PostgresSampler {

  /**
   * 42P01 (undefined table), 42501 (insufficient privilege) and 57014 (query canceled) each map to
   * a status. Null means the state is not recognised, which sample() turns into a rethrow.
   */
  static final SampleQueries.Dialect DIALECT = e -> switch (e.getSQLState() == null ? "" : e.getSQLState()) {
    case "42P01" -> TableSample.Status.NOT_FOUND;
    case "42501" -> TableSample.Status.DENIED;
    case "57014" -> TableSample.Status.TIMEOUT;
    default -> null;
  };

  private PostgresSampler() {}

  static TableSample sample(ScanSession session, SampleRequest request) {
    var builder = new TableSampleBuilder(request);
    // The deadline is fixed once, so the sampled query and its fallback are measured against the
    // same instant.
    var deadline = Instant.now().plus(request.timeout());
    // The method here only labels early-exit results; the query path below makes the same choice
    // again.
    var method = request.large() ? SampleMethod.TABLESAMPLE_SYSTEM : SampleMethod.FIRST_ROWS;
    boolean only;
    try {
      only = markDeniedColumns(session, builder);
    } catch (SQLException e) {
      var status = DIALECT.status(e);
      // A recognised failure of the privilege check returns a sample without rows that carries
      // that status.
      if (status != null) return TableSample.without(request, status, method, status.name());
      throw ScannerException.sql("sample-privileges", e);
    }
    // When every requested column is unsupported or denied, no table query is issued.
    if (builder.nothingSupported()) return builder.denied(method);
    // positions holds the request indexes of the selected columns, in the order sql() emits them:
    // columns 0 to 3 with column 1 denied give [0, 2, 3].
    var positions = java.util.stream.IntStream.range(0, request.columns().size())
        .filter(i -> !builder.isUnsupported(i)).toArray();
    if (request.large()) {
      var sampled = SampleQueries.single(session, builder, SampleMethod.TABLESAMPLE_SYSTEM,
          sql(builder, SampleMethod.TABLESAMPLE_SYSTEM, only), positions, deadline,
          DIALECT);
      // A non-DONE result, or one with rows, is final. Only an empty DONE block sample falls
      // through to FIRST_ROWS.
      if (sampled.status() != TableSample.Status.DONE || !sampled.rows().isEmpty()) return sampled;
    }
    return SampleQueries.single(session, builder, SampleMethod.FIRST_ROWS,
        sql(builder, SampleMethod.FIRST_ROWS, only), positions, deadline,
        DIALECT);
  }

  /** Marks columns the current role may not select; returns whether the table must be read with ONLY. */
  private static boolean markDeniedColumns(ScanSession session, TableSampleBuilder builder) throws SQLException {
    var request = builder.request();
    try (var ps = session.connection().prepareStatement("""
        select a.attname, c.relkind = 'r' and c.relhassubclass as only_table,
               not has_schema_privilege(n.oid, 'USAGE')
               or not has_column_privilege(c.oid, a.attnum, 'SELECT') as denied
        from pg_catalog.pg_class c
        join pg_catalog.pg_namespace n on n.oid = c.relnamespace
        join pg_catalog.pg_attribute a on a.attrelid = c.oid
        where n.nspname = ? and c.relname = ? and a.attnum > 0 and not a.attisdropped
        """)) {
      ps.setString(1, request.table().schema());
      ps.setString(2, request.table().name());
      // The JDBC timeout is in whole seconds, rounded up with a floor of one: 1500 ms becomes 2
      // and 200 ms becomes 1. Zero would mean no limit in JDBC.
      ps.setQueryTimeout((int) Math.max(1, Math.ceil(request.timeout().toMillis() / 1000.0)));
      var denied = new HashSet<String>();
      boolean only = false;
      try (var rs = ps.executeQuery()) {
        while (rs.next()) {
          // only_table repeats on every attribute row, so the last value read stands. It stays
          // false when no row matches.
          only = rs.getBoolean("only_table");
          // A column is denied when the role lacks USAGE on the schema or SELECT on that column.
          if (rs.getBoolean("denied")) denied.add(rs.getString(1));
        }
      }
      // Denied names are matched to request columns by exact name and marked by index.
      for (int i = 0; i < request.columns().size(); i++) if (denied.contains(request.columns().get(i).name())) builder.denied(i);
      return only;
    }
  }

  /**
   * This overload never prefixes ONLY.
   */
  static String sql(TableSampleBuilder builder, SampleMethod method) { return sql(builder, method, false); }

  private static String sql(TableSampleBuilder builder, SampleMethod method, boolean only) {
    var request = builder.request();
    var select = new ArrayList<String>();
    var sizes = new ArrayList<String>();
    for (int i = 0; i < request.columns().size(); i++) {
      if (builder.isUnsupported(i)) continue;
      var column = request.columns().get(i);
      var name = PostgresScanner.quoteName(column.name());
      var text = name + "::text";
      int chars = builder.readChars(i);
      // Sizes measure the full value rather than the truncated one. BLOB uses raw bytes and most
      // families use the UTF-8 byte length of the text form. BINARY uses pg_column_size when the
      // text contains ':', otherwise the text length divided by 8 and rounded up: 13 characters
      // give (13 + 7) / 8 = 2.
      var size = switch (column.family()) {
        case BLOB -> "octet_length(" + name + ")";
        case BINARY -> "case when strpos(" + text + ", ':') > 0 then pg_column_size("
            + name + ") else (length(" + text + ") + 7) / 8 end";
        default -> "octet_length(convert_to(" + text + ", 'UTF8'))";
      };
      sizes.add(size);
      // BLOB reads (chars + 1) / 2 bytes as uppercase hex, so 9 chars read 5 bytes and yield 10
      // hex digits. Other columns keep the first readChars characters of their text form.
      select.add(column.family() == TypeFamily.BLOB
          ? "upper(encode(substring(" + name + " from 1 for " + ((chars + 1) / 2)
              + "), 'hex'))" : "left(" + text + ", " + chars + ")");
    }
    var sql = new StringBuilder("select ")
        .append(String.join(", ", SampleQueries.withDataSize(builder, select, sizes)))
        .append(" from ").append(PostgresScanner.tableName(request.table(), only));
    if (method == SampleMethod.TABLESAMPLE_SYSTEM) {
      // The percent is printed in plain notation with six decimals, half-up, so 2.5 becomes
      // 2.500000. floorMod keeps the seed in 0..2147483646, so -1 becomes 2147483646.
      sql.append(" tablesample system (")
          .append(java.math.BigDecimal.valueOf(request.percent()).setScale(6, java.math.RoundingMode.HALF_UP).toPlainString())
          .append(") repeatable (")
          .append(Math.floorMod(request.seed(), 2147483647L)).append(')');
    } else if (method != SampleMethod.FIRST_ROWS) throw new IllegalArgumentException("Unsupported method " + method);
    // Both methods are capped by maxRows.
    return sql.append(" limit ").append(request.maxRows()).toString();
  }
}
