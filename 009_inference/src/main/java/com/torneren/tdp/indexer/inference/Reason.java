/*
 * Enumerates the evidence tags that key and link candidates carry in their reason lists; the
 * constants hold no data, so callers test membership, as LinkCandidate.polymorphic does with
 * POLYMORPHIC_HINT.
 */
package com.torneren.tdp.indexer.inference;

/** Closed set of evidence reasons carried by the inferred structures. */
public enum Reason {
    UNIQUE_IN_SAMPLE,
    NO_NULLS_IN_SAMPLE,
    NOT_NULL_DECLARED,
    /**
     * A single-column candidate carrying this or NAME_TABLE_KEY stops KeyInference from searching
     * composite keys for that table.
     */
    NAME_ID,
    NAME_TABLE_KEY,
    NAME_KEY_SUFFIX,
    NAME_NATURAL_KEY,
    TYPE_KEY_LIKE,
    FIRST_COLUMN,
    COMPOSITE,
    TENANT_COLUMN,
    DISTINCT_PRODUCT_FITS,
    NO_SAMPLE,
    /**
     * Added with a 0.10 score penalty whenever inspected rows fall below the configured minimum
     * sample size.
     */
    SMALL_SAMPLE,
    ALTERNATIVE_KEY,
    NAME_EXACT_COLUMN,
    NAME_ROLE_COLUMN,
    NAME_TABLE,
    NAME_ROLE_TABLE,
    NAME_ABBREVIATION,
    NAME_TOKEN,
    SUFFIX_MATCH,
    SELF_REFERENCE,
    /**
     * Its presence alone makes LinkCandidate.polymorphic() return true.
     */
    POLYMORPHIC_HINT,
    TYPE_VALUE_NAMES_TABLE,
    TYPE_EXACT,
    TYPE_COMPATIBLE,
    TEXT_AS_NUMBER,
    PARENT_PRIMARY_KEY,
    PARENT_UNIQUE_KEY,
    PARENT_CANDIDATE_KEY,
    TENANT_MATCH,
    CHILD_TENANT_IGNORED,
    SAME_SCHEMA,
    CROSS_SCHEMA,
    STATS_FIT,
    RANGE_OUTSIDE_PARENT,
    LENGTH_OUTSIDE_PARENT,
    SMALL_DOMAIN,
    SUBSUMED_BY_COMPOSITE,
    CHECK_NOT_DONE,
    CHECK_PARTIAL,
    EMPTY_SAMPLE,
    ALL_KEYS_NULL,
    PARTIAL_NULL_KEYS,
    TOO_FEW_KEYS,
    TOO_FEW_ROWS,
    MATCH_RATIO_MET,
    MATCH_RATIO_BETWEEN,
    MATCH_RATIO_LOW,
    DISTINCT_RATIO_LOW,
    ORPHANS_PRESENT,
    PARENT_NOT_UNIQUE,
    PARENT_UNIQUENESS_UNKNOWN,
    PARENT_SAMPLED,
    SAMPLE_ONLY,
    EXACT_CHECK,
    ONE_TO_ONE,
    DUPLICATES_FOUND,
    NULLS_IN_KEY,
    UNIQUE_IN_FULL_TABLE
}
