/*
 * Holds an immutable list of typed elements, either exactly one (scalar) or any number (dataset),
 * and converts it to and from a length-delimited binary form. The compact constructor checks each
 * element against the element type and copies byte arrays, and values(), equals and hashCode treat
 * byte arrays by content. bytes() writes a 10-byte header of signature, form flag, type tag and
 * count before the elements. decode reads that layout back, checks each length before allocating,
 * and ends by calling the constructor, so decoded elements get the same checks.
 */
package com.torneren.tdp.dbmodel.types;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Dataset or scalar of self-describing values whose payload carries each element type.
 */
public record VariantValue(VariantValue.Type type, boolean dataset, List<Object> values) {

    /**
     * Four-byte marker written first by bytes() and compared by decode() to reject foreign input.
     */
    private static final int SIGNATURE = 0x54444156;

    /** Serialized primitive element types of a variant. */
    public enum Type {
        /** Arbitrary-precision decimal values. */
        DECIMAL(1, BigDecimal.class),
        /** Text values. */
        TEXT(2, String.class),
        /** National-character text values. */
        NATIONAL_TEXT(3, String.class),
        /** Binary values. */
        BINARY(4, byte[].class),
        /** IEEE 754 binary32 values. */
        FLOAT32(5, Float.class),
        /** IEEE 754 binary64 values. */
        FLOAT64(6, Double.class);

        /**
         * Wire byte written by bytes() and matched by tagged() during decoding.
         */
        private final int tag;
        /**
         * Class that every non-null element must be an instance of, checked in the constructor.
         */
        private final Class<?> valueClass;

        Type(int tag, Class<?> valueClass) {
            this.tag = tag;
            this.valueClass = valueClass;
        }

        /**
         * An unknown tag throws IllegalArgumentException instead of yielding null, so decode fails
         * early.
         */
        private static Type tagged(int tag) {
            return Arrays.stream(values()).filter(t -> t.tag == tag).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown variant element type"));
        }
    }

    public VariantValue {
        Objects.requireNonNull(type, "type");
        if (!dataset && values.size() != 1) {
            throw new IllegalArgumentException("A scalar variant requires one value");
        }
        for (Object value : values) {
            var text = value instanceof String;
            // Null elements pass; a String must also be fully encodable as UTF-8, so text with an
            // unpaired surrogate is rejected.
            if (value != null && !type.valueClass.isInstance(value)
                    || text && !StandardCharsets.UTF_8.newEncoder().canEncode((String) value)) {
                throw new IllegalArgumentException("Invalid variant element for " + type);
            }
        }
        // Copying here and again in values() means neither the caller's list nor its arrays can
        // change the stored state afterwards.
        values = immutableValues(values);
    }

    /** Creates a single self-describing variant value. */
    public static VariantValue scalar(Type type, Object value) {
        return new VariantValue(type, false, Collections.singletonList(value));
    }

    @Override
    public List<Object> values() {
        /* Binary elements are copied so callers cannot mutate the stored arrays. */
        return type == Type.BINARY ? immutableValues(values) : values;
    }

    private static List<Object> immutableValues(List<Object> values) {
        var copy = new ArrayList<Object>(values.size());
        for (Object value : values) {
            copy.add(value instanceof byte[] bytes ? bytes.clone() : value);
        }
        return Collections.unmodifiableList(copy);
    }

    @Override
    public boolean equals(Object other) {
        // Fields are read directly, so no copies are made; BINARY lists compare arrays by content
        // because array equals is identity.
        return other instanceof VariantValue v && type == v.type && dataset == v.dataset
                && (type == Type.BINARY
                        ? Arrays.deepEquals(values.toArray(), v.values.toArray())
                        : values.equals(v.values));
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, so binary variants with equal contents hash alike.
        return Objects.hash(type, dataset, type == Type.BINARY
                ? Arrays.deepHashCode(values.toArray()) : values.hashCode());
    }

    /** Serializes the signed, length-delimited variant wire form. */
    public byte[] bytes() {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            // DataOutputStream writes big-endian, matching the default ByteBuffer order that
            // decode reads with.
            out.writeInt(SIGNATURE);
            out.writeBoolean(dataset);
            out.writeByte(type.tag);
            out.writeInt(values.size());
            for (Object value : values) {
                ValueCodec.binary(out, ValueCodec.encode(value));
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Parses serialized variant bytes. */
    public static VariantValue decode(byte[] bytes) {
        var input = ByteBuffer.wrap(bytes);
        // The 10 bytes are the header: 4 signature, 1 form, 1 tag, 4 count.
        if (input.remaining() < 10 || input.getInt() != SIGNATURE) {
            throw new IllegalArgumentException("Invalid variant encoding");
        }
        // Form 0 is a scalar and 1 a dataset, as written by writeBoolean.
        int form = Byte.toUnsignedInt(input.get());
        var type = Type.tagged(Byte.toUnsignedInt(input.get()));
        // For example, 12 bytes left after the header allow at most 2 elements, and form 0 with
        // count 2 is rejected.
        int count = input.getInt();
        /* Reject impossible counts before allocation; every element needs a 4-byte length and at least one byte. */
        if (form > 1 || count < 0 || count > input.remaining() / 5 || form == 0 && count != 1) {
            throw new IllegalArgumentException("Invalid variant form or count");
        }
        var values = new ArrayList<Object>(count);
        for (int i = 0; i < count; i++) {
            if (input.remaining() < 4) {
                throw new IllegalArgumentException("Truncated variant");
            }
            int size = input.getInt();
            // Zero-length elements are rejected, and a length beyond the remaining bytes means
            // truncated input.
            if (size < 1 || size > input.remaining()) {
                throw new IllegalArgumentException("Invalid variant element length");
            }
            var value = new byte[size];
            input.get(value);
            // The element's class is checked against the tag only in the constructor below, which
            // throws IllegalArgumentException on a mismatch.
            values.add(ValueCodec.decodeScalar(value));
        }
        // The input must be consumed exactly; any extra bytes make the whole encoding invalid.
        if (input.hasRemaining()) {
            throw new IllegalArgumentException("Trailing variant bytes");
        }
        return new VariantValue(type, form == 1, values);
    }
}
