/*
 * Validates 11-digit German tax identification numbers. valid rejects a leading zero, enforces the
 * digit-repetition rules on the first ten digits, and then applies the MOD 11,10 check.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/** 德国税号：数字重复规则加 MOD 11,10 校验位。 */
public final class GermanTaxIdRecognizer extends StructuredRecognizer {
    public GermanTaxIdRecognizer() {
        super(FormatDefinitions.format(
                "national.de.tax_id",
                "national_id",
                "DE_TAX_ID",
                FormatDefinitions.TEXT_OR_NUMBER,
                true,
                FormatDefinitions.specification(
                        "elster-idnr",
                        "https://download.elster.de/download/schnittstellen/Pruefung_der_Steuer_und_Steueridentifikatsnummer.pdf")),
                "[0-9]{11}",
                EvidenceStrength.CHECKSUM);
    }

    @Override
    protected boolean valid(String value) {
        if (value.charAt(0) == '0') {
            return false;
        }
        // Counts how often each digit occurs in the first ten positions, leaving out the check
        // digit.
        final int[] counts = new int[10];
        for (int i = 0; i < 10; i++) {
            counts[value.charAt(i) - '0']++;
        }
        int repeated = 0;
        for (final int count : counts) {
            if (count > 3) {
                return false;
            } else if (count >= 2) {
                repeated++;
            }
        }
        // Exactly one digit may repeat, either two or three times. For example, 1123456789 passes
        // this stage, while 1122345678 has two repeated digits and fails.
        if (repeated != 1) {
            return false;
        }
        // A digit used three times may not sit in two adjacent positions. So 1112345678 is
        // rejected, while 1213145678 gets through.
        for (int i = 0; i < 9; i++) {
            if (counts[value.charAt(i) - '0'] == 3 && value.charAt(i) == value.charAt(i + 1)) {
                return false;
            }
        }
        return CheckDigits.mod11Ten(value);
    }
}
