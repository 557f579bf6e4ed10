package com.torneren.tdp.indexer.engine;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * One measured number of a catalog object at a given object version.
 *
 * @param denominator rows or keys tested; for a sample, the inspected rows
 */
public record Measurement(
    UUID objectId,
    long objectVersion,
    String metric,
    Method method,
    Status status,
    BigDecimal value,
    Long denominator,
    String unit,
    Instant measuredAt,
    Instant statsAsOf,
    Map<String, Object> detail) {

  /** How the number was obtained. */
  public enum Method {
    CATALOG_ESTIMATE,
    EXACT,
    SAMPLE
  }

  /** Whether the measurement worked. */
  public enum Status {
    DONE,
    PARTIAL,
    STALE,
    TIMEOUT,
    DENIED,
    UNSUPPORTED;

    /** Only DONE and PARTIAL carry a value. */
    public boolean hasValue() {
      return this == DONE || this == PARTIAL;
    }
  }

  /** The detail is copied in insertion order and made read-only; null becomes empty. */
  public Measurement {
    Objects.requireNonNull(objectId, "objectId");
    Objects.requireNonNull(metric, "metric");
    Objects.requireNonNull(method, "method");
    Objects.requireNonNull(status, "status");
    detail = Collections.unmodifiableMap(new LinkedHashMap<>(detail == null ? Map.of() : detail));
  }

  /** The same measurement marked STALE, without a value, for an object that changed meanwhile. */
  public Measurement stale() {
    return new Measurement(objectId, objectVersion, metric, method, Status.STALE, null,
        denominator, unit, measuredAt, statsAsOf, detail);
  }
}
