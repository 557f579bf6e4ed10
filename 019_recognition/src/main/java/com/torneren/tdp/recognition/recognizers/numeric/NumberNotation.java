/*
 * Defines the digit layouts a number may use, each as a regex plus its decimal and grouping
 * characters, and checks whether a string fits one. matches removes an optional sign or accounting
 * parentheses and tests the remaining body against the grammar. It then rewrites the body as a
 * plain dot-decimal string and lets BigDecimal confirm that it parses.
 */
package com.torneren.tdp.recognition.recognizers.numeric;

import com.torneren.tdp.recognition.support.UnicodeValues;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public enum NumberNotation {
    INTEGER("[0-9]+", null, null),
    DECIMAL_DOT("[0-9]+\\.[0-9]+", '.', null),
    DECIMAL_COMMA("[0-9]+,[0-9]+", ',', null),
    GROUP_COMMA_DECIMAL_DOT("[1-9][0-9]{0,2}(?:,[0-9]{3})+(?:\\.[0-9]+)?", '.', ','),
    GROUP_DOT_DECIMAL_COMMA("[1-9][0-9]{0,2}(?:\\.[0-9]{3})+(?:,[0-9]+)?", ',', '.'),
    /**
     * The backreference makes every group use the same apostrophe form as the first one, straight
     * or curly.
     */
    GROUP_APOSTROPHE_DECIMAL_DOT("[1-9][0-9]{0,2}(['’])[0-9]{3}(?:\\1[0-9]{3})*(?:\\.[0-9]+)?", '.', '\''),
    GROUP_APOSTROPHE_DECIMAL_COMMA("[1-9][0-9]{0,2}(['’])[0-9]{3}(?:\\1[0-9]{3})*(?:,[0-9]+)?", ',', '\''),
    GROUP_SPACE_DECIMAL_DOT("[1-9][0-9]{0,2}(?: [0-9]{3})+(?:\\.[0-9]+)?", '.', ' '),
    GROUP_SPACE_DECIMAL_COMMA("[1-9][0-9]{0,2}(?: [0-9]{3})+(?:,[0-9]+)?", ',', ' '),
    /**
     * One or two leading digits, then pairs, then a final group of three, as in 12,34,567.89.
     */
    GROUP_INDIAN_DECIMAL_DOT("[1-9][0-9]?(?:,[0-9]{2})+,[0-9]{3}(?:\\.[0-9]+)?", '.', ','),
    DECIMAL_ARABIC("[0-9]+٫[0-9]+", '٫', null),
    GROUP_ARABIC("[1-9][0-9]{0,2}(?:٬[0-9]{3})+(?:٫[0-9]+)?", '٫', '٬');

    private final Pattern grammar; private final Character decimal; private final Character grouping;
    NumberNotation(String regex, Character decimal, Character grouping) {
        this.grammar = Pattern.compile(regex); this.decimal = decimal; this.grouping = grouping;
    }
    public boolean matches(String value) {
        if (value.length() > 120) return false;
        String body = UnicodeValues.stripDirectionalMarks(value).strip().replace('−', '-');
        boolean negativeParentheses = body.startsWith("(") && body.endsWith(")");
        if (negativeParentheses) body = body.substring(1, body.length() - 1).strip();
        boolean leadingSign = body.startsWith("+") || body.startsWith("-");
        boolean trailingMinus = body.endsWith("-");
        // Only one negative marker is allowed, so a bare - counts as both a leading sign and a
        // trailing minus and is rejected.
        if ((negativeParentheses && (leadingSign || trailingMinus)) || (leadingSign && trailingMinus)) return false;
        if (leadingSign) body = body.substring(1);
        if (trailingMinus) body = body.substring(0, body.length() - 1);
        if (!grammar.matcher(body).matches()) return false;
        long digits = body.codePoints().filter(Character::isDigit).count();
        if (digits > 80) return false;
        // Curly apostrophes are made straight so the grouping removal strips both forms. Grouping
        // is removed before the decimal swap: for 1.234,5 in GROUP_DOT_DECIMAL_COMMA, turning the
        // comma into a dot first would let the dot removal erase it, while this order gives
        // 1234.5.
        String canonical = body.replace('’', '\'');
        if (grouping != null) canonical = canonical.replace(grouping.toString(), "");
        if (decimal != null && decimal != '.') canonical = canonical.replace(decimal, '.');
        try { new java.math.BigDecimal(canonical); return true; } catch (NumberFormatException invalid) { return false; }
    }
}
