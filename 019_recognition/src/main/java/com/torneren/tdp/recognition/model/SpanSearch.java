package com.torneren.tdp.recognition.model;

import java.util.List;

/// Hand-off between a [SpanExtractor] and the recognizer
/// runner. A non-empty result comes from an extractor that is authoritative for
/// the text; an empty result asks the runner to try the next extractor.
/// @param spans authoritative extracted spans
/// @param limitReached whether the extractor reached its own bound
/// @param skips inspectable structures omitted by the extractor
public record SpanSearch(
        List<TextSpan> spans,
        boolean limitReached,
        List<InspectionSkip> skips,
        boolean keepsSearching) {

    /**
     * Adds no skips, and keepsSearching is true exactly when spans is non-empty.
     */
    public SpanSearch(List<TextSpan> spans, boolean limitReached) {
        this(spans, limitReached, List.of(), !spans.isEmpty());
    }

    /**
     * List.copyOf makes both lists immutable and throws on a null list or a null element.
     */
    public SpanSearch {
        spans = List.copyOf(spans);
        skips = List.copyOf(skips);
    }

    /// Whether any omitted part describes the valid complete value.
    public boolean skippedWholeValue() {
        return skips.stream().anyMatch(InspectionSkip::wholeValue);
    }
}
