package com.torneren.tdp.indexer.engine;

/**
 * The kind-specific part of a catalog object. Implementations are records, so that planned
 * changes can compare them component by component.
 */
public interface Definition {}
