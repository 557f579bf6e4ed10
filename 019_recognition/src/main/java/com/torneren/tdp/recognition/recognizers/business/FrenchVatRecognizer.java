/*
 * Recognizes a French VAT number after removing spaces and uppercasing: it needs FR, a
 * two-character key and a nine-digit SIREN. A two-digit key is checked against the SIREN modulo
 * 97, giving CHECKSUM-strength evidence on success and POSSIBLE evidence on failure; a key
 * containing a letter gets FORMAT-strength evidence with no arithmetic.
 */
package com.torneren.tdp.recognition.recognizers.business;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.regex.Pattern;

/// Validates the structure and SIREN-based French VAT check key.
public final class FrenchVatRecognizer implements ValueRecognizer {

    private static final Pattern KEY_FORMAT = Pattern.compile("FR[0-9A-HJ-NP-Z]{2}[0-9]{9}");
    private static final Pattern CHECK_FORMAT = Pattern.compile("[0-9]{2}");
    private final RecognizerDefinition definition;

    public FrenchVatRecognizer() {
        definition = FormatDefinitions.format(
                "vat.fr",
                "vat_number",
                "FR",
                FormatDefinitions.TEXT,
                false,
                FormatDefinitions.specification(
                "hmrc-eu-vat-formats",
                "https://www.gov.uk/guidance/vat-eu-country-codes-vat-numbers-and"
                        + "-vat-in-other-languages"));
    }

    @Override
    public RecognizerDefinition definition() {
        return definition;
    }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        String key = value.replace(" ", "").toUpperCase(Locale.ROOT);
        if (!KEY_FORMAT.matcher(key).matches()) {
            return ValueEvidence.NO_MATCH;
        }
        String check = key.substring(2, 4);
        String siren = key.substring(4);
        // An all-zero SIREN is reported as possible rather than matched, before either key branch
        // runs.
        if (siren.equals("000000000")) {
            return ValueEvidence.possible("INVALID_FORMAT_OR_CHECKSUM");
        }
        if (!CHECK_FORMAT.matcher(check).matches()) {
            // Alphanumeric keys are recognized by structure only; no checksum is applied.
            return ValueEvidence.match(
                    EvidenceStrength.FORMAT, "NATIONAL_FORMAT", "ALPHANUMERIC_KEY_NOT_CHECKED");
        }
        // For FR83404833048, 404833048 mod 97 is 56, and (12 + 3 × 56) mod 97 is 83, matching the
        // key; results fall in 0 to 96, so keys 97 to 99 never validate.
        boolean valid = (12 + 3 * (Long.parseLong(siren) % 97)) % 97 == Integer.parseInt(check);
        // A failed checksum is downgraded to POSSIBLE
        return valid
                ? ValueEvidence.match(
                        EvidenceStrength.CHECKSUM, "NATIONAL_FORMAT", "CHECKSUM_VALID")
                : ValueEvidence.possible("INVALID_FORMAT_OR_CHECKSUM");
    }
}
