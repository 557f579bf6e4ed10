/*
 * Describes a range type by its bound family and two flags. RangeValue uses the family to vet each
 * bound and writes the family's ordinal in its encoding.
 */
package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Static range contract: the bound family, whether a value holds several ranges (a multirange),
 * and whether the type is a user-defined range over that family.
 */
public record RangeSpec(RangeSpec.Element element, boolean multiple, boolean custom) {

    /**
     * The bound families. Names are stored by name in 12-character columns, so none may be
     * longer.
     */
    public enum Element {
        /**
         * The order of these constants matters. RangeValue stores the ordinal, so reordering them
         * would change how stored ranges decode.
         */
        INT32(Long.class),
        INT64(Long.class),
        NUMERIC(BigDecimal.class),
        DATE(LocalDate.class),
        TIMESTAMP(LocalDateTime.class),
        TIMESTAMP_TZ(OffsetDateTime.class);

        private final Class<?> javaType;

        Element(Class<?> javaType) {
            this.javaType = javaType;
        }

        /** Whether a non-null bound belongs to this family; INT32 bounds must fit an int. */
        boolean accepts(Object bound) {
            // INT32 and INT64 both take Long. The cast is reached only after isInstance has
            // passed, so 3000000000L fits INT64 but not INT32.
            return javaType.isInstance(bound)
                    && (this != INT32 || (Long) bound >= Integer.MIN_VALUE && (Long) bound <= Integer.MAX_VALUE);
        }
    }

    public RangeSpec {
        Objects.requireNonNull(element, "element");
    }
}
