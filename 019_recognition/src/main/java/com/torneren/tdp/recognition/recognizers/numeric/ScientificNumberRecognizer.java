/*
 * Recognizes numbers in exponent notation, such as 6.02e23 or 6,02E23, with the mantissa's decimal
 * separator fixed per instance to a dot or a comma. The constructor builds a regex for that
 * separator. recognize checks shape and length, then has BigDecimal parse the value with the
 * separator turned into a dot.
 */
package com.torneren.tdp.recognition.recognizers.numeric;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ScientificNumberRecognizer implements ValueRecognizer {
    private final char separator; private final Pattern shape; private final RecognizerDefinition definition;
    public ScientificNumberRecognizer(char separator) {
        if (separator != '.' && separator != ',') throw new IllegalArgumentException("Invalid decimal separator");
        this.separator = separator;
        // Mantissa digits with an optional fraction, then e or E, an optional exponent sign and
        // one to four exponent digits.
        this.shape = Pattern.compile("[+-]?(?:[0-9]+(?:" + Pattern.quote(String.valueOf(separator)) + "[0-9]+)?)[eE][+-]?[0-9]{1,4}");
        String id = separator == '.' ? "SCIENTIFIC_DOT" : "SCIENTIFIC_COMMA";
        this.definition = FormatDefinitions.format("number." + id.toLowerCase(Locale.ROOT), "number", id,
                StorageSources.NUMERIC_INPUTS, false, StorageSources.NUMBERS, "scientific", "exponent");
    }
    @Override public RecognizerDefinition definition() { return definition; }
    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        value = value.replace('−', '-');
        // The comma instance requires a comma, so 1e5 matches only the dot instance. Values are
        // not stripped, so surrounding spaces give NO_MATCH.
        if (separator == ',' && value.indexOf(',') < 0 || value.length() > 100 || !shape.matcher(value).matches()) return ValueEvidence.NO_MATCH;
        try { new java.math.BigDecimal(value.replace(separator, '.')); return ValueEvidence.match(EvidenceStrength.FORMAT, "SCIENTIFIC_NUMBER_VALID"); }
        catch (NumberFormatException invalid) { return ValueEvidence.NO_MATCH; }
    }
}
