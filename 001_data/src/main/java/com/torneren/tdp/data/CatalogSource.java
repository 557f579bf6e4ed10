/*
 * Validates a provenance record: all six components must be non-null, the URL absolute, the id 1
 * to 100 letters, digits, '_', '.' or '-', and the checksum empty or exactly 64 lower-case hex
 * digits.
 */
package com.torneren.tdp.data;

import java.net.URI;
import java.util.Objects;

/** Provenance of catalog data: absolute URL, licence, revision and an optional 64-digit hex checksum. */
public record CatalogSource(String id, URI url, String license, String revision, String checksum, String notes) {

    public CatalogSource {
        Objects.requireNonNull(id);
        Objects.requireNonNull(url);
        Objects.requireNonNull(license);
        Objects.requireNonNull(revision);
        Objects.requireNonNull(checksum);
        Objects.requireNonNull(notes);
        if (!url.isAbsolute() || !id.matches("[A-Za-z0-9_.-]{1,100}")
                || !checksum.isEmpty() && !checksum.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid catalog source");
        }
    }
}
