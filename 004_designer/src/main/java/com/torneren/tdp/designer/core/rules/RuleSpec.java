package com.torneren.tdp.designer.core.rules;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The stored rule of a column, in its serialized form.
 *
 * @param code           the algorithm code
 * @param version        the algorithm version
 * @param parameters     the algorithm parameters (empty when the algorithm has none)
 * @param consistencyKey the key that keeps referenced values consistent,
 *                        or {@code null} when no consistency is needed
 */
@Schema(requiredProperties = {"code", "version", "parameters"})
public record RuleSpec(
        String code,
        int version,
        /** The algorithm parameters (empty when the algorithm has none). */
        Map<String, Object> parameters,
        /** The key that keeps referenced values consistent, if used. */
        String consistencyKey) {

    /** The code of the rule that keeps the value unchanged. */
    public static final String KEEP = "KEEP";

    // The version is not checked, and consistencyKey may be null. Null parameters become an empty
    // map. TreeMap throws on a null key, and sorted keys make equal rules compare equal regardless
    // of insertion order.
    public RuleSpec {
        Objects.requireNonNull(code, "code");
        // Sorted and immutable so that a stored rule is canonical.
        parameters = parameters == null
                ? Map.of()
                : Collections.unmodifiableMap(new TreeMap<>(parameters));
    }

    /** The rule that keeps the value unchanged. */
    public static RuleSpec keep() {
        // Version 1, no parameters and no consistency key.
        return new RuleSpec(KEEP, 1, Map.of(), null);
    }
}
