package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Objects;
import java.util.UUID;

/** An index key or included column without a standalone identity. */
@Embeddable
public class IndexPart {

    /** Member column when the part is a plain column. */
    @Column(name = "column_id")
    private UUID columnId;

    /** Functional expression text, if any. */
    @Column(length = Integer.MAX_VALUE)
    private String expression;

    /** Sort order of the part, if any. */
    @Column(name = "sort_order")
    private String sortOrder;

    /** Prefix length, if any. */
    @Column(name = "prefix_length")
    private Integer prefixLength;

    /** True when the part is an INCLUDE column. */
    @Column(name = "is_included", nullable = false)
    private boolean included;

    /** Required no-arg constructor for JPA. */
    protected IndexPart() {}

    /**
     * Nothing is checked here. Every field except included may be null, for example columnId for a
     * pure expression part.
     */
    public IndexPart(UUID columnId, String expression, String sortOrder,
                     Integer prefixLength, boolean included) {
        this.columnId = columnId;
        this.expression = expression;
        this.sortOrder = sortOrder;
        this.prefixLength = prefixLength;
        this.included = included;
    }

    public UUID getColumnId() { return columnId; }

    public String getExpression() { return expression; }

    public String getSortOrder() { return sortOrder; }

    public Integer getPrefixLength() { return prefixLength; }

    public boolean isIncluded() { return included; }

    @Override
    public boolean equals(Object o) {
        // Parts compare by value over all five fields, including included. Two parts that differ
        // only in being an INCLUDE column are therefore unequal.
        return o instanceof IndexPart other
                && included == other.included
                && Objects.equals(columnId, other.columnId)
                && Objects.equals(expression, other.expression)
                && Objects.equals(sortOrder, other.sortOrder)
                && Objects.equals(prefixLength, other.prefixLength);
    }

    @Override
    public int hashCode() {
        // This hashes the same five fields equals() compares, so equal parts always hash alike.
        return Objects.hash(columnId, expression, sortOrder, prefixLength, included);
    }
}
