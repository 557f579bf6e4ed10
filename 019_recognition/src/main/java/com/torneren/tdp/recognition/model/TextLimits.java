package com.torneren.tdp.recognition.model;

/// Hard runtime bounds for the TextFormat workflow.
/// @param maxCharacters number of UTF-16 code units accepted from one textual value
/// @param maxCandidatesPerExtractor candidates one span extractor may contribute across
///     all recognizers for a coordinate
/// @param maxSpans candidate spans allowed for one value
/// @param maxResults total candidates returned for one value
public record TextLimits(
        int maxCharacters, int maxCandidatesPerExtractor, int maxSpans, int maxResults) {

    /**
     * Each default lies inside the ranges checked by the constructor below.
     */
    public static final TextLimits DEFAULT = new TextLimits(1000, 8, 64, 128);

    /**
     * maxCharacters must be 16 to 65,536, maxCandidatesPerExtractor 1 to 256, and maxSpans and
     * maxResults 1 to 4096.
     */
    public TextLimits {
        if (maxCharacters < 16
                || maxCharacters > 65_536
                || maxCandidatesPerExtractor < 1
                || maxCandidatesPerExtractor > 256
                || maxSpans < 1
                || maxSpans > 4096
                || maxResults < 1
                || maxResults > 4096) {
            throw new IllegalArgumentException("Invalid text recognition limits");
        }
    }
}
