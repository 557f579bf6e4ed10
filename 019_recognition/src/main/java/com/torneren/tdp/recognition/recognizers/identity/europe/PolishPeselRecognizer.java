/*
 * Validates 11-digit PESEL numbers, whose month field carries the century in steps of 20. valid
 * checks the resulting date, then compares the last digit with a weighted mod-10 complement of the
 * first ten digits.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/** Gov.pl 公式校验规则；世纪由内部月份编码确定。 */
public final class PolishPeselRecognizer extends StructuredRecognizer {
    public PolishPeselRecognizer() {
        super(FormatDefinitions.format(
                "national.pl.pesel",
                "national_id",
                "PL_PESEL",
                FormatDefinitions.TEXT_OR_NUMBER,
                false,
                FormatDefinitions.specification(
                        "govpl-pesel",
                        "https://www.gov.pl/web/gov/czym-jest-numer-pesel"),
                "pesel"),
                "[0-9]{11}",
                EvidenceStrength.CHECKSUM);
    }

    @Override
    protected boolean valid(String value) {
        final int encodedMonth = CheckDigits.number(value, 2, 4);
        // Example: encoded month 25 gives 25/20 = 1, so the century is 2000 and the month is 5.
        // Encoded month 85 gives century 1800 and month 5.
        final int century = switch (encodedMonth / 20) {
            case 0 -> 1900;
            case 1 -> 2000;
            case 2 -> 2100;
            case 3 -> 2200;
            case 4 -> 1800;
            default -> -1;
        };
        if (century < 0
                || !CheckDigits.date(century + CheckDigits.number(value, 0, 2), encodedMonth % 20,
                        CheckDigits.number(value, 4, 6))) {
            return false;
        }
        final int sum = CheckDigits.weighted(value, new int[] {1, 3, 7, 9, 1, 3, 7, 9, 1, 3});
        // A sum of 123 gives (10-3)%10 = 7. A sum ending in 0 needs check 0 because of the outer
        // modulo.
        return (10 - sum % 10) % 10 == value.charAt(10) - '0';
    }
}
