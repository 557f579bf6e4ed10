/*
 * Recognizes a number followed by a percent or per mille sign, where the number must fit a given
 * NumberNotation. recognize trims the text, requires the unit symbol as its last character and
 * passes the rest to NumberNotation.matches.
 */
package com.torneren.tdp.recognition.recognizers.numeric;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.util.Locale;
import java.util.Objects;

public final class PercentageRecognizer implements ValueRecognizer {
    public enum Unit { PERCENT, PER_MILLE }
    private final NumberNotation notation;
    private final Unit unit;
    private final RecognizerDefinition definition;

    public PercentageRecognizer(NumberNotation notation, Unit unit) {
        this.notation = Objects.requireNonNull(notation, "notation");
        this.unit = Objects.requireNonNull(unit, "unit");
        // Subtype and id combine unit and notation, for example PERCENT_DECIMAL_COMMA and
        // number.percent_decimal_comma.
        String subtype = unit.name() + "_" + notation.name();
        this.definition = FormatDefinitions.format("number." + subtype.toLowerCase(Locale.ROOT), "percentage",
                subtype, FormatDefinitions.TEXT, false, StorageSources.NUMBERS, "percent", "percentage", "pourcentage");
    }
    @Override public RecognizerDefinition definition() { return definition; }
    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        String text = UnicodeValues.stripDirectionalMarks(value).strip();
        String symbol = unit == Unit.PERCENT ? "%" : "‰";
        // Only percent mode folds the ٪ sign into %; per mille text must end in ‰ itself.
        if (unit == Unit.PERCENT) text = text.replace('٪', '%');
        if (!text.endsWith(symbol)) return ValueEvidence.NO_MATCH;
        // A space before the sign is allowed, so 12,5 % with DECIMAL_COMMA leaves 12,5, which
        // matches. A sign inside parentheses, as in (5%), fails the suffix check.
        String numeric = text.substring(0, text.length() - 1).strip();
        return notation.matches(numeric) ? ValueEvidence.match(EvidenceStrength.FORMAT, "PERCENTAGE_GRAMMAR_VALID")
                : ValueEvidence.NO_MATCH;
    }
}
