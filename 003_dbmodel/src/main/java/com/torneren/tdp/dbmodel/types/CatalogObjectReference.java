/*
 * Holds a reference to an object row, given by its object type name, table name and primary-key
 * values. The constructor requires at least one key part and distinct column names. Each KeyPart
 * is limited to a set of ValueTypes and cloned when it holds a byte array. The wire form is two
 * qualified names as four length-prefixed strings, a key count, then for each part its column, its
 * ValueType constant name and its length-prefixed ValueCodec encoding. read rebuilds through the
 * constructors, so decoded data passes the same checks.
 */
package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record CatalogObjectReference(
        QualifiedName objectType,
        QualifiedName table,
        List<CatalogObjectReference.KeyPart> key) implements CatalogValue {
    public CatalogObjectReference {
        checkName(objectType);
        checkName(table);
        // List.copyOf rejects null parts.
        key = List.copyOf(key);
        var names = new HashSet<String>();
        // HashSet.add returns false for a repeat, so key columns [id, id] are rejected along with
        // an empty key.
        if (key.isEmpty() || key.stream().anyMatch(part -> !names.add(part.column()))) {
            throw new IllegalArgumentException("A reference requires distinct primary-key fields");
        }
    }

    @Override
    public CatalogType type() {
        return CatalogType.ORACLE_REF;
    }

    public record KeyPart(String column, ValueType type, Object value) {
        public KeyPart {
            CatalogText.check(column);
            // Beyond type.accepts, decimals must be BigDecimal instances, any string must be
            // encodable as UTF-8, and catalog values may only be row addresses.
            if (!supported(type) || value == null || !type.accepts(value)
                    || (type == ValueType.DECIMAL && !(value instanceof BigDecimal))
                    || (value instanceof String s
                    && !StandardCharsets.UTF_8.newEncoder().canEncode(s))
                    || (type == ValueType.CATALOG
                    && !(value instanceof CatalogLocator.RowAddress))) {
                throw new IllegalArgumentException("Invalid object reference key value");
            }
            // Cloned so the caller's array cannot change the stored key; value() clones again on
            // the way out.
            if (value instanceof byte[] bytes) {
                value = bytes.clone();
            }
        }

        public static boolean supported(ValueType type) {
            return switch (type) {
                case BOOLEAN, INTEGER, DECIMAL, FLOAT, TEXT, BINARY, DATE, TIME,
                     TIMESTAMP, TIMESTAMP_TZ, DURATION, INTERVAL, CATALOG, UUID -> true;
                default -> false;
            };
        }

        @Override
        public Object value() {
            return value instanceof byte[] bytes ? bytes.clone() : value;
        }

        /**
         * deepEquals and Arrays.hashCode compare byte-array values by content, which the record
         * defaults would not.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof KeyPart part
                    && column.equals(part.column)
                    && type == part.type
                    && Objects.deepEquals(value, part.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(column, type,
                    value instanceof byte[] bytes ? Arrays.hashCode(bytes) : value);
        }
    }

    /**
     * Each value is encoded here and again by write, so the size matches only if ValueCodec.encode
     * gives the same length both times.
     */
    static int payloadSize(CatalogObjectReference reference) {
        int size = Math.addExact(Integer.BYTES,
                Math.addExact(nameSize(reference.objectType), nameSize(reference.table)));
        for (KeyPart part : reference.key) {
            size = Math.addExact(size, CatalogText.size(part.column()));
            size = Math.addExact(size, CatalogText.size(part.type().name()));
            size = Math.addExact(size, Math.addExact(
                    Integer.BYTES, ValueCodec.encode(part.value).length));
        }
        return size;
    }

    static void write(ByteBuffer output, CatalogObjectReference reference) {
        putName(output, reference.objectType);
        putName(output, reference.table);
        output.putInt(reference.key.size());
        for (KeyPart part : reference.key) {
            CatalogText.put(output, part.column());
            CatalogText.put(output, part.type().name());
            byte[] bytes = ValueCodec.encode(part.value);
            output.putInt(bytes.length).put(bytes);
        }
    }

    static CatalogObjectReference read(ByteBuffer input) {
        QualifiedName type = getName(input);
        QualifiedName table = getName(input);
        int count = input.getInt();
        // Each key part needs at least a column, a type name and a value, each a length plus one byte
        if (count < 1 || count > input.remaining()
                / (3 * (Integer.BYTES + Byte.BYTES))) {
            throw new IllegalArgumentException("Invalid object reference key length");
        }
        var parts = new ArrayList<KeyPart>(count);
        for (int i = 0; i < count; i++) {
            String column = CatalogText.get(input);
            // valueOf throws IllegalArgumentException for an unknown type name.
            ValueType valueType = ValueType.valueOf(CatalogText.get(input));
            int size = input.getInt();
            // An empty value is rejected, and the length must fit in what remains before
            // allocating.
            if (size < 1 || size > input.remaining()) {
                throw new IllegalArgumentException("Invalid object reference field length");
            }
            byte[] bytes = new byte[size];
            input.get(bytes);
            // The decoded scalar is validated again by the KeyPart constructor, along with the
            // declared type.
            parts.add(new KeyPart(column, valueType, ValueCodec.decodeScalar(bytes)));
        }
        return new CatalogObjectReference(type, table, parts);
    }

    private static void checkName(QualifiedName name) {
        CatalogText.check(name.schema());
        CatalogText.check(name.name());
    }

    private static int nameSize(QualifiedName name) {
        return Math.addExact(CatalogText.size(name.schema()), CatalogText.size(name.name()));
    }

    private static void putName(ByteBuffer output, QualifiedName name) {
        CatalogText.put(output, name.schema());
        CatalogText.put(output, name.name());
    }

    /**
     * Java evaluates the arguments left to right, so the schema is read before the name, matching
     * putName.
     */
    private static QualifiedName getName(ByteBuffer input) {
        return QualifiedName.of(CatalogText.get(input), CatalogText.get(input));
    }
}
