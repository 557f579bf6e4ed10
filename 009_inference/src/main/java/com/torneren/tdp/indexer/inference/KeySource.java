package com.torneren.tdp.indexer.inference;

/** Where a parent-key candidate's evidence came from. */
public enum KeySource {
    /** Declared primary key. */
    DECLARED_PRIMARY,
    /** Declared unique constraint or unique index. */
    DECLARED_UNIQUE,
    /** A measured {@link KeyCandidate}. */
    CANDIDATE
}
