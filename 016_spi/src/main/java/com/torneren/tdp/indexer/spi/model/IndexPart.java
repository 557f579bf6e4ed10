/*
 * Validates index parts and defaults their order; the two factories build column or expression
 * parts without a prefix length.
 */
package com.torneren.tdp.indexer.spi.model;

/** Normalized index part: either a column or a verbatim engine expression. */
public record IndexPart(String column, String expression, SortOrder order, Integer prefixLength) {

    public IndexPart {
        // Exactly one of column and expression must be non-null; both set or both null is
        // rejected.
        if ((column == null) == (expression == null)) {
            throw new IllegalArgumentException("An index part has a column or an expression");
        }
        // A null order defaults to ASC, so order() never returns null.
        if (order == null) {
            order = SortOrder.ASC;
        }
    }

    public static IndexPart column(String name, SortOrder order) {
        return new IndexPart(name, null, order, null);
    }

    public static IndexPart expression(String expression, SortOrder order) {
        return new IndexPart(null, expression, order, null);
    }
}
