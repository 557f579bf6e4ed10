package com.torneren.tdp.indexer.classifier;

import java.util.List;
import java.util.Objects;

/**
 * One domain with its score and reasons.
 *
 * @param matchedCount {@code null} exactly when {@code testedCount} is
 * @param testedCount {@code null} exactly when {@code matchedCount} is
 */
public record Finding(
        Domain domain,
        String variant,
        double score,
        Long matchedCount,
        Long testedCount,
        List<Reason> reasonsFor,
        List<Reason> reasonsAgainst) {

    /**
     * Score is inclusive at both ends, so 0 and 1 are accepted. The reason lists are copied
     * immutably, so null lists or null elements are rejected.
     */
    public Finding {
        Objects.requireNonNull(domain, "domain");
        if (score < 0 || score > 1) {
            throw new IllegalArgumentException("score must be in 0..1");
        }
        if ((matchedCount == null) != (testedCount == null)) {
            throw new IllegalArgumentException("matched and tested count go together");
        }
        reasonsFor = List.copyOf(reasonsFor);
        reasonsAgainst = List.copyOf(reasonsAgainst);
    }

    public String domainCode() {
        return domain.code();
    }
}
