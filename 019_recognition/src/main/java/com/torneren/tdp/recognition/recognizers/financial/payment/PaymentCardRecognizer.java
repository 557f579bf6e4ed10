/*
 * Shared recognizer for branded cards: a loose shape check on the raw text, then separator
 * removal, then the brand's CodeValidator chooses between no match, a possible value with a failed
 * checksum, and a checksum-backed match. Brand recognizers supply the subtype name and the
 * validator, and the lowercased subtype becomes part of the definition id.
 */
package com.torneren.tdp.recognition.recognizers.financial.payment;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.CodeValidator;

public final class PaymentCardRecognizer implements ValueRecognizer {
    /**
     * Allowing up to 25 characters leaves room for spaces or hyphens between digit groups; the
     * brand pattern controls the real digit count.
     */
    private static final Pattern VALUE_FORMAT = Pattern.compile("[0-9 -]{13,25}");
    private final RecognizerDefinition definition;
    private final CodeValidator validator;

    public PaymentCardRecognizer(String subtype, CodeValidator validator) {
        this.validator = Objects.requireNonNull(validator, "validator");
        definition = FormatDefinitions.format(
            "card." + subtype.toLowerCase(Locale.ROOT),
                "payment_card_number",
                subtype,
                FormatDefinitions.TEXT_OR_NUMBER,
                false,
                FormatDefinitions.COMMONS,
                "card number",
                "pan",
                "credit card",
                "kartennummer");
    }

    @Override
    public RecognizerDefinition definition() {
        return definition;
    }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        if (!VALUE_FORMAT.matcher(value).matches()) {
            return ValueEvidence.NO_MATCH;
        }
        String compact = value.replace(" ", "").replace("-", "");
        // Testing the brand regex alone first makes a wrong-brand number NO_MATCH, while a
        // right-brand number with a bad Luhn digit still comes back as possible.
        if (!validator.getRegexValidator().isValid(compact)) {
            return ValueEvidence.NO_MATCH;
        }
        return validator.isValid(compact)
            ? ValueEvidence.match(EvidenceStrength.CHECKSUM, "CARD_BRAND_FORMAT", "CHECKSUM_VALID")
            : ValueEvidence.possible("CHECKSUM_FAILED");
    }
}
