/*
 * Listed in a KeyCheckSpec's metrics to choose what its check reports.
 */
package com.torneren.tdp.indexer.inference.check;

/** The measurements a key check produces, by their stored metric name. */
public enum KeyMetric {
    DUPLICATE_KEYS,
    NULL_KEYS
}
