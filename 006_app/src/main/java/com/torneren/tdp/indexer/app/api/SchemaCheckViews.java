/*
 * Defines the JSON response shapes of the schema check API with their OpenAPI descriptions.
 * `SchemaCheck` nests a `ChangeCounts` and a list of `CheckGap`. `LatestSchemaCheck` wraps one
 * `SchemaCheck`, which may be null, with the time of the last sample scan. `ChangePage` carries a
 * list of `SchemaChange` with the matching total and the next offset. Only `SchemaCheck` has a
 * mapper, `of`, which builds it from a stored check record. The other records are filled
 * elsewhere.
 */
package com.torneren.tdp.indexer.app.api;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.torneren.tdp.indexer.store.SchemaCheckRecord;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Antwortsichten der Schemaprüfungen.
 */
final class SchemaCheckViews {

    /**
     * Private constructor, so the holder cannot be instantiated.
     */
    private SchemaCheckViews() {
    }

    /** Zustand einer Prüfung. */
    @Schema(enumAsRef = true, description =
            "State of a schema check. PARTIAL finished, but a schema or object kind "
                    + "could not be read completely; see `gaps`. INTERRUPTED lost its process.")
    enum CheckStatus { RUNNING, DONE, PARTIAL, FAILED, CANCELLED, INTERRUPTED }

    /**
     * Serves both as a field in `SchemaChange` and as the `change` filter of the changes endpoint.
     * Spring converts that query parameter by constant name, so renaming a constant changes the
     * public API.
     */
    @Schema(enumAsRef = true, description =
            "What a rescan would do to an object, in the words of the change feed: "
                    + "ADDED is new, MODIFIED is changed, REMOVED is gone, READDED came "
                    + "back, NOT_OBSERVED could not be read and OUT_OF_SCOPE left the scope")
    enum ChangeType { ADDED, MODIFIED, REMOVED, READDED, NOT_OBSERVED, OUT_OF_SCOPE }

    /** Anzahl der Objekte je Änderungsart. */
    @Schema(description = "The number of objects per change")
    record ChangeCounts(
            @Schema(requiredMode = REQUIRED, minimum = "0") int added,
            @Schema(requiredMode = REQUIRED, minimum = "0") int modified,
            @Schema(requiredMode = REQUIRED, minimum = "0") int removed,
            @Schema(requiredMode = REQUIRED, minimum = "0") int readded,
            @Schema(requiredMode = REQUIRED, minimum = "0") int notObserved,
            @Schema(requiredMode = REQUIRED, minimum = "0") int outOfScope,
            @Schema(requiredMode = REQUIRED, minimum = "0",
                    description = "Objects without a change") int unchanged) {
    }

    /** Ein Schema oder eine Objektart, die der Vergleich nicht lesen konnte. */
    @Schema(description = "A schema or object kind that the check could not read completely")
    record CheckGap(
            @Schema(requiredMode = REQUIRED) String schema,
            @Schema(nullable = true,
                    description = "The object kind; null when the whole schema failed") String kind,
            @Schema(requiredMode = REQUIRED,
                    description = "Stable code, for example DENIED") String code) {
    }

