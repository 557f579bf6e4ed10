package com.torneren.tdp.indexer.spi.model;

import java.util.Map;

/**
 * Immutable, engine-agnostic data object of the indexer domain. Every object knows its own
 * address.
 */
public sealed interface DbObject
        permits Schema, Table, Column, Key, ForeignKey, Check, Index, Sequence, Trigger {

    /**
     * Fixed per record, except Key, which takes PK or UK as a component.
     */
    ObjectKind kind();
    String schema();
    String comment();
    /** Bounded key-value data for anything the uniform model does not offer. */
    Map<String, String> extras();
}
