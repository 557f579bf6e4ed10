package com.torneren.tdp.recognition.model;

/// A half-open, non-empty character range inside a value.
public record TextSpan(int start, int end) {

    /**
     * Rejects a negative start and empty or reversed ranges, so (3, 3) throws.
     */
    public TextSpan {
        if (start < 0 || end <= start) {
            throw new IllegalArgumentException("Invalid text span");
        }
    }
}
