/*
 * Pairs an optional schema with a required name. Only the name is null-checked, so the schema may
 * be null.
 */
package com.torneren.tdp.dbmodel.types;

import java.util.Objects;

/**
 * A schema-qualified object name. Both parts keep their case as given; equality is exact, so the
 * record serves as a map key.
 */
public record QualifiedName(String schema, String name) {

    public QualifiedName {
        Objects.requireNonNull(name, "name");
    }

    public static QualifiedName of(String schema, String name) {
        return new QualifiedName(schema, name);
    }
}
