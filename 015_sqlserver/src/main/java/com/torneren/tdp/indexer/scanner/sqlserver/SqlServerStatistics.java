/*
 * Turns SQL Server histogram steps into per-column statistics for one table. Each result row is
 * one histogram step; it is stored as a snapshot row, and its equal-row count also feeds either a
 * NULL_FRACTION metric, for a null boundary, or BOUNDARY and TOP values, for a non-null one. Rows
 * whose column read.column does not return are skipped, and the collected result is returned once
 * all rows are read.
 */
package com.torneren.tdp.indexer.scanner.sqlserver;

import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.jdbc.StatisticsQueries;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.util.Map;

/** Reads SQL Server statistics histograms into column statistics. */
final class SqlServerStatistics {
    /**
     * The script is loaded once, when the class is initialized.
     */
    private static final String SQL = Sql.load(
            SqlServerStatistics.class, "/sql/sqlserver/column-statistics.sql");

    private SqlServerStatistics() { }

    static Map<String, ColumnStatistics> read(ScanSession session, SampleRequest request) {
        var read = new StatisticsQueries.Read(session, request, "sqlserver", "sys.stats");
        read.query(SQL, java.util.List.of(request.table().schema(), request.table().name()), row -> {
            var column = read.column(row.getString("column_name"));
            if (column == null) return;
            column.present();
            // Timestamp and population are written again for every step of a column, so the last
            // step read for that column decides them.
            column.statsAsOf = row.getTimestamp("last_updated").toInstant();
            var filtered = row.getBoolean("filtered");
            column.detail.put("method", "HISTOGRAM");
            column.detail.put("population", filtered ? "FILTERED_ROWS" : "ALL_ROWS");
            // Despite its name, boundary holds the step's equal-row count, while value holds the
            // boundary text.
            var boundary = java.math.BigDecimal.valueOf(row.getDouble("equal_rows"));
            var value = read.text(row, "boundary", column);
            var step = new java.util.LinkedHashMap<String, Object>();
            step.put("step", row.getInt("step_number"));
            step.put("boundary", value);
            step.put("equalRows", boundary);
            step.put("rangeRows", row.getDouble("range_rows"));
            step.put("distinctRangeRows", row.getLong("distinct_range_rows"));
            step.put("averageRangeRows", row.getDouble("average_range_rows"));
            column.snapshotRow("histogram", step);

            var total = row.getLong("row_count");
            // The null fraction is the null step's equal rows over the table's row count, capped
            // at 1; e.g. 250 of 1000 gives 0.25. It is skipped for filtered statistics, a zero or
            // negative total, or a column whose status is not DONE.
            if (value == null && !filtered && total > 0L
                    && column.status == ColumnStatistics.Status.DONE) {
                column.metric("NULL_FRACTION", boundary
                        .divide(java.math.BigDecimal.valueOf(total), java.math.MathContext.DECIMAL64)
                        .min(java.math.BigDecimal.ONE));
            }
            // Every non-null step becomes a BOUNDARY value, but only steps with a positive
            // equal-row count also become TOP values.
            if (value != null) {
                var basis = ColumnStatistics.FrequencyBasis.COUNT;
                var metadata = java.util.Map.<String, Object>of(
                        "method", "HISTOGRAM", "population", column.detail.get("population"));
                column.value(ColumnStatistics.Kind.BOUNDARY, value, boundary, basis, metadata);
                if (boundary.signum() > 0) {
                    column.value(ColumnStatistics.Kind.TOP, value, boundary, basis, metadata);
                }
            }
        });
        return read.result();
    }
}
