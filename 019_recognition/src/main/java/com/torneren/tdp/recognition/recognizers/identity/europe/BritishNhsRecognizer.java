/*
 * Validates ten-digit NHS numbers. canonical drops hyphens from the parent's normalised form, and
 * valid recomputes the mod-11 check digit from the first nine digits.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

/** NHS Data Dictionary：10 位编号包含一个加权模 11 校验位。 */
public final class BritishNhsRecognizer extends ChecksumValueRecognizer {
    public BritishNhsRecognizer() {
        super(FormatDefinitions.format(
                "national.gb.nhs",
                "national_id",
                "GB_NHS",
                FormatDefinitions.TEXT_OR_NUMBER,
                true,
                FormatDefinitions.specification(
                        "nhs-number",
                        "https://datadictionary.nhs.uk/attributes/nhs_number.html")),
                "[0-9]{10}");
    }

    /**
     * A grouped entry such as 123-456-7890 becomes 1234567890.
     */
    @Override
    protected String canonical(String value) {
        return super.canonical(value).replace("-", "");
    }

    @Override
    protected boolean valid(String code) {
        // An all-zero number would pass the arithmetic (sum 0, check 0), so it is rejected
        // explicitly.
        if (code.equals("0000000000")) {
            return false;
        }
        final int remainder = CheckDigits.weighted(code, new int[] {10, 9, 8, 7, 6, 5, 4, 3, 2}) % 11;
        // Remainder 0 gives 11, which maps to check 0. Remainder 1 gives 10, which no single digit
        // can hold, so such numbers are invalid.
        int check = 11 - remainder;
        check = check == 11 ? 0 : check;
        return check != 10 && check == code.charAt(9) - '0';
    }
}
