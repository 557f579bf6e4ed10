package com.torneren.tdp.shared.metrics;

/**
 * Exactly one field is non-null; both set or both null is rejected.
 */
public record FactValue(Long number, String code) {

	public FactValue {
		// A fact holds either a number or a code, never both.
		if ((number == null) == (code == null)) {
			throw new IllegalArgumentException("A metric fact requires one value");
		}
	}
}
