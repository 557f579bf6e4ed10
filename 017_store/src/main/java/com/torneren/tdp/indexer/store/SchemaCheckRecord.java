package com.torneren.tdp.indexer.store;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** One recorded self-comparison of a source, read back through the API. */
public record SchemaCheckRecord(
        UUID id,
        UUID sourceId,
        String status,
        Long catalogRevision,
        boolean catalogChanged,
        int schemasTotal,
        int schemasDone,
        int added,
        int modified,
        int removed,
        int readded,
        int notObserved,
        int outOfScope,
        int unchanged,
        int changesStored,
        List<SchemaCheckRecord.Gap> gaps,
        String errorCode,
        Instant startedAt,
        Instant finishedAt) {

    /** True when the check found anything that differs from the catalog. */
    public boolean differs() {
        // Only added, modified, removed and readded count. Not observed, out of scope and
        // unchanged never make a check differ.
        return added + modified + removed + readded > 0;
    }

    /** A schema that could not be read and so could not be compared. */
    public record Gap(String schema, String kind, String code) {
    }

    /** One found change, read back from the stored check. */
    public record Change(
            String type,
            String kind,
            UUID objectId,
            String schema,
            String table,
            String name,
            List<String> changedFields) {
    }

    /**
     * total counts every matching change for the filter, while changes holds just the requested
     * page.
     */
    public record ChangePage(long total, List<Change> changes) {
    }
}
