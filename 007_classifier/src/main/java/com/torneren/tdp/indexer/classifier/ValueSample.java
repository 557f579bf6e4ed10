package com.torneren.tdp.indexer.classifier;

import java.util.List;

/**
 * The values handed over for classification together with the row counts of the read.
 *
 * @param inspectedRows all rows looked at, NULL included
 * @param nullRows rows that were NULL
 * @param truncatedValues rows whose value was cut off during the read
 * @param values the non-NULL values
 */
public record ValueSample(long inspectedRows, long nullRows, long truncatedValues, List<String> values) {

    public ValueSample {
        // Only negative counts are rejected. The values are copied immutably, so a null list or
        // null element throws.
        if (inspectedRows < 0 || nullRows < 0 || truncatedValues < 0) {
            throw new IllegalArgumentException("counts must not be negative");
        }
        values = List.copyOf(values);
    }

    public static ValueSample of(List<String> values) {
        // Every value counts as inspected, with no NULL or truncated rows.
        return new ValueSample(values.size(), 0, 0, values);
    }

    public static ValueSample of(String... values) {
        return of(List.of(values));
    }
}
