/*
 * Holds what text recognition produced for one value: the accepted candidates, how many spans were
 * examined, whether a bound was hit, and the structures that were skipped.
 */
package com.torneren.tdp.recognition.model;

import java.util.List;

/// Span candidates and the effective bounds that produced them.
public record TextRecognition(
        List<TextCandidate> candidates,
        int examinedSpans,
        boolean limitReached,
        List<InspectionSkip> skips) {

    /**
     * Shorthand for a result with no skipped structures.
     */
    public TextRecognition(List<TextCandidate> candidates, int examinedSpans, boolean limitReached) {
        this(candidates, examinedSpans, limitReached, List.of());
    }

    public TextRecognition {
        candidates = List.copyOf(candidates);
        skips = List.copyOf(skips);
        if (examinedSpans < 0) {
            throw new IllegalArgumentException("Invalid span count");
        }
    }
}
