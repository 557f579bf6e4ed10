/*
 * Normalizes engine-specific key-value pairs into an unmodifiable map sorted by key. Null keys and
 * null values are dropped; more than 32 entries, or a value longer than 4000 chars, is rejected
 * with IllegalArgumentException.
 */
package com.torneren.tdp.indexer.spi.model;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** Engine specialties land in bounded, deterministically sorted key-value pairs. */
public final class Extras {
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_VALUE_LENGTH = 4000;

    private Extras() {
    }

    public static SortedMap<String, String> copyOf(Map<String, String> source) {
        // Null or empty input returns the shared empty sorted map instead of allocating one.
        if (source == null || source.isEmpty()) {
            return Collections.emptySortedMap();
        }
        var copy = new TreeMap<String, String>();
        source.forEach((key, value) -> {
            if (key != null && value != null) {
                copy.put(key, value);
            }
        });
        // Limits apply after null entries are dropped, so 40 inputs of which 10 have null values
        // pass as 30.
        if (copy.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many extras: " + copy.size());
        }
        for (String value : copy.values()) {
            if (value.length() > MAX_VALUE_LENGTH) {
                throw new IllegalArgumentException("Extra value too long");
            }
        }
        return Collections.unmodifiableSortedMap(copy);
    }

    public static SortedMap<String, String> of(String... keyValues) {
        // Arguments alternate key and value, so an odd count is rejected. Pairs with a null value
        // are skipped before copyOf applies the same limits.
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("Need key-value pairs");
        }
        var map = new TreeMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                map.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return copyOf(map);
    }
}
