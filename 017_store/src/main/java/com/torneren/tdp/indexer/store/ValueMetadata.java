/*
 * Moves a value snapshot's measurement evidence between three forms: a loose map, 16 statement
 * parameters and 16 result-set columns. from reads the map, and external separately keeps the raw
 * keys that have no column of their own. bind writes the fields in COLUMNS order and read rebuilds
 * them from those columns. payload merges the fields back into a map over the external entries.
 * COLUMNS, bind, read and payload must keep the same 16 fields in the same order.
 */
package com.torneren.tdp.indexer.store;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Measurement evidence stored with a value snapshot. The keys in {@code EXTERNAL} are kept apart
 * from these columns.
 */
record ValueMetadata(
    String method,
    String selector,
    String ordering,
    String population,
    String histogramType,
    Boolean inherited,
    BigDecimal cumulativeFraction,
    BigDecimal distinctInBucket,
    BigDecimal bucketFraction,
    Integer formatVersion,
    Boolean complete,
    String status,
    String engine,
    String source,
    String reason,
    Instant measuredAt) {

  /**
   * SQL built from this list must put its placeholders in this order, starting at the index later
   * passed to bind.
   */
  static final String COLUMNS = "evidence_method, sample_selector, sample_ordering, "
      + "frequency_population, histogram_type, inherited_stats, cumulative_fraction, "
      + "distinct_in_bucket, bucket_fraction, snapshot_version, snapshot_complete, "
      + "statistics_status, source_engine, statistics_source, statistics_reason, "
      + "statistics_measured_at";
  private static final Set<String> EXTERNAL =
      Set.of("native", "nativeJson", "columnStatistics", "endpoints", "histogramRaw");

  /**
   * A missing key gives null. A present value of the wrong type fails the cast, for example a
   * non-String method or a non-Boolean inherited. measuredAt must be ISO-8601 instant text, or
   * Instant.parse throws.
   */
  static ValueMetadata from(Map<String, Object> values) {
    return new ValueMetadata(
        string(values, "method"),
        string(values, "selector"),
        string(values, "ordering"),
        string(values, "population"),
        string(values, "histogramType"),
        (Boolean) values.get("inherited"),
        decimal(values, "cumulativeFraction"),
        decimal(values, "distinctInBucket"),
        decimal(values, "bucketFraction"),
        values.get("formatVersion") instanceof Number n ? n.intValue() : null,
        (Boolean) values.get("complete"),
        string(values, "status"),
        string(values, "engine"),
        string(values, "source"),
        string(values, "reason"),
        values.get("measuredAt") instanceof String s ? Instant.parse(s) : null);
  }

  /**
   * Keeps only keys listed in EXTERNAL, in the input's iteration order. An input without them
   * gives an empty mutable map.
   */
  static Map<String, Object> external(Map<String, Object> values) {
    var result = new LinkedHashMap<String, Object>();
    values.forEach((key, value) -> {
      if (EXTERNAL.contains(key)) {
        result.put(key, value);
      }
    });
    return result;
  }

  /**
   * Fills the 16 parameters from start to start + 15; with start 3 that is 3 through 18.
   */
  void bind(PreparedStatement ps, int start) throws SQLException {
    var values = new Object[] {
        method, selector, ordering, population, histogramType, inherited,
        cumulativeFraction, distinctInBucket, bucketFraction, formatVersion,
        complete, status, engine, source, reason,
        measuredAt == null ? null : measuredAt.atOffset(ZoneOffset.UTC)
    };
    // The SQL types are used only for setNull, so each entry must match the field in the same
    // position of values.
    var types = new int[] {
        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
        Types.VARCHAR, Types.BOOLEAN, Types.DECIMAL, Types.DECIMAL, Types.DECIMAL,
        Types.INTEGER, Types.BOOLEAN, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
        Types.VARCHAR, Types.TIMESTAMP_WITH_TIMEZONE
    };
    for (var i = 0; i < values.length; i++) {
      if (values[i] == null) {
        ps.setNull(start + i, types[i]);
      } else if (values[i] instanceof Boolean b) {
        ps.setBoolean(start + i, b);
      } else {
        ps.setObject(start + i, values[i]);
      }
    }
  }

  /**
   * Reads by column name, so the select must include every column in COLUMNS.
   */
  static ValueMetadata read(ResultSet r) throws SQLException {
    return new ValueMetadata(
        r.getString("evidence_method"), r.getString("sample_selector"),
        r.getString("sample_ordering"), r.getString("frequency_population"),
        r.getString("histogram_type"), bool(r, "inherited_stats"),
        r.getBigDecimal("cumulative_fraction"), r.getBigDecimal("distinct_in_bucket"),
        r.getBigDecimal("bucket_fraction"), integer(r, "snapshot_version"),
        bool(r, "snapshot_complete"), r.getString("statistics_status"),
        r.getString("source_engine"), r.getString("statistics_source"),
        r.getString("statistics_reason"),
        r.getTimestamp("statistics_measured_at") == null ? null
            : r.getTimestamp("statistics_measured_at").toInstant());
  }

  /**
   * Starts from a copy of the external entries and adds only non-null fields. measuredAt becomes
   * ISO text, so from can parse the result again, and the returned map cannot be modified.
   */
  Map<String, Object> payload(Map<String, Object> external) {
    var result = new LinkedHashMap<>(external);
    var keys = new String[] {
        "method", "selector", "ordering", "population", "histogramType", "inherited",
        "cumulativeFraction", "distinctInBucket", "bucketFraction", "formatVersion",
        "complete", "status", "engine", "source", "reason", "measuredAt"
    };
    var fields = new Object[] {
        method, selector, ordering, population, histogramType, inherited,
        cumulativeFraction, distinctInBucket, bucketFraction, formatVersion,
        complete, status, engine, source, reason,
        measuredAt == null ? null : measuredAt.toString()
    };
    for (var i = 0; i < keys.length; i++) {
      if (fields[i] != null) {
        result.put(keys[i], fields[i]);
      }
    }
    return Collections.unmodifiableMap(result);
  }

  private static String string(Map<String, Object> values, String key) {
    return (String) values.get(key);
  }

  private static BigDecimal decimal(Map<String, Object> values, String key) {
    // Converts through toString, so a Double 0.1 becomes BigDecimal 0.1 rather than its binary
    // expansion.
    return values.get(key) instanceof Number n ? new BigDecimal(n.toString()) : null;
  }

  private static Boolean bool(ResultSet r, String key) throws SQLException {
    // getBoolean returns false for SQL NULL, so wasNull is needed to tell a stored false from a
    // missing value.
    var value = r.getBoolean(key);
    return r.wasNull() ? null : value;
  }

  private static Integer integer(ResultSet r, String key) throws SQLException {
    // getInt returns 0 for SQL NULL, so wasNull separates a stored 0 from a missing value.
    var value = r.getInt(key);
    return r.wasNull() ? null : value;
  }

  @Override
  public String toString() {
    // Keeps the measurement details out of logs.
    return "ValueMetadata[redacted]";
  }
}
