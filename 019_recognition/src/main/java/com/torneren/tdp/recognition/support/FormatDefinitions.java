/*
 * Holds immutable value-kind sets, source references and factory methods that build recognizer
 * definitions with shared defaults.
 */
package com.torneren.tdp.recognition.support;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueKind;

import java.net.URI;
import java.util.List;
import java.util.Set;

/** Shared metadata pieces for format recognizers. */
public final class FormatDefinitions {
    /**
     * TEXT covers textual kinds only, and TEXT_OR_NUMBER adds integer and decimal inputs. Set.of
     * makes both immutable.
     */
    public static final Set<ValueKind> TEXT = Set.of(ValueKind.STRING, ValueKind.CLOB, ValueKind.ENUM);
    public static final Set<ValueKind> TEXT_OR_NUMBER = Set.of(
        ValueKind.STRING, ValueKind.CLOB, ValueKind.INTEGER, ValueKind.DECIMAL, ValueKind.ENUM);

    public static final SourceReference COMMONS = new SourceReference("commons-validator",
        URI.create("https://commons.apache.org/proper/commons-validator/"), "Apache-2.0", "1.11.0");
    public static final SourceReference PHONE = new SourceReference("libphonenumber",
        URI.create("https://github.com/google/libphonenumber"), "Apache-2.0", "9.0.42");

    private FormatDefinitions() {}

    /**
     * Copies every field of the given definition except the version, which it replaces.
     */
    public static RecognizerDefinition versioned(RecognizerDefinition definition, String version) {
        return new RecognizerDefinition(definition.id(), version, definition.type(),
            definition.inputKinds(), definition.minimumMatchRate(), definition.minimumDistinct(),
            definition.contextRequired(), definition.aliases(), definition.sources());
    }

    public static SourceReference specification(String id, String url) {
        // Every specification source gets the same two fixed descriptive strings, and only the id
        // and URI vary. URI.create throws IllegalArgumentException on a malformed URL.
        return new SourceReference(id, URI.create(url),
            "format-facts; original-implementation",
            "format specification; dated verification in component source register");
    }

    public static RecognizerDefinition format(String id, String main, String sub,
            Set<ValueKind> kinds, boolean contextRequired, SourceReference source,
            String... aliases) {
        // Sets the version to 1.0.0, the minimum match rate to 0.80 and the minimum distinct count
        // to 1. List.of wraps the aliases and throws on a null entry.
        return new RecognizerDefinition(id, "1.0.0", new DataType(main, sub), kinds,
            0.80D, 1, contextRequired, List.of(aliases), List.of(source));
    }
}
