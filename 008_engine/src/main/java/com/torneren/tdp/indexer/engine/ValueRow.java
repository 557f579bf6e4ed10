/*
 * Holds one captured column value and its origin, either sampled from rows or read from catalog
 * statistics. The compact constructor rejects combinations of kind, origin, sample count, catalog
 * frequency and payload that do not fit together. It stores the payload as an unmodifiable copy.
 * `withSampling()` returns a copy whose payload records how the sample was taken.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.profile.EvidenceMethod;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** A captured column value together with its provenance. */
public record ValueRow(
        UUID columnId,
        Kind kind,
        int position,
        String text,
        boolean truncated,
        Long frequency,
        Origin origin,
        BigDecimal frequencyValue,
        String frequencyBasis,
        Instant statsAsOf,
        Map<String, Object> payload) {

    public enum Origin { SAMPLE, CATALOG_STATISTICS }

    /**
     * Shorthand for a sampled value with no catalog frequency, no statistics timestamp and an
     * empty payload.
     */
    public ValueRow(UUID columnId, Kind kind, int position, String text,
            boolean truncated, Long frequency) {
        this(columnId, kind, position, text, truncated, frequency,
                Origin.SAMPLE, null, null, null, Map.of());
    }

    /**
     * Kind of captured value. The sampled kinds and {@code SOURCE_STATISTICS}
     * may carry a null text; a {@code SOURCE_STATISTICS} row holds a
     * structured payload only.
     */
    public enum Kind {
        SAMPLE_ROW, FIRST_ROW, SAMPLE_VALUE, SAMPLE_INFO, FIRST_INFO,
        TOP, MIN, MAX, BOUNDARY, SOURCE_STATISTICS
    }

    public ValueRow {
        Objects.requireNonNull(columnId, "columnId");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(origin, "origin");
        // Copied before wrapping, so later changes to the caller's map are not seen. A null
        // payload becomes empty.
        payload = Collections.unmodifiableMap(new LinkedHashMap<>(
                payload == null ? Map.of() : payload));
        if (position < 1) {
            throw new IllegalArgumentException("position starts at 1");
        }
        // A sample count is required exactly for sampled TOP and SAMPLE_VALUE rows. A sampled MIN
        // with frequency 3 fails, and so does a sampled TOP with a null frequency.
        boolean sampleCount = origin == Origin.SAMPLE
                && (kind == Kind.TOP || kind == Kind.SAMPLE_VALUE);
        if (frequency != null != sampleCount) {
            throw new IllegalArgumentException(
                    "Only grouped sample values have a sample count");
        }
        if (frequency != null && frequency < 1) {
            throw new IllegalArgumentException("Sample counts must be positive");
        }
        // Sampled rows cannot be BOUNDARY or SOURCE_STATISTICS, carry no catalog frequency, and
        // may only use the six listed payload keys.
        if (origin == Origin.SAMPLE && (kind == Kind.BOUNDARY || kind == Kind.SOURCE_STATISTICS
                || frequencyValue != null || frequencyBasis != null
                || !Set.of("method", "selector", "ordering", "status", "reason", "measuredAt")
                        .containsAll(payload.keySet()))) {
            throw new IllegalArgumentException("Invalid sampled value");
        }
        // Catalog rows are limited to TOP, MIN, MAX, BOUNDARY and SOURCE_STATISTICS.
        if (origin == Origin.CATALOG_STATISTICS
                && Set.of(Kind.SAMPLE_ROW, Kind.FIRST_ROW, Kind.SAMPLE_VALUE,
                        Kind.SAMPLE_INFO, Kind.FIRST_INFO).contains(kind)) {
            throw new IllegalArgumentException("Catalog evidence is not a sampled row");
        }
        if (frequencyValue == null != (frequencyBasis == null)) {
            throw new IllegalArgumentException(
                    "Frequency and basis must be supplied together");
        }
        // The frequency must be non-negative with a known basis, and both fraction bases cap it at
        // 1. So 0.4 FRACTION passes and 1.5 CUMULATIVE_FRACTION fails, while 1500 COUNT passes.
        if (frequencyValue != null && (frequencyValue.signum() < 0
                || !Set.of("COUNT", "FRACTION", "CUMULATIVE_FRACTION")
                        .contains(frequencyBasis)
                || !frequencyBasis.equals("COUNT")
                        && frequencyValue.compareTo(BigDecimal.ONE) > 0)) {
            throw new IllegalArgumentException("Invalid catalog frequency");
        }
        // A snapshot needs a non-empty payload and carries no text, truncated or not.
        if (kind == Kind.SOURCE_STATISTICS
                && (payload.isEmpty() || text != null || truncated)) {
            throw new IllegalArgumentException(
                    "A statistics snapshot needs a complete structured payload");
        }
        // Null text is allowed only for the five sampled row and info kinds and for snapshots.
        // TOP, MIN, MAX and BOUNDARY always need text.
        if (text == null && !Set.of(Kind.SAMPLE_ROW, Kind.FIRST_ROW,
                Kind.SAMPLE_VALUE, Kind.SAMPLE_INFO, Kind.FIRST_INFO,
                Kind.SOURCE_STATISTICS).contains(kind)) {
            throw new IllegalArgumentException("Only a sample row can hold a null");
        }
    }

    /**
     * A null method returns this row unchanged. Otherwise the three sampling keys overwrite any
     * existing values. FIRST_ROWS is recorded as a first-rows method and anything else as random.
     * SAMPLE_ROWS and SAMPLE_BLOCK get the seeded rowid-hash ordering. The copy passes through the
     * constructor again, so every check above reapplies.
     */
    public ValueRow withSampling(SampleMethod requested) {
        if (requested == null) {
            return this;
        }
        boolean first = requested == SampleMethod.FIRST_ROWS;
        boolean oracle = requested == SampleMethod.SAMPLE_ROWS
                || requested == SampleMethod.SAMPLE_BLOCK;
        LinkedHashMap<String, Object> metadata = new LinkedHashMap<>(payload);
        metadata.putAll(Map.of(
                "method", (first ? EvidenceMethod.FIRST_ROWS : EvidenceMethod.RANDOM).name(),
                "selector", requested.name(),
                "ordering", oracle ? "SEEDED_ROWID_HASH" : "DATABASE_SELECTOR"));
        return new ValueRow(columnId, kind, position, text, truncated,
                frequency, origin, frequencyValue, frequencyBasis,
                statsAsOf, metadata);
    }

    @Override
    public String toString() {
        // Prints only column, kind and position, leaving out the value text and payload.
        return "ValueRow[" + columnId + ", " + kind + ", " + position + "]";
    }
}
