package com.torneren.tdp.indexer.classifier;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.List;

/**
 * Real phone-number validation per region (length plus prefix plan). Formatted values are strong
 * evidence; digit runs that only happen to plausibly exist are weak.
 */
final class PhoneNumbers {

    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    /**
     * Regions are tried in list order and the first valid one wins. An empty list means only
     * values starting with + or 00 can match.
     */
    private final List<String> regions;

    PhoneNumbers(List<String> regions) {
        this.regions = regions;
    }

    /** Tests one value; an internationally formatted number matches without a geo context. */
    ValueChecks.Match test(String value) {
        int digits = 0;
        boolean formatted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            } else if (c == ' ' || c == '-' || c == '(' || c == ')' || c == '.' || c == '/') {
                formatted = true;
            } else if (c != '+' || i > 0) {
                return ValueChecks.Match.NONE;
            }
        }
        // Only digits are counted toward the 7 to 15 range. Separators and the leading + are not.
        if (digits < 7 || digits > 15) {
            return ValueChecks.Match.NONE;
        }
        // Dates and IPv4 addresses can pass the length plan as well, so rule them out first.
        if (DateValues.dateYear(value, false) >= 0 || ValueChecks.IPV4.matcher(value).matches()) {
            return ValueChecks.Match.NONE;
        }
        // International access prefix 00 stands for +.
        String e164 = value.startsWith("00") ? "+" + value.substring(2) : value;
        // International, separated or trunk-prefixed values count as formatted.
        boolean internationalLike = e164.startsWith("+");
        boolean groupedNational = internationalLike || formatted || e164.startsWith("0");
        if (internationalLike) {
            // With the unknown region "ZZ", the library parses only numbers that carry their own
            // country code.
            return valid(e164, "ZZ") ? match(groupedNational) : ValueChecks.Match.NONE;
        }
        for (String region : regions) {
            if (valid(e164, region)) {
                return match(groupedNational);
            }
        }
        return ValueChecks.Match.NONE;
    }

    private static ValueChecks.Match match(boolean groupedNational) {
        return groupedNational ? ValueChecks.Match.STRONG : ValueChecks.Match.WEAK;
    }

    private static boolean valid(String number, String region) {
        try {
            // A value the library cannot parse counts as no match rather than an error.
            return UTIL.isValidNumber(UTIL.parse(number, region));
        } catch (NumberParseException e) {
            return false;
        }
    }
}
