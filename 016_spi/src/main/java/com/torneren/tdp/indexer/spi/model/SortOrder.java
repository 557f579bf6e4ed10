/*
 * Ascending or descending order of an index part.
 */
package com.torneren.tdp.indexer.spi.model;

public enum SortOrder { ASC, DESC }
