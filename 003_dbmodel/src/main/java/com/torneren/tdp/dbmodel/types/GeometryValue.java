/*
 * Wraps one WKB geometry with its spatial reference and converts the pair to and from a
 * signature-prefixed binary frame. Shape orders the WKB type codes by ordinal, with the non-WKB
 * shapes after them, and its holds, wkb and planar checks depend on that order. Reference allows
 * SRID 0 only for the cartesian registry and requires a definition only for MySQL. decode()
 * rebuilds both records, so their constructors revalidate every decoded value.
 */
package com.torneren.tdp.dbmodel.types;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/** One exact geometry in canonical little-endian WKB representation. */
public record GeometryValue(GeometryValue.Reference reference, byte[] wkb) implements SpatialValue {

    static final int SIGNATURE = 0x54444731;
    /**
     * The largest unsigned 32-bit value, so every valid SRID fits in the four bytes that encode
     * writes.
     */
    public static final long MAX_SRID = 0xFFFF_FFFFL;

    /** The OGC WKB type codes, followed by the non-WKB shapes. */
    public enum Shape {
        GEOMETRY,
        POINT,
        LINESTRING,
        POLYGON,
        MULTIPOINT,
        MULTILINESTRING,
        MULTIPOLYGON,
        GEOMETRYCOLLECTION,
        // Engine-internal cartesian shapes, outside the OGC WKB set.
        PLANAR_POINT,
        LINE,
        LINE_SEGMENT,
        BOX,
        PATH,
        PLANAR_POLYGON,
        CIRCLE,
        SDO_GEOMETRY;

        private static final Shape[] SHAPES = values();

        static Shape fromWkb(int code) {
            if (code < POINT.ordinal() || code > GEOMETRYCOLLECTION.ordinal()) {
                throw new IllegalArgumentException("Unsupported WKB geometry type");
            }
            // Ordinals equal the WKB codes 1 through 7, so code 3 yields POLYGON. Code 0,
            // GEOMETRY, is rejected, as is anything above 7.
            return SHAPES[code];
        }

        /** Whether values of {@code source} are admissible where this shape is declared: equality, or the type-universal {@code GEOMETRY} profile. */
        public boolean holds(Shape source) {
            // GEOMETRY.holds(POINT) is true and POINT.holds(GEOMETRY) is false.
            // GEOMETRY.holds(CIRCLE) is false because CIRCLE is not a WKB shape.
            return this == source || this == GEOMETRY && source.wkb();
        }

        /** Whether this shape is one of the standard-WKB values. */
        public boolean wkb() {
            return ordinal() <= GEOMETRYCOLLECTION.ordinal();
        }

        /** Whether this shape is an engine-internal cartesian value. */
        public boolean planar() {
            return !wkb() && this != SDO_GEOMETRY;
        }
    }

    /** The coordinate-reference authority needed to preserve a non-cartesian SRID's meaning. */
    public enum Registry {
        CARTESIAN(0),
        MYSQL(1),
        MARIADB(2),
        ORACLE(3);

        private final int tag;

        Registry(int tag) {
            this.tag = tag;
        }

        private static Registry fromTag(int tag) {
            // Only tags 0 to 2 decode; a frame with any other tag byte fails.
            return switch (tag) {
                case 0 -> CARTESIAN;
                case 1 -> MYSQL;
                case 2 -> MARIADB;
                default -> throw new IllegalArgumentException("Unknown spatial reference registry");
            };
        }
    }

    /** The spatial reference of a geometry; a MySQL reference also carries its exact definition. */
    public record Reference(Registry registry, long srid, String definition) {
        public static final Reference CARTESIAN = new Reference(Registry.CARTESIAN, 0L, null);

