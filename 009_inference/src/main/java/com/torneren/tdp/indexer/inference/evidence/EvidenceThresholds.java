package com.torneren.tdp.indexer.inference.evidence;

/**
 * Contains the thresholds of the evaluation.
 *
 * @param minMatchRatio minimum match ratio to accept a link.
 * @param minDistinctMatchRatio minimum match ratio among distinct key values.
 * @param rejectBelowRatio match ratio below which a link may be rejected.
 * @param minTestedKeys minimum number of tested keys in a link check.
 * @param minDistinctKeys minimum number of distinct keys and parent rows.
 * @param requireUniqueParent if true, a non-unique parent key is a REJECT.
 * @param minTestedRows minimum number of tested rows in a key check.
 * @param allowNullsInKey whether NULL is allowed in a key check (otherwise REJECT).
 */
public record EvidenceThresholds(double minMatchRatio,
                                 double minDistinctMatchRatio,
                                 double rejectBelowRatio,
                                 long minTestedKeys,
                                 long minDistinctKeys,
                                 boolean requireUniqueParent,
                                 long minTestedRows,
                                 boolean allowNullsInKey) {

    /**
     * @throws IllegalArgumentException in case of invalid thresholds.
     */
    public EvidenceThresholds {
        // Each ratio must lie in 0 to 1 inclusive. NaN fails both comparisons, so it is rejected
        // as well.
        if (!ratio(minMatchRatio) || !ratio(minDistinctMatchRatio) || !ratio(rejectBelowRatio)) {
            throw new IllegalArgumentException("Ratios must be in [0, 1]");
        }
        // This keeps the undecided band between rejectBelowRatio and minMatchRatio from being
        // negative. Equal values leave no band at all.
        if (rejectBelowRatio > minMatchRatio) {
            throw new IllegalArgumentException("rejectBelowRatio must not exceed minMatchRatio");
        }
        // minTestedKeys and minTestedRows must be at least 1, while minDistinctKeys may be 0.
        if (minTestedKeys < 1 || minDistinctKeys < 0 || minTestedRows < 1) {
            throw new IllegalArgumentException("Minimum counts must be positive");
        }
    }

    private static boolean ratio(double value) {
        return value >= 0 && value <= 1;
    }

    /**
     * Default thresholds.
     */
    public static EvidenceThresholds defaults() {
        // Accept at a match ratio of 0.95 and a distinct ratio of 0.9, and reject below 0.5.
        // Require 20 tested keys, 10 distinct keys, a unique parent and 20 tested rows. NULLs in a
        // key are not allowed.
        return new EvidenceThresholds(0.95, 0.9, 0.5, 20, 10, true, 20, false);
    }

    /**
     * @throws IllegalArgumentException if the resulting thresholds are invalid.
     */
    public EvidenceThresholds withMinMatchRatio(double value) {
        // Each with-method copies the other fields through the validating constructor. For
        // example, withMinMatchRatio(0.4) on the defaults throws, because rejectBelowRatio 0.5
        // would exceed it.
        return new EvidenceThresholds(value, minDistinctMatchRatio, rejectBelowRatio,
                minTestedKeys, minDistinctKeys, requireUniqueParent, minTestedRows, allowNullsInKey);
    }

    /**
     * @throws IllegalArgumentException if the resulting thresholds are invalid.
     */
    public EvidenceThresholds withMinTestedKeys(long value) {
        return new EvidenceThresholds(minMatchRatio, minDistinctMatchRatio, rejectBelowRatio,
                value, minDistinctKeys, requireUniqueParent, minTestedRows, allowNullsInKey);
    }

    /**
     * @throws IllegalArgumentException if the resulting thresholds are invalid.
     */
    public EvidenceThresholds withRequireUniqueParent(boolean value) {
        return new EvidenceThresholds(minMatchRatio, minDistinctMatchRatio, rejectBelowRatio,
                minTestedKeys, minDistinctKeys, value, minTestedRows, allowNullsInKey);
    }

    /**
     * @throws IllegalArgumentException if the resulting thresholds are invalid.
     */
    public EvidenceThresholds withAllowNullsInKey(boolean value) {
        return new EvidenceThresholds(minMatchRatio, minDistinctMatchRatio, rejectBelowRatio,
                minTestedKeys, minDistinctKeys, requireUniqueParent, minTestedRows, value);
    }
}
