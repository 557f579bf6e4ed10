/*
 * Keeps a frozen, ordered list of value recognizers, refuses any recognizer ID seen twice, and
 * builds a TypeRegistry from that same list. The second constructor takes the ValueRecognizer
 * capabilities of an existing TypeRegistry and sends them through the same check. groups() buckets
 * the definitions by their type's parent group in first-seen order.
 */
package com.torneren.tdp.recognition;

import com.torneren.tdp.data.types.TypeGroup;
import com.torneren.tdp.data.types.TypeRegistry;
import com.torneren.tdp.recognition.model.RecognizerDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable catalogue of recognizers and the type registry derived from them. */
public final class RecognizerRegistry {
    private final List<ValueRecognizer> recognizers;
    private final TypeRegistry types;

    /** Rejects any recognizer ID that occurs more than once. */
    public RecognizerRegistry(List<? extends ValueRecognizer> recognizers) {
        // List.copyOf rejects a null list or a null element, and later changes to the caller's
        // list do not reach the registry.
        this.recognizers = List.copyOf(recognizers);
        Map<String, String> versions = new HashMap<>();
        for (var recognizer : this.recognizers) {
            var definition = Objects.requireNonNull(recognizer.definition(), "definition");
            // putIfAbsent returns the version already stored for this ID, so any second occurrence
            // fails even when the versions are identical, and the message names both versions.
            var previous = versions.putIfAbsent(definition.id(), definition.version());
            if (previous != null) throw new IllegalArgumentException(
                    "Duplicate recognizer ID %s: versions %s and %s. Select one version per ID."
                            .formatted(definition.id(), previous, definition.version()));
        }
        // The type registry is built only after the check, so it never sees two recognizers with
        // one ID.
        this.types = new TypeRegistry(this.recognizers);
    }
    /** Uses recognizers contributed to {@code types}. */
    public RecognizerRegistry(TypeRegistry types) {
        this(types.capabilities(ValueRecognizer.class));
    }
    public List<ValueRecognizer> recognizers() { return recognizers; }
    public TypeRegistry typeRegistry() { return types; }
    public List<RecognizerDefinition> definitions() {
        return recognizers.stream().map(ValueRecognizer::definition).toList();
    }
    /** Groups definitions by their type's parent group and returns an immutable snapshot. */
    public Map<TypeGroup, List<RecognizerDefinition>> groups() {
        var byGroup = new LinkedHashMap<TypeGroup, List<RecognizerDefinition>>();
        for (var definition : definitions())
            byGroup.computeIfAbsent(definition.type().parentGroup(), ignored -> new ArrayList<>())
                    .add(definition);
        // Each bucket is copied to an immutable list, so callers can change neither the lists nor
        // the map.
        byGroup.replaceAll((ignored, values) -> List.copyOf(values));
        return Collections.unmodifiableMap(byGroup);
    }
}
