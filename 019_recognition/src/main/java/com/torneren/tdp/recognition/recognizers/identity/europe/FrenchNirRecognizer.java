/*
 * Validates French NIR numbers. valid accepts only a leading 1 or 2 and a month from 01 to 12. It
 * then checks the two-digit key against the 13-character prefix modulo 97, after making the
 * Corsican codes 2A and 2B numeric.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/** NIR 模 97 校验规则，支持科西嘉省代码 2A/2B。 */
public final class FrenchNirRecognizer extends StructuredRecognizer {
    public FrenchNirRecognizer() {
        super(FormatDefinitions.format(
                "national.fr.nir",
                "national_id",
                "FR_NIR",
                FormatDefinitions.TEXT_OR_NUMBER,
                false,
                FormatDefinitions.specification(
                        "fr-nir",
                        "https://www.service-public.gouv.fr/particuliers/vosdroits/F33078")),
                "[1-478][0-9]{4}(?:[0-9]{2}|2[AB])[0-9]{8}",
                EvidenceStrength.CHECKSUM);
    }

    @Override
    protected boolean valid(String value) {
        final int month = CheckDigits.number(value, 3, 5);
        if ((value.charAt(0) != '1' && value.charAt(0) != '2') || month < 1 || month > 12) {
            return false;
        }
        // 2A becomes 19 and 2B becomes 18, so the prefix parses as a 13-digit long.
        final String number = value.substring(0, 13).replace("2A", "19").replace("2B", "18");
        // The key is 97 minus the remainder, so it ranges from 1 to 97, and a remainder of 0 needs
        // key 97.
        return 97L - Long.parseLong(number) % 97L == CheckDigits.number(value, 13, 15);
    }
}
