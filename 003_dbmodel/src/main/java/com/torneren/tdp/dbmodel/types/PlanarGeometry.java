/*
 * Holds an immutable planar geometry and converts it to and from a fixed binary layout, and to and
 * from a cartesian WKB point. Every way in, including decode and fromPoint, goes through the
 * compact constructor, so every instance has passed the per-shape checks. The accessor hands out a
 * fresh clone each time. equals and hashCode compare array contents, so geometries built from
 * equal arrays behave alike as keys.
 */
package com.torneren.tdp.dbmodel.types;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

/**
 * One engine-internal cartesian geometry with its coordinates in order: x and y for a point, the
 * coefficients A, B and C of Ax + By + C = 0 for a line, two corner points for a segment or box,
 * the centre and radius for a circle, and the vertices of a path or polygon. Only a path may be
 * open or closed; a polygon is always closed.
 */
public record PlanarGeometry(GeometryValue.Shape shape, double[] values, boolean closed)
        implements SpatialValue {

    static final int SIGNATURE = 0x54445031;
    /** Signature, shape byte, closed flag and value count. */
    private static final int HEADER_BYTES = Integer.BYTES + 2 + Integer.BYTES;
    /**
     * One byte-order byte, a four-byte type code and two doubles: 1 + 4 + 16 = 21 bytes.
     */
    private static final int WKB_POINT_BYTES = 1 + Integer.BYTES + 2 * Double.BYTES;

    public PlanarGeometry {
        Objects.requireNonNull(shape, "shape");
        // The array is cloned before it is checked, so later changes to the caller's array cannot
        // get past the checks below. A null array fails here with a NullPointerException.
        values = values.clone();
        int count = values.length;
        boolean valid = switch (shape) {
            case PLANAR_POINT -> count == 2;
            // A line needs A or B to be non-zero, since 0x + 0y + C = 0 describes no line.
            case LINE -> count == 3 && (values[0] != 0 || values[1] != 0);
            case LINE_SEGMENT, BOX -> count == 4;
            // A NaN radius fails the >= test and is refused, as a negative radius is.
            case CIRCLE -> count == 3 && values[2] >= 0;
            case PATH, PLANAR_POLYGON -> count >= 2 && count % 2 == 0;
            default -> false;
        };
        if (!valid || closed && shape != GeometryValue.Shape.PATH) {
            throw new IllegalArgumentException("Invalid planar geometry");
        }
    }

    @Override
    public double[] values() {
        return values.clone();
    }

    /** The planar point at the coordinates of a cartesian WKB point. */
    public static PlanarGeometry fromPoint(GeometryValue point) {
        if (point.shape() != GeometryValue.Shape.POINT || point.reference().srid() != 0) {
            throw new IllegalArgumentException("Only a cartesian point has a planar form");
        }
        // The WKB is little-endian: a byte-order byte and the type code precede x and y.
        var wkb = ByteBuffer.wrap(point.wkb()).order(ByteOrder.LITTLE_ENDIAN);
        // x follows the 1-byte order marker and the 4-byte type code, so it sits at offset 5. y
        // follows 8 bytes later, at offset 13.
        return new PlanarGeometry(GeometryValue.Shape.PLANAR_POINT,
                new double[] {wkb.getDouble(5), wkb.getDouble(13)}, false);
    }

    /** The cartesian WKB point at this planar point's coordinates. */
    public GeometryValue asWkbPoint() {
        if (shape != GeometryValue.Shape.PLANAR_POINT) {
            throw new IllegalArgumentException("Only a planar point has a WKB point form");
        }
        // The order marker 1 matches the little-endian buffer order, and the POINT ordinal is
        // written as the type code.
        var wkb = ByteBuffer.allocate(WKB_POINT_BYTES).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 1)
                .putInt(GeometryValue.Shape.POINT.ordinal())
                .putDouble(values[0])
                .putDouble(values[1])
                .array();
        return new GeometryValue(GeometryValue.Reference.CARTESIAN, wkb);
    }

    @Override
    public byte[] encode() {
        // A circle, for example, takes HEADER_BYTES 10 plus 3 × 8 = 34 bytes. This form uses
        // ByteBuffer's default big-endian order, unlike the WKB form.
        var output = ByteBuffer.allocate(HEADER_BYTES + values.length * Double.BYTES)
                .putInt(SIGNATURE)
                .put((byte) shape.ordinal())
                .put((byte) (closed ? 1 : 0))
                .putInt(values.length);
        // Raw bits keep NaN payloads and signed zero.
        for (double value : values) {
            output.putLong(Double.doubleToRawLongBits(value));
        }
        return output.array();
    }

    public static PlanarGeometry decode(byte[] bytes) {
        var input = ByteBuffer.wrap(bytes);
        try {
            if (input.getInt() != SIGNATURE) {
                throw new IllegalArgumentException("Invalid planar geometry encoding");
            }
            var shapes = GeometryValue.Shape.values();
            int shape = Byte.toUnsignedInt(input.get());
            // closed is read as a signed byte, so 0xFF becomes -1 and is refused, as is anything
            // above 1.
            int closed = input.get();
            int count = input.getInt();
            // The count must match the remaining bytes exactly. A 34-byte circle leaves 24 bytes
            // after the 10-byte header, which is exactly 3 doubles.
            if (shape >= shapes.length || closed < 0 || closed > 1
                    || count < 0 || count != input.remaining() / Double.BYTES
                    || input.remaining() % Double.BYTES != 0) {
                throw new IllegalArgumentException("Invalid planar geometry encoding");
            }
            var values = new double[count];
            for (int i = 0; i < count; i++) {
                values[i] = Double.longBitsToDouble(input.getLong());
            }
            // The constructor checks the shape and value count again.
            return new PlanarGeometry(shapes[shape], values, closed == 1);
        } catch (BufferUnderflowException truncated) {
            throw new IllegalArgumentException("Truncated planar geometry", truncated);
        }
    }

    /**
     * Arrays.equals compares doubles by their bit patterns, so NaN equals NaN while 0.0 and -0.0
     * differ.
     */
    @Override
    public boolean equals(Object other) {
        // The default record equality would compare the arrays by identity.
        return other instanceof PlanarGeometry geometry
                && shape == geometry.shape
                && closed == geometry.closed
                && Arrays.equals(values, geometry.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shape, closed, Arrays.hashCode(values));
    }
}
