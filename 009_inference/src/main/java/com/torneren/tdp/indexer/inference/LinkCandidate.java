package com.torneren.tdp.indexer.inference;

import com.torneren.tdp.indexer.spi.check.Conversion;

import java.util.List;
import java.util.Objects;

/**
 * An inferred parent/child link.
 *
 * <p>Column and conversion lists pair index for index: element {@code i} of
 * {@code childColumnIds} maps to element {@code i} of {@code parent.columnIds()} under
 * {@code conversions().get(i)}. Single-column links carry one-element lists.
 *
 * @param id                     identity of the link
 * @param childTableId           owning child table id
 * @param childColumnIds         ordered child columns
 * @param parent                 the parent key this link targets
 * @param conversions            one per column pair
 * @param discriminatorColumnId  the child column selecting the target table of a polymorphic link
 * @param score                  0..1
 * @param rank                   1-based ordering
 * @param reasons                why this score came about
 */
public record LinkCandidate(
        String id,
        String childTableId,
        List<String> childColumnIds,
        ParentKey parent,
        List<Conversion> conversions,
        String discriminatorColumnId,
        double score,
        int rank,
        List<Reason> reasons
) {
    public LinkCandidate {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(childTableId, "childTableId");
        Objects.requireNonNull(parent, "parent");
        // List.copyOf makes the lists immutable and rejects null elements.
        childColumnIds = List.copyOf(childColumnIds);
        conversions = List.copyOf(conversions);
        reasons = List.copyOf(reasons);
        // An empty link, a column count different from the parent key, or an unpaired conversion
        // is rejected.
        if (childColumnIds.isEmpty() || childColumnIds.size() != parent.columnIds().size()
                || conversions.size() != childColumnIds.size()) {
            throw new IllegalArgumentException("Columns and conversions must pair one to one");
        }
        // The rank and score checks apply; discriminatorColumnId is not checked and may be null.
        if (score < 0.0 || score > 1.0) {
            throw new IllegalArgumentException("score must be in [0, 1]");
        }
        if (rank < 1) throw new IllegalArgumentException("rank starts at 1");
    }

    /** Polymorphic iff the reasons carry a polymorphic hint. */
    public boolean polymorphic() { return reasons.contains(Reason.POLYMORPHIC_HINT); }

    static String idOf(String childTableId, List<String> childColumnIds,
                       String parentTableId, List<String> parentColumnIds) {
        // Example: IFK:orders(customer_id)>customers(id).
        return "IFK:" + childTableId + "(" + String.join(",", childColumnIds) + ")>"
                + parentTableId + "(" + String.join(",", parentColumnIds) + ")";
    }
}
