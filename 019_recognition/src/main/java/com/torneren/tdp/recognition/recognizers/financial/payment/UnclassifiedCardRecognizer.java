/*
 * Flags any Luhn-valid number of 13 to 19 digits, with spaces and hyphens allowed, as a possible
 * card number whose network is not checked. It never reports a full match, and its evidence asks
 * for context.
 */
package com.torneren.tdp.recognition.recognizers.financial.payment;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

import org.apache.commons.validator.routines.checkdigit.LuhnCheckDigit;

public final class UnclassifiedCardRecognizer implements ValueRecognizer {
    /**
     * Uses the same raw shape as the branded recognizer: 13 to 25 characters of digits, spaces or
     * hyphens.
     */
    private static final Pattern VALUE_FORMAT = Pattern.compile("[0-9 -]{13,25}");
    private final RecognizerDefinition definition = FormatDefinitions.format(
        "card.luhn_unclassified",
            "payment_card_number",
            "LUHN_UNCLASSIFIED",
            FormatDefinitions.TEXT_OR_NUMBER,
            true,
            FormatDefinitions.COMMONS);

    @Override
    public RecognizerDefinition definition() {
        return definition;
    }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        if (!VALUE_FORMAT.matcher(value).matches()) {
            return ValueEvidence.NO_MATCH;
        }
        String digits = value.replace(" ", "").replace("-", "");
        // The raw shape allows up to 25 characters, so the length after stripping is bounded here.
        // The distinct-digit test rejects runs like 0000000000000, which pass Luhn because their
        // digit sum is 0.
        if (digits.length() < 13
                || digits.length() > 19
                || digits.chars().distinct().count() < 2
                || !LuhnCheckDigit.LUHN_CHECK_DIGIT.isValid(digits)) {
            return ValueEvidence.NO_MATCH;
        }
        return ValueEvidence.possible("CHECKSUM_VALID", "CARD_NETWORK_UNVERIFIED", "CONTEXT_REQUIRED");
    }
}
