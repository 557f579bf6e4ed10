/*
 * Provides helpers for catalog strings. check rejects null, empty, NUL-containing or
 * non-UTF-8-encodable text. size and put use the same layout, a 4-byte length followed by UTF-8
 * bytes; get reads it back, and getNullable maps a -1 length to null. Because empty text is
 * invalid, a read length of 0 also fails.
 */
package com.torneren.tdp.dbmodel.types;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

final class CatalogText {
    private CatalogText() {
    }

    static void check(String text) {
        if (text == null || text.isEmpty() || text.indexOf(0) >= 0
                || !StandardCharsets.UTF_8.newEncoder().canEncode(text)) {
            throw new IllegalArgumentException("Invalid catalog text");
        }
    }

    static int size(String text) {
        // The length counts UTF-8 bytes, not characters: "é" needs 2 bytes, so 6 in all.
        return Math.addExact(Integer.BYTES, text.getBytes(StandardCharsets.UTF_8).length);
    }

    static void put(ByteBuffer target, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        target.putInt(bytes.length).put(bytes);
    }

    static String get(ByteBuffer input) {
        return get(input, input.getInt());
    }

    static String getNullable(ByteBuffer input) {
        int size = input.getInt();
        return size == -1 ? null : get(input, size);
    }

    /**
     * Reads an absolute slice and then advances the position by hand. A fresh decoder reports
     * malformed bytes instead of replacing them, and the error is rethrown as
     * IllegalArgumentException.
     */
    private static String get(ByteBuffer input, int size) {
        if (size < 1 || size > input.remaining()) {
            throw new IllegalArgumentException("Invalid catalog text length");
        }
        ByteBuffer text = input.slice(input.position(), size);
        input.position(input.position() + size);
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(text).toString();
        } catch (CharacterCodingException invalid) {
            throw new IllegalArgumentException("Invalid catalog text encoding", invalid);
        }
    }
}
