/*
 * Validates 16-character Italian fiscal codes. valid first checks the control letter against a
 * checksum over the first 15 characters. It then decodes the year, month letter and day, and
 * accepts the code if that date exists in either the 1900s or the 2000s.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/** 十五字符奇偶位校验和加出生日期检查。 */
public final class ItalianFiscalCodeRecognizer extends StructuredRecognizer {
    /**
     * Values added for characters at even indexes. A digit and the letter at the same alphabet
     * position share an entry, so 0 and A both add 1.
     */
    private static final int[] ODD = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};

    public ItalianFiscalCodeRecognizer() {
        super(FormatDefinitions.format(
                "national.it.fiscal_code",
                "national_id",
                "IT_FISCAL_CODE",
                FormatDefinitions.TEXT,
                false,
                FormatDefinitions.specification(
                        "it-fiscal-code-decree",
                        "https://def.giustiziatributaria.gov.it/DocTribFrontend/getAttoNormativoDetail.do?ACTION=getSommario&id=%7B8D93A450-E5FE-47FC-A6F0-F938769051BF%7D")),
                "[A-Z]{6}[0-9LMNPQRSTUV]{2}[ABCDEHLMPRST][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]",
                EvidenceStrength.CHECKSUM);
    }

    @Override
    protected boolean valid(String value) {
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            final char ch = value.charAt(i);
            final int index = Character.isDigit(ch) ? ch - '0' : ch - 'A';
            sum += i % 2 == 0 ? ODD[index] : index;
        }
        // Example: a sum of 27 leaves 1 modulo 26, so the control letter must be B.
        if (value.charAt(15) != 'A' + sum % 26) {
            return false;
        }
        final int year = 10 * digit(value.charAt(6)) + digit(value.charAt(7));
        int day = 10 * digit(value.charAt(9)) + digit(value.charAt(10));
        // Days 41 to 71 are shifted down by 40 to the actual day.
        if (day >= 41 && day <= 71) {
            day -= 40;
        }
        final int month = "ABCDEHLMPRST".indexOf(value.charAt(8)) + 1;
        // The two-digit year is ambiguous, so both centuries are tried.
        return CheckDigits.date(1900 + year, month, day) || CheckDigits.date(2000 + year, month, day);
    }

    /**
     * Turns a date position back into 0 to 9, reading the substitute letters L to V as 0 to 9 in
     * order.
     */
    private static int digit(final char ch) {
        return Character.isDigit(ch) ? ch - '0' : "LMNPQRSTUV".indexOf(ch);
    }
}
