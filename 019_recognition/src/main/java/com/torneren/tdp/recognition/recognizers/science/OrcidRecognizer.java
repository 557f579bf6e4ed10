package com.torneren.tdp.recognition.recognizers.science;

import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

/**
 * Recognizes ORCID identifiers by structure and their ISO 7064 MOD 11-2 check character.
 */
public final class OrcidRecognizer extends ChecksumValueRecognizer {
    public OrcidRecognizer() {
        super(FormatDefinitions.format("research.orcid", "research_identifier", "ORCID",
                FormatDefinitions.TEXT, true, FormatDefinitions.specification("orcid-structure",
                    "https://support.orcid.org/hc/en-us/articles/360006897674-Structure-of-the-ORCID-Identifier")),
                "(?:HTTPS?://ORCID[.]ORG/)?[0-9]{4}-[0-9]{4}-[0-9]{4}-[0-9]{3}[0-9X]");
    }

    @Override
    protected boolean valid(final String code) {
        // The URL prefix and grouping hyphens are stripped; the last character is the check symbol.
        final String digits = code.substring(code.lastIndexOf('/') + 1).replace("-", "");
        if (digits.chars().allMatch(character -> character == '0')) {
            // An all-zero identifier is rejected.
            return false;
        }
        int total = 0;
        // The pattern guarantees 16 characters after stripping: 15 payload digits and one check
        // symbol.
        for (int index = 0; index < 15; index++) {
            // This is ISO 7064 MOD 11-2: add the digit, double, reduce mod 11.
            // "0000-0002-1825-0097" ends with total 5.
            total = (total + digits.charAt(index) - '0') * 2 % 11;
        }
        // (12 - 5) % 11 = 7 gives '7'; a result of 10 is written as 'X'.
        final int check = (12 - total) % 11;
        return digits.charAt(15) == (check == 10 ? 'X' : (char) ('0' + check));
    }
}
