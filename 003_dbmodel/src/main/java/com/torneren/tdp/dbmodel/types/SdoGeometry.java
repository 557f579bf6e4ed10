/*
 * Stores an SDO_GEOMETRY's numbers with trailing zeros stripped, because record equality uses
 * BigDecimal.equals, which also compares scale. encode writes each number as length-prefixed UTF-8
 * text, with empty text standing for null. decode reads the same sequence back and rebuilds
 * through the constructor, which normalizes again and rechecks the triplet rule.
 */
package com.torneren.tdp.dbmodel.types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An Oracle SDO_GEOMETRY object as stored: geometry type, SRID, optional point and the element
 * information and ordinate arrays. Numbers are normalized, so 4326 and 4326.0 are equal.
 */
public record SdoGeometry(BigDecimal gtype, BigDecimal srid, SdoGeometry.Point point,
        List<BigDecimal> elementInfo, List<BigDecimal> ordinates) implements SpatialValue {

    static final int SIGNATURE = 0x54445331;

    /** The SDO_POINT attribute; a missing coordinate is null. */
    public record Point(BigDecimal x, BigDecimal y, BigDecimal z) {
        public Point {
            x = normalize(x);
            y = normalize(y);
            z = normalize(z);
        }
    }

    public SdoGeometry {
        gtype = normalize(Objects.requireNonNull(gtype, "gtype"));
        srid = normalize(srid);
        // List.copyOf rejects a null list or a null member.
        elementInfo = List.copyOf(elementInfo).stream().map(SdoGeometry::normalize).toList();
        ordinates = List.copyOf(ordinates).stream().map(SdoGeometry::normalize).toList();
        // Element information comes in triplets: offset, type and interpretation.
        if (elementInfo.size() % 3 != 0) {
            throw new IllegalArgumentException("Invalid SDO element information");
        }
    }

    private static BigDecimal normalize(BigDecimal number) {
        // stripTrailingZeros can switch to an exponent: 100 becomes 1E+2, which toString writes
        // out and the BigDecimal parser reads back as the same value.
        return number == null ? null : number.stripTrailingZeros();
    }

    @Override
    public GeometryValue.Shape shape() {
        return GeometryValue.Shape.SDO_GEOMETRY;
    }

    /** Signature, gtype, SRID, point flag and coordinates, then both counted number lists. */
    @Override
    public byte[] encode() {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeInt(SIGNATURE);
            number(out, gtype);
            number(out, srid);
            // The flag lets decode tell a missing point from one whose coordinates are all null.
            out.writeBoolean(point != null);
            if (point != null) {
                number(out, point.x());
                number(out, point.y());
                number(out, point.z());
            }
            numbers(out, elementInfo);
            numbers(out, ordinates);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    public static SdoGeometry decode(byte[] bytes) {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != SIGNATURE) {
                throw new IllegalArgumentException("Invalid SDO geometry encoding");
            }
            // A gtype written as empty text decodes as null, which makes the constructor throw
            // NullPointerException. The catch below reports that as an invalid encoding.
            var gtype = number(in);
            var srid = number(in);
            // Arguments are evaluated left to right, matching the write order.
            var point = in.readBoolean() ? new Point(number(in), number(in), number(in)) : null;
            var elementInfo = numbers(in);
            var ordinates = numbers(in);
            if (in.available() != 0) {
                throw new IllegalArgumentException("Trailing SDO geometry bytes");
            }
            return new SdoGeometry(gtype, srid, point, elementInfo, ordinates);
        } catch (IOException | NullPointerException invalid) {
            throw new IllegalArgumentException("Invalid SDO geometry encoding", invalid);
        }
    }

    private static void numbers(DataOutputStream out, List<BigDecimal> numbers) throws IOException {
        // The count comes before the numbers so the reader can size its list and bound it.
        out.writeInt(numbers.size());
        for (var number : numbers) {
            number(out, number);
        }
    }

    private static List<BigDecimal> numbers(DataInputStream in) throws IOException {
        int count = in.readInt();
        // Each number takes at least its four-byte length.
        if (count < 0 || count > in.available() / Integer.BYTES) {
            throw new IllegalArgumentException("Invalid SDO number count");
        }
        var numbers = new ArrayList<BigDecimal>(count);
        for (int i = 0; i < count; i++) {
            numbers.add(number(in));
        }
        return numbers;
    }

    private static void number(DataOutputStream out, BigDecimal number) throws IOException {
        // Null is written as empty text, which no BigDecimal renders as.
        ValueCodec.binary(out, (number == null ? "" : number.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static BigDecimal number(DataInputStream in) throws IOException {
        // A strict decoder reports malformed UTF-8 as CharacterCodingException, an IOException,
        // instead of putting in replacement characters.
        var text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(ValueCodec.binary(in))).toString();
        return text.isEmpty() ? null : new BigDecimal(text);
    }
}
