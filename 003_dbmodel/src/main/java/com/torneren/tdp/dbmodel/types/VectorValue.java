package com.torneren.tdp.dbmodel.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

/**
 * Deeply immutable dense or sparse vector.
 *
 * Floating-point elements are stored in little-endian order. Sparse indices are strictly
 * increasing 32-bit Java integers. The width of a binary vector is its number of dimensions.
 */
public record VectorValue(VectorValue.Format format, int dimensions, int[] indices, byte[] elements) {

    private static final int SIGNATURE = 0x54445631;
    /**
     * The header is 4 bytes of signature, 1 of format tag, 4 of dimensions and 4 of index count.
     */
    private static final int HEADER_BYTES = 13;

    /** Vector element format. */
    public enum Format {
        /** Signed 8-bit integers. */
        INT8(1, 1),
        /** IEEE 754 binary32 floating-point elements. */
        FLOAT32(2, Float.BYTES),
        /** IEEE 754 binary64 floating-point elements. */
        FLOAT64(3, Double.BYTES),
        /** Bit-packed binary elements. */
        BINARY(4, 0);

        private final int tag;
        /**
         * BINARY has no per-element width; a dense binary payload is dimensions / 8 bytes.
         */
        private final int bytes;

        Format(int tag, int bytes) {
            this.tag = tag;
            this.bytes = bytes;
        }

        private static Format fromTag(int tag) {
            return switch (tag) {
                case 1 -> INT8;
                case 2 -> FLOAT32;
                case 3 -> FLOAT64;
                case 4 -> BINARY;
                default -> throw new IllegalArgumentException("Unknown vector element format");
            };
        }
    }

    public VectorValue {
        Objects.requireNonNull(format, "format");
        if (dimensions < 1 || format == Format.BINARY && dimensions % Byte.SIZE != 0) {
            throw new IllegalArgumentException("Invalid vector dimensions");
        }
        // Inputs are copied before validation, so the caller cannot change them after the checks
        // pass.
        indices = indices == null ? null : indices.clone();
        /* Defensive copies keep the vector immutable. */
        elements = elements.clone();
        int count = indices == null ? dimensions : indices.length;
        // A long avoids int overflow. Dense FLOAT32 with 3 dimensions needs 12 bytes; sparse
        // FLOAT64 with 2 indices needs 16; dense BINARY with 16 dimensions needs 2.
        long expected = format == Format.BINARY && indices == null
                ? dimensions / Byte.SIZE : (long) count * format.bytes;
        if (elements.length != expected) {
            throw new IllegalArgumentException("Invalid vector payload length");
        }
        if (indices != null) {
            int previous = -1;
            for (int index : indices) {
                // Indices must rise strictly within [0, dimensions), so duplicates and
                // out-of-range positions throw.
                if (index <= previous || index >= dimensions) {
                    throw new IllegalArgumentException("Invalid sparse vector indices");
                }
                previous = index;
            }
        }
    }

    /** Creates an immutable single-precision vector from a caller-owned value array. */
    public static VectorValue floats(int dimensions, int[] indices, float[] values) {
        // multiplyExact throws ArithmeticException instead of allocating a wrapped size.
        var payload = ByteBuffer.allocate(Math.multiplyExact(values.length, Float.BYTES))
                .order(ByteOrder.LITTLE_ENDIAN);
        payload.asFloatBuffer().put(values);
        return new VectorValue(Format.FLOAT32, dimensions, indices, payload.array());
    }

    /** Creates an immutable double-precision vector from a caller-owned value array. */
    public static VectorValue doubles(int dimensions, int[] indices, double[] values) {
        var payload = ByteBuffer.allocate(Math.multiplyExact(values.length, Double.BYTES))
                .order(ByteOrder.LITTLE_ENDIAN);
        payload.asDoubleBuffer().put(values);
        return new VectorValue(Format.FLOAT64, dimensions, indices, payload.array());
    }

    /** Returns FLOAT32 elements as a fresh array copied from this vector. */
    public float[] floats() {
        if (format != Format.FLOAT32) {
            throw new IllegalStateException("Expected FLOAT32");
        }
        var values = new float[elements.length / Float.BYTES];
        ByteBuffer.wrap(elements).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
        return values;
    }

    /** Returns FLOAT64 elements as a fresh array copied from this vector. */
    public double[] doubles() {
        if (format != Format.FLOAT64) {
            throw new IllegalStateException("Expected FLOAT64");
        }
        var values = new double[elements.length / Double.BYTES];
        ByteBuffer.wrap(elements).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(values);
        return values;
    }

    /** Whether the vector is represented as indexed elements. */
    public boolean sparse() {
        return indices != null;
    }

    @Override
    public int[] indices() {
        return indices == null ? null : indices.clone();
    }

    @Override
    public byte[] elements() {
        return elements.clone();
    }

    /** Serializes the signed wire form. */
    public byte[] encode() {
        // A count of -1 marks a dense vector on the wire.
        int count = sparse() ? indices.length : -1;
        // toIntExact throws when the encoding would exceed an int-sized array.
        var buffer = ByteBuffer.allocate(Math.toIntExact(encodedSize()));
        buffer.putInt(SIGNATURE).put((byte) format.tag).putInt(dimensions).putInt(count);
        if (sparse()) {
            for (int index : indices) {
                buffer.putInt(index);
            }
        }
        return buffer.put(elements).array();
    }

    /** Returns the exact encoded length. */
    public long encodedSize() {
        return HEADER_BYTES + (sparse() ? (long) indices.length * Integer.BYTES : 0L)
                + elements.length;
    }

    /** Parses serialized vector bytes. */
    public static VectorValue decode(byte[] bytes) {
        var buffer = ByteBuffer.wrap(bytes);
        if (buffer.remaining() < HEADER_BYTES || buffer.getInt() != SIGNATURE) {
            throw new IllegalArgumentException("Invalid vector encoding");
        }
        var format = Format.fromTag(buffer.get());
        int dimensions = buffer.getInt();
        int count = buffer.getInt();
        /* Reject impossible counts before allocation; every index occupies four bytes. */
        if (count < -1 || count > dimensions || count > buffer.remaining() / Integer.BYTES) {
            throw new IllegalArgumentException("Invalid vector index count");
        }
        int[] indices = count < 0 ? null : new int[count];
        if (indices != null) {
            for (int i = 0; i < indices.length; i++) {
                indices[i] = buffer.getInt();
            }
        }
        // Everything after the indices is the payload. The constructor rejects a length that does
        // not fit the format and count.
        var elements = new byte[buffer.remaining()];
        buffer.get(elements);
        return new VectorValue(format, dimensions, indices, elements);
    }

    @Override
    public boolean equals(Object other) {
        // Arrays are compared by content; the record default would compare them by reference.
        return other instanceof VectorValue value && format == value.format
                && dimensions == value.dimensions && Arrays.equals(indices, value.indices)
                && Arrays.equals(elements, value.elements);
    }

    @Override
    public int hashCode() {
        return Objects.hash(format, dimensions, Arrays.hashCode(indices),
                Arrays.hashCode(elements));
    }
}
