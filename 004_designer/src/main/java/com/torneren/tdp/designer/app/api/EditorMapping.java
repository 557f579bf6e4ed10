/*
 * Turns stored records into plain maps and lists for the editor API, and turns stored selector and
 * condition objects back into the typed editor view records. Every conversion goes through one
 * shared Jackson mapper: outgoing records are converted to a generic tree and then have their
 * null-valued map entries removed, while incoming values are converted straight into the target
 * view type. A null input gives null from each method except conditions, which gives an empty
 * list.
 */
package com.torneren.tdp.designer.app.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.json.JsonMapper;

/**
 * Converts stored records into editor API maps without null fields, and reads
 * stored selectors and conditions back into editor views.
 */
final class EditorMapping {

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private EditorMapping() {}

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object record) {
        if (record == null) {
            return null;
        }
        return (Map<String, Object>) withoutNulls(JSON.convertValue(record, Object.class));
    }

    static List<Object> list(List<?> records) {
        if (records == null) {
            return null;
        }
        var out = new ArrayList<Object>();
        records.forEach(r -> out.add(map(r)));
        return out;
    }

    static EditorViews.RootSelector rootSelector(Object stored) {
        return stored == null ? null : JSON.convertValue(stored, EditorViews.RootSelector.class);
    }

    static EditorViews.ChildSelector childSelector(Object stored) {
        return stored == null ? null : JSON.convertValue(stored, EditorViews.ChildSelector.class);
    }

    static EditorViews.Condition condition(Object stored) {
        return stored == null ? null : JSON.convertValue(stored, EditorViews.Condition.class);
    }

    /**
     * Unlike list, a null input gives an empty list rather than null. A non-null input must be a
     * List, and each element is converted on its own through condition.
     */
    static List<EditorViews.Condition> conditions(Object stored) {
        if (stored == null) {
            return List.of();
        }
        var out = new ArrayList<EditorViews.Condition>();
        ((List<?>) stored).forEach(c -> out.add(condition(c)));
        return out;
    }

    /**
     * Recursively rebuilds maps without null-valued entries and with keys turned into strings,
     * keeping their order; null elements inside lists are kept. Example: {a:null, b:{c:null, d:1},
     * e:[null]} becomes {b:{d:1}, e:[null]}.
     */
    private static Object withoutNulls(Object value) {
        if (value instanceof Map<?, ?> m) {
            var out = new LinkedHashMap<String, Object>();
            m.forEach((k, v) -> {
                if (v != null) {
                    out.put(String.valueOf(k), withoutNulls(v));
                }
            });
            return out;
        }
        if (value instanceof List<?> l) {
            return l.stream().map(EditorMapping::withoutNulls).toList();
        }
        return value;
    }
}
