/*
 * Serves reads of one catalog object by ID: its detail, its version list and its measurements.
 * Each read goes through the shared Indexer queries and is mapped to view records. A missing
 * object raises a StoreException coded NOT_FOUND.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.store.StoreException;

import java.util.List;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

/** Object reads. */
@RestController
@ConditionalOnWebApplication
class ObjectsController implements ObjectsApi {

    private final Indexer indexer;

    ObjectsController(Indexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public Views.ObjectDetail getObject(UUID objectId) {
        return Views.ObjectDetail.of(indexer.queries.object(objectId)
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Object not found")));
    }

    @Override
    public List<Views.ObjectVersion> listObjectVersions(UUID objectId) {
        return indexer.queries.versions(objectId)
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Object not found")).stream()
                .map(Views.ObjectVersion::of).toList();
    }

    @Override
    public List<Views.Measurement> listObjectMeasurements(UUID objectId, String metric, int limit, int offset) {
        // Limit is clamped to 1..5000 and offset is floored at 0 before the query, so limit 0
        // becomes 1, limit 9000 becomes 5000, and offset -3 becomes 0.
        return indexer.queries.measurements(
                        objectId, metric, Math.clamp(limit, 1, 5000), Math.max(0, offset))
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Object not found")).stream()
                .map(Views.Measurement::of).toList();
    }
}
