/*
 * Static JSON helpers built around one shared JsonMapper. They cover plain writing and reading,
 * and reading into maps where a null input gives an empty map; map and statisticsMap also treat
 * blank text as empty. stringMap returns a TreeMap with sorted keys, while map keeps the
 * document's key order through a LinkedHashMap. precise and statisticsMap read floating-point
 * numbers as BigDecimal, so a value like 0.1 keeps its exact decimal digits instead of passing
 * through double.
 */
package com.torneren.tdp.indexer.store;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/// Shared JSON mapper and reading helpers.
public final class Json {
    /**
     * Built with default settings and shared by every helper here and by any caller that uses it
     * directly.
     */
    public static final JsonMapper MAPPER = JsonMapper.builder().build();
    private static final TypeReference<TreeMap<String, String>> STRING_MAP =
            new TypeReference<>() {};
    private static final TypeReference<LinkedHashMap<String, Object>> MAP =
            new TypeReference<>() {};

    private Json() {}

    public static String write(Object value) {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T read(String json, Class<T> type) {
        return MAPPER.readValue(json, type);
    }

    /**
     * Only null gives an empty map here; unlike map, a blank string is passed on to the parser.
     */
    public static Map<String, String> stringMap(String json) {
        return json == null ? Map.of() : MAPPER.readValue(json, STRING_MAP);
    }

    public static Map<String, Object> map(String json) {
        return json == null || json.isBlank() ? Map.of() : MAPPER.readValue(json, MAP);
    }

    /**
     * Returns whatever JSON value the text holds (map, list, number, string), with decimals as
     * BigDecimal.
     */
    public static Object precise(String json) {
        return MAPPER.readerFor(Object.class)
                .with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readValue(json);
    }

    public static Map<String, Object> statisticsMap(String json) {
        return json == null || json.isBlank() ? Map.of() : MAPPER.readerFor(MAP)
                .with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readValue(json);
    }
}
