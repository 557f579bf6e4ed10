/*
 * Implements the operations endpoints by delegating to the shared Indexer. Retention runs with
 * Actors.current(), and audit listing converts the API filter before mapping each event to its
 * view.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.store.AuditAction;

import java.time.Instant;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

/** Retention and the audit log. */
@RestController
@ConditionalOnWebApplication
class OperationsController implements OperationsApi {

    private final Indexer indexer;

    OperationsController(Indexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public Views.RetentionResult applyRetention() {
        return Views.RetentionResult.of(indexer.retention.apply(Actors.current()));
    }

    @Override
    public List<Views.AuditEvent> listAudit(Instant since, Views.AuditAction action, int limit) {
        // The API enum is converted by constant name, so both enums must share names or valueOf
        // throws IllegalArgumentException. A null action stays null, and limit is clamped to
        // 1..1000.
        return indexer.audit
                .list(
                        since,
                        action == null ? null : AuditAction.valueOf(action.name()),
                        Math.clamp(limit, 1, 1000))
                .stream()
                .map(Views.AuditEvent::of)
                .toList();
    }
}
