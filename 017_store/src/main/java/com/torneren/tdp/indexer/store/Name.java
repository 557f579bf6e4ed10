package com.torneren.tdp.indexer.store;

/** Lookup key. @param schema schema @param table table */
record Name(String schema, String table) {}
