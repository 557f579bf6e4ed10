/*
 * Fills in the missing "mode" parameter of FF1_INTEGER rules, choosing SHAPE or RANGE from the key
 * role and lowerPercent; any other rule, or one that already has a mode, is returned unchanged.
 */
package com.torneren.tdp.designer.core.rules;

import java.util.Map;
import java.util.TreeMap;

/** Completes rules with deterministic values for contextual decisions. */
public final class ContextDefaults {

    public static final String FF1_INTEGER = "FF1_INTEGER";

    private ContextDefaults() {
    }

    public static RuleSpec complete(RuleSpec spec, boolean key) {
        if (!spec.code().equals(FF1_INTEGER) || spec.parameters().containsKey("mode")) {
            return spec;
        }
        // RuleSpec keeps its parameters unmodifiable, so they are copied before the mode is added.
        Map<String, Object> parameters = new TreeMap<>(spec.parameters());
        // A key always gets RANGE; a non-key gets RANGE only when lowerPercent is set, otherwise
        // SHAPE.
        parameters.put("mode", !key && !parameters.containsKey("lowerPercent") ? "SHAPE" : "RANGE");
        return new RuleSpec(spec.code(), spec.version(), parameters, spec.consistencyKey());
    }
}
