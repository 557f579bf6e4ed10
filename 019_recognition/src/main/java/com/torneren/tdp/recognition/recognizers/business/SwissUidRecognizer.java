/*
 * Recognizes a Swiss UID, either as a business identifier or, in VAT mode, with a MWST, TVA or IVA
 * suffix. canonical uppercases the input, checks the accepted layouts and strips hyphens, dots and
 * spaces; valid recomputes the modulus-11 check digit over the nine digits after CHE.
 */
package com.torneren.tdp.recognition.recognizers.business;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

import java.util.Locale;
import java.util.regex.Pattern;

/// Validates the Swiss UID/VAT structure and its fixed-weight modulus-11 check digit.
public final class SwissUidRecognizer extends StructuredRecognizer {

    /**
     * Allows an optional hyphen after CHE, nine digits either plain or in dotted groups of three,
     * and an optional suffix preceded by at most one space.
     */
    private static final Pattern UPPER_FORMAT = Pattern.compile(
            "CHE-?(?:[0-9]{9}|[0-9]{3}\\.[0-9]{3}\\.[0-9]{3})"
                    + "(?: ?(?:MWST|TVA|IVA))?");

    public SwissUidRecognizer(boolean vatNotation) {
        super(FormatDefinitions.format(
                "business.ch." + (vatNotation ? "vat" : "uid"),
                vatNotation ? "vat_number" : "business_identifier",
                "CH_UID",
                FormatDefinitions.TEXT,
                false,
                FormatDefinitions.specification(
                        "ech-0097",
                        "https://www.ech.ch/sites/default/files/dosvers/hauptdokument/"
                                + "STAN_d_DEF_2021-07-02_eCH-0097_V5.2.0_Datenstandard%20"
                                + "Unternehmensidentifikation.pdf")),
                "CHE[0-9]{9}" + (vatNotation ? "(?:MWST|TVA|IVA)" : ""),
                EvidenceStrength.CHECKSUM);
    }

    @Override
    protected String canonical(String value) {
        String upper = value.toUpperCase(Locale.ROOT);
        if (!UPPER_FORMAT.matcher(upper).matches()) {
            return "";
        }
        return upper.replace("-", "").replace(".", "").replace(" ", "");
    }

    @Override
    protected boolean valid(String value) {
        String digits = value.substring(3, 12);
        int check = 11 - CheckDigits.weighted(digits, new int[] {5, 4, 3, 2, 7, 6, 5, 4}) % 11;
        // A computed 10 has no single-digit form, so such numbers are rejected, while 11 maps to
        // 0. For CHE-116.281.710, weighting the first eight digits by 5,4,3,2,7,6,5,4 gives 132,
        // remainder 0, check 11, hence 0, which matches the last digit.
        if (check == 10) {
            return false;
        }
        if (check == 11) {
            check = 0;
        }
        return check == digits.charAt(8) - '0';
    }
}
