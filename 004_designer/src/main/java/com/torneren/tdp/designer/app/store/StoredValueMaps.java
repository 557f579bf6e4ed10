/*
 * Converts stored values to and from Jackson trees with one shared mapper. The mapper reads
 * floating-point numbers as BigDecimal, so decimals keep their exact digits instead of being
 * rounded to double.
 */
package com.torneren.tdp.designer.app.store;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class StoredValueMaps {
    private static final JsonMapper JSON = JsonMapper.builder()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .build();

    private StoredValueMaps() {
    }

    public static Object object(JsonNode value) {
        return JSON.convertValue(value, Object.class);
    }

    /**
     * A null value returns null, not a JSON null node.
     */
    public static JsonNode tree(StoredValues.Value value) {
        return value == null ? null : JSON.valueToTree(value.value());
    }
}
