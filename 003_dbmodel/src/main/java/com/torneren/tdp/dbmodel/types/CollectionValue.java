/*
 * Holds a collection of decimals or text, normalises it in the compact constructor and converts it
 * to and from a length-prefixed binary frame. The constructor copies the input, checks each
 * element against the declared element type, strips trailing zeros, sorts multisets with nulls
 * first and exposes the copy read-only. decode() routes its result through that constructor, so
 * decoded values are canonical too.
 */
package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A collection runtime value. Ordered collections preserve insertion order; multisets are sorted
 * and duplicates are preserved.
 */
public record CollectionValue(
        CollectionSpec.Form form, CollectionSpec.Element element, List<Object> elements) {

    /** The storage signature of an encoded collection. */
    private static final int MAGIC = 0x544C4331;

    /** The byte length of the scalar signature, form tag, element tag, and element count. */
    private static final int HEADER_BYTES = 10;

    public CollectionValue {
        Objects.requireNonNull(form, "form");
        Objects.requireNonNull(element, "element");
        // Copying into a fresh list stops later changes to the caller's list from reaching this
        // value; a null elements list throws NullPointerException here.
        var canonical = new ArrayList<Object>(elements.size());
        for (var value : elements) {
            if (value == null) {
                canonical.add(null);
            } else if (element == CollectionSpec.Element.DECIMAL
                    && value instanceof BigDecimal number) {
                // Stripping zeros stores 1.50 and 1.5 as the same value, so record equality and
                // multiset order treat them alike.
                canonical.add(number.stripTrailingZeros());
            } else if (element == CollectionSpec.Element.TEXT
                    && value instanceof String text
                    && StandardCharsets.UTF_8.newEncoder().canEncode(text)) {
                // Reaching this branch means the text has no lone surrogates, which UTF-8 cannot
                // encode. An element of the wrong Java type for the declared element kind falls
                // through to the exception.
                canonical.add(text);
            } else throw new IllegalArgumentException("Invalid collection element");
        }
        if (form == CollectionSpec.Form.MULTISET) {
            // Decimals compare numerically and text by UTF-16 code units, so the multiset ["b",
            // null, "a"] becomes [null, "a", "b"].
            canonical.sort(
                    Comparator.nullsFirst(
                            element == CollectionSpec.Element.DECIMAL
                                    ? (a, b) -> ((BigDecimal) a).compareTo((BigDecimal) b)
                                    : (a, b) -> ((String) a).compareTo((String) b)));
        }
        elements = Collections.unmodifiableList(canonical);
    }

    /** Encodes the count-prefixed UTF-8 representation. */
    public byte[] bytes() {
        var fields = new ArrayList<byte[]>(elements.size());
        // The size is the header, plus four length bytes per element, plus the payload bytes, so
        // text ["ab", null] takes 10 + 8 + 2 = 20. Exact arithmetic throws ArithmeticException
        // rather than allocating a wrapped size.
        var length = Math.addExact(HEADER_BYTES, Math.multiplyExact(elements.size(), Integer.BYTES));
        for (var value : elements) {
            // A decimal is written with toString, so 100, stripped to 1E+2, is stored as "1E+2",
            // which new BigDecimal parses back to the same value.
            var field = value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
            if (field != null) length = Math.addExact(length, field.length);
            fields.add(field);
        }
        var output = ByteBuffer.allocate(length);
        output.putInt(MAGIC)
                .put((byte) (form == CollectionSpec.Form.ORDERED ? 1 : 2))
                .put((byte) (element == CollectionSpec.Element.DECIMAL ? 1 : 2))
                .putInt(elements.size());
        for (var field : fields) {
            // A length of -1 marks null, which decode tells apart from empty text of length 0.
            output.putInt(field == null ? -1 : field.length);
            if (field != null) output.put(field);
        }
        return output.array();
    }

    /** Rejects truncated frames, impossible counts, invalid UTF-8, and trailing bytes. */
    public static CollectionValue decode(byte[] bytes) {
        var input = ByteBuffer.wrap(bytes);
        if (input.remaining() < HEADER_BYTES || input.getInt() != MAGIC) {
            throw new IllegalArgumentException("Invalid collection header");
        }
        var form =
                switch (input.get()) {
                    case 1 -> CollectionSpec.Form.ORDERED;
                    case 2 -> CollectionSpec.Form.MULTISET;
                    default -> throw new IllegalArgumentException("Unknown collection form");
                };
        var element =
                switch (input.get()) {
                    case 1 -> CollectionSpec.Element.DECIMAL;
                    case 2 -> CollectionSpec.Element.TEXT;
                    default -> throw new IllegalArgumentException("Unknown collection element type");
                };
        var count = input.getInt();
        // Every encoded element occupies at least its four-byte length field.  Rejecting counts
        // that cannot fit prevents untrusted metadata from forcing a large allocation before the
        // loop can observe truncation.
        if (count < 0 || count > input.remaining() / Integer.BYTES) {
            throw new IllegalArgumentException("Invalid collection element count");
        }
        // The count check bounds this capacity by the bytes left: with 8 bytes remaining, at most
        // 2 elements are accepted.
        var elements = new ArrayList<Object>(count);
        for (var i = 0; i < count; i++) {
            if (input.remaining() < Integer.BYTES) {
                throw new IllegalArgumentException("Truncated collection element length");
            }
            var length = input.getInt();
            if (length == -1) {
                elements.add(null);
                continue;
            }
            if (length < 0 || length > input.remaining()) {
                throw new IllegalArgumentException("Invalid collection element length");
            }
            var text = text(input.slice(input.position(), length));
            // The absolute slice leaves the position unchanged, so it is moved past the field by
            // hand.
            input.position(input.position() + length);
            // A malformed decimal throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            elements.add(element == CollectionSpec.Element.DECIMAL ? new BigDecimal(text) : text);
        }
        if (input.hasRemaining()) throw new IllegalArgumentException("Trailing collection bytes");
        // The constructor re-sorts multisets, so a frame listing them out of order still decodes
        // to the canonical value.
        return new CollectionValue(form, element, elements);
    }

    /** Decodes one length-delimited field as UTF-8 without accepting malformed text. */
    private static String text(ByteBuffer field) {
        try {
            // A fresh decoder reports malformed input as an exception instead of substituting
            // replacement characters.
            return StandardCharsets.UTF_8.newDecoder().decode(field).toString();
        } catch (CharacterCodingException invalid) {
            throw new IllegalArgumentException("Invalid collection element encoding", invalid);
        }
    }
}
