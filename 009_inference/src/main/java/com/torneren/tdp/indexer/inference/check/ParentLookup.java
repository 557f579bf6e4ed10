package com.torneren.tdp.indexer.inference.check;

/** How the parent side of a link check is read. */
public enum ParentLookup {
    /** Every parent row is looked up, so a missing parent is a real orphan. */
    FULL_TABLE
}
