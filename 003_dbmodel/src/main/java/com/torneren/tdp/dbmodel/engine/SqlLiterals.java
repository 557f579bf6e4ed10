/*
 * Recognises and decodes the simplest SQL literal forms found in DEFAULT text. number tests a
 * whole string against a decimal pattern, unwrap peels redundant outer parentheses off an
 * expression, and text decodes one quoted string literal. The methods share no state, and unwrap
 * can run first so that "('abc')" or "((0))" reaches text or number bare.
 */
package com.torneren.tdp.dbmodel.engine;

import java.util.regex.Pattern;

/** Literal forms shared by the Oracle and SQL Server DEFAULT rules. */
public final class SqlLiterals {

    /**
     * An optionally signed decimal number with an optional exponent, exactly the text that
     * BigDecimal parses: "-1.5e3", "+5", ".5" and "1." match, "0x1F" does not.
     */
    private static final Pattern NUMBER =
            Pattern.compile("[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?");

    /**
     * Static helpers only; the private constructor stops instantiation.
     */
    private SqlLiterals() {
    }

    public static boolean number(String text) {
        // Null gives false instead of throwing, and matches requires the whole text, so "1 " with
        // a trailing space fails.
        return text != null && NUMBER.matcher(text).matches();
    }

    /**
     * Strips surrounding whitespace and every pair of parentheses that encloses the whole text:
     * "((0))" gives "0", while "(a)+(b)" and "getdate()" stay. Parentheses inside '…' literals do
     * not count.
     */
    public static String unwrap(String text) {
        // text must not be null; strip removes Unicode whitespace at both ends.
        String value = text.strip();
        // Each pass removes one layer, and only when the parenthesis at index 0 closes at the last
        // index. "(a)+(b)" stops because its first parenthesis closes at index 2, and an
        // unbalanced "((a)" stops because closing gives -1.
        while (value.length() >= 2 && value.charAt(0) == '(' && closing(value) == value.length() - 1) {
            value = value.substring(1, value.length() - 1).strip();
        }
        return value;
    }

    /** The index of the parenthesis that closes the one at index 0, or -1. */
    private static int closing(String text) {
        int depth = 0;
        boolean quoted = false;
        // Only parentheses outside quotes change the depth, so "('(')" closes at index 4 rather
        // than earlier.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A doubled quote toggles twice, so it leaves the state unchanged.
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')' && --depth == 0) return i;
        }
        // Reached when the opening parenthesis is never closed outside quotes.
        return -1;
    }

    /**
     * Decodes one single-quoted literal, with an optional N prefix for national text; a doubled
     * quote stands for one. Returns null when the text is not exactly one literal, as in "'a' +
     * 'b'".
     */
    public static String text(String literal) {
        if (literal == null) return null;
        // Only N in either case may come before the quote; any other start, a bare word included,
        // gives -1 and so null.
        int start = literal.startsWith("N'") || literal.startsWith("n'") ? 2
                : literal.startsWith("'") ? 1 : -1;
        if (start < 0) return null;
        StringBuilder out = new StringBuilder();
        // The scan stops at the first quote that is not doubled. For "'it''s'" it appends i, t,
        // one quote for the pair, then s, and ends at the final quote.
        for (int i = start; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c != '\'') {
                out.append(c);
            } else if (i + 1 < literal.length() && literal.charAt(i + 1) == '\'') {
                out.append('\'');
                i++;
            } else {
                // The closing quote is accepted only as the last character; anything after it,
                // even a space, gives null.
                return i == literal.length() - 1 ? out.toString() : null;
            }
        }
        // No closing quote.
        return null;
    }
}
