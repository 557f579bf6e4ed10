/*
 * Serializes values into tagged binary: one tag byte naming the type, then either fixed-width
 * big-endian fields or a 4-byte length followed by that many bytes. encode and decode wrap write
 * and read around in-memory streams and convert every IOException into IllegalArgumentException;
 * decode also rejects bytes left after the value. Text-form types go through the UTF-8 string
 * helpers, and catalog and composite values nest their own encoded bytes through binary. Each
 * write case has a read case with the same tag, so the two switches must change together.
 */
package com.torneren.tdp.dbmodel.types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.UUID;

/** Tagged, length-delimited binary representation of values. */
public final class ValueCodec {
    /**
     * Tags from this value upward mark catalog and composite values, and decodeScalar depends on
     * every scalar tag being lower.
     */
    private static final int CATALOG_VALUE = 27;
    /**
     * Tag 1 byte, months 8, days 4, seconds 8 and nanos 4 give 1 + 8 + 4 + 8 + 4 = 25 bytes for a
     * finite interval.
     */
    static final int FINITE_INTERVAL_BYTES = 25;

    private ValueCodec() {
    }

    public static byte[] encode(Object value) {
        var bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before toByteArray reads the buffer.
        try (var out = new DataOutputStream(bytes)) {
            write(out, value);
        } catch (IOException invalid) {
            throw new IllegalArgumentException("Cannot encode the value", invalid);
        }
        return bytes.toByteArray();
    }

