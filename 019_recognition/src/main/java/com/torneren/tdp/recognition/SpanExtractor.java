package com.torneren.tdp.recognition;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.data.types.TypeCapability;
import com.torneren.tdp.recognition.model.AtomicSpan;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.SpanDefinition;
import com.torneren.tdp.recognition.model.SpanSearch;
import com.torneren.tdp.recognition.model.TextSpan;

import java.util.List;
import java.util.Set;

/** Locates typed spans in text. */
public interface SpanExtractor extends TypeCapability {

    /** Identity of this extractor. */
    SpanDefinition definition();

    /**
     * ID, version and types are all read from the definition on each call.
     */
    default String id() { return definition().id(); }

    default String version() { return definition().version(); }

    /**
     * Unlike a row recognizer, an extractor may support several types.
     */
    default Set<DataType> supportedTypes() { return definition().types(); }

    /** Whether the extractor examines every sampled value. */
    default boolean examinesEverySampleValue() {
        return false;
    }

    /** Whether the extractor contributes candidates. */
    default boolean contributesCandidates() {
        return true;
    }

    /** Locates spans in the text, up to {@code maximumCandidates}. */
    SpanSearch locate(String text, RecognitionContext context, int maximumCandidates);

    /** Locates spans given atomic values found in the same text; by default ignores them. */
    default SpanSearch locate(String text, RecognitionContext context, int maximumCandidates,
                              List<TextSpan> atomicClaims) {
        // An extractor that overrides only the three-argument form silently ignores atomic claims.
        return locate(text, context, maximumCandidates);
    }

    /** Locates spans given atomic values and atomic evidence; by default ignores the evidence. */
    default SpanSearch locate(String text, RecognitionContext context, int maximumCandidates,
                              List<TextSpan> atomicClaims, List<AtomicSpan> atomicEvidence) {
        // The richer forms fall back down the chain, so an override is used only when callers call
        // that form or a richer one.
        return locate(text, context, maximumCandidates, atomicClaims);
    }
}
