package com.torneren.tdp.indexer.spi.scan;

/** Number of top-level metadata objects in a schema. */
public record SchemaInventory(long tables, long views, long materializedViews, long sequences) {}
