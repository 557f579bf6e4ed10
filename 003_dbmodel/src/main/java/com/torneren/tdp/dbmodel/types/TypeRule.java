package com.torneren.tdp.dbmodel.types;

import com.torneren.tdp.dbmodel.engine.EngineModels;

import java.util.Locale;
import java.util.Objects;

/**
 * A project-local source-type mapping.
 *
 * <p>A rule matches either a source native type on one engine, or a logical kind. The optional size
 * is an upper bound: a VARCHAR rule can cover up to its configured size.
 *
 * @param sourceEngine source engine model id, null for any engine
 * @param sourceNativeType source declaration carrying modifiers, null for a logical mapping
 * @param kind source family for a logical rule
 * @param maxSize inclusive upper bound on the source size or precision, null for none
 * @param to target type or declaration
 */
public record TypeRule(String sourceEngine, String sourceNativeType, LogicalType.Kind kind, Integer maxSize,
                       TypeOverride to) {
    public TypeRule {
        Objects.requireNonNull(to, "The target type is required");
        // Exactly one of native type and kind must be set. Neither or both is rejected.
        if ((sourceNativeType == null) == (kind == null))
            throw new IllegalArgumentException("Choose either a source native type or a logical kind");
        // The result is discarded; only the lookup runs here.
        if (sourceEngine != null)
            EngineModels.of(sourceEngine);
        if (sourceNativeType != null) {
            if (sourceEngine == null || sourceNativeType.isBlank() || maxSize != null)
                throw new IllegalArgumentException("A source native type needs an engine and has no maximum size");
            // Stored in canonical form so matches compares it against a declaration canonicalised
            // the same way.
            sourceNativeType = canonicalSource(sourceEngine, sourceNativeType);
        }
        if (kind == LogicalType.Kind.UNSUPPORTED || (maxSize != null && maxSize < 1))
            throw new IllegalArgumentException("Invalid source kind or maximum size");
    }

    /** Whether this rule applies to a source column type. */
    public boolean matches(String engine, String nativeType, LogicalType type) {
        if (sourceEngine != null && !sourceEngine.equals(engine))
            return false;
        if (sourceNativeType != null) {
            if (nativeType == null)
                return false;
            String declared = canonicalSource(engine, nativeType);
            // Enum declarations must match exactly. Others ignore whitespace and case, so "VARCHAR
            // (10)" matches "varchar(10)".
            return sourceNativeType.startsWith("enum(") ? sourceNativeType.equals(declared)
                    : normalized(sourceNativeType).equals(normalized(declared));
        }
        if (kind != type.kind())
            return false;
        // Size falls back to precision. With maxSize 255, size 100 matches and 300 does not. A
        // bound with neither value known never matches.
        Integer size = type.size() == null ? type.precision() : type.size();
        return maxSize == null || (size != null && size <= maxSize);
    }

    private static String canonicalSource(String engine, String declared) {
        // A declaration with no canonical form is only stripped.
        return EngineModels.of(engine).types().canonicalDeclaration(declared).orElseGet(declared::strip);
    }

    private static String normalized(String nativeType) {
        return nativeType.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }
}
