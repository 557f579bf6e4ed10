/*
 * Builds text identities for catalog matching. normalize trims a value and maps it to a canonical
 * form, key lower-cases that result, folded strips combining marks only from keys whose letters
 * are all Latin, and script names the Unicode script of a value's letters. CatalogLoader passes
 * raw labels through key, so labels that differ only in case, compatibility forms, outer
 * whitespace or digit script share one key.
 */
package com.torneren.tdp.data;

import java.text.Normalizer;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Unicode-safe text identity functions. Substantive punctuation remains significant. */
public final class CatalogKeys {

    /**
     * Matches runs of combining marks, which NFD decomposition splits off their base letters.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    private CatalogKeys() {
    }

    public static String normalize(String value) {
        boolean ascii = true;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 0x7F) {
                ascii = false;
                break;
            }
        }
        // For pure ASCII, NFKC changes nothing and the only space character is the plain space, so
        // strip gives the same result more cheaply.
        if (ascii) {
            return value.strip();
        }
        String normalized = trimUnicodeWhitespace(Normalizer.normalize(value, Normalizer.Form.NFKC));
        // Most scripts contain no decimal digits, so normalize once and rebuild
        // only when a codepoint requires replacement.
        StringBuilder result = null;
        for (int offset = 0; offset < normalized.length(); ) {
            int codePoint = normalized.codePointAt(offset);
            // A decimal digit from any script maps to its ASCII digit, for example Arabic-Indic
            // three becomes '3'. Any other Unicode space character becomes a plain space.
            int digit = Character.getType(codePoint) == Character.DECIMAL_DIGIT_NUMBER
                    ? Character.digit(codePoint, 10)
                    : -1;
            int replacement = digit >= 0
                    ? '0' + digit
                    : Character.isSpaceChar(codePoint) ? ' ' : codePoint;
            // The builder is created at the first changed code point and seeded with the unchanged
            // prefix, so an unchanged string is returned as is.
            if (result == null && replacement != codePoint) {
                result = new StringBuilder(normalized.length()).append(normalized, 0, offset);
            }
            if (result != null) {
                result.appendCodePoint(replacement);
            }
            offset += Character.charCount(codePoint);
        }
        return result == null ? normalized : result.toString();
    }

    /** Removes Java whitespace, Unicode space characters and NEL from the outer boundaries only. */
    private static String trimUnicodeWhitespace(String value) {
        int start = 0;
        int end = value.length();
        while (start < end) {
            int codePoint = value.codePointAt(start);
            if (!boundaryWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        while (end > start) {
            int codePoint = value.codePointBefore(end);
            if (!boundaryWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        // Returns the same instance when nothing was trimmed.
        return start == 0 && end == value.length() ? value : value.substring(start, end);
    }

    private static boolean boundaryWhitespace(int codePoint) {
        // NEL is listed on its own because neither isWhitespace nor isSpaceChar accepts U+0085.
        return codePoint == 0x0085 || Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
    }

    public static String key(String value) {
        // Locale.ROOT keeps lower-casing independent of the default locale, so 'I' becomes 'i'
        // even under a Turkish default.
        return normalize(value).toLowerCase(Locale.ROOT);
    }

    /** Folds a normalized key only for Latin scripts. */
    public static String folded(String key) {
        // A single non-Latin letter leaves the whole key unchanged, so a key mixing Latin and
        // Cyrillic keeps its marks.
        if (key.codePoints().anyMatch(codePoint -> Character.isLetter(codePoint)
                && Character.UnicodeScript.of(codePoint) != Character.UnicodeScript.LATIN)) {
            return key;
        }
        // For example 'é' decomposes to 'e' plus an accent, and the accent is removed.
        return MARKS.matcher(Normalizer.normalize(key, Normalizer.Form.NFD)).replaceAll("");
    }

    /**
     * Deterministic script identity of the letters in a value: a single script name,
     * COMMON when there are no letters, or MIXED.
     */
    public static String script(String value) {
        TreeSet<String> scripts = new TreeSet<>();
        value.codePoints()
                .filter(Character::isLetter)
                .forEach(codePoint -> scripts.add(Character.UnicodeScript.of(codePoint).name()));
        // TreeSet keeps the result deterministic. 'Abc' gives LATIN, '123' gives COMMON, and a mix
        // of Latin and Cyrillic letters gives MIXED.
        return scripts.size() == 1 ? scripts.first() : scripts.isEmpty() ? "COMMON" : "MIXED";
    }
}
