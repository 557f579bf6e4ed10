/*
 * Immutable check constraint on a table. Schema, table, name and expression are required, and
 * extras pass through Extras.copyOf, so they end up sorted and bounded.
 */
package com.torneren.tdp.indexer.spi.model;

import java.util.Map;
import java.util.Objects;

public record Check(String schema, String table, String name, String expression,
                    boolean expressionComplete, boolean systemNamed,
                    boolean enforced, boolean validated, String nativeId, String comment,
                    Map<String, String> extras) implements DbObject {

    public Check {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(expression, "expression");
        extras = Extras.copyOf(extras);
    }

    @Override public ObjectKind kind() { return ObjectKind.CHECK; }
}
