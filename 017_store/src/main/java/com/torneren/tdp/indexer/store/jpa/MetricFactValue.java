/*
 * Converts a shared FactValue to and from an embeddable pair of nullable columns, number and code.
 * This lets a fact map keep each value as one row of its collection table.
 */
package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.shared.metrics.FactValue;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/** One fact value, stored as a number and a code column. */
@Embeddable
public class MetricFactValue {

    @Column(name = "number_value")
    Long numberValue;

    @Column(name = "code_value", length = 200)
    String codeValue;

    protected MetricFactValue() {
        // JPA
    }

    MetricFactValue(FactValue value) {
        this.numberValue = value.number();
        this.codeValue = value.code();
    }

    FactValue value() {
        return new FactValue(numberValue, codeValue);
    }
}