    public static Object decode(byte[] bytes) {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            var value = read(in);
            // For an in-memory stream, available is the exact count of unread bytes, so one
            // trailing byte fails.
            if (in.available() != 0)
                throw new IOException("Trailing value bytes");
            return value;
        } catch (IOException invalid) {
            throw new IllegalArgumentException("Cannot decode the value", invalid);
        }
    }

    /** Decodes a value whose tag marks a scalar, not a catalog or composite value. */
    static Object decodeScalar(byte[] bytes) {
        // The tag is read unsigned, so a byte such as 0xFF counts as 255 and is rejected. Only the
        // outer tag is checked.
        if (bytes.length == 0 || Byte.toUnsignedInt(bytes[0]) >= CATALOG_VALUE)
            throw new IllegalArgumentException("Expected an encoded scalar value");
        return decode(bytes);
    }

    public static void write(DataOutputStream out, Object value) throws IOException {
        switch (value) {
            case null -> out.writeByte(0);
            case Boolean b -> { out.writeByte(1); out.writeBoolean(b); }
            case Long n -> { out.writeByte(2); out.writeLong(n); }
            case BigDecimal n -> { out.writeByte(3); string(out, n.toString()); }
            // Raw bits keep NaN payloads and negative zero exactly through the round trip.
            case Double n -> { out.writeByte(4); out.writeLong(Double.doubleToRawLongBits(n)); }
            case String s -> { out.writeByte(5); string(out, s); }
            case byte[] b -> { out.writeByte(6); binary(out, b); }
            case LocalDate d -> { out.writeByte(7); string(out, d.toString()); }
            case LocalTime t -> { out.writeByte(8); string(out, t.toString()); }
            case LocalDateTime t -> { out.writeByte(9); string(out, t.toString()); }
            case OffsetDateTime t -> { out.writeByte(10); string(out, t.toString()); }
            // A UUID takes exactly 16 bytes with no length prefix.
            case UUID u -> { out.writeByte(11); out.writeLong(u.getMostSignificantBits()); out.writeLong(u.getLeastSignificantBits()); }
            case Integer n -> { out.writeByte(12); out.writeInt(n); }
            case BigInteger n -> { out.writeByte(13); string(out, n.toString()); }
            case Float n -> { out.writeByte(14); out.writeInt(Float.floatToRawIntBits(n)); }
            case Short n -> { out.writeByte(15); out.writeShort(n); }
            case Byte n -> { out.writeByte(16); out.writeByte(n); }
            case Duration elapsed -> { out.writeByte(17); duration(out, elapsed); }
            case IntervalValue.Finite interval -> {
                out.writeByte(18);
                out.writeLong(interval.months());
                out.writeInt(interval.days());
                duration(out, interval.elapsed());
            }
            case IntervalValue.Infinity infinity ->
                    out.writeByte(infinity == IntervalValue.Infinity.NEGATIVE ? 19 : 20);
            case BitString bits -> { out.writeByte(21); string(out, bits.digits()); }
            case IpAddress ip -> { out.writeByte(22); string(out, ip.literal()); }
            case TimeWithOffset time -> { out.writeByte(23); string(out, time.toString()); }
            case VectorValue vector -> { out.writeByte(24); binary(out, vector.encode()); }
            case CatalogLocator.RowAddress row -> {
                // Tag 25 is written only for ORACLE_ROWID; any other row address type is written
                // as 26 and reads back as ORACLE_UROWID.
                out.writeByte(row.type() == CatalogType.ORACLE_ROWID ? 25 : 26);
                string(out, row.address());
            }
            case CatalogValue catalog -> { out.writeByte(CATALOG_VALUE); binary(out, catalog.bytes()); }
            case RangeValue range -> { out.writeByte(28); binary(out, range.encode()); }
            case ArrayValue array -> { out.writeByte(29); binary(out, array.bytes()); }
            case CollectionValue collection -> { out.writeByte(30); binary(out, collection.bytes()); }
            case SpatialValue spatial -> { out.writeByte(31); binary(out, spatial.encode()); }
            case RecordValue record -> { out.writeByte(32); binary(out, record.bytes()); }
            case VariantValue variant -> { out.writeByte(33); binary(out, variant.bytes()); }
            case SetValue set -> { out.writeByte(34); binary(out, set.bytes()); }
            case TopologyValue topology -> { out.writeByte(35); binary(out, topology.bytes()); }
            default -> throw new IOException("Unsupported encoded value type");
        }
    }

    public static Object read(DataInputStream in) throws IOException {
        // readByte is signed, so tag bytes above 127 come back negative and reach the default
        // branch.
        return switch (in.readByte()) {
            case 0 -> null;
            case 1 -> in.readBoolean();
            case 2 -> in.readLong();
            case 3 -> new BigDecimal(string(in));
            case 4 -> Double.longBitsToDouble(in.readLong());
            case 5 -> string(in);
            case 6 -> binary(in);
            case 7 -> LocalDate.parse(string(in));
            case 8 -> LocalTime.parse(string(in));
            case 9 -> LocalDateTime.parse(string(in));
            case 10 -> OffsetDateTime.parse(string(in));
            case 11 -> new UUID(in.readLong(), in.readLong());
            case 12 -> in.readInt();
            case 13 -> new BigInteger(string(in));
            case 14 -> in.readFloat();
            case 15 -> in.readShort();
            case 16 -> in.readByte();
            case 17 -> duration(in);
            case 18 -> new IntervalValue.Finite(in.readLong(), in.readInt(), duration(in));
            case 19 -> IntervalValue.Infinity.NEGATIVE;
            case 20 -> IntervalValue.Infinity.POSITIVE;
            case 21 -> new BitString(string(in));
            case 22 -> IpAddress.parse(string(in));
            case 23 -> TimeWithOffset.parse(string(in));
            case 24 -> VectorValue.decode(binary(in));
            case 25 -> new CatalogLocator.RowAddress(CatalogType.ORACLE_ROWID, string(in));
            case 26 -> new CatalogLocator.RowAddress(CatalogType.ORACLE_UROWID, string(in));
            case CATALOG_VALUE -> CatalogValue.decode(binary(in));
            case 28 -> RangeValue.decode(binary(in));
            case 29 -> ArrayValue.decode(binary(in));
            case 30 -> CollectionValue.decode(binary(in));
            case 31 -> SpatialValue.decode(binary(in));
            case 32 -> RecordValue.decode(binary(in));
            case 33 -> VariantValue.decode(binary(in));
            case 34 -> SetValue.decode(binary(in));
            case 35 -> TopologyValue.decode(binary(in));
            default -> throw new IOException("Unknown encoded value type");
        };
    }

    /**
     * A Duration takes 12 bytes: seconds as a long, then the nanosecond part as an int.
     */
    private static void duration(DataOutputStream out, Duration elapsed) throws IOException {
        out.writeLong(elapsed.getSeconds());
        out.writeInt(elapsed.getNano());
    }

    private static Duration duration(DataInputStream in) throws IOException {
        return Duration.ofSeconds(in.readLong(), in.readInt());
    }

    private static void string(DataOutputStream out, String s) throws IOException {
        binary(out, s.getBytes(StandardCharsets.UTF_8));
    }

    private static String string(DataInputStream in) throws IOException {
        // The strict decoder throws CharacterCodingException, an IOException, on malformed UTF-8
        // instead of substituting replacement characters.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(binary(in))).toString();
    }

    public static void binary(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    public static byte[] binary(DataInputStream in) throws IOException {
        int n = in.readInt();
        // The length is checked against the remaining input before reading, so a corrupt prefix
        // such as -1 or 2^31-1 fails at once instead of reading past the value.
        if (n < 0 || n > in.available())
            throw new IOException("Invalid encoded value length");
        return in.readNBytes(n);
    }
}
