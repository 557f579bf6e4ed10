package com.torneren.tdp.indexer.inference.model;

import java.util.List;
import java.util.Objects;

/**
 * Sampled values of a type-domain column.
 *
 * @param columnId column id from the snapshot.
 * @param values sampled values; an empty list is valid.
 */
public record TypeValues(String columnId, List<String> values) {

    /**
     * The maximum number of type values in the column.
     */
    public static final int MAX_VALUES = 50;

    /**
     * @throws NullPointerException if columnId or values is missing, or values
     *         contains null.
     * @throws IllegalArgumentException if values contain more than
     *         {@link #MAX_VALUES} elements.
     */
    public TypeValues {
        Objects.requireNonNull(columnId, "columnId");

        // List.copyOf throws NullPointerException on a null element
        values = List.copyOf(values);

        // The limit is checked on the copy. Exactly MAX_VALUES (50) values are allowed, and 51 are
        // rejected.
        if (values.size() > MAX_VALUES) {
            throw new IllegalArgumentException("At most " + MAX_VALUES + " type values");
        }
    }

    @Override
    public String toString() {
        // Only the number of values is printed, not the values.
        return "TypeValues[columnId=" + columnId + ", values=" + values.size() + "]";
    }
}
