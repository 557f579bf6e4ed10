/*
 * Holds an immutable multi-dimensional array of one element kind, as a flat element list plus a
 * list of dimensions, each giving a lower bound and a length. The constructor copies both lists
 * and checks that the element count equals the product of the lengths and that every element fits
 * the kind. bytes writes a magic int, the tag byte, the rank byte, a bound and length per
 * dimension, then for each element a length int (-1 for null) followed by its encoded bytes.
 * decode reads the header and dimensions and passes the remainder to readElements, which rebuilds
 * the value through the same constructor checks.
 */
package com.torneren.tdp.dbmodel.types;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record ArrayValue(ArrayElement element, List<ArrayValue.Dimension> dimensions, List<Object> elements) {
    /**
     * Four-byte marker written first by bytes and required by decode.
     */
    private static final int MAGIC = 0x54444131;
    /**
     * The magic int plus the tag byte plus the rank byte.
     */
    private static final int HEADER_BYTES = 6;
    /**
     * Rank is written as one unsigned byte, so it cannot exceed 255.
     */
    private static final int MAX_RANK = 255;

    public ArrayValue {
        Objects.requireNonNull(element, "element");
        // Elements are copied through ArrayList rather than List.copyOf, because List.copyOf
        // rejects the null entries this list may hold.
        dimensions = List.copyOf(dimensions);
        elements = Collections.unmodifiableList(new ArrayList<>(elements));
        // An empty dimension list counts as zero elements, so rank 0 needs an empty element list,
        // while dimensions of lengths 3 and 2 need exactly 6 elements.
        if (dimensions.size() > MAX_RANK || count(dimensions) != elements.size()) {
            throw new IllegalArgumentException("Wrong array element count");
        }
        if (elements.stream().anyMatch(value -> !element.accepts(value))) {
            throw new IllegalArgumentException("Wrong array element type");
        }
    }

    /**
     * The product is kept in a long and checked after each step; lengths are at least 1, so it
     * never shrinks. Two lengths of 65536 give 4294967296, which throws.
     */
    private static int count(List<Dimension> dimensions) {
        if (dimensions.isEmpty()) {
            return 0;
        }
        long count = 1;
        for (Dimension d : dimensions) {
            count *= d.length();
            if (count > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Array is too large");
            }
        }
        return (int) count;
    }

    /**
     * Encodes every element first to learn the exact size, then writes. The size is 6 + rank×8 +
     * count×4 + the encoded lengths: a one-dimensional INT32 array holding one value and one null
     * needs 6+8+8+4 = 26 bytes.
     */
    public byte[] bytes() {
        var fields = new ArrayList<byte[]>(elements.size());
        int size = Math.addExact(HEADER_BYTES + dimensions.size() * 2 * Integer.BYTES,
                Math.multiplyExact(elements.size(), Integer.BYTES));
        for (Object value : elements) {
            byte[] field = value == null ? null : element.encode(value);
            if (field != null) {
                size = Math.addExact(size, field.length);
            }
            fields.add(field);
        }
        ByteBuffer output = ByteBuffer.allocate(size);
        // Both narrowing casts fit, because tags are at most 6 and the constructor caps rank at
        // 255.
        output.putInt(MAGIC).put((byte) element.tag()).put((byte) dimensions.size());
        for (Dimension d : dimensions) {
            output.putInt(d.lowerBound()).putInt(d.length());
        }
        for (byte[] field : fields) {
            output.putInt(field == null ? -1 : field.length);
            if (field != null) {
                output.put(field);
            }
        }
        return output.array();
    }

    public static ArrayValue decode(byte[] bytes) {
        ByteBuffer input = ByteBuffer.wrap(bytes);
        if (input.remaining() < HEADER_BYTES || input.getInt() != MAGIC) {
            throw new IllegalArgumentException("Invalid array header");
        }
        ArrayElement element = ArrayElement.fromTag(Byte.toUnsignedInt(input.get()));
        int rank = Byte.toUnsignedInt(input.get());
        // Each dimension needs 8 bytes, so rank 3 needs 24 bytes; the check runs before the list
        // is sized from an untrusted rank.
        if (rank > input.remaining() / (2 * Integer.BYTES)) {
            throw new IllegalArgumentException("Truncated array dimensions");
        }
        var dimensions = new ArrayList<Dimension>(rank);
        for (int i = 0; i < rank; i++) {
            dimensions.add(new Dimension(input.getInt(), input.getInt()));
        }
        return readElements(element, dimensions, input);
    }

    /**
     * Expects input positioned at the first element's length. It must consume everything that
     * remains, because leftover bytes are rejected.
     */
    public static ArrayValue readElements(
            ArrayElement element,
            List<Dimension> dimensions,
            ByteBuffer input) {
        int count = count(dimensions);
        // Every element needs at least its 4-byte length, so a count above remaining/4 cannot fit;
        // rejecting it first avoids allocating a huge list.
        if (count > input.remaining() / Integer.BYTES) {
            throw new IllegalArgumentException("Truncated array elements");
        }
        var values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Still needed inside the loop, because earlier elements' payloads use up bytes that
            // the count check did not reserve.
            if (input.remaining() < Integer.BYTES) {
                throw new IllegalArgumentException("Truncated array element length");
            }
            int length = input.getInt();
            if (length == -1) {
                values.add(null);
            } else if (length < 0 || length > input.remaining()) {
                throw new IllegalArgumentException("Invalid array element length");
            } else {
                // The absolute slice limits ArrayElement.read to exactly this element's bytes so
                // its width check applies. It leaves the parent's position unchanged, hence the
                // manual advance.
                values.add(element.read(input.slice(input.position(), length)));
                input.position(input.position() + length);
            }
        }
        if (input.hasRemaining()) {
            throw new IllegalArgumentException("Trailing array bytes");
        }
        return new ArrayValue(element, dimensions, values);
    }

    /**
     * A length must be at least 1, and the upper bound must fit in an int: a lower bound of
     * Integer.MAX_VALUE with length 2 is rejected, while negative lower bounds are allowed.
     */
    public record Dimension(int lowerBound, int length) {
        public Dimension {
            if (length < 1 || (long) lowerBound + length - 1 > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid array dimension");
            }
        }

        public int upperBound() {
            return (int) ((long) lowerBound + length - 1);
        }
    }
}
