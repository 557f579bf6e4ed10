package com.torneren.tdp.data;

/** Categories of catalog values. An unknown category is a configuration error, never a fallback. */
public enum DataCategory {
    /**
     * Data files name these constants case-insensitively, so renaming one breaks existing rows.
     */
    FIRST_NAME,
    LAST_NAME,
    CITY,
    STREET,
    STREET_MARKER
}
