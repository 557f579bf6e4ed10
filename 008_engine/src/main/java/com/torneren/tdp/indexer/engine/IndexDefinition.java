package com.torneren.tdp.indexer.engine;

import java.util.UUID;

/** The stored attributes of an index; its parts are the object's members. */
public record IndexDefinition(
    boolean unique,
    boolean valid,
    String method,
    String predicate,
    UUID backingConstraintId,
    boolean systemNamed)
    implements Definition {}
