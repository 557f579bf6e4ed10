package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.StepKey;

import java.util.UUID;

/// Metric-key construction for scan steps. A name the key does not accept
/// never fails the scan: a schema step falls back to the given step, a table
/// step drops its name.
final class ScanTimings {

    private ScanTimings() {
    }

    static StepKey schema(StepKey step, String schemaName) {
        try {
            // An unacceptable schema name leaves the key at the step level.
            return step.schema(schemaName);
        } catch (IllegalArgumentException invalidName) {
            return step;
        }
    }

    static StepKey table(StepKey step, UUID tableId, String schemaName,
                         String tableName) {
        try {
            // The name is "schema.table"; a null part appears as "null".
            return step.table(tableId, schemaName + "." + tableName);
        } catch (IllegalArgumentException invalidName) {
            // The table id is kept even when the name is rejected.
            return step.table(tableId, null);
        }
    }

    /// Failures of the work propagate unchanged.
    static void measure(StepKey key, Runnable work) {
        // The measured callback must return a value, hence the null.
        MetricScope.step(key).measure(timer -> {
            work.run();
            return null;
        });
    }
}
