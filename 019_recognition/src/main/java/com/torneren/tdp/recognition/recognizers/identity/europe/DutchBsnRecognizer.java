/*
 * Applies the eleven test to eight- or nine-digit BSNs. valid left-pads eight digits with a zero
 * and requires the weighted sum, whose last weight is -1, to be a multiple of 11.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

/** RvIG BSN 规格：由带补位的八/九位数字字段确定校验。 */
public final class DutchBsnRecognizer extends ChecksumValueRecognizer {
    public DutchBsnRecognizer() {
        super(FormatDefinitions.format(
                "national.nl.bsn",
                "national_id",
                "NL_BSN",
                FormatDefinitions.TEXT_OR_NUMBER,
                true,
                FormatDefinitions.specification(
                        "rvig-bsn-design",
                        "https://www.rvig.nl/media/799/download")),
                "[0-9]{8,9}");
    }

    @Override
    protected boolean valid(String code) {
        // All zeros would give sum 0 and pass, so they are rejected first.
        if (code.chars().allMatch(ch -> ch == '0')) {
            return false;
        }
        final String digits = code.length() == 8 ? "0" + code : code;
        // Example: 111222333 gives 9+8+7+12+10+8+9+6-3 = 66, which is divisible by 11.
        return CheckDigits.weighted(digits, new int[] {9, 8, 7, 6, 5, 4, 3, 2, -1}) % 11 == 0;
    }
}
