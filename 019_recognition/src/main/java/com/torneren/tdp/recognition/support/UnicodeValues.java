/*
 * Builds comparison keys from raw text in layers. normalize unifies compatibility forms, digits
 * and spaces, and dictionaryKey lower-cases the result. foldDictionaryKey strips accents from
 * Latin-only keys, and nameDictionaryKey unifies apostrophes, hyphens and whitespace runs.
 */
package com.torneren.tdp.recognition.support;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Canonical Unicode handling shared by profiling and recognition. */
public final class UnicodeValues {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private UnicodeValues() {}

    public static String stripDirectionalMarks(String value) {
        // Removes the Arabic letter mark and the left-to-right and right-to-left marks, which are
        // invisible but make equal-looking values differ.
        return value.replace("\u061C", "").replace("\u200E", "").replace("\u200F", "");
    }

    /** Applies compatibility normalization and removes Unicode digit script differences. */
    public static String normalize(String original) {
        // ASCII text needs no NFKC or digit mapping, so only surrounding whitespace is stripped.
        if (ascii(original)) return original.strip();
        String value = trimUnicodeWhitespace(Normalizer.normalize(original, Normalizer.Form.NFKC));
        StringBuilder normalized = null;
        for (int offset = 0; offset < value.length();) {
            int source = value.codePointAt(offset);
            // Maps decimal digits of any script to ASCII, so Arabic-Indic one and two become 12.
            // Any space separator left after NFKC becomes a plain space.
            int digit = Character.getType(source) == Character.DECIMAL_DIGIT_NUMBER
                ? Character.digit(source, 10) : -1;
            int replacement = digit >= 0 ? '0' + digit
                : (Character.isSpaceChar(source) ? ' ' : source);
            // The builder is created only at the first changed code point and copies the unchanged
            // prefix. If nothing changes, the NFKC string itself is returned.
            if (normalized == null && replacement != source) {
                normalized = new StringBuilder(value.length()).append(value, 0, offset);
            }
            if (normalized != null) normalized.appendCodePoint(replacement);
            offset += Character.charCount(source);
        }
        return normalized == null ? value : normalized.toString();
    }

    /** Trims leading and trailing whitespace and space separators, including NEL. */
    private static String trimUnicodeWhitespace(String value) {
        int start = 0;
        int end = value.length();
        while (start < end) {
            int character = value.codePointAt(start);
            if (!boundaryWhitespace(character)) break;
            start += Character.charCount(character);
        }
        while (end > start) {
            int character = value.codePointBefore(end);
            if (!boundaryWhitespace(character)) break;
            end -= Character.charCount(character);
        }
        return start == 0 && end == value.length() ? value : value.substring(start, end);
    }

    private static boolean boundaryWhitespace(int character) {
        // U+0085 is listed because it passes neither Character.isWhitespace nor isSpaceChar.
        return character == 0x0085 || Character.isWhitespace(character)
            || Character.isSpaceChar(character);
    }

    public static String dictionaryKey(String value) {
        return normalize(value).toLowerCase(Locale.ROOT);
    }

    /** Removes combining marks only from Latin-script text. */
    public static String foldedKey(String original) {
        return foldDictionaryKey(dictionaryKey(original));
    }

    /** Removes only Latin combining marks from an already normalized dictionary key. */
    public static String foldDictionaryKey(String key) {
        if (ascii(key)) return key;
        // Any letter outside the Latin script leaves the key untouched, so marks belonging to
        // other scripts are kept.
        if (key.codePoints().anyMatch(character -> Character.isLetter(character)
                && Character.UnicodeScript.of(character) != Character.UnicodeScript.LATIN)) {
            return key;
        }
        // NFD splits accented letters into a base letter plus marks, and the marks are then
        // dropped, so josé becomes jose.
        return MARKS.matcher(Normalizer.normalize(key, Normalizer.Form.NFD)).replaceAll("");
    }

    /** Unifies apostrophe and hyphen variants in names and collapses whitespace runs. */
    public static String nameDictionaryKey(String key) {
        // The default \s class matches only ASCII whitespace, so other spaces collapse only after
        // normalize has turned them into plain spaces. The key is not trimmed or lower-cased here.
        return WHITESPACE.matcher(key
            .replace('\u2019', '\'').replace('\u02BC', '\'')
            .replace('\u2010', '-').replace('\u2011', '-'))
            .replaceAll(" ");
    }

    private static boolean ascii(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) > 127) return false;
        }
        return true;
    }
}
