/*
 * Adapts one NumberNotation to the recognizer interface. It publishes a number definition whose
 * subtype is the notation name and reports FORMAT-strength evidence whenever the notation accepts
 * the value.
 */
package com.torneren.tdp.recognition.recognizers.numeric;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.util.Locale;
import java.util.Objects;

public final class NumberRecognizer implements ValueRecognizer {
    private final NumberNotation notation;
    private final RecognizerDefinition definition;

    public NumberRecognizer(NumberNotation notation) {
        this.notation = Objects.requireNonNull(notation, "notation");
        // The id is the lowercased notation name, so GROUP_SPACE_DECIMAL_COMMA becomes
        // number.group_space_decimal_comma.
        this.definition = FormatDefinitions.format("number." + notation.name().toLowerCase(Locale.ROOT),
                "number", notation.name(), StorageSources.NUMERIC_INPUTS, false, StorageSources.NUMBERS, "number", "numeric");
    }
    @Override public RecognizerDefinition definition() { return definition; }
    /**
     * All checking happens in NumberNotation.matches, including signs, parentheses, the length and
     * digit limits, and grouping. Both reason codes are reported together on any match.
     */
    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        return notation.matches(value) ? ValueEvidence.match(EvidenceStrength.FORMAT,
                "NUMERIC_GRAMMAR_VALID", "GROUPING_VALID") : ValueEvidence.NO_MATCH;
    }
}
