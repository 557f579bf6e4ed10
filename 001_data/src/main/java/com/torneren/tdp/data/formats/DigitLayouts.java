/*
 * Holds a fixed table of digit layouts for national identifiers and payment card numbers. Each
 * layout says how many leading digits stay unchanged and which check digit scheme applies. of
 * looks up a layout by main type and subtype, and falls back to the general layout for that type.
 */
package com.torneren.tdp.data.formats;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class DigitLayouts {
    private DigitLayouts() {}

    public enum CheckDigit {
        NONE,
        LUHN,
        EAN13;

        /**
         * NONE has no digit and throws. EAN13 insists on exactly 12 payload digits before it
         * delegates. LUHN passes the payload through without a length check here.
         */
        public int digit(String payload) {
            return switch (this) {
                case NONE -> throw new IllegalStateException("No check digit");
                case LUHN -> CheckDigits.luhnDigit(payload);
                case EAN13 -> {
                    if (payload.length() != 12) {
                        throw new IllegalArgumentException("EAN-13 needs 12 digits before it");
                    }
                    yield CheckDigits.ean13Digit(payload);
                }
            };
        }

        /**
         * Only EAN13 has a fixed total length, 13 digits; 0 means the scheme fixes no length.
         */
        public int length() {
            return this == EAN13 ? 13 : 0;
        }
    }

    public record Layout(
            String mainType, // main data type this layout applies to
            String subtype, // specific variant, or null for the general layout
            int keepLeading, // number of leading digits kept unchanged
            CheckDigit checkDigit, // check digit scheme for this layout
            String note) { // description of what the layout keeps

        /**
         * subtype may be null and then marks the general layout; the other references are required
         * and keepLeading must not be negative.
         */
        public Layout {
            Objects.requireNonNull(mainType, "mainType");
            Objects.requireNonNull(checkDigit, "checkDigit");
            Objects.requireNonNull(note, "note");

            if (keepLeading < 0) {
                throw new IllegalArgumentException("keepLeading < 0");
            }
        }
    }

    /**
     * Order matters because of returns the first match.
     */
    private static final List<Layout> LAYOUTS = List.of(
            new Layout("national_id", "CH_AHV", 3, CheckDigit.EAN13,
                    "The prefix 756 stays and the check digit is recomputed"),
            new Layout("national_id", "CA_SIN", 1, CheckDigit.LUHN,
                    "The first digit stays and the check digit is recomputed"),
            new Layout("payment_card_number", null, 6, CheckDigit.LUHN,
                    "The issuer number (first 6 digits) stays and the check digit is recomputed"));

    public static List<Layout> all() {
        return LAYOUTS;
    }

    /** Exact subtype layout first, general layout without a subtype second. */
    public static Optional<Layout> of(String mainType, String subtype) {
        // For example national_id with CA_SIN matches exactly. payment_card_number with any
        // subtype falls back to its general layout. national_id with an unlisted subtype gives
        // empty, since no general national_id layout exists.
        return LAYOUTS.stream()
                .filter(l -> l.mainType().equals(mainType) && Objects.equals(l.subtype(), subtype))
                .findFirst()
                .or(() -> LAYOUTS.stream()
                        .filter(l -> l.mainType().equals(mainType) && l.subtype() == null)
                        .findFirst());
    }
}
