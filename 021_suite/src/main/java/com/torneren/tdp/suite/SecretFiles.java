/*
 * Reads small credential files as bytes or text. Each path is first resolved to its real location
 * and must be a readable regular file. Input is capped at 1 MiB. The text form decodes UTF-8 and
 * drops a single trailing line ending.
 */
package com.torneren.tdp.suite;

import java.io.IOException;

/** Reads bounded credential files through a canonical regular-file boundary. */
final class SecretFiles {
    byte[] bytes(java.nio.file.Path input) throws IOException {
        // toRealPath follows symbolic links and throws if the file does not exist, so the checks
        // below apply to the actual target.
        var path = input.toRealPath();
        if (!java.nio.file.Files.isRegularFile(path) || !java.nio.file.Files.isReadable(path)) {
            throw new IllegalArgumentException("Secret inputs must be readable regular files");
        }
        try (var stream = java.nio.file.Files.newInputStream(path)) {
            // One byte beyond the limit is read, which is enough to detect an oversized file
            // without reading all of it. A file of exactly 1,048,576 bytes passes, and one of
            // 1,048,577 bytes is refused.
            var bytes = stream.readNBytes(1_048_577);
            if (bytes.length > 1_048_576) {
                throw new IllegalArgumentException("Secret input exceeds 1 MiB");
            }
            return bytes;
        }
    }

    String text(java.nio.file.Path input) throws IOException {
        var value = new String(bytes(input), java.nio.charset.StandardCharsets.UTF_8);
        // Only one line ending is removed. For example, "abc\r\n" becomes "abc", "abc\n\n" becomes
        // "abc\n", and a lone trailing "\r" stays.
        if (value.endsWith("\n")) {
            value = value.substring(0, value.length() - 1);
            if (value.endsWith("\r")) {
                value = value.substring(0, value.length() - 1);
            }
        }
        return value;
    }
}
