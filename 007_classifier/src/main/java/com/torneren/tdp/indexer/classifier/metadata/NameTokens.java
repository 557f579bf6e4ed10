/*
 * Splits identifiers and comment text into lowercase tokens for comparison. Text is capped, folded
 * by fold, and then walked one code point at a time. Each CJK character becomes its own token, any
 * other non-letter, non-digit character ends the current token, and isBoundary splits camelCase,
 * acronyms, digit runs and script changes. commentSections first cuts a comment into sentence-like
 * pieces and tokenizes each one, while joined turns a token list into one comparison key.
 */
package com.torneren.tdp.indexer.classifier.metadata;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Unicode-aware semantic token splitter for names and natural-language comments. */
public final class NameTokens {
    /**
     * Both limits count UTF-16 chars, not code points.
     */
    static final int MAX_TEXT = 500, MAX_COMMENT_TEXT = 16_384;

    private NameTokens() {
    }

    /** Extracts lowercase identifier/word tokens preserving Unicode letters, digits and combining marks. */
    static List<String> tokens(String input) {
        return tokens(input, MAX_TEXT);
    }

    /** Splits a comment on sentence punctuation and line breaks before extracting tokens. */
    static List<List<String>> commentSections(String input) {
        if (input == null || input.isEmpty()) return List.of();
        int length = Math.min(input.length(), MAX_COMMENT_TEXT);
        // Drops a high surrogate left at the cut, so the substring never ends in half a pair.
        if (length < input.length() && Character.isHighSurrogate(input.charAt(length - 1))) length--;
        // Back off so the cut at the limit does not fall inside a word.
        while (length > 0 && length < input.length() && wordPart(input.codePointBefore(length)) && wordPart(input.codePointAt(length))) {
            // Steps back one whole code point at a time, so surrogate pairs move together. If the
            // entire prefix is one word, length reaches 0 and the result is empty.
            length -= Character.charCount(input.codePointBefore(length));
        }
        var sections = new ArrayList<List<String>>();
        // Each section is tokenized with the larger comment limit rather than MAX_TEXT. Empty
        // pieces, as between "a..b", yield no tokens and are skipped below.
        for (String section : input.substring(0, length).split("[.;!?\\r\\n\\u2028\\u2029。！？；]")) {
            var tokens = tokens(section, MAX_COMMENT_TEXT);
            if (!tokens.isEmpty()) sections.add(tokens);
        }
        return List.copyOf(sections);
    }

    private static boolean wordPart(int codePoint) {
        return Character.isLetterOrDigit(codePoint) || isMark(codePoint) || codePoint == '_';
    }

