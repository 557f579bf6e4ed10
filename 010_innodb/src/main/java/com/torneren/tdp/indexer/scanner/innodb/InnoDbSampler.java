/*
 * Builds the SQL for a bounded sample of one table and hands it to SampleQueries to run. sample
 * quotes every name and reads each column cut to the builder's character budget. It then takes
 * either the first maxRows rows or, for a large table with an integer key, walks key ranges in
 * batches through SampleQueries.keyRanges. The nested Dialect adds the server-side time limit to
 * each statement, widens the driver timeout and maps SQL errors to sample statuses. InnoDbScanner
 * reuses the same dialect for exact row counts.
 */
package com.torneren.tdp.indexer.scanner.innodb;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.jdbc.SampleQueries;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSampleBuilder;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.stream.IntStream;

/// Bounded table samples of MySQL and MariaDB: the first rows, or key ranges over an integer
/// key when the table is large.
public final class InnoDbSampler {

    /**
     * One shared instance per engine; the flag only chooses the time-limit syntax and nothing
     * else.
     */
    public static final InnoDbSampler MYSQL = new InnoDbSampler(new Dialect(true));
    public static final InnoDbSampler MARIADB = new InnoDbSampler(new Dialect(false));

    /**
     * Package-visible so InnoDbScanner can bound its COUNT(*) with the same limits and error
     * mapping.
     */
    final SampleQueries.Dialect dialect;

    private InnoDbSampler(SampleQueries.Dialect dialect) {
        this.dialect = dialect;
    }

    /// The server-side limit is set in the statement; error codes map to sample statuses.
    private record Dialect(boolean mysql) implements SampleQueries.Dialect {

        @Override public String limited(String sql, Duration timeout) {
            // Clamped to at least one millisecond so a zero timeout still sets a limit. For
            // MariaDB, (millis + 999) / 1000 rounds up to whole seconds: 1500 ms becomes 2 and 1
            // ms becomes 1.
            long millis = Math.max(1, timeout.toMillis());
            // MySQL takes an optimizer hint after the first SELECT; MariaDB a statement prefix in
            // seconds.
            return mysql
                    ? sql.replaceFirst("(?i)^select", "select /*+ MAX_EXECUTION_TIME(" + millis + ") */")
                    : "set statement max_statement_time=" + Math.max(1, (millis + 999) / 1000)
                            + " for " + sql;
        }

        @Override public Duration statementTimeout(Duration timeout) {
            // The driver's timeout backs the server limit up, one second later.
            return timeout.plusSeconds(1);
        }

        /**
         * A driver timeout is TIMEOUT whatever its code; otherwise the vendor error code decides.
         * null means the error is not mapped to any status.
         */
        @Override public TableSample.Status status(SQLException e) {
            if (e instanceof SQLTimeoutException) return TableSample.Status.TIMEOUT;
            return switch (e.getErrorCode()) {
                case 1146, 1049 -> TableSample.Status.NOT_FOUND;
                case 1142, 1143, 1044 -> TableSample.Status.DENIED;
                case 1317, 1969, 3024 -> TableSample.Status.TIMEOUT;
                default -> null;
            };
        }
    }

    TableSample sample(ScanSession session, SampleRequest request) {
        var builder = new TableSampleBuilder(request);
        // The deadline is fixed once, before any query runs, and shared by every statement of this
        // sample.
        var deadline = Instant.now().plus(request.timeout());
        var table = InnoDbScanner.quoteName(request.table().schema()) + "."
                + InnoDbScanner.quoteName(request.table().name());
        var select = new ArrayList<String>();
        var sizes = new ArrayList<String>();
        for (int i = 0; i < request.columns().size(); i++) {
            var column = request.columns().get(i);
            var name = InnoDbScanner.quoteName(column.name());
            // readChars gives the character budget for column i. A binary column reads (chars + 1)
            // / 2 bytes because each byte becomes two hex digits: a budget of 9 reads 5 bytes, or
            // 10 digits.
            int chars = builder.readChars(i);
            // Binary values are read as hex, two digits a byte; all others as text.
            select.add(column.family() == TypeFamily.BLOB || column.family() == TypeFamily.BINARY
                    ? "upper(hex(substring(" + name + ", 1, " + ((chars + 1) / 2) + ")))"
                    : "left(" + name + ", " + chars + ")");
            // length() measures the whole stored value, apart from the cut value read above.
            sizes.add("length(" + name + ")");
        }
        var columns = String.join(", ", SampleQueries.withDataSize(builder, select, sizes));
        // positions lists result columns 0 to n-1 for the n requested columns, in request order.
        var positions = IntStream.range(0, request.columns().size()).toArray();
        var key = request.integerKey();
        // Key ranges need both a large table and an integer key; without either, the first rows
        // are read.
        if (request.large() && key != null) {
            var keyName = InnoDbScanner.quoteName(key.name());
            // The min/max query finds the key's bounds. Each batch query takes rows whose key is
            // at least the bound, ordered by key and limited to the batch size, with the key
            // selected last.
            return SampleQueries.keyRanges(session, builder,
                    "select min(" + keyName + "), max(" + keyName + ") from " + table,
                    batch -> "select " + columns + ", " + keyName + " from " + table
                            + " where " + keyName + " >= ? order by " + keyName + " limit " + batch,
                    positions, deadline, dialect);
        }
        // Without key ranges, a plain LIMIT reads maxRows rows in whatever order the server
        // returns them.
        return SampleQueries.single(session, builder, SampleMethod.FIRST_ROWS,
                "select " + columns + " from " + table + " limit " + request.maxRows(),
                positions, deadline, dialect);
    }
}
