package com.torneren.tdp.dbmodel.types;

/**
 * Static vector contract.
 */
public record VectorSpec(Integer dimensions, VectorValue.Format format, boolean sparse) {

    public VectorSpec {
        // A null dimension count leaves the size open. A binary size must fill whole bytes, e.g.
        // 16, not 12.
        if (dimensions != null && (dimensions < 1
                || format == VectorValue.Format.BINARY && dimensions % 8 != 0)) {
            throw new IllegalArgumentException("Invalid vector dimensions");
        }
    }

    /** Whether the value conforms, while leaving an absent static aspect open. */
    public boolean accepts(VectorValue value) {
        // value.dimensions() is an int, so the comparison unboxes instead of comparing Integer
        // references. Sparseness is always enforced, even where other aspects are open.
        return (dimensions == null || dimensions == value.dimensions())
                && (format == null || format == value.format()) && sparse == value.sparse();
    }

    /** Whether every vector of the source contract also satisfies this contract. */
    public boolean holds(VectorSpec source) {
        // equals avoids comparing boxed Integers by reference. A fixed-size contract does not hold
        // an open-size source, because the source could be any size.
        return (dimensions == null || dimensions.equals(source.dimensions))
                && (format == null || format == source.format) && sparse == source.sparse;
    }
}
