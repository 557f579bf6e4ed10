/*
 * Recognizes CAS Registry Numbers: two to seven digits without a leading zero, a two-digit group
 * and one check digit joined by hyphens, with valid recomputing that check digit.
 */
package com.torneren.tdp.recognition.recognizers.science;

import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

/**
 * Accepts CAS Registry number shape and trusts the CAS weighted check for exclusion.
 */
public final class CasNumberRecognizer extends ChecksumValueRecognizer {
    public CasNumberRecognizer() {
        super(FormatDefinitions.format("chemical.cas", "chemical_identifier", "CAS_RN",
                FormatDefinitions.TEXT, false, FormatDefinitions.specification("cas-check-digit",
                        "https://www.cas.org/ja/training/documentation/chemical-substances/checkdig")),
                "[1-9][0-9]{1,6}-[0-9]{2}-[0-9]");
    }

    @Override
    protected boolean valid(final String code) {
        final String digits = code.replace("-", "");
        int sum = 0;
        int weight = 1;
        // Starts just left of the check digit, so weights run 1, 2, 3 and upward going leftward.
        for (int index = digits.length() - 2; index >= 0; index--) {
            sum += (digits.charAt(index) - '0') * weight++;
        }
        // For 7732-18-5 the sum is 8·1+1·2+2·3+3·4+7·5+7·6 = 105, and 105 % 10 = 5 matches the
        // final digit.
        return sum % 10 == digits.charAt(digits.length() - 1) - '0';
    }
}
