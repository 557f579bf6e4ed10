/*
 * Describes a column default as a kind with literal text, or as a sequence reference for sequence
 * defaults.
 */
package com.torneren.tdp.dbmodel.types;

import java.util.Objects;

/**
 * The portable subset of column default expressions.
 */
public record DefaultValue(DefaultValue.Kind kind, String text, QualifiedName sequence) {

    public enum Kind { NUMBER, TEXT, BOOLEAN, CURRENT_TIMESTAMP, CURRENT_DATE, SEQUENCE, OTHER }

    public DefaultValue {
        Objects.requireNonNull(kind, "kind");
        // Only SEQUENCE requires a sequence name; other kinds accept any text and sequence,
        // including null.
        if (kind == Kind.SEQUENCE) Objects.requireNonNull(sequence, "sequence");
    }

    public static DefaultValue of(Kind kind, String text) { return new DefaultValue(kind, text, null); }
    public static DefaultValue next(QualifiedName sequence) { return new DefaultValue(Kind.SEQUENCE, null, sequence); }
}
