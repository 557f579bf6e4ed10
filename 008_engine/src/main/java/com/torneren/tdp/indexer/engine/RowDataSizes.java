/*
 * Turns a table row sample into an average-bytes-per-row measurement. The detail map records the
 * sample settings, the method and a digest of the profiled column versions. measurement decides
 * the status and value, and columnSource builds the digest on its own for any caller.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.profile.TableSample;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/** Builds the {@code AVG_ROW_DATA_BYTES} measurement from table row samples. */
public final class RowDataSizes {

  public static final String AVG_ROW_DATA_BYTES = "AVG_ROW_DATA_BYTES";

  private RowDataSizes() {}

  /**
   * Convert a row sample into a measurement. The average is produced only when every sampled row
   * has a byte length and no column is unsupported; otherwise the measurement is unsupported.
   */
  public static Measurement measurement(
      UUID tableId, long version, List<ProfileColumn> columns, TableSample sample) {
    var detail = new LinkedHashMap<String, Object>();
    detail.put("sampleMethod", sample.method() == null ? "NONE" : sample.method().name());
    detail.put("sampleSeed", sample.seed());
    detail.put("method", "UTF8_TEXT_RAW_BINARY");
    detail.put(
        "reasons",
        List.of(
            "FULL_BINARY_LENGTHS", "FULL_TEXT_LENGTHS_WITH_BOUNDED_ORACLE_PREFIX"));
    // Collectors.toMap throws IllegalStateException if two profile columns share an id.
    var versions =
        columns.stream().collect(Collectors.toMap(ProfileColumn::id, ProfileColumn::version));
    detail.put("source", columnSource(versions));

    // Starts from the status mapped from the sample; it is lowered to UNSUPPORTED below when rows
    // were expected but none are usable, and value stays null unless the average is computed.
    Measurement.Status status = Profiles.status(sample.status());
    BigDecimal value = null;
    if (sample.status().hasRows()) {
      if (sample.rows().isEmpty()) {
        status = Measurement.Status.UNSUPPORTED;
        detail.put("reason", "NO_SAMPLED_ROWS");
      } else if (!sample.unsupported().isEmpty()
          || sample.rows().stream().anyMatch(row -> row.dataBytes() == null)) {
        status = Measurement.Status.UNSUPPORTED;
        detail.put("reason", "ROW_SIZE_UNAVAILABLE");
      } else {
        BigDecimal total =
            sample.rows().stream()
                .map(row -> row.dataBytes())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Mean of the row byte lengths, e.g. 120, 80 and 100 give 300 / 3 = 100; DECIMAL128 rounds
        // a non-terminating quotient such as 100 / 3 instead of throwing.
        value = total.divide(BigDecimal.valueOf(sample.rows().size()), MathContext.DECIMAL128);
      }
    } else if (sample.reason() != null) {
      detail.put("reason", sample.reason());
    }
    // The sampled row count is reported even when the measurement is unsupported.
    return new Measurement(
        tableId,
        version,
        AVG_ROW_DATA_BYTES,
        Measurement.Method.SAMPLE,
        status,
        value,
        (long) sample.rows().size(),
        "BYTES",
        sample.measuredAt(),
        null,
        detail);
  }

  /** Stable digest of the sampled column identities and versions used to produce a measurement. */
  public static String columnSource(Map<UUID, Long> versions) {
    // Sorting by the UUID text makes the digest independent of map order; entries read like
    // {"id":version,...}.
    String canonical =
        versions.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
            .map(entry -> "\"" + entry.getKey() + "\":" + entry.getValue())
            .collect(Collectors.joining(",", "{", "}"));
    return "columns-sha256:" + Hashes.sha256(canonical);
  }
}
