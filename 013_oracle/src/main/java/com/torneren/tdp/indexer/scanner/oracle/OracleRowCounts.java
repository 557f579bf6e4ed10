/*
 * Gathers row counts and sizes for Oracle tables from catalog queries and, on request, a count(*)
 * over a table. Estimates come from optimizer statistics through one shared row mapper. Sizes and
 * sequence values come from schema-wide queries that are filtered to the requested names. Access
 * errors that the code catches become DENIED results; other scanner errors propagate.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Optimizer row estimates, exact row counts, table sizes and sequence values.
final class OracleRowCounts {
    private OracleRowCounts() {
    }

    static RowCount estimate(ScanSession session, TableRef table) {
        List<RowCount> result = new ArrayList<>();
        Sql.query(
                session,
                "estimate",
                OracleScanner.sql("estimate.sql"),
                List.of(table.schema(), table.name()),
                row -> result.add(estimate(row)));
        // When no row comes back for the table, the result is an UNKNOWN optimizer estimate with
        // null counts; otherwise only the first row is used.
        if (result.isEmpty()) {
            return new RowCount(null, RowCount.Method.OPTIMIZER, RowCount.Status.UNKNOWN, Instant.now(), null, null, false);
        }
        return result.getFirst();
    }

    static Map<String, RowCount> estimates(ScanSession session, String schema, Collection<String> tables) {
        // Rows are read for the whole schema and kept only for requested names. A requested table
        // with no row is absent from the map, and map order follows the query's row order.
        Set<String> wanted = new HashSet<>(tables);
        Map<String, RowCount> result = new LinkedHashMap<>();
        Sql.query(
                session,
                "estimates",
                OracleScanner.sql("estimates.sql"),
                List.of(schema),
                row -> {
                    String table = row.getString("table_name");
                    if (wanted.contains(table)) {
                        result.put(table, estimate(row));
                    }
                });
        return result;
    }

    private static RowCount estimate(ResultSet row) throws SQLException {
        // A null num_rows gives UNKNOWN status rather than zero. stale_stats maps YES to true, any
        // other value to false and null to null, and row_security counts only when it is exactly
        // Y.
        Long rows = Sql.longValue(row, "num_rows");
        Timestamp analyzed = row.getTimestamp("last_analyzed");
        String stale = row.getString("stale_stats");
        return new RowCount(
                rows,
                RowCount.Method.OPTIMIZER,
                rows == null ? RowCount.Status.UNKNOWN : RowCount.Status.DONE,
                Instant.now(),
                analyzed == null ? null : analyzed.toInstant(),
                stale == null ? null : stale.equals("YES"),
                "Y".equals(row.getString("row_security")));
    }

    static Map<String, TableSize> sizes(ScanSession session, String schema, Collection<String> tables) {
        Set<String> wanted = new HashSet<>(tables);
        Map<String, TableSize> result = new LinkedHashMap<>();
        try {
            // The schema is bound for both query parameters.
            Sql.query(
                    session,
                    "sizes",
                    OracleScanner.sql("sizes.sql"),
                    List.of(schema, schema),
                    row -> {
                        String table = row.getString("table_name");
                        if (!wanted.contains(table)) {
                            return;
                        }
                        // The checks run in this order, so a partitioned table is reported as
                        // PARTITIONED even if it is also index-organized or external. Only the
                        // remaining tables get table, index and LOB byte counts.
                        if ("YES".equals(row.getString("partitioned"))) {
                            result.put(table, TableSize.unsupported("PARTITIONED"));
                        } else if (row.getString("iot_type") != null) {
                            result.put(table, TableSize.unsupported("INDEX_ORGANIZED"));
                        } else if ("Y".equals(row.getString("external"))) {
                            result.put(table, TableSize.unsupported("EXTERNAL"));
                        } else {
                            result.put(table, TableSize.done(
                                    row.getLong("table_bytes"),
                                    row.getLong("index_bytes"),
                                    row.getLong("lob_bytes")));
                        }
                    });
        } catch (ScannerException e) {
            int code = e.getCause() instanceof SQLException sql ? sql.getErrorCode() : 0;
            // ORA-00942 / ORA-01031: no access to the size views
            if (code != 942 && code != 1031) {
                throw e;
            }
            // Partial results are dropped, and every requested table, including ones the query
            // never returned, is marked denied. An error without an SQLException cause has code 0
            // and is rethrown.
            result.clear();
            for (String table : tables) {
                result.put(table, TableSize.denied());
            }
        }
        return result;
    }

    static Map<String, SequenceValue> sequenceValues(
            ScanSession session, String schema, Collection<String> sequences) {
        Set<String> wanted = new HashSet<>(sequences);
        Map<String, SequenceValue> result = new LinkedHashMap<>();
        // An empty request skips the catalog query.
        if (wanted.isEmpty()) {
            return result;
        }
        Sql.query(session, "sequence values", OracleScanner.sql("sequence-values.sql"),
                List.of(schema), row -> {
                    String name = row.getString("sequence_name");
                    if (wanted.contains(name)) {
                        // toBigIntegerExact throws ArithmeticException if last_number has a
                        // fractional part.
                        result.put(name, SequenceValue.done(
                                row.getBigDecimal("last_number").toBigIntegerExact(), false));
                    }
                });
        return result;
    }

    static RowCount exact(ScanSession session, String qualifiedTable, Duration timeout) {
        // The count runs on a new session built from the same connection with the given timeout.
        ScanSession limited = new ScanSession(session.connection(), timeout, 1);
        try {
            long[] rows = new long[1];
            // qualifiedTable goes into the SQL unchanged, so callers must pass an already quoted
            // table reference. The one-element array lets the lambda store the count.
            Sql.query(limited, "count", "select count(*) from " + qualifiedTable, List.of(), row -> rows[0] = row.getLong(1));
            return new RowCount(rows[0], RowCount.Method.EXACT, RowCount.Status.DONE, Instant.now(), null, null, false);
        } catch (ScannerException e) {
            int code = e.getCause() instanceof SQLException sql ? sql.getErrorCode() : 0;
            // Codes 942 and 1031 become DENIED and 1013 becomes TIMEOUT. Any other code, including
            // 0 when the cause is not an SQLException, rethrows the original exception from inside
            // the switch.
            RowCount.Status status =
                    switch (code) {
                        case 942, 1031 -> RowCount.Status.DENIED;
                        case 1013 -> RowCount.Status.TIMEOUT;
                        default -> throw e;
                    };
            return new RowCount(null, RowCount.Method.EXACT, status, Instant.now(), null, null, false);
        }
    }
}
