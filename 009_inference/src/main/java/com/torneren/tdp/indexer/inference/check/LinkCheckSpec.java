/*
 * Describes one planned link check: the child columns to read, the parent key column each must
 * match, and the conversion applied to each pair. The constructor copies all four lists before
 * validating them, so the size check runs on the copies and later edits to the caller's lists do
 * not affect the spec. List.copyOf also throws on a null list or element.
 */
package com.torneren.tdp.indexer.inference.check;

import com.torneren.tdp.indexer.spi.check.Conversion;

import java.util.List;
import java.util.Objects;

/**
 * A planned match check of a candidate link. Child columns, parent columns and conversions pair
 * by position.
 *
 * @param candidateId     the candidate (or stored constraint) it checks
 * @param childTableId    the referencing table
 * @param childColumnIds  the referencing columns
 * @param parentTableId   the referenced table
 * @param parentColumnIds the referenced key columns
 * @param conversions     one per column pair
 * @param childSample     what is read from the child table
 * @param parentLookup    how the parent is read
 * @param metrics         the measurements it produces
 */
public record LinkCheckSpec(String candidateId, String childTableId, List<String> childColumnIds,
                            String parentTableId, List<String> parentColumnIds,
                            List<Conversion> conversions, SampleSpec childSample,
                            ParentLookup parentLookup, List<LinkMetric> metrics) {
    public LinkCheckSpec {
        Objects.requireNonNull(candidateId, "candidateId");
        Objects.requireNonNull(childTableId, "childTableId");
        Objects.requireNonNull(parentTableId, "parentTableId");
        Objects.requireNonNull(childSample, "childSample");
        Objects.requireNonNull(parentLookup, "parentLookup");
        childColumnIds = List.copyOf(childColumnIds);
        parentColumnIds = List.copyOf(parentColumnIds);
        conversions = List.copyOf(conversions);
        metrics = List.copyOf(metrics);
        // Index i of the child list pairs with index i of the parent and conversion lists; two
        // child columns with two parent columns but one conversion throw here.
        if (childColumnIds.size() != parentColumnIds.size()
                || conversions.size() != childColumnIds.size()) {
            throw new IllegalArgumentException("Columns and conversions must pair one to one");
        }
    }
}
