/*
 * Decides whether a short text has the shape of a city name: two to eighty characters forming one
 * to five space-separated words. A value that fits yields only a possible result that asks for
 * context, because the shape alone cannot tell a city from any other name.
 */
package com.torneren.tdp.recognition.recognizers.location;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

/** City-shaped textual values. */
public final class CityShapeRecognizer implements ValueRecognizer {
    /**
     * Each word must start with a letter and may go on with letters, combining marks, straight or
     * curly apostrophes, dots and hyphens, so "St. John's" and "Saint-Étienne" fit. A single space
     * separates words, so double spaces, digits and commas all fail.
     */
    private static final Pattern VALUE_FORMAT = Pattern.compile(
            "\\p{L}[\\p{L}\\p{M}'’.-]*(?: \\p{L}[\\p{L}\\p{M}'’.-]*){0,4}");

    private final RecognizerDefinition definition = FormatDefinitions.format(
            "city.shape", "city", "SHAPE", FormatDefinitions.TEXT, true,
            FormatDefinitions.specification(
                    "upu-addressing",
                    "https://www.upu.int/en/Postal-Solutions/Programmes-Services/Addressing-Solutions"));

    @Override public RecognizerDefinition definition() { return definition; }

    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        // Length is checked before the regex so over-long input is never matched. Passing every
        // check gives only a possible result, never a match.
        return value.length() < 2
                || value.length() > 80
                || !VALUE_FORMAT.matcher(value).matches()
                ? ValueEvidence.NO_MATCH
                : ValueEvidence.possible("CITY_SHAPE_ONLY", "CONTEXT_REQUIRED");
    }
}
