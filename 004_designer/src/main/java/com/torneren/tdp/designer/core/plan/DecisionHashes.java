/*
 * Hashes plan content twice: once without indexerRevision, so a revision bump alone leaves that
 * hash unchanged, and once over the maskingKeyVersions object alone, or "{}" when it is absent or
 * not an object.
 */
package com.torneren.tdp.designer.core.plan;

import com.torneren.tdp.shared.json.CanonicalJson;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/** Separate hashes of the decisions and masking-key versions. */
public record DecisionHashes(String content, String maskingKeys) {

    public static DecisionHashes of(JsonNode content) {
        var decisions = ((ObjectNode) content).deepCopy();
        decisions.remove("indexerRevision");
        var keys = content.path("maskingKeyVersions");
        return new DecisionHashes(CanonicalJson.sha256Json(decisions.toString()),
            CanonicalJson.sha256Json(keys.isObject() ? keys.toString() : "{}"));
    }
}
