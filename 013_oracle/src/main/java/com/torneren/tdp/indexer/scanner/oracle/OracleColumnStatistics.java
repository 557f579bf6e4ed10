/*
 * Fills per-column statistics for one table in two catalog passes, both bound to schema then table
 * name. The first pass records counts, density, low and high values and a raw snapshot for each
 * analyzed column. The second pass adds histogram endpoints as TOP or BOUNDARY values. The second
 * pass relies on the histogramType detail and DONE status left by the first, so the two queries
 * must run in this order, and the shared Read object collects the result.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.indexer.spi.jdbc.StatisticsQueries;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// Reads Oracle optimizer high/low values and histogram endpoints from the column statistics catalog.
final class OracleColumnStatistics {
    private OracleColumnStatistics() {
    }

    static Map<String, ColumnStatistics> read(ScanSession session, SampleRequest request) {
        StatisticsQueries.Read result = new StatisticsQueries.Read(
                session, request, "oracle", "ALL_TAB_COL_STATISTICS");
        List<String> parameters = List.of(request.table().schema(), request.table().name());
        result.query(OracleScanner.sql("column-statistics.sql"), parameters, row -> {
            StatisticsQueries.Read.Column stats = result.column(row.getString("column_name"));
            // Columns unknown to the request, or never analyzed (null last_analyzed), get nothing
            // from this pass.
            if (stats == null || row.getTimestamp("last_analyzed") == null) {
                return;
            }
            stats.present();
            stats.statsAsOf = row.getTimestamp("last_analyzed").toInstant();
            stats.metric("DISTINCT_COUNT", row.getBigDecimal("num_distinct"));
            stats.metric("NULL_COUNT", row.getBigDecimal("num_nulls"));
            stats.metric("DENSITY", row.getBigDecimal("density"));
            stats.metric("AVG_BYTE_LENGTH", row.getBigDecimal("avg_col_len"));
            stats.metric("HISTOGRAM_BUCKETS", row.getBigDecimal("num_buckets"));
            stats.metric("STATISTICS_SAMPLE_SIZE", row.getBigDecimal("sample_size"));
            stats.detail.put("histogramType", row.getString("histogram"));
            stats.detail.put("statsStale", row.getString("stale_stats"));
            stats.detail.put("method", "COLUMN_STATISTICS");
            // The raw catalog fields are kept alongside the named metrics, including num_rows and
            // the raw low and high text.
            Map<String, Object> source = new LinkedHashMap<>();
            for (String value : List.of("num_distinct", "num_nulls", "density", "avg_col_len", "num_buckets",
                    "sample_size", "num_rows")) {
                source.put(value, row.getBigDecimal(value));
            }
            for (String value : List.of("data_type", "histogram", "global_stats", "user_stats", "low_raw", "high_raw")) {
                source.put(value, row.getString(value));
            }
            stats.snapshot("columnStatistics", source);
            stats.value(ColumnStatistics.Kind.MIN, row.getString("low_text"), null, null,
                    Map.of("method", "COLUMN_STATISTICS", "population", "SOURCE_STATISTICS"));
            stats.value(ColumnStatistics.Kind.MAX, row.getString("high_text"), null, null,
                    Map.of("method", "COLUMN_STATISTICS", "population", "SOURCE_STATISTICS"));
        });

        // This holds the last endpoint_number seen for each column, which turns cumulative
        // frequency endpoints into per-value counts.
        Map<String, BigDecimal> previous = new HashMap<>();
        result.query(OracleScanner.sql("column-histograms.sql"), parameters, row -> {
            String column = row.getString("column_name");
            StatisticsQueries.Read.Column stats = result.column(column);
            // Endpoints are added only for columns that reached DONE in the first pass and have a
            // histogram type other than NONE; a missing type counts as NONE.
            if (stats == null || stats.status != ColumnStatistics.Status.DONE) {
                return;
            }
            String type = Objects.toString(stats.detail.get("histogramType"), "NONE");
            if (type.equals("NONE")) {
                return;
            }
            Map<String, Object> endpoint = new LinkedHashMap<>();
            for (String value : List.of("endpoint_number", "endpoint_value", "endpoint_repeat_count")) {
                endpoint.put(value, row.getBigDecimal(value));
            }
            endpoint.put("endpoint_actual_value", row.getString("endpoint_actual_value"));
            endpoint.put("endpoint_raw", row.getString("endpoint_raw"));
            stats.snapshotRow("endpoints", endpoint);
            BigDecimal number = row.getBigDecimal("endpoint_number");
            // put returns this column's previous endpoint number, or null on its first endpoint.
            BigDecimal before = previous.put(column, number);
            BigDecimal count = null;
            boolean frequent = false;
            // Frequency endpoint numbers are cumulative, so each count is the step from the
            // previous row in row order: endpoints 3, 8, 10 give counts 3, 5, 2. A step of zero or
            // less is still kept as the count, but the value is marked BOUNDARY.
            if (type.equals("FREQUENCY") || type.equals("TOP-FREQUENCY")) {
                count = number.subtract(before == null ? BigDecimal.ZERO : before);
                frequent = count.signum() > 0;
            } else if (type.equals("HYBRID")) {
                count = row.getBigDecimal("endpoint_repeat_count");
                frequent = count != null && count.compareTo(BigDecimal.ONE) > 0;
            }
            stats.value(frequent ? ColumnStatistics.Kind.TOP : ColumnStatistics.Kind.BOUNDARY, row.getString("endpoint_text"),
                    count, count == null ? null : ColumnStatistics.FrequencyBasis.COUNT,
                    Map.of("method", "HISTOGRAM", "histogramType", type, "population", "HISTOGRAM_COUNTS"));
            // An endpoint with null endpoint_text is still recorded, with null text, and it also
            // sets this flag on the column.
            if (row.getString("endpoint_text") == null) {
                stats.detail.put("valueEncodingUnsupported", true);
            }
        });

        return result.result();
    }
}
