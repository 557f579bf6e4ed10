/*
 * Reads one table's optimizer statistics in two passes over the same StatisticsQueries.Read, which
 * keeps per-column state and builds the returned map. The first pass records metrics, a derived
 * distinct count and a snapshot of raw values for each column the read recognizes. The second pass
 * walks histogram bucket rows and records top, boundary, minimum and maximum values. It skips
 * columns whose status is not DONE, so it depends on what the first pass left behind, and the
 * passes must run in this order.
 */
package com.torneren.tdp.indexer.scanner.mariadb;

import com.torneren.tdp.indexer.spi.jdbc.StatisticsQueries;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Collects MariaDB's optimizer statistics while retaining the native JSON.
///
/// {@code mysql.column_stats} exposes no last-update timestamp, so the statistics
/// are marked as having an unknown timestamp.
final class MariaDbColumnStatistics
{
    private MariaDbColumnStatistics() {}

    static Map<String, ColumnStatistics> read(ScanSession session, SampleRequest request)
    {
        StatisticsQueries.Read read = new StatisticsQueries.Read(session, request, MariaDbScanner.ENGINE, "mysql.column_stats");
        List<String> parameters = List.of(request.table().schema(), request.table().name());
        read.query(MariaDbScanner.sql("column-statistics.sql"), parameters, row ->
        {
            StatisticsQueries.Read.Column column = read.column(row.getString("column_name"));
            // A null column means the read does not track this name, so the row is ignored.
            if (column == null)
                return;
            column.present();
            column.detail.put("histogramType", row.getString("hist_type"));
            column.detail.put("method", "COLUMN_STATISTICS");
            column.detail.put("timestampUnknown", true);
            column.metric("NULL_FRACTION", row.getBigDecimal("nulls_ratio"));
            column.metric("AVG_BYTE_LENGTH", row.getBigDecimal("avg_length"));
            column.metric("AVERAGE_FREQUENCY", row.getBigDecimal("avg_frequency"));
            // The bucket count is recorded only for JSON_HB histograms.
            if ("JSON_HB".equals(row.getString("hist_type")))
                column.metric("HISTOGRAM_BUCKETS", row.getBigDecimal("hist_size"));

            BigDecimal cardinality = row.getBigDecimal("cardinality");
            BigDecimal nullFraction = row.getBigDecimal("nulls_ratio");
            BigDecimal average = row.getBigDecimal("avg_frequency");
            // Distinct count is the number of non-null rows divided by the average rows per value,
            // rounded half-up to a whole number. For example, cardinality 1000, nulls_ratio 0.2
            // and avg_frequency 4 give 1000 × 0.8 / 4 = 200. The guard skips the metric when any
            // input is null or the divisor is not positive, which avoids a division by zero.
            if (cardinality != null && nullFraction != null && average != null && average.signum() > 0)
            {
                BigDecimal nonNull = cardinality.multiply(BigDecimal.ONE.subtract(nullFraction));
                column.metric("DISTINCT_COUNT", nonNull.divide(average, 0, RoundingMode.HALF_UP));
            }

            // A LinkedHashMap keeps the raw columns in a fixed order in the snapshot.
            Map<String, Object> preserved = new LinkedHashMap<>();
            for (String name : List.of("nulls_ratio", "avg_length", "avg_frequency", "hist_size", "cardinality"))
                preserved.put(name, row.getBigDecimal(name));
            for (String name : List.of("hist_type", "min_raw", "max_raw"))
                preserved.put(name, row.getString(name));
            column.snapshot("columnStatistics", preserved);
            String objectJson = read.text(row, "native_json", column);
            if (objectJson != null)
                column.snapshot.put("nativeJson", objectJson);
            String rawHistogram = read.text(row, "histogram_raw", column);
            if (rawHistogram != null)
                column.snapshot.put("histogramRaw", rawHistogram);
        });

        // Maps each column name to the latest bucket upper value seen. A name being present also
        // marks that the column's minimum has already been recorded.
        Map<String, String> last = new LinkedHashMap<>();
        read.query(MariaDbScanner.sql("column-statistics-values.sql"), parameters, row ->
        {
            String name = row.getString("column_name");
            StatisticsQueries.Read.Column column = read.column(name);
            if (column == null || column.status != ColumnStatistics.Status.DONE)
                return;
            String start = row.getString("start_text");
            if (start == null)
            {
                column.detail.put("valueEncodingUnsupported", true);
                return;
            }
            BigDecimal fraction = row.getBigDecimal("bucket_fraction");
            // A bucket holding a single distinct value is recorded as a TOP value with its
            // fraction as frequency. Otherwise its start is only a BOUNDARY.
            boolean singleton = row.getLong("distinct_values") == 1;
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("method", "HISTOGRAM");
            detail.put("histogramType", "JSON_HB");
            detail.put("population", "ALL_ROWS");
            detail.put("distinctInBucket", row.getLong("distinct_values"));
            detail.put("bucketFraction", fraction);
            column.value(singleton ? ColumnStatistics.Kind.TOP : ColumnStatistics.Kind.BOUNDARY,
                    start, singleton ? fraction : null,
                    singleton ? ColumnStatistics.FrequencyBasis.FRACTION : null, detail);
            // The first bucket row seen for a column supplies its MIN.
            if (!last.containsKey(name))
                column.value(ColumnStatistics.Kind.MIN, start, null, null, detail);
            String end = row.getString("end_text");
            // For a single-value bucket without an end, the start stands in as the latest upper
            // value.
            last.put(name, end == null && singleton ? start : end);
            if (end != null && !singleton)
                column.value(ColumnStatistics.Kind.BOUNDARY, end, null, null, detail);
        });
        // Each name in last was added only after read.column returned non-null, so the lookup here
        // finds a column.
        last.forEach((name, maximum) -> read.column(name).value(ColumnStatistics.Kind.MAX, maximum,
                null, null, Map.of("method", "HISTOGRAM", "population", "ALL_ROWS")));
        return read.result();
    }
}
