/*
 * Recognizes an Italian VAT number given as IT plus eleven digits, accepting it when a Luhn-style
 * total over the first ten digits yields the eleventh.
 */
package com.torneren.tdp.recognition.recognizers.business;

import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/// Validates the structure and Luhn checksum of an Italian VAT number.
public final class ItalianVatRecognizer extends StructuredRecognizer {

    public ItalianVatRecognizer() {
        super(FormatDefinitions.format(
                "vat.it",
                "vat_number",
                "IT",
                FormatDefinitions.TEXT,
                false,
                FormatDefinitions.specification(
                "hmrc-eu-vat-formats",
                "https://www.gov.uk/guidance/vat-eu-country-codes-vat-numbers-and"
                        + "-vat-in-other-languages")),
                "IT[0-9]{11}", EvidenceStrength.CHECKSUM);
    }

    @Override
    protected boolean valid(String value) {
        String digits = value.substring(2);
        // Eleven zeros would pass the arithmetic, because a zero total gives check digit 0.
        if (digits.equals("00000000000")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            int digit = digits.charAt(i) - '0';
            // Digits at odd indexes are doubled, with nine subtracted when the result exceeds 9;
            // for 1234567890 the total is 47, so the check digit is 3 and 12345678903 is accepted.
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return (10 - sum % 10) % 10 == digits.charAt(10) - '0';
    }
}