    /** Bericht eines Vergleichs, ohne Werte. */
    @Schema(description = "One schema check")
    record SchemaCheck(
            @Schema(requiredMode = REQUIRED) UUID id,
            @Schema(requiredMode = REQUIRED) UUID sourceId,
            @Schema(requiredMode = REQUIRED) CheckStatus status,
            @Schema(nullable = true,
                    description = "The newest catalog revision of this source when the check "
                            + "started; null before the first scan") Long catalogRevision,
            @Schema(requiredMode = REQUIRED,
                    description = "A scan wrote the catalog of this source during the check, "
                            + "so the result may be out of date") boolean catalogChanged,
            @Schema(requiredMode = REQUIRED, minimum = "0") int schemasTotal,
            @Schema(requiredMode = REQUIRED, minimum = "0") int schemasDone,
            @Schema(requiredMode = REQUIRED) ChangeCounts counts,
            @Schema(requiredMode = REQUIRED,
                    description = "The check found added, modified, removed or re-added objects. "
                            + "Objects it could not read or that left the scope are no difference.")
            boolean differs,
            @Schema(requiredMode = REQUIRED, minimum = "0",
                    description = "Changes kept for reading, at most 5,000") int changesStored,
            @Schema(requiredMode = REQUIRED,
                    description = "Schemas and kinds not read completely") List<CheckGap> gaps,
            @Schema(nullable = true,
                    description = "Stable code of a failed check") String errorCode,
            @Schema(requiredMode = REQUIRED) Instant startedAt,
            @Schema(nullable = true) Instant finishedAt) {

        // `CheckStatus.valueOf` throws `IllegalArgumentException` when the stored status string is
        // not one of the six constants. A new status in the store therefore needs a constant here
        // as well. `differs` is taken from the record as stored, not recomputed from the counts.
        static SchemaCheck of(SchemaCheckRecord r) {
            // Example: a record with status `"PARTIAL"`, `added` 2, `modified` 1, other counters
            // 0, and one gap for schema sales with kind null and code `DENIED`. It gives status
            // `PARTIAL`, counts of 2, 1 and zeros, and gaps holding one `CheckGap(sales, null,
            // DENIED)`. `toList` makes that gap list unmodifiable.
            return new SchemaCheck(r.id(), r.sourceId(), CheckStatus.valueOf(r.status()),
                    r.catalogRevision(), r.catalogChanged(), r.schemasTotal(), r.schemasDone(),
                    new ChangeCounts(r.added(), r.modified(), r.removed(), r.readded(),
                            r.notObserved(), r.outOfScope(), r.unchanged()),
                    r.differs(), r.changesStored(),
                    r.gaps().stream().map(g -> new CheckGap(g.schema(), g.kind(), g.code())).toList(),
                    r.errorCode(), r.startedAt(), r.finishedAt());
        }
    }

    /**
     * Der neueste Vergleich einer Quelle und das Ende ihres letzten
     * veröffentlichten PROFILE- oder FULL-Scans.
     *
     * <p>{@code check} ist null, solange die Quelle noch keinen Vergleich hatte.</p>
     */
    @Schema(description = "The newest schema check of a source, "
            + "with the date of its last sample scan")
    record LatestSchemaCheck(
            @Schema(nullable = true, description = "Null before the first check") SchemaCheck check,
            @Schema(nullable = true,
                    description = "When the newest published PROFILE or FULL scan ended; "
                            + "null when there is none") Instant lastSampleScanAt) {
    }

    /**
     * Eine festgestellte Änderung.
     *
     * <p>{@code changedFields} enthält nur die Namen der Felder, die sich
     * geändert haben, nie einen Wert.</p>
     */
    @Schema(description = "One object that differs from the catalog")
    record SchemaChange(
            @Schema(requiredMode = REQUIRED) ChangeType change,
            @Schema(requiredMode = REQUIRED,
                    description = "TABLE, VIEW, COLUMN, PK, FK and so on") String kind,
            @Schema(nullable = true,
                    description = "Catalog ID; null for a new object") UUID objectId,
            @Schema(requiredMode = REQUIRED) String schema,
            @Schema(nullable = true,
                    description = "Null for the schema itself and a sequence") String table,
            @Schema(requiredMode = REQUIRED, description = "Name of the object") String name,
            @Schema(requiredMode = REQUIRED,
                    description = "Names of the fields that differ, sorted; empty unless the "
                            + "change is MODIFIED. Never the values.") List<String> changedFields) {
    }

    /** Eine Seite von Änderungen. */
    @Schema(description = "One page of changes")
    record ChangePage(
            @Schema(requiredMode = REQUIRED, minimum = "0",
                    description = "Matching stored changes") long total,
            @Schema(nullable = true,
                    description = "Offset of the next page; null on the last page")
            Integer nextOffset,
            @Schema(requiredMode = REQUIRED) List<SchemaChange> changes) {
    }
}
