/*
 * Serves catalog map overviews from the store and builds a map only when none is stored yet. On a
 * miss, open seeds the new map from the indexer's current revision and tables. If a concurrent
 * first creation fails the insert, it rereads the store. On a timer, refreshPublishedMaps goes
 * through every source the read store knows and asks the job store to refresh each grouping
 * against that source's latest revision and source state.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.indexer.CatalogMapClient;
import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.store.CatalogMapData;
import com.torneren.tdp.designer.app.store.CatalogMapEntities;
import com.torneren.tdp.designer.app.store.MapJobStore;
import com.torneren.tdp.designer.app.store.MapReadStore;
import com.torneren.tdp.designer.core.map.MapGroups;

import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Owns the persisted map lifetime. An opening request checks the stored map
 * before reading the indexer: stored topology is the selected grouping's source
 * of truth.
 */
@Service
public class CatalogMaps {
    private final MapReadStore reads;
    private final MapJobStore jobs;
    private final CatalogMapClient indexer;
    private final IndexerClient states;

    public CatalogMaps(
            MapReadStore reads, MapJobStore jobs, CatalogMapClient indexer, IndexerClient states) {
        this.reads = reads;
        this.jobs = jobs;
        this.indexer = indexer;
        this.states = states;
    }

    public CatalogMapData.Overview open(UUID source, MapGroups.Grouping grouping) {
        // The id depends only on source and grouping, so two first requests for the same pair
        // compete for the same stored map.
        var id = CatalogMapEntities.mapId(source, grouping);
        var cached = reads.find(id);
        if (cached.isPresent()) return cached.get();
        // Only a cache miss reaches the indexer; the revision and tables of this overview seed the
        // new map.
        var current = indexer.overview(source, null);
        try {
            // If initialize fails with a data access error and the map still cannot be found on
            // reread, the original exception is rethrown.
            jobs.initialize(source, grouping, current.revision(), current.tables());
        } catch (DataAccessException concurrentCreation) {
            // Another request may have created the same map first.
            return reads.find(id).orElseThrow(() -> concurrentCreation);
        }
        // The answer is read back from the store after initialization rather than built from the
        // indexer response.
        return reads.overview(id);
    }

    @Scheduled(
            fixedDelayString = "${tdp.review.poll-ms:30000}",
            initialDelayString = "${tdp.review.poll-ms:30000}")
    public void refreshPublishedMaps() {
        // A failure for one source is logged with its exception class only, and the loop continues
        // with the next source.
        for (var source : reads.sources()) {
            try {
                var state = states.revisions(source);
                for (var grouping : MapGroups.Grouping.values()) {
                    // Every grouping value is refreshed with the same revision state, fetched once
                    // per source.
                    jobs.refreshStale(source, grouping, state.revision(), state.source());
                }
            } catch (RuntimeException failure) {
                LoggerFactory.getLogger(CatalogMaps.class)
                        .warn("event=map_refresh_failed source={} type={}",
                                source, failure.getClass().getSimpleName());
            }
        }
    }
}
