/*
 * Turns MySQL's column histograms into per-column statistics through two queries that share one
 * StatisticsQueries.Read. The first registers each histogram column with its type, null fraction,
 * sampling rate, bucket count, timestamp and raw JSON. The second walks the histogram values and
 * records frequencies, bucket boundaries, and a minimum and maximum per column, and the read's
 * result gathers what both passes stored.
 */
package com.torneren.tdp.indexer.scanner.mysql;

import com.torneren.tdp.indexer.spi.jdbc.StatisticsQueries;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Reads MySQL 8's histogram statistics for the columns of a table. */
final class MySqlColumnStatistics {
  private MySqlColumnStatistics() {}

  static Map<String, ColumnStatistics> read(ScanSession session, SampleRequest request) {
    var read =
        new StatisticsQueries.Read(
            session, request, "mysql", "INFORMATION_SCHEMA.COLUMN_STATISTICS");
    var parameters = List.of(request.table().schema(), request.table().name());
    read.query(
        MySqlScanner.sql("column-statistics.sql"),
        parameters,
        row -> {
          var column = read.column(row.getString("column_name"));
          if (column == null) return;
          column.present();
          column.detail.put("histogramType", row.getString("histogram_type"));
          column.detail.put("method", "HISTOGRAM");
          column.metric("NULL_FRACTION", row.getBigDecimal("null_fraction"));
          column.metric("STATISTICS_SAMPLING_RATE", row.getBigDecimal("sampling_rate"));
          column.metric("HISTOGRAM_BUCKETS", row.getBigDecimal("bucket_count"));
          var date = row.getString("stats_as_of");
          if (date != null)
            try {
              // The timestamp text has a space between date and time, which is swapped for T so
              // ISO parsing accepts it, and the value is read as UTC; text that still fails to
              // parse only sets timestampUnknown.
              column.statsAsOf = LocalDateTime.parse(date.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
            } catch (DateTimeParseException ignored) {
              column.detail.put("timestampUnknown", true);
            }
          var json = read.text(row, "native_json", column);
          if (json != null) column.snapshot.put("nativeJson", json);
        });

    // Per column, this holds the cumulative fraction of the last recorded row, so each row can
    // work out its own share from the running total.
    var previousFraction = new HashMap<String, BigDecimal>();
    // Per column, this holds the upper value of the last decoded row. A missing key marks the
    // column's first row, and insertion order sets the order in which maxima are added.
    var lastUpper = new LinkedHashMap<String, String>();
    read.query(
        MySqlScanner.sql("column-statistics-values.sql"),
        parameters,
        row -> {
          var name = row.getString("column_name");
          var column = read.column(name);
          // Values go only to columns the read knows and whose status is DONE.
          if (column == null || column.status != ColumnStatistics.Status.DONE) return;
          // Singleton rows carry one value and its cumulative fraction in value_b. Other rows
          // carry a bucket's lower and upper value, its cumulative fraction in value_c and its
          // distinct count in value_d.
          boolean singleton = row.getString("histogram_type").equals("singleton");
          var lower =
              decode(row.getString("value_a"), row.getString("character_set_name"));
          var upper =
              singleton
                  ? lower
                  : decode(row.getString("value_b"), row.getString("character_set_name"));
          if (lower == null || upper == null) {
            // Values that cannot be decoded are flagged instead of being stored.
            column.detail.put("valueEncodingUnsupported", true);
            return;
          }
          var cumulative = new BigDecimal(row.getString(singleton ? "value_b" : "value_c"));
          var previous = previousFraction.getOrDefault(name, BigDecimal.ZERO);
          previousFraction.put(name, cumulative);
          var metadata = new LinkedHashMap<String, Object>();
          metadata.put("method", "HISTOGRAM");
          metadata.put("histogramType", row.getString("histogram_type"));
          metadata.put("population", "ALL_ROWS");
          metadata.put("cumulativeFraction", cumulative);
          // A singleton's own frequency is the step in the running total: cumulative 0.2 then 0.5
          // gives 0.2 for the first value and 0.3 for the second.
          if (singleton) {
            column.value(
                ColumnStatistics.Kind.TOP,
                lower,
                cumulative.subtract(previous),
                ColumnStatistics.FrequencyBasis.FRACTION,
                metadata);
          } else {
            // A bucket becomes two boundary points. With a previous total of 0.1 and this
            // cumulative 0.4, the lower value is recorded at 0.1 and the upper at 0.4, and both
            // points share this metadata map.
            metadata.put("distinctInBucket", new BigDecimal(row.getString("value_d")));
            column.value(
                ColumnStatistics.Kind.BOUNDARY,
                lower,
                previous,
                ColumnStatistics.FrequencyBasis.CUMULATIVE_FRACTION,
                metadata);
            column.value(
                ColumnStatistics.Kind.BOUNDARY,
                upper,
                cumulative,
                ColumnStatistics.FrequencyBasis.CUMULATIVE_FRACTION,
                metadata);
          }
          // A column's first decoded row supplies its MIN and its last supplies its MAX, so both
          // depend on the order in which the values query returns rows.
          if (!lastUpper.containsKey(name))
            column.value(ColumnStatistics.Kind.MIN, lower, null, null, metadata);
          lastUpper.put(name, upper);
        });
    // After both queries, each column that had a decoded row gets its last upper value as MAX.
    lastUpper.forEach(
        (name, value) ->
            read.column(name)
                .value(
                    ColumnStatistics.Kind.MAX,
                    value,
                    null,
                    null,
                    Map.of(
                        "method",
                        "HISTOGRAM",
                        "population",
                        "ALL_ROWS")));
    return read.result();
  }

  /**
   * Values without the base64:type prefix come back unchanged. Others have the Base64 payload
   * after the next colon decoded in the Java charset matched to the MySQL character set. The
   * method returns null for a missing colon, a null or unmapped character set, invalid Base64, or
   * bytes that REPORT turns into a coding exception.
   */
  static String decode(String value, String characterSet) {
    if (value == null || !value.startsWith("base64:type")) return value;
    var separator = value.indexOf(':', "base64:type".length());
    if (separator < 0) return null;
    try {
      var charset =
          switch (Objects.toString(characterSet, "").toLowerCase(Locale.ROOT)) {
            case "utf8", "utf8mb3", "utf8mb4" -> "UTF-8";
            case "latin1" -> "windows-1252";
            case "ascii" -> "US-ASCII";
            case "ucs2", "utf16" -> "UTF-16BE";
            case "utf16le" -> "UTF-16LE";
            case "utf32" -> "UTF-32BE";
            default -> null;
          };
      if (charset == null) return null;
      return Charset.forName(charset)
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(Base64.getDecoder().decode(value.substring(separator + 1))))
          .toString();
    } catch (IllegalArgumentException ignored) {
      return null;
    } catch (CharacterCodingException ignored) {
      return null;
    }
  }
}
