/*
 * Checks range bounds against the spec's element family and their order, and round-trips the value
 * through a compact binary form. The compact constructor is the single gate. decode rebuilds spans
 * through the Span constructor and then this one, so decoded and hand-built values obey the same
 * rules. Bounds are written and read with ValueCodec, lower bound before upper.
 */
package com.torneren.tdp.dbmodel.types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A range or multirange value. A single range holds at most one span, and no span means the empty
 * range; a multirange holds any number of spans in the order given.
 */
public record RangeValue(RangeSpec spec, List<RangeValue.Span> spans) {

    private static final int SIGNATURE = 0x54445231;

    /**
     * One contiguous span. A null bound is unbounded on that side, and an unbounded side is never
     * inclusive.
     */
    public record Span(Object lower, boolean lowerInclusive, Object upper, boolean upperInclusive) {
        public Span {
            if (lower == null && lowerInclusive || upper == null && upperInclusive) {
                throw new IllegalArgumentException("An unbounded side cannot be inclusive");
            }
        }
    }

    public RangeValue {
        Objects.requireNonNull(spec, "spec");
        // List.copyOf rejects a null list or null spans, and leaves an unmodifiable copy the
        // caller cannot change.
        spans = List.copyOf(spans);
        if (!spec.multiple() && spans.size() > 1) {
            throw new IllegalArgumentException("A single range holds at most one span");
        }
        for (Span span : spans) {
            if (span.lower() != null && !spec.element().accepts(span.lower())
                    || span.upper() != null && !spec.element().accepts(span.upper())) {
                throw new IllegalArgumentException("Wrong range bound type");
            }
            // Equal bounds pass, because only a positive comparison is refused.
            if (span.lower() != null && span.upper() != null && compare(span.lower(), span.upper()) > 0) {
                throw new IllegalArgumentException("Range lower bound exceeds its upper bound");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object lower, Object upper) {
        return ((Comparable<Object>) lower).compareTo(upper);
    }

    /**
     * Signature, element name, multiple and custom flags, span count, then per span the two
     * inclusive flags and each bound as a ValueCodec scalar (null encodes as the null tag).
     */
    public byte[] encode() {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeInt(SIGNATURE);
            // The element is written as its ordinal byte, which decode indexes back into
            // Element.values().
            out.writeByte(spec.element().ordinal());
            out.writeBoolean(spec.multiple());
            out.writeBoolean(spec.custom());
            out.writeInt(spans.size());
            for (Span span : spans) {
                out.writeBoolean(span.lowerInclusive());
                out.writeBoolean(span.upperInclusive());
                ValueCodec.binary(out, ValueCodec.encode(span.lower()));
                ValueCodec.binary(out, ValueCodec.encode(span.upper()));
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    public static RangeValue decode(byte[] bytes) {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != SIGNATURE) {
                throw new IllegalArgumentException("Invalid range encoding");
            }
            var elements = RangeSpec.Element.values();
            // The byte is read unsigned, so any value from 0 to 255 is checked against the number
            // of constants instead of turning negative.
            int element = in.readUnsignedByte();
            if (element >= elements.length) {
                throw new IllegalArgumentException("Unknown range element");
            }
            // The two flags are read in argument order, multiple then custom, matching the order
            // encode wrote them.
            var spec = new RangeSpec(elements[element], in.readBoolean(), in.readBoolean());
            int count = in.readInt();
            // Each span takes at least two flags and two four-byte lengths.
            if (count < 0 || count > in.available() / (2 + 2 * Integer.BYTES)) {
                throw new IllegalArgumentException("Invalid range span count");
            }
            var spans = new ArrayList<Span>(count);
            for (int i = 0; i < count; i++) {
                boolean lowerInclusive = in.readBoolean();
                boolean upperInclusive = in.readBoolean();
                // Arguments evaluate left to right, so the lower bound is read before the upper,
                // as they were written. An inclusive flag on a null bound throws from Span.
                spans.add(new Span(bound(in), lowerInclusive, bound(in), upperInclusive));
            }
            if (in.available() != 0) {
                throw new IllegalArgumentException("Trailing range bytes");
            }
            // The constructors check the bounds against the element again.
            return new RangeValue(spec, Collections.unmodifiableList(spans));
        } catch (IOException invalid) {
            throw new IllegalArgumentException("Invalid range encoding", invalid);
        }
    }

    private static Object bound(DataInputStream in) throws IOException {
        return ValueCodec.decodeScalar(ValueCodec.binary(in));
    }
}
