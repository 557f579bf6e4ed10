/*
 * Turns a possibly internationalized host name into lower-case ASCII, or returns null if it is not
 * a dotted name with a non-numeric last label.
 */
package com.torneren.tdp.recognition.support;

import java.net.IDN;
import java.util.Locale;
import java.util.regex.Pattern;

/** Canonical host-name validation for domain-context inference. */
public final class DomainNames {
    private static final Pattern LABEL_FORMAT =
        Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");
    private static final Pattern ALL_DIGITS = Pattern.compile("[0-9]+");

    private DomainNames() {}

    /** Returns the ASCII host form, or null when it is not a safe DNS host. */
    public static String ascii(String value) {
        if (value.length() > 253 || value.endsWith(".")) return null;
        try {
            String ascii = IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES)
                .toLowerCase(Locale.ROOT);
            // Requires a dot that is not first, so single-label names are refused.
            if (ascii.length() > 253 || ascii.indexOf('.') < 1) return null;
            String[] labels = ascii.split("\\.", -1);
            for (String label : labels) {
                if (!LABEL_FORMAT.matcher(label).matches()) return null;
                // IDN.toUnicode returns its input unchanged when decoding fails, so an xn-- label
                // that comes back equal is malformed.
                if (label.startsWith("xn--") && IDN.toUnicode(label).equals(label)) return null;
            }
            return ALL_DIGITS.matcher(labels[labels.length - 1]).matches() ? null : ascii;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
