/*
 * Listed in a LinkCheckSpec's metrics to choose what its check reports.
 */
package com.torneren.tdp.indexer.inference.check;

/** The measurements a link check produces, by their stored metric name. */
public enum LinkMetric {
    MATCHED_KEYS,
    UNMATCHED_KEYS,
    NULL_KEYS,
    CHILDREN_PER_PARENT
}
