/*
 * Embeddable that stores one metric fact value as a nullable number column and a nullable code
 * column, converting to and from FactValue both ways.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.shared.metrics.FactValue;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

@Embeddable
class MetricFactValue {

    @Column(name = "number_value")
    Long numberValue;

    @Column(name = "code_value", length = 200)
    String codeValue;

    protected MetricFactValue() {}

    MetricFactValue(FactValue value) {
        numberValue = value.number();
        codeValue = value.code();
    }

    FactValue value() {
        return new FactValue(numberValue, codeValue);
    }
}
