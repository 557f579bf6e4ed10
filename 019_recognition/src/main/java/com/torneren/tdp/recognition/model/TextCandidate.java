package com.torneren.tdp.recognition.model;

import com.torneren.tdp.data.types.DataType;

import java.util.List;
import java.util.Objects;

/// A bounded span whose text evidence can drive the TextFormat workflow.
/// The span contains only offsets and evidence reasons, not the matched
/// text. `recognizers` identifies every recognizer that supports the span and the
/// destination coordinate; `extractors` identifies which workflow found the span.
public record TextCandidate(
        TextSpan span,
        DataType type,
        ValueEvidence evidence,
        List<RecognizerDefinition> recognizers,
        List<SpanDefinition> extractors) {

    /**
     * Null span, type or evidence is rejected before the lists are copied.
     */
    public TextCandidate {
        Objects.requireNonNull(span);
        Objects.requireNonNull(type);
        Objects.requireNonNull(evidence);
        recognizers = List.copyOf(recognizers);
        extractors = List.copyOf(extractors);
        // Because && binds tighter than ||, this rejects an empty recognizer list, an empty
        // extractor list, or any outcome other than MATCH or POSSIBLE.
        if (recognizers.isEmpty()
                || extractors.isEmpty()
                || evidence.outcome() != ValueEvidence.Outcome.MATCH
                        && evidence.outcome() != ValueEvidence.Outcome.POSSIBLE) {
            throw new IllegalArgumentException("Invalid text candidate");
        }
    }
}
