/*
 * Identifies a run by component, kind and UUID, with both codes checked, and converts it to and
 * from the component:kind:uuid text of the TDP-Run header.
 */
package com.torneren.tdp.shared.metrics;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/// A run's identity, passed between components as a header.
public record RunRef(String component, String kind, UUID id) {

	public static final String HEADER = "TDP-Run";

	public RunRef {
		MetricCodes.requireCode(component);
		MetricCodes.requireCode(kind);
		Objects.requireNonNull(id);
	}

	public String header() {
		return component + ":" + kind + ":" + id;
	}

	/// A malformed header yields an empty result.
	public static Optional<RunRef> parse(String value) {
		if (value == null || value.length() > 120) {
			return Optional.empty();
		}
		// The limit -1 keeps trailing empty pieces, so a header ending in an extra colon splits
		// into four parts and is rejected.
		String[] parts = value.split(":", -1);
		if (parts.length != 3 || !MetricCodes.valid(parts[0]) || !MetricCodes.valid(parts[1])) {
			return Optional.empty();
		}
		try {
			UUID id = UUID.fromString(parts[2]);
			// The round trip through toString accepts only the standard 36-character form, in
			// either letter case.
			if (!id.toString().equalsIgnoreCase(parts[2])) {
				return Optional.empty();
			}
			return Optional.of(new RunRef(parts[0], parts[1], id));
		} catch (IllegalArgumentException ignored) {
			return Optional.empty();
		}
	}
}
