/*
 * Builds an SQL predicate, shared by the findings and measurement readers, that holds when a
 * recorded column version still describes the active column. It holds when the versions are equal,
 * or when a non-deleted audit row of that older version has the same shape fields and native type
 * as the active revision's column row.
 */
package com.torneren.tdp.indexer.store;

import java.util.List;
import java.util.StringJoiner;

final class PublishedProfileShape {
    private static final List<String> FIELDS = List.of("type_family", "value_type", "char_length",
            "byte_length", "length_semantics", "numeric_precision", "numeric_scale",
            "nullable_state", "charset");

    private PublishedProfileShape() {}

    static String matches(CatalogDialect dialect, String active, String version) {
        var fields = new StringJoiner(" and ");
        for (String field : FIELDS) {
            fields.add(equal("previous." + field, "current_shape." + field));
        }
        String previousType = "previous.native_type";
        String currentType = "current_shape.native_type";
        // For dialects other than PostgreSQL, native_type is compared with dbms_lob.compare, which
        // returns 0 for equal contents; two nulls also count as equal.
        fields.add(dialect == CatalogDialect.POSTGRESQL
                ? equal(previousType, currentType)
                : "(dbms_lob.compare(" + previousType + ", " + currentType + ") = 0"
                        + " or (" + previousType + " is null and " + currentType + " is null))");
        return """
                (%1$s.version = %2$s or exists (
                    select 1 from ind_db_object_aud old_shape
                    join ind_db_column_aud previous on previous.id = old_shape.id and previous.rev = old_shape.rev
                    join ind_db_column_aud current_shape on current_shape.id = %1$s.id and current_shape.rev = %1$s.rev
                    where old_shape.id = %1$s.id and old_shape.version = %2$s and old_shape.revtype <> 2
                    and %3$s
                ))
                """.formatted(active, version, fields);
    }

    /**
     * Null-safe equality: two nulls match, while a null against a value fails both branches.
     */
    private static String equal(String left, String right) {
        return "(" + left + " = " + right + " or (" + left + " is null and " + right + " is null))";
    }
}
