/*
 * Holds a record type's attributes as an unmodifiable list in which every field has a non-null
 * name and type.
 */
package com.torneren.tdp.dbmodel.types;

import java.util.List;
import java.util.Objects;

/** The declared fields of a record type, in attribute order. */
public record RecordSpec(List<RecordSpec.Field> fields) {

    /** One named, typed attribute. */
    public record Field(String name, LogicalType type) {
        public Field {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(type, "type");
        }
    }

    /**
     * List.copyOf rejects a null list or a null field and makes the list unmodifiable.
     */
    public RecordSpec {
        fields = List.copyOf(fields);
    }
}
