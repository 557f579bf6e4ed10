package com.torneren.tdp.indexer.engine;

/** Schema has no behavioral definition. */
public record SchemaDefinition() implements Definition {}
