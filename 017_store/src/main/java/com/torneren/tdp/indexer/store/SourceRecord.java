/*
 * Immutable view of a source as returned by the store, holding its connection settings, secret
 * reference, default scope, published run, values choice and periodic-check policy.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.spi.scan.ScanScope;

import java.util.UUID;

/**
 * Returned shape of a source. {@code storeValues} says whether this source
 * persists the indexed values produced during scans.
 */
public record SourceRecord(UUID id, String name, String engine, String environment, String logicalKey,
                           String url, String user, String secretRef, ScanScope defaultScope,
                           java.util.UUID publishedRunId, boolean storeValues,
                           boolean testDatabase, String checkSchedule,
                           boolean scanOnDifference) {

    /**
     * Shortest form, used where the test and check settings are not relevant: testDatabase and
     * scanOnDifference default to false, and checkSchedule to null.
     */
    public SourceRecord(UUID id, String name, String engine, String environment,
                        String logicalKey, String url,
                        String user, String secretRef, ScanScope defaultScope,
                        java.util.UUID publishedRunId, boolean storeValues) {
        this(id, name, engine, environment, logicalKey, url, user, secretRef,
                defaultScope, publishedRunId, storeValues, false, null, false);
    }

    /**
     * Same as the shortest form but with an explicit testDatabase flag; checkSchedule stays null
     * and scanOnDifference false.
     */
    public SourceRecord(UUID id, String name, String engine, String environment,
                        String logicalKey, String url,
                        String user, String secretRef, ScanScope defaultScope,
                        java.util.UUID publishedRunId, boolean storeValues,
                        boolean testDatabase) {
        this(id, name, engine, environment, logicalKey, url, user, secretRef,
                defaultScope, publishedRunId, storeValues, testDatabase, null, false);
    }
}
