/*
 * Validates raw plan content and freezes it with its revision and hash. of requires a JSON object
 * whose formatVersion is the integer 1, whose sourceId text equals the given id, and whose
 * indexerRevision is a non-negative integer that fits in a long; otherwise it throws
 * ContentException. The hash covers the whole content as given.
 */
package com.torneren.tdp.designer.core.plan;

import com.torneren.tdp.shared.json.CanonicalJson;

import java.util.Objects;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

/** Immutable, versioned and validated plan content with its hash. */
public record FrozenContent(JsonNode content,
                            long indexerRevision, String sha256) {

    public static final int FORMAT_VERSION = 1;

    /**
     * The constructor only checks for nulls; the content rules are applied only through of.
     */
    public FrozenContent {
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(sha256, "sha256");
    }

    public static FrozenContent of(JsonNode content, UUID sourceId) {
        if (content == null || !content.isObject()) {
            throw new ContentException("content must be an object");
        }
        var version = content.get("formatVersion");
        if (version == null || !version.isIntegralNumber() || !version.canConvertToInt() || version.asInt() != FORMAT_VERSION) {
            throw new ContentException("content.formatVersion must be 1");
        }
        var plannedSource = content.get("sourceId");
        if (plannedSource == null || !plannedSource.isString() || !plannedSource.asString().equals(sourceId.toString())) {
            throw new ContentException("content.sourceId must be the plan's source");
        }
        var revision = content.get("indexerRevision");
        if (revision == null || !revision.isIntegralNumber() || !revision.canConvertToLong() || revision.asLong() < 0) {
            throw new ContentException("content.indexerRevision must be an integer of 0 or more");
        }
        try {
            return new FrozenContent(content, revision.asLong(), CanonicalJson.sha256Json(content.toString()));
        } catch (IllegalArgumentException e) {
            throw new ContentException(e.getMessage());
        }
    }
}
