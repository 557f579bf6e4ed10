/*
 * Recognizes ABO blood groups that carry a written Rh sign, matching the whole value
 * case-insensitively. Any match is FORMAT-strength evidence, and anything else is no match.
 */
package com.torneren.tdp.recognition.recognizers.health;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

public final class BloodTypeRecognizer implements ValueRecognizer {
    /**
     * Accepts a group, an optional space, then +, the Unicode minus, a hyphen, or
     * positive/negative optionally preceded by Rh or RhD and a space, as in AB+, o − or A RhD
     * positive. A bare group such as AB never matches.
     */
    private static final Pattern SHAPE = Pattern.compile(
            "(?:AB|A|B|O) ?(?:[+\u2212-]|(?:RhD? )?(?:positive|negative))",
            Pattern.CASE_INSENSITIVE);
    private static final RecognizerDefinition DEFINITION = FormatDefinitions.format(
        "blood.abo_rh",
            "blood_type",
            "ABO_RH",
            FormatDefinitions.TEXT,
            true,
            FormatDefinitions.specification(
                    "nhs-blood-types",
                    "https://www.nhs.uk/tests-and-treatments/blood-groups/"));

    @Override
    public RecognizerDefinition definition() {
        return DEFINITION;
    }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        return SHAPE.matcher(value).matches()
                ? ValueEvidence.match(EvidenceStrength.FORMAT, "EXPLICIT_BLOOD_GROUP")
                : ValueEvidence.NO_MATCH;
    }
}
