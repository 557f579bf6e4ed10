/*
 * Holds the caps for captured values: rows to sample, top values to keep and characters stored per
 * value, checked on construction.
 */
package com.torneren.tdp.indexer.engine;

/** Sizing limits for indexed sample values. */
public record ValueLimits(int sampleRows, int topValues, int storeChars) {

    public static final ValueLimits DEFAULTS = new ValueLimits(100, 50, 200);

    public ValueLimits {
        if (sampleRows < 0 || topValues < 0) {
            throw new IllegalArgumentException("Limits must not be negative");
        }
        // Zero rows or top values is allowed, but each value keeps at least one character.
        if (storeChars < 1) {
            throw new IllegalArgumentException("storeChars must be positive");
        }
    }
}
