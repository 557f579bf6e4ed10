/*
 * Recognizes a thirteen-digit Japanese corporate number whose leading digit is a check digit over
 * the following twelve; canonical returns the input unchanged, so no separators are removed before
 * validation.
 */
package com.torneren.tdp.recognition.recognizers.business;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

/// Validates a Japanese corporate number by the modulus-9 check digit in its first position.
public final class JapaneseCorporateNumberRecognizer extends ChecksumValueRecognizer {

    public JapaneseCorporateNumberRecognizer() {
        super(FormatDefinitions.format(
                "business.jp.corporate",
                "business_identifier",
                "JP_CORPORATE_NUMBER",
                FormatDefinitions.TEXT_OR_NUMBER,
                true,
                FormatDefinitions.specification(
                        "nta-corporate-checkdigit",
                        "https://www.houjin-bangou.nta.go.jp/documents/checkdigit.pdf"),
                "corporate number",
                "法人番号"),
                "[1-9][0-9]{12}");
    }

    @Override
    protected String canonical(String value) {
        return value;
    }

    @Override
    protected boolean valid(String code) {
        String base = code.substring(1);
        if (base.equals("000000000000")) {
            return false;
        }
        int remainder = CheckDigits.weighted(
                base, new int[] {2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1}) % 9;
        // The weights alternate 2 and 1 across the twelve base digits; a remainder of 0 yields 9,
        // so the computed check digit always falls in 1 to 9, the range the leading [1-9] in the
        // pattern allows.
        return 9 - remainder == code.charAt(0) - '0';
    }
}
