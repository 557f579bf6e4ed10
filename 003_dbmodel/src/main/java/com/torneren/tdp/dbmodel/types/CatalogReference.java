/*
 * Refers to a catalog object either by name or by a bare unsigned 32-bit OID. A Named form holds
 * an object kind, one or more name parts and an argument list. The wire form starts with a form
 * byte: 0 is followed by the OID as a 4-byte int; 1 by the kind text, then the names and the
 * arguments, each list prefixed by its count. The type is not written, so read takes it from the
 * caller and the constructors check it.
 */
package com.torneren.tdp.dbmodel.types;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public sealed interface CatalogReference extends CatalogValue
        permits CatalogReference.Named,
                CatalogReference.Unresolved {
    record Named(CatalogType type, String objectKind, List<String> names,
                 List<String> arguments) implements CatalogReference {
        public Named {
            requireReference(type);
            CatalogText.check(objectKind);
            names = List.copyOf(names);
            arguments = List.copyOf(arguments);
            if (names.isEmpty()) {
                throw new IllegalArgumentException("Missing catalog object name");
            }
            names.forEach(CatalogText::check);
            arguments.forEach(CatalogText::check);
        }
    }

    /**
     * The OID must fit an unsigned 32-bit value. write casts it to int and read widens it back, so
     * 4294967295 is written as -1 and read back unchanged.
     */
    record Unresolved(CatalogType type, long oid) implements CatalogReference {
        public Unresolved {
            requireReference(type);
            if (oid < 0L || oid > 0xffff_ffffL) {
                throw new IllegalArgumentException("Catalog reference is outside the OID range");
            }
        }
    }

    static int payloadSize(CatalogReference reference) {
        return switch (reference) {
            case Unresolved missing -> Byte.BYTES + Integer.BYTES;
            case Named named -> {
                // One form byte, the kind text and the two list counts, with each string added
                // below.
                int size = Byte.BYTES + CatalogText.size(named.objectKind()) + 2 * Integer.BYTES;
                for (String name : named.names()) {
                    size = Math.addExact(size, CatalogText.size(name));
                }
                for (String argument : named.arguments()) {
                    size = Math.addExact(size, CatalogText.size(argument));
                }
                yield size;
            }
        };
    }

    static void write(ByteBuffer target, CatalogReference reference) {
        switch (reference) {
            case Unresolved unresolved -> target.put((byte) 0)
                    .putInt((int) unresolved.oid());
            case Named named -> {
                target.put((byte) 1);
                CatalogText.put(target, named.objectKind());
                putList(target, named.names());
                putList(target, named.arguments());
            }
        }
    }

    static CatalogReference read(CatalogType type, ByteBuffer input) {
        return switch (input.get()) {
            case 0 -> new Unresolved(type, Integer.toUnsignedLong(input.getInt()));
            // Arguments are evaluated left to right, matching write's order of kind, names, then
            // arguments.
            case 1 -> new Named(type, CatalogText.get(input), getList(input), getList(input));
            default -> throw new IllegalArgumentException("Unknown catalog reference form");
        };
    }

    private static void requireReference(CatalogType type) {
        if (type == null || !type.reference()) {
            throw new IllegalArgumentException("Expected a catalog reference type");
        }
    }

    private static void putList(ByteBuffer target, List<String> parts) {
        target.putInt(parts.size());
        for (String part : parts) {
            CatalogText.put(target, part);
        }
    }

    /**
     * Each string takes at least 5 bytes, a length plus one byte since empty text is invalid, so
     * larger counts are rejected before the list is allocated.
     */
    private static List<String> getList(ByteBuffer input) {
        int count = input.getInt();
        if (count < 0 || count > input.remaining() / (Integer.BYTES + Byte.BYTES)) {
            throw new IllegalArgumentException("Invalid catalog name count");
        }
        var parts = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            parts.add(CatalogText.get(input));
        }
        return parts;
    }
}
