/*
 * Recognizes values whose canonical form fully matches a structure pattern and then passes a
 * subclass validity check. The evidence strength for a pass is fixed per instance at construction.
 */
package com.torneren.tdp.recognition.support;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;

import java.util.Locale;
import java.util.regex.Pattern;

/** Shared recognizer skeleton for authoritative format plus deterministic validity. */
public abstract class StructuredRecognizer implements ValueRecognizer {
    private final RecognizerDefinition definition;
    private final Pattern structure;
    private final EvidenceStrength strength;

    protected StructuredRecognizer(RecognizerDefinition definition, String structure,
            EvidenceStrength strength) {
        this.definition = definition;
        this.structure = Pattern.compile(structure);
        this.strength = strength;
    }

    @Override
    public final RecognizerDefinition definition() { return definition; }

    protected String canonical(String value) {
        // Removes only ASCII spaces and upper-cases with the root locale. Subclasses may override
        // this, and both the pattern and valid see its output.
        return value.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    protected abstract boolean valid(String normalized);

    @Override
    public final ValueEvidence recognize(String value, RecognitionContext context) {
        String normalized = canonical(value);
        if (!structure.matcher(normalized).matches()) return ValueEvidence.NO_MATCH;
        // A value with the right shape that fails valid is reported as possible, not as no match.
        if (!valid(normalized)) return ValueEvidence.possible("INVALID_FORMAT_OR_CHECKSUM");
        // Only CHECKSUM strength adds the CHECKSUM_VALID reason, and any other strength reports
        // just NATIONAL_FORMAT.
        return strength == EvidenceStrength.CHECKSUM
            ? ValueEvidence.match(strength, "NATIONAL_FORMAT", "CHECKSUM_VALID")
            : ValueEvidence.match(strength, "NATIONAL_FORMAT");
    }
}