    private static List<String> tokens(String input, int maxText) {
        if (input == null || input.isEmpty()) return List.of();
        int length = Math.min(input.length(), maxText);
        if (length < input.length() && Character.isHighSurrogate(input.charAt(length - 1))) length--;
        // Folding runs after truncation, so the folded text can be longer than maxText, since "ß"
        // becomes "ss".
        var text = fold(input.substring(0, length));
        var tokens = new ArrayList<String>();
        var current = new StringBuilder();

        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (isCjk(codePoint)) {
                flush(current, tokens);
                tokens.add(new String(Character.toChars(codePoint)).toLowerCase(Locale.ROOT));
                continue;
            }
            if (isMark(codePoint)) {
                // A mark joins only an open token. A mark at the start, after a separator or after
                // a CJK character is dropped, because current was just flushed.
                if (!current.isEmpty()) current.appendCodePoint(codePoint);
                continue;
            }
            if (!Character.isLetterOrDigit(codePoint)) {
                flush(current, tokens);
                continue;
            }
            // The boundary is tested at the start of this code point. For example,
            // "parseHTTPResponse" gives parse, http, response, and "utf8" gives utf, 8.
            if (!current.isEmpty() && isBoundary(text, offset - Character.charCount(codePoint))) flush(current, tokens);
            current.appendCodePoint(codePoint);
        }
        flush(current, tokens);
        return List.copyOf(tokens);
    }

    /** Concatenates tokens into a comparison key. */
    static String joined(List<String> tokens) {
        // For example, ["parse", "http"] gives "parsehttp".
        return String.join("", tokens);
    }

    /** Folds compatibility forms, German eszett/ligatures and Latin-script diacritics; non-Latin marks remain. */
    public static String fold(String input) {
        // NFKC first turns compatibility forms such as full-width letters or the "ﬁ" ligature into
        // plain letters. It also composes u plus a combining diaeresis into ü, so the cases below
        // catch it.
        var compatible = Normalizer.normalize(input, Normalizer.Form.NFKC);
        var replaced = new StringBuilder(compatible.length() + 8);
        for (int i = 0; i < compatible.length(); i++) {
            char c = compatible.charAt(i);
            switch (c) {
                case 'ß' -> replaced.append("ss");
                case 'ẞ' -> replaced.append("SS");
                case 'Æ' -> replaced.append("Ae");
                case 'æ' -> replaced.append("ae");
                case 'Œ' -> replaced.append("Oe");
                case 'œ' -> replaced.append("oe");
                case 'Ø' -> replaced.append('O');
                case 'ø' -> replaced.append('o');
                // Umlauts are spelled out before decomposition, so "Müller" folds to "Mueller"
                // rather than "Muller".
                case 'Ä' -> replaced.append("Ae");
                case 'ä' -> replaced.append("ae");
                case 'Ö' -> replaced.append("Oe");
                case 'ö' -> replaced.append("oe");
                case 'Ü' -> replaced.append("Ue");
                case 'ü' -> replaced.append("ue");
                default -> replaced.append(c);
            }
        }
        var decomposed = Normalizer.normalize(replaced, Normalizer.Form.NFD);
        var folded = new StringBuilder(decomposed.length());
        // Holds the script of the last base letter. Any non-letter, non-mark resets it, so marks
        // after digits or punctuation are kept.
        var latinLetter = Character.UnicodeScript.UNKNOWN;
        for (int offset = 0; offset < decomposed.length(); ) {
            int codePoint = decomposed.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (Character.isLetter(codePoint)) latinLetter = Character.UnicodeScript.of(codePoint);
            else if (!isMark(codePoint)) latinLetter = Character.UnicodeScript.UNKNOWN;
            // For example, "é" decomposes to e plus an acute accent, and the accent is dropped.
            // Marks on Devanagari or other non-Latin letters survive and are recomposed by the NFC
            // step.
            if (isMark(codePoint) && latinLetter == Character.UnicodeScript.LATIN) continue;
            folded.appendCodePoint(codePoint);
        }
        return Normalizer.normalize(folded, Normalizer.Form.NFC);
    }

    private static boolean isBoundary(String text, int index) {
        int previousOffset = index;
        int previous = text.codePointBefore(previousOffset);
        // Walks back over combining marks to reach the base character, but never past the first
        // code point.
        while (isMark(previous) && previousOffset > Character.charCount(previous)) {
            previousOffset -= Character.charCount(previous);
            previous = text.codePointBefore(previousOffset);
        }
        int current = text.codePointAt(index);
        // A change between digit and non-digit splits, as in "v2".
        if (Character.isDigit(previous) != Character.isDigit(current)) return true;
        // Letters from different scripts split, for example Latin followed by Cyrillic.
        if (Character.isLetter(previous) && Character.isLetter(current)
                && Character.UnicodeScript.of(previous) != Character.UnicodeScript.of(current)) return true;
        // camelCase boundary, and the end of an acronym followed by a capitalised word.
        if (isLower(previous) && isUpper(current)) return true;
        // An uppercase run followed by a lowercase letter splits before its last capital: in
        // "HTTPResponse", the boundary falls before "R".
        int next = index + Character.charCount(current);
        return isUpper(previous) && isUpper(current)
                && next < text.length() && isLower(text.codePointAt(next));
    }

    private static boolean isLower(int codePoint) {
        return Character.isLowerCase(codePoint);
    }

    private static boolean isUpper(int codePoint) {
        return Character.isUpperCase(codePoint);
    }

    private static void flush(StringBuilder current, List<String> tokens) {
        if (current.isEmpty()) return;
        // Locale.ROOT keeps results independent of the default locale's case rules.
        tokens.add(current.toString().toLowerCase(Locale.ROOT));
        current.setLength(0);
    }

    private static boolean isCjk(int codePoint) {
        var script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || codePoint == 'ー';
    }

    private static boolean isMark(int codePoint) {
        int type = Character.getType(codePoint);
        return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }
}
