/*
 * Column statistics come from pg_stats in two queries, without reading table rows. The first marks
 * each column it knows as present, then records the stats time, metrics, distinct figures and the
 * native JSON. The second attaches frequent or histogram values, but only to columns whose status
 * is DONE, so it has to run after the first. Both queries take the schema and table name as
 * parameters.
 */
package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.indexer.spi.jdbc.StatisticsQueries;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * Catalog-statistics path: column facts come from {@code pg_stats}; no table rows are read.
 */
final class PostgresColumnStatistics {

    private PostgresColumnStatistics() {
    }

    static Map<String, ColumnStatistics> read(ScanSession session, SampleRequest request) {
        StatisticsQueries.Read read = new StatisticsQueries.Read(
            session, request, "postgresql", "pg_stats");
        List<String> parameters = List.of(request.table().schema(), request.table().name());

        read.query(PostgresScanner.sql("column-statistics.sql"), parameters, row -> {
            StatisticsQueries.Read.Column c = read.column(row.getString("column_name"));
            // Rows for columns the read does not track are skipped.
            if (c == null) return;
            c.present();
            if (row.getTimestamp("stats_as_of") != null) {
                c.statsAsOf = row.getTimestamp("stats_as_of").toInstant();
            }
            c.detail.put("inherited", row.getBoolean("inherited"));
            c.detail.put("method", "COLUMN_STATISTICS");
            c.metric("NULL_FRACTION", row.getBigDecimal("null_frac"));
            c.metric("AVG_BYTE_LENGTH", row.getBigDecimal("avg_width"));
            c.metric("CORRELATION", row.getBigDecimal("correlation"));
            BigDecimal distinct = row.getBigDecimal("n_distinct");
            BigDecimal rows = row.getBigDecimal("reltuples");
            // A negative n_distinct is a ratio of rows; the count is derived from it only
            // when reltuples is non-negative.
            if (distinct != null && distinct.signum() < 0) {
                c.metric("DISTINCT_RATIO", distinct.negate());
                if (rows != null && rows.signum() >= 0) {
                    c.metric("DISTINCT_COUNT", distinct.negate()
                        .multiply(rows).setScale(0, RoundingMode.HALF_UP));
                }
            } else {
                c.metric("DISTINCT_COUNT", distinct);
            }
            String json = read.text(row, "native_json", c);
            if (json != null) c.snapshot.put("nativeJson", json);
        });

        read.query(PostgresScanner.sql("column-statistics-values.sql"), parameters, row -> {
            StatisticsQueries.Read.Column c = read.column(row.getString("column_name"));
            if (c == null || c.status != ColumnStatistics.Status.DONE) return;
            String basis = row.getString("frequency_basis");
            // Kind and frequency basis are parsed with valueOf, so an unknown name throws. Map.of
            // rejects null values, so each value row must carry a method. The inherited flag is
            // copied from the first query's detail.
            c.value(ColumnStatistics.Kind.valueOf(row.getString("kind")),
                row.getString("value_text"),
                row.getBigDecimal("frequency_value"),
                basis == null ? null
                    : ColumnStatistics.FrequencyBasis.valueOf(basis),
                // Each value row carries its own method.
                Map.of("method", row.getString("method"),
                    "population", "ALL_ROWS",
                    "inherited", c.detail.get("inherited")));
        });
        return read.result();
    }
}
