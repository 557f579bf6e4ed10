/*
 * Exposes schema checks over REST: a check is started for a source, read singly or as the latest
 * per source, drilled into through paged changes, and cancelled. Starting and cancelling go
 * through indexer.schemaChecks with the current actor, while reads go straight to
 * indexer.schemaCheckStore. Missing rows and bad paging arguments surface as a StoreException
 * carrying a code string.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.store.SchemaCheckRecord;
import com.torneren.tdp.indexer.store.StoreException;

import java.net.URI;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

/**
 * Schema checks and schema-change drill-down: starts, reads, pages and cancels
 * schema checks; missing rows raise {@code NOT_FOUND}.
 */
@RestController
@ConditionalOnWebApplication
class SchemaChecksController implements SchemaChecksApi {

    private final Indexer indexer;

    SchemaChecksController(Indexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public ResponseEntity<SchemaCheckViews.SchemaCheck> startSchemaCheck(UUID sourceId) {
        // The check is accepted rather than finished, so the reply is 202 with a Location pointing
        // at the new check's id for later polling.
        SchemaCheckRecord check = indexer.schemaChecks.start(sourceId, Actors.current());
        return ResponseEntity.status(HttpStatus.ACCEPTED)
                .location(URI.create("/api/v1/schema-checks/" + check.id()))
                .body(SchemaCheckViews.SchemaCheck.of(check));
    }

    @Override
    public SchemaCheckViews.LatestSchemaCheck latestSchemaCheck(UUID sourceId) {
        // Checking the source first makes an unknown source a NOT_FOUND, instead of a reply with a
        // null check.
        if (indexer.sources.get(sourceId).isEmpty()) {
            throw new StoreException("NOT_FOUND", "Source not found");
        }
        // The check part is null when the source exists but has never been checked; the last
        // sample scan is read separately.
        return new SchemaCheckViews.LatestSchemaCheck(
                indexer.schemaCheckStore.latest(sourceId)
                        .map(SchemaCheckViews.SchemaCheck::of).orElse(null),
                indexer.schemaCheckStore.lastSampleScan(sourceId));
    }

    @Override
    public SchemaCheckViews.SchemaCheck getSchemaCheck(UUID checkId) {
        return indexer.schemaCheckStore.get(checkId)
                .map(SchemaCheckViews.SchemaCheck::of)
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Schema check not found"));
    }

    @Override
    public SchemaCheckViews.ChangePage schemaCheckChanges(
            UUID checkId, SchemaCheckViews.ChangeType change, String kind, int limit, int offset) {
        // Limit must lie in 1..500 and offset must be non-negative; anything else is rejected
        // before the store is queried.
        if (offset < 0 || limit < 1 || limit > 500) {
            throw new StoreException("INVALID_REQUEST", "Invalid change page");
        }
        SchemaCheckRecord.ChangePage page = indexer.schemaCheckStore.changes(
                checkId, change == null ? null : change.name(), kind, limit, offset);
        // For example, offset 100 with 50 changes returned gives next 150; with total 180 that
        // offset is returned, and with total 150 it is null, marking the last page.
        int next = offset + page.changes().size();
        return new SchemaCheckViews.ChangePage(page.total(),
                next < page.total() ? next : null,
                page.changes().stream()
                        .map(c -> new SchemaCheckViews.SchemaChange(
                                SchemaCheckViews.ChangeType.valueOf(c.type()), c.kind(),
                                c.objectId(), c.schema(), c.table(), c.name(), c.changedFields()))
                        .toList());
    }

    @Override
    public SchemaCheckViews.SchemaCheck cancelSchemaCheck(UUID checkId) {
        return SchemaCheckViews.SchemaCheck.of(indexer.schemaChecks.cancel(checkId, Actors.current()));
    }
}
