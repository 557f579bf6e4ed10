package com.torneren.tdp.indexer.store;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;

import java.time.Instant;
import java.util.UUID;

/// Database identity observed by a run, or null when the run reported none.
public record IdentityRecord(String value, boolean exact, UUID runId, Instant observedAt) {
    /**
     * Returns null when the run has no server info or no identity. observedAt is the run's start
     * time.
     */
    public static IdentityRecord of(RunRecord run) {
        if (run.serverInfo() == null || run.serverInfo().databaseIdentity() == null) return null;
        DatabaseIdentity d = run.serverInfo().databaseIdentity();
        return new IdentityRecord(d.value(), d.exact(), run.id(), run.startedAt());
    }
}
