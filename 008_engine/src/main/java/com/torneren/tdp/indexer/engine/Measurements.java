/*
 * Translates profiler results (row counts, table sizes and sequence next values) into catalog
 * Measurement records tied to a target's object id and version. Each public builder maps the SPI
 * status and method enums through the status and method overloads. It gathers optional facts such
 * as reasons or staleness into an ordered detail map and fills a value only when the resulting
 * status is DONE. A null SPI result is not rejected: it becomes a STALE measurement stamped with
 * the current time.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.profile.TableSize;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Thin mapping from SPI measurement vocabulary to catalog measurements. */
public final class Measurements {

  /**
   * Measurement names and their units: ROW_COUNT is measured in ROWS, the three byte sizes in
   * BYTES, and NEXT_VALUE in VALUE.
   */
  public static final String ROW_COUNT = "ROW_COUNT";
  public static final String TABLE_BYTES = "TABLE_BYTES";
  public static final String INDEX_BYTES = "INDEX_BYTES";
  public static final String LOB_BYTES = "LOB_BYTES";
  public static final String ROWS = "ROWS";
  public static final String BYTES = "BYTES";
  public static final String NEXT_VALUE = "NEXT_VALUE";
  public static final String VALUE = "VALUE";

  private Measurements() {}

  public static Measurement.Method method(RowCount.Method method) {
    return switch (method) {
      case OPTIMIZER -> Measurement.Method.CATALOG_ESTIMATE;
      case EXACT -> Measurement.Method.EXACT;
    };
  }

  /**
   * UNKNOWN has no catalog counterpart and collapses into UNSUPPORTED, so rowCount adds a reason
   * that tells the two apart.
   */
  public static Measurement.Status status(RowCount.Status status) {
    return switch (status) {
      case DONE -> Measurement.Status.DONE;
      case TIMEOUT -> Measurement.Status.TIMEOUT;
      case DENIED -> Measurement.Status.DENIED;
      case UNSUPPORTED, UNKNOWN -> Measurement.Status.UNSUPPORTED;
    };
  }

  public static Measurement.Status status(TableSize.Status status) {
    return switch (status) {
      case DONE -> Measurement.Status.DONE;
      case DENIED -> Measurement.Status.DENIED;
      case UNSUPPORTED -> Measurement.Status.UNSUPPORTED;
    };
  }

  public static Measurement.Status status(SequenceValue.Status status) {
    return switch (status) {
      case DONE -> Measurement.Status.DONE;
      case DENIED -> Measurement.Status.DENIED;
      case UNSUPPORTED -> Measurement.Status.UNSUPPORTED;
    };
  }

  /**
   * Sequence values are always recorded as CATALOG_ESTIMATE. A null value gives STALE, so the
   * DONE-only value branch never reads it; a non-null value keeps its own measuredAt.
   */
  public static Measurement nextValue(CounterTarget target, SequenceValue value) {
    final var detail = new LinkedHashMap<String, Object>();

    final Measurement.Status status;

    if (value == null) {
      status = Measurement.Status.STALE;
    } else {
      status = status(value.status());

      if (value.cached()) {
        detail.put("cached", true);
      }

      if (value.reason() != null) {
        detail.put("reason", value.reason());
      }
    }

    return new Measurement(
        target.objectId(),
        target.version(),
        NEXT_VALUE,
        Measurement.Method.CATALOG_ESTIMATE,
        status,
        status == Measurement.Status.DONE ? new BigDecimal(value.nextValue()) : null,
        null,
        VALUE,
        value == null ? Instant.now() : value.measuredAt(),
        null,
        detail);
  }

  public static Measurement estimate(MeasureTarget target, RowCount count) {
    return rowCount(target, Measurement.Method.CATALOG_ESTIMATE, count);
  }

  public static Measurement exactCount(MeasureTarget target, RowCount count) {
    return rowCount(target, Measurement.Method.EXACT, count);
  }

