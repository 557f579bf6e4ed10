/*
 * Describes one key check before it runs: which columns of which table, how rows are read, and
 * which metrics to report. The constructor copies both lists, so later changes to the caller's
 * lists do not reach the spec; List.copyOf also rejects a null list or element.
 */
package com.torneren.tdp.indexer.inference.check;

import java.util.List;
import java.util.Objects;

/**
 * A planned uniqueness check of a candidate key.
 *
 * @param candidateId the candidate (or stored constraint) it checks
 * @param tableId     the table holding the key
 * @param columnIds   the key columns in order
 * @param sample      what is read
 * @param metrics     the measurements it produces
 */
public record KeyCheckSpec(String candidateId, String tableId, List<String> columnIds,
                           SampleSpec sample, List<KeyMetric> metrics) {
    public KeyCheckSpec {
        Objects.requireNonNull(candidateId, "candidateId");
        Objects.requireNonNull(tableId, "tableId");
        Objects.requireNonNull(sample, "sample");
        columnIds = List.copyOf(columnIds);
        metrics = List.copyOf(metrics);
    }
}
