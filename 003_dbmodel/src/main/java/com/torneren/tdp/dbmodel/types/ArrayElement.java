/*
 * Defines the element kinds an array value may hold. Each kind has a one-byte wire tag, a fixed
 * byte width (or -1 for variable-length text) and the ValueType its values must belong to. accepts
 * checks a Java value against the kind before it is stored. encode turns a non-null value into
 * big-endian bytes, and read turns a slice of exactly those bytes back into a Long, String,
 * Boolean or UUID. All three integer kinds carry Long values, narrowed on write and widened again
 * on read.
 */
package com.torneren.tdp.dbmodel.types;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public enum ArrayElement {
    INT16(1, 2, ValueType.INTEGER),
    INT32(2, 4, ValueType.INTEGER),
    INT64(3, 8, ValueType.INTEGER),
    TEXT(4, -1, ValueType.TEXT),
    BOOLEAN(5, 1, ValueType.BOOLEAN),
    UUID(6, 16, ValueType.UUID);

    private final int tag;
    /**
     * Byte count of one encoded element; -1 means the length comes from the slice handed to read
     * and is not checked there.
     */
    private final int width;
    private final ValueType type;

    ArrayElement(int tag, int width, ValueType type) {
        this.tag = tag;
        this.width = width;
        this.type = type;
    }

    int tag() {
        return tag;
    }

    /**
     * Linear search over the constants; an unknown tag throws IllegalArgumentException, so a
     * header with a bad tag fails to decode.
     */
    static ArrayElement fromTag(int tag) {
        for (ArrayElement value : values()) {
            if (value.tag == tag) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown array element tag");
    }

    /**
     * Null passes for every kind because ArrayValue stores null entries as a -1 length marker and
     * never encodes them. The range checks keep encode from truncating: 40000 fails INT16 because
     * Short.MAX_VALUE is 32767.
     */
    boolean accepts(Object value) {
        if (value == null) {
            return true;
        }
        if (!type.accepts(value)) {
            return false;
        }
        return switch (this) {
            case INT16 -> (Long) value >= Short.MIN_VALUE && (Long) value <= Short.MAX_VALUE;
            case INT32 -> (Long) value >= Integer.MIN_VALUE && (Long) value <= Integer.MAX_VALUE;
            // Rejects strings such as those with unpaired surrogates, which getBytes in encode
            // would otherwise silently replace.
            case TEXT -> StandardCharsets.UTF_8.newEncoder().canEncode((String) value);
            default -> true;
        };
    }

    /**
     * The buffer must be limited to this one element's bytes; a fixed-width kind demands exactly
     * its width, so an INT32 slice of 3 bytes throws, while TEXT takes whatever remains.
     */
    Object read(ByteBuffer field) {
        if (width >= 0 && width != field.remaining()) {
            throw new IllegalArgumentException("Wrong array element width");
        }
        return switch (this) {
            case INT16 -> (long) field.getShort();
            case INT32 -> (long) field.getInt();
            case INT64 -> field.getLong();
            case TEXT -> decodeText(field);
            // Only the bytes 0 and 1 are valid, matching what encode writes.
            case BOOLEAN -> switch (field.get()) {
                case 0 -> false;
                case 1 -> true;
                default -> throw new IllegalArgumentException("Invalid array boolean");
            };
            case UUID -> new UUID(field.getLong(), field.getLong());
        };
    }

    /**
     * A fresh decoder reports malformed input instead of replacing it, and the failure is rethrown
     * as IllegalArgumentException like the other decode errors.
     */
    private static String decodeText(ByteBuffer field) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(field).toString();
        } catch (CharacterCodingException invalid) {
            throw new IllegalArgumentException("Invalid array text encoding", invalid);
        }
    }

    /**
     * The value must be non-null and already passed accepts, since the narrowing casts below would
     * otherwise truncate silently. Fixed-width kinds fill a buffer of exactly width bytes, so
     * array() returns exactly that many bytes.
     */
    byte[] encode(Object value) {
        if (this == TEXT) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        ByteBuffer field = ByteBuffer.allocate(width);
        switch (this) {
            case INT16 -> field.putShort(((Long) value).shortValue());
            case INT32 -> field.putInt(((Long) value).intValue());
            case INT64 -> field.putLong((Long) value);
            case BOOLEAN -> field.put((byte) (((Boolean) value) ? 1 : 0));
            case UUID -> {
                UUID uuid = (UUID) value;
                field.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            }
            case TEXT -> throw new AssertionError();
        }
        return field.array();
    }
}
