/*
 * Validates and canonicalises BIC and IBAN strings against rules read once, at class
 * initialisation, from two bundled resources: a list of allowed BIC country codes and a
 * tab-separated table of IBAN country, length and national pattern. A missing or malformed
 * resource throws during initialisation, which leaves the class unusable. IBAN checks are layered:
 * isIbanCandidate checks the overall shape and a known country, and isIban adds the exact length,
 * the national pattern, the check digit range and mod-97. remainder does the mod-97 arithmetic for
 * both isIban and ibanCheckDigits.
 */
package com.torneren.tdp.data.formats;

import com.torneren.tdp.data.text.TextForms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** Fixed-layout rules for BIC and IBAN, read from bundled resources. */
public final class BankingFormats {
    private static final String ROOT = "/com/torneren/tdp/data/formats/";
    private BankingFormats() {}

    private static final Pattern BIC = Pattern.compile("[A-Z0-9]{4}[A-Z]{2}[A-Z0-9]{2}(?:[A-Z0-9]{3})?");
    private static final Pattern IBAN_SHAPE = Pattern.compile("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}");
    private record National(int length, Pattern pattern) {}
    /**
     * Static fields initialise in textual order, so the resource root and patterns above are ready
     * before these loads run.
     */
    private static final Set<String> BIC_COUNTRIES = Set.copyOf(lines("bic-countries-v1.txt"));
    private static final Map<String, National> IBAN = ibanRules();

    private static List<String> lines(String name) {
        try (InputStream stream = BankingFormats.class.getResourceAsStream(ROOT + name)) {
            if (stream == null) throw new IllegalStateException("Missing banking format resource");
            // Blank lines and lines starting with # are skipped. Closing the stream in the try
            // block releases the resource.
            return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines()
                    .filter(s -> !s.isBlank() && !s.startsWith("#")).toList();
        } catch (IOException e) { throw new IllegalStateException("Cannot read banking format resource", e); }
    }

    private static Map<String, National> ibanRules() {
        TreeMap<String, National> out = new TreeMap<>();
        for (String line : lines("iban-v1.tsv")) {
            // Skips the header row.
            if (line.startsWith("country\t")) continue;
            // The -1 limit keeps trailing empty fields, so a row with an empty pattern still has
            // three fields and then fails the prefix check.
            String[] fields = line.split("\t", -1);
            // Each national pattern must begin with its country code, because it is matched
            // against the whole compact IBAN.
            if (fields.length != 3 || !fields[0].matches("[A-Z]{2}") || !fields[2].startsWith(fields[0]))
                throw new IllegalStateException("Invalid banking format resource");
            National rule = new National(Integer.parseInt(fields[1]), Pattern.compile(fields[2]));
            if (out.put(fields[0], rule) != null) throw new IllegalStateException("Duplicate IBAN country");
        }
        return Map.copyOf(out);
    }

    public static Set<String> bicCountries() { return BIC_COUNTRIES; }

    /** Strips surrounding whitespace and uppercases for a BIC. */
    public static String canonicalBic(String value) {
        return value == null ? null : TextForms.asciiUpper(TextForms.strip(value));
    }

    /** Compacts and uppercases for an IBAN, without validating the country. */
    public static String canonicalIban(String value) {
        return value == null ? null : TextForms.compactAsciiUpper(value);
    }

    /** Checks BIC shape and country, but not whether the institution or branch exists. */
    public static boolean isBic(String value) {
        String compact = canonicalBic(value);
        // The pattern guarantees at least 8 characters, so positions 4 to 5, the country code,
        // always exist.
        return compact != null && BIC.matcher(compact).matches() && BIC_COUNTRIES.contains(compact.substring(4, 6));
    }

    /** IBAN length used for the selected country, without modulus or number-plan validation. */
    public static int ibanLength(String prefix) {
        // Only the first two characters are used, so a full IBAN can be passed. A null, short or
        // unknown prefix gives 0.
        if (prefix == null || prefix.length() < 2) return 0;
        National rule = IBAN.get(prefix.substring(0, 2));
        return rule == null ? 0 : rule.length();
    }

    /** Checks IBAN shape and country length, but not the mod-97 checksum. */
    public static boolean isIbanCandidate(String value) {
        String compact = canonicalIban(value);
        return compact != null && IBAN_SHAPE.matcher(compact).matches() && ibanLength(compact) != 0;
    }

    /** Full IBAN validation: shape, country length, national number rule, and mod-97. */
    public static boolean isIban(String value) {
        String compact = canonicalIban(value); if (!isIbanCandidate(compact)) return false;
        National rule = IBAN.get(compact.substring(0, 2));
        // IBAN_SHAPE has already ensured that positions 2 and 3 are digits, so parseInt cannot
        // fail here.
        int check = Integer.parseInt(compact.substring(2, 4));
        // Check digits outside 02 to 98 are rejected because 98 minus a remainder from 0 to 96
        // only gives that range. The first four characters are moved to the end before the
        // remainder is taken.
        return compact.length() == rule.length() && rule.pattern().matcher(compact).matches() && check >= 2 && check <= 98
                && remainder(compact.substring(4) + compact.substring(0, 4)) == 1;
    }

    /** Computes the check digits for a country and BBAN by applying mod-97. */
    public static String ibanCheckDigits(String country, String bban) {
        // Appends the country and 00 after the BBAN; a remainder of 30, for example, yields 68.
        return String.format(Locale.ROOT, "%02d", 98 - remainder(bban + country + "00"));
    }

    static int remainder(String text) {
        int remainder = 0;
        for (char c : text.toCharArray()) {
                // Letters A to Z map to 10 to 35; lowercase or any other character throws.
                int value = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'Z' ? c - 'A' + 10 : -1;
                if (value < 0) throw new IllegalArgumentException("Invalid IBAN character");
                // A letter adds two decimal digits, so the running value is multiplied by 100. It
                // stays below 97*100+35, which keeps int arithmetic exact. Example: A1 gives 10,
                // then (10*10+1)%97 = 4, the same as 101 mod 97.
                remainder = (remainder * (value < 10 ? 10 : 100) + value) % 97;
        }
        return remainder;
    }
}
