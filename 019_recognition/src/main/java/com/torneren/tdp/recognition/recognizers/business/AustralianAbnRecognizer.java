/*
 * Recognizes an Australian Business Number: canonical turns spaced or unspaced input into eleven
 * digits, and valid accepts it only when the adjusted weighted total is a multiple of 89.
 */
package com.torneren.tdp.recognition.recognizers.business;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

/// Validates an Australian Business Number by its weighted modulus-89 checksum.
public final class AustralianAbnRecognizer extends ChecksumValueRecognizer {

    private static final Pattern INPUT = Pattern.compile(
            "[0-9]{11}|[0-9]{2} [0-9]{3} [0-9]{3} [0-9]{3}");

    public AustralianAbnRecognizer() {
        super(FormatDefinitions.format(
                "business.au.abn",
                "business_identifier",
                "AU_ABN",
                FormatDefinitions.TEXT_OR_NUMBER,
                true,
                FormatDefinitions.specification(
                        "abr-abn-format",
                        "https://abr.business.gov.au/Help/AbnFormat"),
                "abn",
                "australian business number"),
                "[0-9]{11}");
    }

    @Override
    protected String canonical(String value) {
        // Input that is neither eleven plain digits nor the 2-3-3-3 spaced grouping yields an
        // empty string.
        return INPUT.matcher(value).matches() ? value.replace(" ", "") : "";
    }

    @Override
    protected boolean valid(String code) {
        if (code.equals("00000000000")) {
            return false;
        }
        // Because the first weight is 10, subtracting 10 equals lowering the first digit by one;
        // for 51824753556 the digit-by-weight total is 544, and less 10 it gives 534, which is 6 ×
        // 89.
        int sum = CheckDigits.weighted(code, new int[] {
            10, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19
        }) - 10;
        return sum % 89 == 0;
    }
}
