/*
 * Checks a value against a whole-string regex and then a subclass check-digit test. A failed shape
 * gives no match, a failed check gives only a possible match, and a pass gives checksum-strength
 * evidence.
 */
package com.torneren.tdp.recognition.support;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;

import java.util.Locale;
import java.util.regex.Pattern;

/** Shared recognizer structure for identifiers defined by format plus check digit. */
public abstract class ChecksumValueRecognizer implements ValueRecognizer {
    private final RecognizerDefinition definition;
    private final Pattern shape;

    protected ChecksumValueRecognizer(RecognizerDefinition definition, String shape) {
        this.definition = definition;
        this.shape = Pattern.compile(shape);
    }

    @Override
    public final RecognizerDefinition definition() { return definition; }

    protected String canonical(String value) {
        // Removes only ASCII spaces and upper-cases with the root locale, so the result does not
        // depend on the default locale.
        return value.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    protected abstract boolean valid(String normalized);

    @Override
    public final ValueEvidence recognize(String value, RecognitionContext context) {
        // Values over 160 characters are refused before normalizing, so oversized text never
        // reaches the regex.
        if (value.length() > 160) return ValueEvidence.NO_MATCH;
        String code = canonical(value);
        if (!shape.matcher(code).matches()) return ValueEvidence.NO_MATCH;
        return valid(code)
            ? ValueEvidence.match(EvidenceStrength.CHECKSUM, "IDENTIFIER_STRUCTURE", "CHECKSUM_VALID")
            : ValueEvidence.possible("INVALID_FORMAT_OR_CHECKSUM");
    }
}