        public Reference {
            Objects.requireNonNull(registry, "registry");
            if (registry == Registry.ORACLE) {
                // An SDO reference is carried by its SDO geometry, not by a WKB value.
                throw new IllegalArgumentException("An SDO reference belongs to an SDO geometry");
            }
            // SRID 0 is required for CARTESIAN and forbidden for the others, so MYSQL with SRID 0
            // and CARTESIAN with SRID 5 both throw.
            if (srid < 0 || srid > MAX_SRID || srid == 0 != (registry == Registry.CARTESIAN)) {
                throw new IllegalArgumentException("Invalid spatial reference identifier");
            }
            if (registry == Registry.MYSQL) {
                if (definition == null || definition.isBlank()
                        || !StandardCharsets.UTF_8.newEncoder().canEncode(definition)) {
                    throw new IllegalArgumentException("MySQL spatial reference requires a definition");
                }
            } else if (definition != null) {
                throw new IllegalArgumentException("Unexpected spatial reference definition");
            }
        }
    }

    public GeometryValue {
        Objects.requireNonNull(reference, "reference");
        wkb = GeometryWkb.littleEndian(wkb);
    }

    @Override
    public Shape shape() {
        // Byte 0 of WKB is the byte-order marker, so the little-endian type code starts at offset
        // 1.
        return Shape.fromWkb(ByteBuffer.wrap(wkb).order(ByteOrder.LITTLE_ENDIAN).getInt(1));
    }

    public byte[] wkb() {
        // Returning a clone keeps callers from changing the bytes this value compares and hashes.
        return wkb.clone();
    }

    public int wkbSize() {
        return wkb.length;
    }

    // Signature, registry tag, SRID, definition length and definition, then the WKB.
    @Override
    public byte[] encode() {
        var definition = reference.definition() == null
                ? new byte[0]
                : reference.definition().getBytes(StandardCharsets.UTF_8);
        // Thirteen bytes cover the four-byte signature, one-byte tag, four-byte SRID and four-byte
        // length, so a 5-byte definition and 21-byte WKB give 39.
        var size = Math.addExact(Math.addExact(13, definition.length), wkb.length);
        // The SRID is cast to int, so ids above Integer.MAX_VALUE are stored by bit pattern, and
        // decode restores them with toUnsignedLong.
        return ByteBuffer.allocate(size)
                .putInt(SIGNATURE)
                .put((byte) reference.registry().tag)
                .putInt((int) reference.srid())
                .putInt(definition.length)
                .put(definition)
                .put(wkb)
                .array();
    }

    public static GeometryValue decode(byte[] bytes) {
        var data = ByteBuffer.wrap(bytes);
        try {
            if (data.getInt() != SIGNATURE) throw new IllegalArgumentException("Invalid geometry encoding");
            var registry = Registry.fromTag(data.get());
            var srid = Integer.toUnsignedLong(data.getInt());
            var definitionLength = data.getInt();
            if (definitionLength < 0 || definitionLength > data.remaining()) {
                throw new IllegalArgumentException("Invalid spatial reference length");
            }
            // A zero length decodes to null, matching encode, which writes 0 for a missing
            // definition.
            String definition = definitionLength == 0 ? null : StandardCharsets.UTF_8
                    .newDecoder()
                    .decode(data.slice(data.position(), definitionLength))
                    .toString();
            data.position(data.position() + definitionLength);
            // Everything after the definition is the WKB, and its length is implied by the frame's
            // end.
            var wkb = new byte[data.remaining()];
            data.get(wkb);
            return new GeometryValue(new Reference(registry, srid, definition), wkb);
        } catch (BufferUnderflowException | CharacterCodingException invalid) {
            throw new IllegalArgumentException("Invalid geometry encoding", invalid);
        }
    }

    @Override
    public boolean equals(Object other) {
        // The array is compared by content, because a record's generated equals compares array
        // references.
        return other instanceof GeometryValue value
                && reference.equals(value.reference)
                && Arrays.equals(wkb, value.wkb);
    }

    @Override
    public int hashCode() {
        return 31 * reference.hashCode() + Arrays.hashCode(wkb);
    }
}
