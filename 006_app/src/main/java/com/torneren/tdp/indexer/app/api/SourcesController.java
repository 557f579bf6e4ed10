/*
 * Serves the REST endpoints for registered sources: creating, listing, updating and deleting them,
 * previewing a scan scope against the stored catalog, starting scans, and paging through catalog
 * objects, inferred keys, sequences, changes, measurements and structure snapshots. Most endpoints
 * first call source(id), so an unknown id fails with NOT_FOUND before any other query runs. Reads
 * and writes go through the shared Indexer, while ScanJobs runs scans in the background,
 * SourceDeletion removes sources, SourceStructureSnapshots builds structure views and
 * SourceSecrets seals or checks connection secrets. Page limits are clamped and offsets raised to
 * zero before any query.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.app.core.IndexerException;
import com.torneren.tdp.indexer.app.core.SourceSecrets;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScopeRule;
import com.torneren.tdp.indexer.store.CatalogQueries;
import com.torneren.tdp.indexer.store.CheckSchedule;
import com.torneren.tdp.indexer.store.SourceDeletion;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.SourceStructureSnapshots;
import com.torneren.tdp.indexer.store.StoreException;
import com.torneren.tdp.jdbc.PasswordSeal;
import com.torneren.tdp.shared.security.TdpRoles;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication
class SourcesController implements SourcesApi {

    /**
     * Shared entry point whose stores (sources, runs, queries, scans, scanners, schemaCheckStore,
     * structure) back nearly every endpoint here.
     */
    private final Indexer indexer;
    /**
     * Background job queue for scans; startScan treats a RejectedExecutionException from submit as
     * a full queue.
     */
    private final ScanJobs jobs;
    private final SourceDeletion deletion;
    private final SourceStructureSnapshots snapshots;
    private final SourceSecrets sourceSecrets;

    SourcesController(
            Indexer indexer,
            ScanJobs jobs,
            SourceDeletion deletion,
            SourceStructureSnapshots snapshots,
            SourceSecrets sourceSecrets
    ) {
        this.indexer = indexer;
        this.jobs = jobs;
        this.deletion = deletion;
        this.snapshots = snapshots;
        this.sourceSecrets = sourceSecrets;
    }

    /**
     * Loads the source or throws StoreException NOT_FOUND. Many endpoints call it and discard the
     * result only to reject unknown ids before querying.
     */
    private SourceRecord source(UUID id) {
        return indexer.sources.get(id)
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
    }

    /** A source's latest check and whether the current structure still needs a scan. */
    private Views.CheckState check(UUID sourceId) {
        var latest = indexer.schemaCheckStore.latest(sourceId);
        if (latest.isEmpty()) {
            return Views.CheckState.NONE;
        }
        var check = latest.get();
        // The time of the structure's last change is looked up only when the latest check found a
        // difference; otherwise null is passed and lastChange is never queried.
        var changed = CheckSchedule.scanNeeded(check,
                check.differs() ? indexer.structure.lastChange(sourceId) : null);
        return new Views.CheckState(SchemaCheckViews.SchemaCheck.of(check), changed);
    }

    @Override
    public List<Views.Source> listSources(Boolean testDatabases) {
        // Null and false both select ordinary sources, so one call lists either ordinary sources
        // or test databases, never both.
        var tests = Boolean.TRUE.equals(testDatabases);
        // Each listed source costs its own run identity lookup and its own check() query.
        return indexer.sources.list().stream()
                .filter(source -> source.testDatabase() == tests)
                .map(source -> Views.Source.of(source,
                        indexer.runs.identity(source.id()).orElse(null),
                        check(source.id())))
                .toList();
    }

    @Override
    public ResponseEntity<Views.Source> createSource(Views.SourceRequest request) {
        // The result is discarded; the lookup runs before the secret is resolved and the source is
        // created, so any exception it throws for the engine stops creation early.
        indexer.scanners.forEngine(request.engine());
        var secret = secret(request.secretRef(), request.password());
        // A missing scope means ScanScope.all(), and null testDatabase or scanOnDifference means
        // false. The current actor fills both actor arguments.
        var created = indexer.sources.create(
                request.name(), request.engine(), request.environment(), request.logicalKey(),
                request.url(), request.user(), secret,
                request.scope() == null ? ScanScope.all() : request.scope().toScanScope(),
                // Values are stored unless explicitly disabled.
                !Boolean.FALSE.equals(request.storeValues()),
                Boolean.TRUE.equals(request.testDatabase()),
                request.checkSchedule(),
                Boolean.TRUE.equals(request.scanOnDifference()),
                Actors.current(), Actors.current());
        // Answers 201 Created with a Location built from the new id; the view gets no run identity
        // and CheckState.NONE.
        return ResponseEntity.created(URI.create("/api/v1/sources/" + created.id()))
                .body(Views.Source.of(created, null, Views.CheckState.NONE));
    }

    /**
     * Resolves the source's connection secret: exactly one of the two inputs must be
     * given. A typed password is sealed; a reference must not be a sealed value and is
     * checked against the source-secret directory.
     */
    private String secret(String reference, String password) {
        // A blank reference counts as absent, but a password made of spaces counts as given, since
        // only the reference is tested with isBlank.
        var hasReference = reference != null && !reference.isBlank();
        var hasPassword = password != null && !password.isEmpty();
        // Both given or both missing fail the same way; for example a reference plus a non-empty
        // password makes both flags true and throws SECRET_REQUIRED.
        if (hasReference == hasPassword) {
            throw new IndexerException("SECRET_REQUIRED",
                    "Give either a password or a secret file reference");
        }
        if (hasPassword) {
            // The sealed form, not the typed password, is what the caller stores.
            return sourceSecrets.seal(password);
        }
        // Only file references are accepted here, never sealed values.
        if (PasswordSeal.isSealed(reference)) {
            throw new IndexerException("INVALID_SECRET_REF",
                    "Source passwords must use file: references inside the source-secret directory");
        }
        // check is called only for its checks; the reference itself is returned unchanged.
        sourceSecrets.check(reference);
        return reference;
    }

    @Override
    public Views.SourceDetail getSource(UUID sourceId) {
        // Combines the source with its object counts, run identity, the default and maximum scan
        // workers, and its check state.
        var source = source(sourceId);
        return Views.SourceDetail.of(source,
                indexer.queries.counts(sourceId),
                indexer.runs.identity(sourceId).orElse(null),
                new Views.ScanConcurrency(indexer.scans.defaultWorkers(),
                        indexer.scans.maxWorkers()),
                check(sourceId));
    }

    @Override
    public Views.Source updateSource(UUID sourceId, Views.SourceUpdate request) {
        // A user, if given, must not be blank.
        if (request.user() != null && request.user().isBlank()) {
            throw new IndexerException("INVALID_REQUEST", "Invalid fields: user");
        }
        // Rotation starts when either secret input is present; if both are, secret() throws
        // SECRET_REQUIRED and nothing is updated.
        var rotate = (request.secretRef() != null && !request.secretRef().isBlank())
                || (request.password() != null && !request.password().isEmpty());
        // Other null fields are passed to sources.update as null; the scope is converted only when
        // one is sent.
        var updated = indexer.sources.update(sourceId,
                request.scope() == null ? null : request.scope().toScanScope(),
                request.storeValues(), request.url(), request.user(),
                // The secret is resolved only when one is given.
                rotate
                        ? secret(request.secretRef(), request.password())
                        : null,
                request.checkSchedule(), request.scanOnDifference(),
                Actors.current(), Actors.current());
        return Views.Source.of(updated, indexer.runs.identity(sourceId).orElse(null),
                check(sourceId));
    }

    @Override
    public ResponseEntity<Void> deleteSource(UUID sourceId) {
        // The id goes straight to SourceDeletion with the current actor; a 204 with no body
        // follows once it returns.
        deletion.delete(sourceId, Actors.current());
        return ResponseEntity.noContent().build();
    }

    @Override
    public Views.ScopePreview previewScope(UUID sourceId, Views.Scope request) {
        source(sourceId);
        var scope = request.toScanScope();
        // One accumulator per rule, inclusions first and exclusions after, which is also the order
        // of the returned rule matches.
        var rules = new ArrayList<PreviewRule>();
        scope.inclusions().forEach(rule -> rules.add(new PreviewRule("INCLUSION", rule)));
        scope.exclusions().forEach(rule -> rules.add(new PreviewRule("EXCLUSION", rule)));
        var schemas = new HashMap<UUID, String>();
        var tables = new HashMap<UUID, CatalogQueries.ObjectView>();
        // Schemas are paged first so the table, view and MVIEW passes can keep only objects whose
        // parent is a known schema.
        for (var kind : List.of("SCHEMA", "TABLE", "VIEW", "MVIEW")) {
            var offset = 0;
            while (true) {
                var page = indexer.queries.objects(sourceId, kind, null, false,
                        5000, offset);
                for (var object : page) {
                    if (kind.equals("SCHEMA")) {
                        schemas.put(object.id(), object.name());
                    } else if (schemas.containsKey(object.parentId())) {
                        tables.put(object.id(), object);
                    }
                }
                // A short page ends the loop; a kind with exactly 5000 objects costs one more
                // query that returns an empty page.
                if (page.size() < 5000) {
                    break;
                }
                offset += 5000;
            }
        }
        // Every rule whose matchesSchema accepts the name counts the schema, inclusion and
        // exclusion rules alike.
        for (var schema : schemas.values()) {
            for (var rule : rules) {
                if (rule.rule.matchesSchema(schema)) {
                    rule.add(schema);
                }
            }
        }
        for (var table : tables.values()) {
            var schema = schemas.get(table.parentId());
            for (var rule : rules) {
                // Only rules with a table pattern and no column pattern count tables, so a column
                // rule is not credited here; a match adds a path such as "sales.orders".
                if (rule.rule.table() != null && rule.rule.column() == null
                        && rule.rule.matchesTable(schema, table.name())) {
                    rule.add(schema + "." + table.name());
                }
            }
        }
        // One pass over the columns counts selected and hidden columns and collects the
        // rule examples; each rule keeps at most twenty example paths.
        var columnCount = 0;
        var selectedColumns = 0;
        var offset = 0;
        while (true) {
            var page = indexer.queries.objects(sourceId, "COLUMN", null, false,
                    5000, offset);
            for (var column : page) {
                // Columns whose parent is not a kept table or view are skipped entirely and are
                // not counted.
                var table = tables.get(column.parentId());
                if (table == null) {
                    continue;
                }
                var schema = schemas.get(table.parentId());
                columnCount++;
                // The selected count follows the whole scope, while the loop below credits only
                // rules that have a column pattern.
                if (scope.includesColumn(schema, table.name(), column.name())) {
                    selectedColumns++;
                }
                for (var rule : rules) {
                    if (rule.rule.column() != null && rule.rule.matchesColumn(
                            schema, table.name(), column.name())) {
                        rule.add(schema + "." + table.name() + "." + column.name());
                    }
                }
            }
            if (page.size() < 5000) {
                break;
            }
            offset += 5000;
        }
        // Hidden counts are totals minus selected: 12 schemas with 9 selected report 3 hidden.
        var selectedSchemas = (int) schemas.values().stream().filter(scope::includes).count();
        var selectedTables = (int) tables.values().stream().filter(table -> scope.includesTable(
                schemas.get(table.parentId()), table.name())).count();
        return new Views.ScopePreview(selectedSchemas, selectedTables, selectedColumns,
                schemas.size() - selectedSchemas, tables.size() - selectedTables,
                columnCount - selectedColumns,
                rules.stream().map(PreviewRule::view).toList());
    }

    /**
     * Mutable accumulator for a rule's count and first paths. The sorted set bounds
     * example memory while keeping a deterministic preview.
     */
    private static final class PreviewRule {
        final String direction;
        final ScopeRule rule;
        long count;
        final TreeSet<String> examples = new TreeSet<>();

        PreviewRule(String direction, ScopeRule rule) {
            this.direction = direction;
            this.rule = rule;
        }

        /**
         * Count grows on every match, but the sorted set keeps only the 20 alphabetically smallest
         * paths: adding a 21st drops the largest. A repeated path raises count without growing the
         * set.
         */
        void add(String path) {
            count++;
            examples.add(path);
            if (examples.size() > 20) {
                examples.pollLast();
            }
        }

        /**
         * The examples are copied in sorted order, so later adds cannot change the returned view.
         */
        Views.RuleMatch view() {
            return new Views.RuleMatch(direction, Views.ScopeRule.of(rule), count,
                    List.copyOf(examples));
        }
    }

    /** Registered runs of one source. */
    @Override
    public List<Views.ScanRun> listScans(UUID sourceId, int limit) {
        source(sourceId);
        // The limit is clamped to 1..200, so 0 becomes 1 and 1000 becomes 200.
        return indexer.runs.list(sourceId, Math.clamp(limit, 1, 200)).stream()
                .map(Views.ScanRun::of).toList();
    }

    @Override
    public ResponseEntity<Views.ScanRun> startScan(UUID sourceId, Views.ScanRequest request) {
        // Without the Operator role, only a service account may start a scan, and only a
        // structure scan of a test database.
        var authentication = SecurityContextHolder.getContext().getAuthentication();
        // Holders of Operator skip every check in this block.
        if (!TdpRoles.has(authentication, "Operator")) {
            // A null request or a missing kind counts as not a structure scan and is refused here.
            var structureOnTestDatabase = request != null && "STRUCTURE".equals(request.kind());
            // Short-circuiting loads the source only for service actors; an unknown id then throws
            // NOT_FOUND instead of the access error.
            if (!Actors.current().startsWith("service:")
                    || !source(sourceId).testDatabase() || !structureOnTestDatabase) {
                throw new AccessDeniedException(
                        "Only a structure scan of a test database may start without Operator");
            }
        }
        var scope = request == null || request.scope() == null
                ? null : request.scope().toScanScope();
        // Without a request the three-argument options call supplies the defaults; the timeouts
        // arrive in seconds and become Durations, null staying null.
        var options = request == null
                ? indexer.scans.options(null, false, null)
                : indexer.scans.options(request.kind(), request.exactCounts(),
                        request.countTimeoutSeconds() == null ? null
                                : Duration.ofSeconds(request.countTimeoutSeconds()),
                        request.sampleRows(), request.sampleTimeoutSeconds() == null ? null
                                : Duration.ofSeconds(request.sampleTimeoutSeconds()));
        // The run is registered before it is queued, so it exists even when the queue rejects the
        // job.
        var run = indexer.scans.start(sourceId, scope, options,
                request == null ? null : request.workers(), Actors.current());
        try {
            jobs.submit(run.id(), () -> indexer.scans.execute(run.id()));
        } catch (RejectedExecutionException queueFull) {
            // Mark the run failed when the job queue rejects it.
            indexer.runs.failed(run.id(), "BUSY", null);
            // Rethrown so the caller sees the rejection after the run was marked BUSY.
            throw queueFull;
        }
        // Answers 202 Accepted with the run as it was started; its progress is read later under
        // the Location path.
        return ResponseEntity.status(HttpStatus.ACCEPTED)
                .location(URI.create("/api/v1/scans/" + run.id()))
                .body(Views.ScanRun.of(run));
    }

    @Override
    public List<Views.CatalogObject> listObjects(UUID sourceId, Views.ObjectKind kind,
            UUID parentId, Views.Origin origin, boolean includeRemoved, int limit, int offset) {
        source(sourceId);
        // Enum filters travel as their names, or null when absent; the limit is clamped to 1..5000
        // and a negative offset becomes 0.
        return indexer.queries
                .objects(sourceId, kind == null ? null : kind.name(), parentId,
                        origin == null ? null : origin.name(), includeRemoved,
                        Math.clamp(limit, 1, 5000), Math.max(0, offset))
                .stream().map(Views.CatalogObject::of).toList();
    }

    @Override
    public List<Views.InferredObject> listInferred(UUID sourceId, Views.InferredKind kind,
            List<UUID> referencedTableIds, boolean includeRemoved, int limit, int offset) {
        source(sourceId);
        // A null list means no filter. The copy fixes the list before its size is checked against
        // the limit of ApiTables.MAX.
        var referenced = referencedTableIds == null ? List.<UUID>of() : List.copyOf(referencedTableIds);
        if (referenced.size() > ApiTables.MAX) {
            throw new StoreException("INVALID_REQUEST", "Choose at most " + ApiTables.MAX + " referenced tables");
        }
        // KEY maps to "UK", any other kind to "FK", and a null kind stays null.
        var type = kind == null ? null : kind == Views.InferredKind.KEY ? "UK" : "FK";
        return indexer.queries
                .inferred(sourceId, type, includeRemoved,
                        Math.clamp(limit, 1, 5000), Math.max(0, offset), referenced)
                .stream().map(Views.InferredObject::of).toList();
    }

    @Override
    public List<Views.SequenceInfo> listSequences(UUID sourceId, boolean includeRemoved,
            int limit, int offset) {
        source(sourceId);
        return indexer.queries
                .sequences(sourceId, includeRemoved,
                        Math.clamp(limit, 1, 5000),
                        Math.max(0, offset))
                .stream().map(Views.SequenceInfo::of).toList();
    }

    @Override
    public StructureViews.SourceStructure getStructure(
            UUID sourceId, Long revision, List<String> schema) {
        var source = source(sourceId);
        // The source is loaded first for its engine, so an unknown id gives NOT_FOUND before the
        // revision is checked; a null revision is allowed.
        if (revision != null && revision < 0) {
            throw new StoreException("INVALID_REQUEST", "The revision must not be negative");
        }
        var snapshot = snapshots.read(sourceId, revision, schema);
        return StructureViews.SourceStructure.of(sourceId, source.engine(),
                snapshot.structure(), snapshot.sourceFingerprint());
    }

    @Override
    public StructureViews.ReviewStructure reviewStructure(UUID sourceId) {
        var source = source(sourceId);
        var snapshot = snapshots.review(sourceId);
        return StructureViews.ReviewStructure.of(sourceId, source.engine(),
                snapshot.structure(), snapshot.sourceFingerprint());
    }

    @Override
    public StructureViews.ReviewStructure reviewContext(UUID sourceId, List<UUID> columnId) {
        var source = source(sourceId);
        // A null result from checkedColumns is treated as no columns chosen and is refused.
        var ids = ApiTables.checkedColumns(columnId);
        if (ids == null) {
            throw new StoreException("INVALID_REQUEST", "Choose columns to review");
        }
        // Duplicate ids collapse in the set before the snapshot is read.
        var snapshot = snapshots.reviewColumns(sourceId, Set.copyOf(ids));
        return StructureViews.ReviewStructure.of(sourceId, source.engine(),
                snapshot.structure(), snapshot.sourceFingerprint());
    }

    @Override
    public Views.ChangePage listChanges(UUID sourceId, long sinceRevision,
            Views.ObjectKind kind, int limit, UUID runId) {
        source(sourceId);
        // A negative sinceRevision is raised to 0 and runId is passed through as an optional
        // filter.
        return Views.ChangePage.of(indexer.queries
                .changes(sourceId, Math.max(0, sinceRevision),
                        kind == null ? null : kind.name(), runId,
                        Math.clamp(limit, 1, 5000)));
    }

    @Override
    public List<Views.Measurement> listSourceMeasurements(UUID sourceId, String metric,
            boolean latest, boolean detail, List<UUID> tableId, int limit, int offset) {
        source(sourceId);
        // Table ids pass through ApiTables.checked before the query, and the metric is passed
        // unchanged.
        return indexer.queries
                .sourceMeasurements(sourceId, metric, latest, ApiTables.checked(tableId),
                        detail, Math.clamp(limit, 1, 5000),
                        Math.max(0, offset))
                .stream().map(Views.Measurement::of).toList();
    }
}
