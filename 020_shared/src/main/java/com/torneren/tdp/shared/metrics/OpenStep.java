package com.torneren.tdp.shared.metrics;

import java.time.Instant;

/// A step that an operation is inside right now.
public record OpenStep(StepKey key, Instant startedAt) {
}
