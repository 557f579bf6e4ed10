package com.torneren.tdp.indexer.inference.model;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Sampled statistics of one column.
 *
 * @param columnId column id from the snapshot.
 * @param inspectedRows number of rows inspected for the statistics.
 * @param nullCount number of NULLs in the sample.
 * @param distinctCount number of distinct NOT NULL values, or null
 *                      if not computed.
 * @param minLength minimum length of the sampled values; null if not computed.
 * @param maxLength maximum length of the sampled values; null if not computed.
 * @param uniqueInSample whether the sample has no duplicate NOT NULL values;
 *                       null if not computed.
 * @param numericMin minimum numeric value in the sample; null if there is none
 *                   or it was not computed.
 * @param numericMax maximum numeric value in the sample; null if there is none
 *                   or it was not computed.
 * @param allNumeric whether all sampled values are numeric; null if not computed.
 */
public record ColumnStats(String columnId,
                          long inspectedRows,
                          long nullCount,
                          Long distinctCount,
                          Integer minLength,
                          Integer maxLength,
                          Boolean uniqueInSample,
                          BigDecimal numericMin,
                          BigDecimal numericMax,
                          Boolean allNumeric) {

    /**
     * Constructor without allNumeric, which stays null.
     *
     * @throws NullPointerException if there's no column id.
     * @throws IllegalArgumentException in case of incoherent counters.
     */
    public ColumnStats(String columnId,
                       long inspectedRows,
                       long nullCount,
                       Long distinctCount,
                       Integer minLength,
                       Integer maxLength,
                       Boolean uniqueInSample,
                       BigDecimal numericMin,
                       BigDecimal numericMax) {
        // With allNumeric left null, numericValues() depends only on whether a numeric range is
        // known.
        this(columnId, inspectedRows, nullCount, distinctCount, minLength, maxLength,
                uniqueInSample, numericMin, numericMax, null);
    }

    /**
     * @throws NullPointerException if there's no column id.
     * @throws IllegalArgumentException in case of incoherent counters.
     */
    public ColumnStats {
        Objects.requireNonNull(columnId, "columnId");
        // Because nullCount never exceeds inspectedRows, nonNullRows() is never negative.
        if (inspectedRows < 0 || nullCount < 0 || nullCount > inspectedRows) {
            throw new IllegalArgumentException("Counts must satisfy 0 <= nullCount <= inspectedRows");
        }
        // distinctCount counts only non-NULL values. For example, 100 rows with 10 NULLs allow at
        // most 90 distinct values.
        if (distinctCount != null
                && (distinctCount < 0 || distinctCount > inspectedRows - nullCount)) {
            throw new IllegalArgumentException("distinctCount must not exceed the non-null rows");
        }
        // The lengths are compared only when both are known.
        if (minLength != null && maxLength != null && minLength > maxLength) {
            throw new IllegalArgumentException("minLength must not exceed maxLength");
        }
        // compareTo ignores scale, so 1.0 and 1.00 count as equal here and are accepted as min and
        // max.
        if (numericMin != null && numericMax != null && numericMin.compareTo(numericMax) > 0) {
            throw new IllegalArgumentException("numericMin must not exceed numericMax");
        }
    }

    /**
     * NOT NULL rows quantity.
     */
    public long nonNullRows() {
        return inspectedRows - nullCount;
    }

    /**
     * Whether there is at least one row in the sample.
     */
    public boolean sampled() {
        return inspectedRows > 0;
    }

    /**
     * Whether there are no duplicates among NOT NULL values in the sample.
     * Uses uniqueInSample when known; otherwise compares distinctCount
     * with the number of NOT NULL rows.
     */
    public boolean unique() {
        // An explicit uniqueInSample wins even where distinctCount would say otherwise.
        if (uniqueInSample != null) {
            return uniqueInSample;
        }
        // The fallback needs a known distinctCount and at least one non-NULL row. 90 distinct
        // values in 90 non-NULL rows is unique, while an all-NULL sample is not.
        return distinctCount != null
                && nonNullRows() > 0
                && distinctCount == nonNullRows();
    }

    /**
     * Whether the sample has rows and none of them is NULL.
     */
    public boolean noNulls() {
        // An empty sample gives false rather than a vacuous true.
        return inspectedRows > 0 && nullCount == 0;
    }

    /**
     * Whether a numeric range is known.
     */
    public boolean numeric() {
        return numericMin != null && numericMax != null;
    }

    /**
     * Whether all sampled values are numeric, either flagged by allNumeric
     * or shown by a known {@link #numeric()} range.
     */
    public boolean numericValues() {
        // Even with allNumeric set to FALSE, a known range still makes this true.
        return Boolean.TRUE.equals(allNumeric) || numeric();
    }
}
