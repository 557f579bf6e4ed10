/*
 * Describes the allowed shape of a collection: its form, its element kind and optional limits on
 * count, decimal digits or text length. The constructor rejects combinations of limits that do not
 * fit the form or element. accepts tests one collection value against these limits, and holds
 * tests whether every value allowed by another spec also fits this one.
 */
package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Element and capacity limits of a collection type.
 */
public record CollectionSpec(Form form, Element element, Integer maxElements,
                             Integer precision, Integer scale,
                             Integer textLength, LengthUnit lengthUnit) {
    public enum Form {ORDERED, MULTISET}
    public enum Element {DECIMAL, TEXT}
    public enum LengthUnit {UTF8_BYTES, CODE_POINTS, UTF16_UNITS}

    public CollectionSpec {
        Objects.requireNonNull(form, "form");
        Objects.requireNonNull(element, "element");
        // A count limit is allowed only on ORDERED collections and must be at least 1.
        if (maxElements != null && (form != Form.ORDERED || maxElements < 1)) {
            throw new IllegalArgumentException("Invalid collection limit");
        }
        // precision needs a DECIMAL element, a value of at least 1 and a scale; a scale may also
        // appear without a precision.
        if (precision != null && (element != Element.DECIMAL || precision < 1 || scale == null)
                || scale != null && element != Element.DECIMAL) {
            throw new IllegalArgumentException("Invalid collection numeric capacity");
        }
        // textLength and lengthUnit must be both set or both null, and only for TEXT elements,
        // with length at least 1.
        if ((textLength == null) != (lengthUnit == null)
                || textLength != null && (element != Element.TEXT || textLength < 1)) {
            throw new IllegalArgumentException("Invalid collection text capacity");
        }
    }

    public boolean accepts(CollectionValue value) {
        return form == value.form()
                && element == value.element()
                && (maxElements == null || value.elements().size() <= maxElements)
                && value.elements().stream().allMatch(this::fitsElement);
    }

    private boolean fitsElement(Object value) {
        // Zero always fits. Otherwise the scale must not exceed the spec's, and the integer digits
        // must fit: under (5, 2), 123.45 has 3 <= 3 and fits, 1234.5 has 4 > 3 and fails, and
        // 1.000 fails on scale 3 > 2.
        return switch (value) {
            case null -> true;
            case BigDecimal decimal -> decimal.signum() == 0
                    || scale == null
                    || decimal.scale() <= scale && (precision == null
                    || (long) decimal.precision() - decimal.scale()
                    <= (long) precision - scale);
            case String text -> textLength == null || length(text) <= textLength;
            default -> false;
        };
    }

    /**
     * "é" counts 2 UTF-8 bytes but 1 code point and 1 UTF-16 unit; a character outside the BMP
     * counts 4, 1 and 2.
     */
    private int length(String text) {
        return switch (lengthUnit) {
            case UTF8_BYTES -> text.getBytes(StandardCharsets.UTF_8).length;
            case CODE_POINTS -> text.codePointCount(0, text.length());
            case UTF16_UNITS -> text.length();
        };
    }

    /** Whether every collection allowed by the source specification also fits this one. */
    boolean holds(CollectionSpec source) {
        // A bounded target cannot hold an unbounded or larger source.
        if (form != source.form
                || element != source.element
                || maxElements != null && (source.maxElements == null
                || maxElements < source.maxElements)) {
            return false;
        }
        if (element == Element.TEXT) {
            // Lengths are compared only in the same unit, with no conversion between units.
            return textLength == null || lengthUnit == source.lengthUnit
                    && source.textLength != null
                    && textLength >= source.textLength;
        }
        // Scale and integer digits must each be at least the source's: target (7, 3) holds source
        // (5, 2), since 3 >= 2 and 4 >= 3.
        return scale == null || source.scale != null && scale >= source.scale
                && (precision == null || source.precision != null
                && (long) precision - scale >= (long) source.precision - source.scale);
    }
}
