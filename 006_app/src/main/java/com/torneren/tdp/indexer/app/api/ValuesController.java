/*
 * Serves the stored-values endpoints: each request takes the current actor, has ValueReads check
 * access for the object id, reads the data and records one VALUES_READ audit entry before mapping
 * the result to a view. Since the read happens before the audit write, a read that throws leaves
 * no audit entry.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.ValueReads;
import com.torneren.tdp.indexer.store.AuditAction;
import com.torneren.tdp.indexer.store.AuditStore;

import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reads the stored production values. Every read is audited with its actor.
 */
@RestController
@ConditionalOnWebApplication
class ValuesController implements ValuesApi {

    private final ValueReads values;
    private final AuditStore audit;

    ValuesController(ValueReads values, AuditStore audit) {
        this.values = values;
        this.audit = audit;
    }

    @Override
    public Views.TableSample getTableSample(UUID tableId) {
        var actor = Actors.current();
        // Access is checked before anything is read or audited.
        values.requireAccess(tableId, actor);
        var sample = values.sample(tableId);
        // The entry records the run id, the path and the number of rows returned, so three sample
        // rows are logged as rows=3.
        audit.record(actor, AuditAction.VALUES_READ, "TABLE", tableId,
                sample.runId(), Map.of(
                        "kind", "SAMPLE", "path", sample.path(),
                        "rows", sample.rows().size()));
        return Views.TableSample.of(sample);
    }

    @Override
    public Views.ColumnValues getColumnValues(UUID columnId) {
        var actor = Actors.current();
        values.requireAccess(columnId, actor);
        var result = values.values(columnId);
        // Column reads log kind and path only, with no count.
        audit.record(actor, AuditAction.VALUES_READ, "COLUMN", columnId,
                result.runId(), Map.of("kind", "VALUES", "path", result.path()));
        return Views.ColumnValues.of(result);
    }
}