  private static Measurement rowCount(
      MeasureTarget target, Measurement.Method method, RowCount count) {

    // A missing count yields a STALE row count with no value and an empty detail map, timestamped
    // now.
    if (count == null) {
      return new Measurement(
          target.objectId(),
          target.version(),
          ROW_COUNT,
          method,
          Measurement.Status.STALE,
          null,
          null,
          ROWS,
          Instant.now(),
          null,
          Map.of());
    }

    // The count must come from the matching SPI method, with OPTIMIZER mapping to CATALOG_ESTIMATE
    // and EXACT to EXACT, so passing an EXACT count to estimate throws.
    if (method(count.method()) != method) {
      throw new IllegalArgumentException(
          "Expected a " + method + " count, got " + count.method());
    }

    final var detail = new LinkedHashMap<String, Object>();

    // Either source of row filtering, the target's or the count's, marks the result with
    // rowSecurity.
    if (target.rowSecurity() || count.visibleRowsOnly()) {
      detail.put("rowSecurity", true);
    }

    if (count.statsStale() != null) {
      detail.put("statsStale", count.statsStale());
    }

    // UNKNOWN is stored as UNSUPPORTED, so the reason records which case it was: an optimizer
    // count with UNKNOWN status gets NO_STATISTICS, and an exact one gets UNKNOWN.
    if (count.status() == RowCount.Status.UNKNOWN) {
      detail.put("reason", method == Measurement.Method.CATALOG_ESTIMATE ? "NO_STATISTICS" : "UNKNOWN");
    }

    return new Measurement(
        target.objectId(),
        target.version(),
        ROW_COUNT,
        method,
        status(count.status()),
        count.rows() == null ? null : java.math.BigDecimal.valueOf(count.rows().longValue()),
        null,
        ROWS,
        count.measuredAt() == null ? Instant.now() : count.measuredAt(),
        count.statsAsOf(),
        detail);
  }

  /**
   * Always returns three measurements, in the order TABLE_BYTES, INDEX_BYTES, LOB_BYTES kept by
   * the LinkedHashMap, and all three share one measuredAt.
   */
  public static List<Measurement> sizes(
      MeasureTarget target, TableSize size) {
    final var result = new ArrayList<Measurement>();

    final var measurements = new LinkedHashMap<String, Long>();
    measurements.put(TABLE_BYTES, size == null ? null : size.tableBytes());
    measurements.put(INDEX_BYTES, size == null ? null : size.indexBytes());
    measurements.put(LOB_BYTES, size == null ? null : size.lobBytes());

    final var measuredAt = size == null ? Instant.now() : size.measuredAt();

    for (Map.Entry<String, Long> measurement : measurements.entrySet()) {
      final var detail = new LinkedHashMap<String, Object>();

      final Measurement.Status status;

      // Status precedence: a null size makes all three STALE, and a non-DONE size gives all three
      // its mapped status and reason. Only for a DONE size is each byte count checked. For
      // example, DONE with tableBytes 8192, indexBytes null and lobBytes 0 yields DONE 8192, then
      // UNSUPPORTED with NOT_REPORTED, then DONE 0.
      if (size == null) {
        status = Measurement.Status.STALE;
      } else if (size.status() != TableSize.Status.DONE) {
        status = status(size.status());

        if (size.reason() != null) {
          detail.put("reason", size.reason());
        }
      } else if (measurement.getValue() == null) {
        status = Measurement.Status.UNSUPPORTED;
        detail.put("reason", "NOT_REPORTED");
      } else {
        status = Measurement.Status.DONE;
      }

      result.add(new Measurement(
          target.objectId(),
          target.version(),
          measurement.getKey(),
          Measurement.Method.CATALOG_ESTIMATE,
          status,
          status == Measurement.Status.DONE
              ? java.math.BigDecimal.valueOf(measurement.getValue())
              : null,
          null,
          BYTES,
          measuredAt,
          null,
          detail));
    }

    return result;
  }
}
