package com.torneren.tdp.indexer.inference.evidence;

/**
 * Outcome of evaluating a key or a link.
 */
public enum Verdict {

    /**
     * The evidence supports the candidate.
     */
    ACCEPT,

    /**
     * The evidence contradicts the candidate.
     */
    REJECT,

    /**
     * Not enough evidence for the decision.
     */
    UNDECIDED
}
