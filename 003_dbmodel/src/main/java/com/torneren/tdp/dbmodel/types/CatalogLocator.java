/*
 * Models Oracle locator values as a closed set: a row identifier, an external file given by
 * directory and name, or a URI with an optional spare attribute. Static helpers size, write and
 * read their payloads. write expects a buffer with at least payloadSize bytes left for the same
 * locator. read chooses the variant from the CatalogType rather than from any tag in the bytes, so
 * the caller must know the type. Strings use CatalogText's length-prefixed UTF-8.
 */
package com.torneren.tdp.dbmodel.types;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

public sealed interface CatalogLocator extends CatalogValue
        permits CatalogLocator.RowAddress,
                CatalogLocator.ExternalFile,
                CatalogLocator.Uri {
    int MAX_UROWID_BYTES = 4000;

    /**
     * Only ROWID and UROWID kinds are allowed. The address must be non-empty printable ASCII
     * without spaces, characters 33 to 126.
     */
    record RowAddress(CatalogType type, String address)
            implements CatalogLocator {
        public RowAddress {
            if (type != CatalogType.ORACLE_ROWID && type != CatalogType.ORACLE_UROWID) {
                throw new IllegalArgumentException("Expected an Oracle row identifier kind");
            }
            if (address == null || address.isEmpty()
                    || address.chars().anyMatch(c -> c <= 32 || c > 126)) {
                throw new IllegalArgumentException("Invalid row identifier text");
            }
        }
    }

    /**
     * The type is always BFILE, so it is never stored or written.
     */
    record ExternalFile(String directory, String name)
            implements CatalogLocator {
        public ExternalFile {
            CatalogText.check(directory);
            CatalogText.check(name);
        }

        @Override
        public CatalogType type() {
            return CatalogType.ORACLE_BFILE;
        }
    }

    /**
     * The url may be null. A spare array is allowed only for subtypes whose oracleUriHasSpare
     * holds, and at most 2000 bytes; it is cloned on the way in and out so callers cannot change
     * the stored bytes.
     */
    record Uri(CatalogType type, String url, byte[] spare)
            implements CatalogLocator {
        public Uri {
            if (type == null || !type.oracleUriSubtype()) {
                throw new IllegalArgumentException("Expected an Oracle URI subtype");
            }
            if (url != null) {
                CatalogText.check(url);
            }
            if (spare != null && (!type.oracleUriHasSpare() || spare.length > 2000)) {
                throw new IllegalArgumentException("Invalid Oracle URI spare attribute");
            }
            spare = spare == null ? null : spare.clone();
        }

        @Override
        public byte[] spare() {
            return spare == null ? null : spare.clone();
        }

        /**
         * Overridden because the record defaults would compare the spare arrays by identity.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Uri u
                    && type == u.type
                    && Objects.equals(url, u.url)
                    && Arrays.equals(spare, u.spare);
        }

        @Override
        public int hashCode() {
            return 31 * Objects.hash(type, url) + Arrays.hashCode(spare);
        }
    }

    /**
     * A null url still costs 4 bytes for its -1 marker, and the spare always costs a 4-byte length
     * plus its bytes: url "ab" with no spare needs 6 + 4 = 10 bytes.
     */
    static int payloadSize(CatalogLocator locator) {
        return switch (locator) {
            case RowAddress row -> CatalogText.size(row.address());
            case ExternalFile file -> Math.addExact(
                    CatalogText.size(file.directory()), CatalogText.size(file.name()));
            case Uri uri -> Math.addExact(
                    uri.url() == null ? Integer.BYTES : CatalogText.size(uri.url()),
                    Integer.BYTES + (uri.spare == null ? 0 : uri.spare.length));
        };
    }

    static void write(ByteBuffer target, CatalogLocator locator) {
        switch (locator) {
            case RowAddress row -> CatalogText.put(target, row.address());
            case ExternalFile file -> {
                CatalogText.put(target, file.directory());
                CatalogText.put(target, file.name());
            }
            case Uri uri -> {
                if (uri.url() == null) {
                    target.putInt(-1);
                } else {
                    CatalogText.put(target, uri.url());
                }
                if (uri.spare == null) {
                    target.putInt(-1);
                } else {
                    target.putInt(uri.spare.length).put(uri.spare);
                }
            }
        }
    }

    /**
     * Any type that is neither BFILE nor a URI subtype is read as a row address, and the
     * RowAddress constructor then rejects types that are not row identifier kinds.
     */
    static CatalogLocator read(CatalogType type, ByteBuffer input) {
        if (type == CatalogType.ORACLE_BFILE) {
            return new ExternalFile(CatalogText.get(input), CatalogText.get(input));
        }
        if (!type.oracleUri()) {
            return new RowAddress(type, CatalogText.get(input));
        }
        String url = CatalogText.getNullable(input);
        int size = input.getInt();
        if (size == -1) {
            return new Uri(type, url, null);
        }
        // Length -1 means no spare; the 2000 limit matches the constructor, and the
        // remaining-bytes check runs before allocating.
        if (size < 0 || size > 2000 || size > input.remaining()) {
            throw new IllegalArgumentException("Invalid Oracle URI spare length");
        }
        byte[] spare = new byte[size];
        input.get(spare);
        return new Uri(type, url, spare);
    }
}
