/*
 * Encodes and decodes catalog values as a 4-byte signature, one tag byte and a payload whose
 * layout depends on the type. decode checks the header, picks the type with CatalogType.fromTag
 * and reads the payload through readPayload. readPayload rejects leftover bytes and turns buffer
 * underflow into IllegalArgumentException. payloadSize, writePayload and readPayload each switch
 * on the same types and must agree byte for byte. The nested records check unsigned ranges in
 * their constructors, so the narrowing casts in writePayload keep every value bit.
 */
package com.torneren.tdp.dbmodel.types;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Shared value codec for catalog values. */
public sealed interface CatalogValue permits CatalogValue.Identifier, CatalogValue.TupleAddress,
        CatalogValue.LogPosition, CatalogValue.Snapshot, CatalogReference, CatalogLocator,
        CatalogObjectReference {
    /**
     * Written big-endian as the first four bytes; decode rejects any other leading int.
     */
    int SIGNATURE = 0x5444_4331;

    CatalogType type();

    default byte[] bytes() {
        // 5 is the 4-byte signature plus the tag byte, so an OID encodes to 9 bytes; addExact
        // throws rather than wrapping on a huge snapshot.
        var buffer = ByteBuffer.allocate(Math.addExact(5, payloadSize()))
                .putInt(SIGNATURE)
                .put((byte) type().tag());
        writePayload(buffer);
        return buffer.array();
    }

    static CatalogValue decode(byte[] bytes) {
        // Shorter input would hit getInt's BufferUnderflowException outside readPayload's catch,
        // so it is rejected here with the same message.
        if (bytes.length < 5) {
            throw new IllegalArgumentException("Truncated catalog value");
        }
        var buffer = ByteBuffer.wrap(bytes);
        if (buffer.getInt() != SIGNATURE) {
            throw new IllegalArgumentException("Unknown catalog value encoding");
        }
        return readPayload(CatalogType.fromTag(Byte.toUnsignedInt(buffer.get())), buffer);
    }

    default byte[] payload() {
        var buffer = ByteBuffer.allocate(payloadSize());
        writePayload(buffer);
        return buffer.array();
    }

    /**
     * Values were range-checked on construction, so intValue and the casts keep every bit: OID
     * 4294967295 is written as four 0xFF bytes and read back through toUnsignedLong.
     */
    private void writePayload(ByteBuffer buffer) {
        switch (this) {
            case Identifier id -> {
                // XID8 takes 8 bytes; OID, XID and CID take 4, matching payloadSize.
                if (id.type() == CatalogType.XID8) {
                    buffer.putLong(id.value().longValue());
                } else {
                    buffer.putInt(id.value().intValue());
                }
            }
            // 4-byte block plus 2-byte position gives the 6 bytes that payloadSize reserves for
            // TID.
            case TupleAddress address -> buffer.putInt((int) address.block())
                    .putShort((short) address.position());
            case LogPosition position -> buffer.putLong(position.offset().longValue());
            case Snapshot snapshot -> {
                // Count, lower, upper, then 8 bytes per active id: two active ids give 4 + 8 + 8 +
                // 16 = 36 bytes.
                buffer.putInt(snapshot.active().size())
                        .putLong(snapshot.lower().longValue())
                        .putLong(snapshot.upper().longValue());
                for (var id : snapshot.active()) {
                    buffer.putLong(id.longValue());
                }
            }
            case CatalogReference reference -> CatalogReference.write(buffer, reference);
            case CatalogLocator locator -> CatalogLocator.write(buffer, locator);
            case CatalogObjectReference reference -> CatalogObjectReference.write(buffer, reference);
        }
    }

    /**
     * Reads a header-less payload, as produced by payload(), under the same trailing-byte and
     * truncation checks as decode.
     */
    static CatalogValue readPayload(CatalogType type, byte[] bytes) {
        return readPayload(type, ByteBuffer.wrap(bytes));
    }

    /**
     * The buffer is allocated at exactly this size, so a mismatch with writePayload overflows the
     * buffer or leaves padding that decode rejects as trailing bytes.
     */
    private int payloadSize() {
        return switch (type()) {
            case OID, XID, CID -> 4;
            case XID8, PG_LSN -> 8;
            case TID -> 6;
            // 20 bytes of count and bounds, plus 8 per active id.
            case PG_SNAPSHOT, TXID_SNAPSHOT -> Math.addExact(20,
                    Math.multiplyExact(((Snapshot) this).active().size(), 8));
            case REGCLASS, REGCOLLATION, REGCONFIG, REGDICTIONARY, REGNAMESPACE, REGOPER, REGOPERATOR,
                 REGPROC, REGPROCEDURE, REGROLE, REGTYPE -> CatalogReference.payloadSize(
                    (CatalogReference) this);
            case ORACLE_ROWID, ORACLE_UROWID, ORACLE_BFILE, ORACLE_URITYPE, ORACLE_HTTPURITYPE,
                 ORACLE_DBURITYPE, ORACLE_XDBURITYPE, ORACLE_FTPURITYPE -> CatalogLocator.payloadSize(
                        (CatalogLocator) this);
            case ORACLE_REF -> CatalogObjectReference.payloadSize((CatalogObjectReference) this);
        };
    }

    private static CatalogValue readPayload(CatalogType type, ByteBuffer buffer) {
        try {
            var value = switch (type) {
                case OID, XID, CID -> new Identifier(type,
                        BigInteger.valueOf(Integer.toUnsignedLong(buffer.getInt())));
                case XID8 -> new Identifier(type, unsignedLong(buffer));
                case PG_LSN -> new LogPosition(unsignedLong(buffer));
                case TID -> new TupleAddress(Integer.toUnsignedLong(buffer.getInt()),
                        Short.toUnsignedInt(buffer.getShort()));
                case PG_SNAPSHOT, TXID_SNAPSHOT -> readSnapshot(type, buffer);
                case REGCLASS, REGCOLLATION, REGCONFIG, REGDICTIONARY, REGNAMESPACE, REGOPER,
                        REGOPERATOR, REGPROC, REGPROCEDURE, REGROLE, REGTYPE ->
                        CatalogReference.read(type, buffer);
                case ORACLE_ROWID, ORACLE_UROWID, ORACLE_BFILE, ORACLE_URITYPE,
                        ORACLE_HTTPURITYPE, ORACLE_DBURITYPE, ORACLE_XDBURITYPE,
                        ORACLE_FTPURITYPE -> CatalogLocator.read(type, buffer);
                case ORACLE_REF -> CatalogObjectReference.read(buffer);
            };
            // The payload must be consumed exactly, so a 5-byte OID payload fails here.
            if (buffer.hasRemaining()) {
                throw new IllegalArgumentException("Trailing catalog bytes");
            }
            return value;
        } catch (BufferUnderflowException truncated) {
            throw new IllegalArgumentException("Truncated catalog value", truncated);
        }
    }

    private static Snapshot readSnapshot(CatalogType type, ByteBuffer buffer) {
        var count = buffer.getInt();
        var lower = unsignedLong(buffer);
        var upper = unsignedLong(buffer);
        // The count is checked against the bytes left before the list is allocated; count * 8L is
        // computed in long so a count near Integer.MAX_VALUE cannot wrap.
        if (count < 0 || count * 8L != buffer.remaining()) {
            throw new IllegalArgumentException("Invalid snapshot transaction count");
        }
        var active = new ArrayList<BigInteger>(count);
        for (var index = 0; index < count; index++) {
            active.add(unsignedLong(buffer));
        }
        return new Snapshot(type, lower, upper, active);
    }

    /**
     * Clears the sign bit, then restores it as bit 63: bits -1 gives Long.MAX_VALUE, and setting
     * bit 63 yields 2^64 - 1.
     */
    private static BigInteger unsignedLong(ByteBuffer buffer) {
        var bits = buffer.getLong();
        var low = BigInteger.valueOf(bits & Long.MAX_VALUE);
        return bits < 0 ? low.setBit(Long.SIZE - 1) : low;
    }

    /**
     * Rejects null, negatives and values needing more bits: 2^32 has bitLength 33, so it fails for
     * a 32-bit field.
     */
    private static void requireUnsigned(BigInteger value, int bits) {
        if (value == null || value.signum() < 0 || value.bitLength() > bits) {
            throw new IllegalArgumentException("Value is outside its unsigned storage range");
        }
    }

    /**
     * Only OID, XID and CID (32 bits) and XID8 (64 bits) are allowed.
     */
    record Identifier(CatalogType type, BigInteger value) implements CatalogValue {
        public Identifier {
            var bits = switch (type) {
                case OID, XID, CID -> 32;
                case XID8 -> 64;
                default -> throw new IllegalArgumentException("Expected an identifier type");
            };
            requireUnsigned(value, bits);
        }
    }

    /**
     * block spans 0 to 4294967295 and position 0 to 65535, the unsigned ranges of their 4- and
     * 2-byte fields.
     */
    record TupleAddress(long block, int position) implements CatalogValue {
        public TupleAddress {
            if (block < 0 || block > 0xffff_ffffL || position < 0 || position > 0xffff) {
                throw new IllegalArgumentException("Tuple address is outside its storage range");
            }
        }

        @Override
        public CatalogType type() {
            return CatalogType.TID;
        }
    }

    record LogPosition(BigInteger offset) implements CatalogValue {
        public LogPosition {
            requireUnsigned(offset, 64);
        }

        @Override
        public CatalogType type() {
            return CatalogType.PG_LSN;
        }
    }

    record Snapshot(CatalogType type, BigInteger lower, BigInteger upper,
                    List<BigInteger> active) implements CatalogValue {
        /**
         * Bounds are unsigned 64-bit values with 1 <= lower <= upper; active ids must lie within
         * them and rise strictly, so duplicates fail: with lower 10 and upper 20, [10, 15] passes,
         * while [15, 15] and [21] throw.
         */
        public Snapshot {
            if (type != CatalogType.PG_SNAPSHOT && type != CatalogType.TXID_SNAPSHOT) {
                throw new IllegalArgumentException("Expected a snapshot type");
            }
            requireUnsigned(lower, 64);
            requireUnsigned(upper, 64);
            if (lower.signum() == 0 || lower.compareTo(upper) > 0) {
                throw new IllegalArgumentException("Invalid snapshot bounds");
            }
            // List.copyOf stores an unmodifiable copy and throws on a null list or element.
            active = List.copyOf(active);
            // lower is at least 1, so every valid id exceeds this starting zero and the first one
            // passes the ordering test.
            var previous = BigInteger.ZERO;
            for (var id : active) {
                if (id.compareTo(lower) < 0 || id.compareTo(upper) > 0
                        || id.compareTo(previous) <= 0) {
                    throw new IllegalArgumentException("Invalid active transaction list");
                }
                previous = id;
            }
        }
    }
}
