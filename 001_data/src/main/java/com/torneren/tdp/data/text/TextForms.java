/*
 * Normalises short codes without locale rules. It tests for space code points, trims or removes
 * them, and uppercases only ASCII letters, so the results never change with the default locale.
 */
package com.torneren.tdp.data.text;

/** Locale-independent text forms for codes such as country codes, BICs and IBANs. */
public final class TextForms {

    private TextForms() {
    }

    /**
     * Java whitespace, Unicode space separators (for example NO-BREAK SPACE) and NEL count as
     * space.
     */
    public static boolean space(int codePoint) {
        // NEL is neither Java whitespace nor a space character, so it is tested on its own.
        // NO-BREAK SPACE passes only through isSpaceChar.
        return codePoint == 0x0085 || Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
    }

    /** True when the value is empty or holds only space code points. */
    public static boolean blank(String value) {
        // An empty value has no code points, so allMatch returns true.
        return value.codePoints().allMatch(TextForms::space);
    }

    /** Removes space code points from both ends only. */
    public static String strip(String value) {
        int start = 0;
        int end = value.length();
        // Stepping by whole code points keeps surrogate pairs together at both ends.
        while (start < end && space(value.codePointAt(start))) {
            start += Character.charCount(value.codePointAt(start));
        }
        while (end > start && space(value.codePointBefore(end))) {
            end -= Character.charCount(value.codePointBefore(end));
        }
        return value.substring(start, end);
    }

    /** Uppercases the ASCII letters a to z only; every other character stays as it is. */
    public static String asciiUpper(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            result.append(c >= 'a' && c <= 'z' ? (char) (c - 'a' + 'A') : c);
        }
        return result.toString();
    }

    /** Drops every space code point, also inside the value, and uppercases ASCII letters. */
    public static String compactAsciiUpper(String value) {
        StringBuilder result = new StringBuilder(value.length());
        // Example: " de 89" followed by a NO-BREAK SPACE becomes "DE89".
        value.codePoints().filter(codePoint -> !space(codePoint)).forEach(result::appendCodePoint);
        return asciiUpper(result.toString());
    }
}
