/*
 * Validates Finnish personal identity codes. The marker at index 6 picks the birth century, valid
 * checks the DDMMYY date and the individual number, and it then compares the last character with a
 * mod-31 lookup over the nine digits.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/** 芬兰税务局控制字符规则结合格式化出生日期。 */
public final class FinnishHetuRecognizer extends StructuredRecognizer {
    /**
     * Holds 31 symbols, the digits followed by the letters up to Y without G, I, O and Q, so each
     * remainder from 0 to 30 has exactly one.
     */
    private static final String CHECKS = "0123456789ABCDEFHJKLMNPRSTUVWXY";

    public FinnishHetuRecognizer() {
        super(FormatDefinitions.format(
                "national.fi.hetu",
                "national_id",
                "FI_HETU",
                FormatDefinitions.TEXT,
                false,
                FormatDefinitions.specification(
                        "vero-hetu",
                        "https://www.vero.fi/globalassets/tietoa-verohallinnosta/ohjelmistokehittajille/finnish-tax-administration_the-control-character-for-verifying-the-authenticity-of-finnish-business-ids-and-personal-identity-codes.pdf"),
                "hetu",
                "henkilotunnus"),
                "[0-9]{6}[+\\-YXWVUABCDEF][0-9]{3}[0-9A-Y]",
                EvidenceStrength.CHECKSUM);
    }

    @Override
    protected boolean valid(String value) {
        final char marker = value.charAt(6);
        // '+' means the 1800s; '-', Y, X, W, V and U mean the 1900s; A to F mean the 2000s.
        final int century = marker == '+' ? 1800 : "-YXWVU".indexOf(marker) >= 0 ? 1900 : 2000;
        if (!CheckDigits.date(century + CheckDigits.number(value, 4, 6), CheckDigits.number(value, 2, 4),
                CheckDigits.number(value, 0, 2))) {
            return false;
        }
        // Individual numbers 000 and 001 are rejected.
        if (CheckDigits.number(value, 7, 10) < 2) {
            return false;
        }
        // Example: 131052-308T joins to 131052308, which leaves 25 modulo 31, and CHECKS[25] is T.
        final int remainder = Integer.parseInt(value.substring(0, 6) + value.substring(7, 10)) % 31;
        return CHECKS.charAt(remainder) == value.charAt(10);
    }
}
