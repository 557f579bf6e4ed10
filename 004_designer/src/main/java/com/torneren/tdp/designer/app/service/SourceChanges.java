/*
 * Turns a source's change feed from the indexer into stored change rows, each with its
 * changed-field rows and one review item per affected plan, and serves those rows back as pages,
 * change sets and single views. Syncing starts from a per-source feed cursor. Each feed page is
 * matched against every plan of the source using catalogs of the revision and the one before it.
 * The page is written and the cursor advanced in one transaction, and changes that a later entry
 * shows again are then closed. Views recompute each change's impact from current stored decisions.
 * The remaining methods close, reopen and rename changes and keep their review items in step.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.api.SourceChangesApi;
import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.store.ColumnTreatment;
import com.torneren.tdp.designer.app.store.ColumnTreatments;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.IdBatches;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.app.store.PrivacyKeep;
import com.torneren.tdp.designer.app.store.SourceChangeBrowse;
import com.torneren.tdp.designer.app.store.SourceChangeEntities;
import com.torneren.tdp.designer.core.plan.PlanVersionStatus;
import com.torneren.tdp.designer.core.release.ChangeImpact;
import com.torneren.tdp.designer.core.release.PlanUse;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.release.Walk;
import com.torneren.tdp.designer.core.treatment.ColumnReview;
import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.StepKey;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

/**
 * The source changes service: reading the indexer's change feed, evaluating each change
 * against the plans of its source, storing changes with their review items, the change
 * views, and closing, reopening and renaming changes.
 */
@Service
public class SourceChanges {

    /**
     * Used only by the scheduled poll, to log sources whose refresh failed with a designer error.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SourceChanges.class);
    /**
     * One step key is used for both sides of a feed read: the failed read recorded in readFeed,
     * and the successful read the page loop records for each page.
     */
    private static final StepKey READ_FEED = StepKey.of("CHANGES", "READ_FEED");
    /** Size of one batch of changes. */
    private static final int CHANGE_BATCH = 500;

    /** Actor of automatic closes. */
    static final String SYSTEM = "system:source-changes";

    /** The fields listed for an added or removed column. */
    private static final List<String> COLUMN_FIELDS = List.of("name", "nativeType", "valueType",
            "charLength", "numericPrecision", "numericScale", "nullable", "defaultExpr",
            "generatedExpr", "identityGeneration", "ordinalPosition");

    /**
     * Plan, version and editor repositories: they give the subset settings and decisions behind a
     * plan's used tables, the stored decision facts of an object, and the rows that a rename
     * moves.
     */
    private final EditorRepositories.PlanQueries plans;
    private final EditorRepositories.VersionQueries versions;
    private final EditorRepositories.ReviewItems items;
    private final EditorRepositories.SubsetTables tables;
    private final EditorRepositories.SubsetEdges edges;
    private final EditorRepositories.Decisions decisions;
    private final EditorRepositories.Rules rules;
    private final EditorRepositories.Classifications classifications;
    private final EditorRepositories.ManualKeyColumns keyColumns;
    private final EditorRepositories.ManualRelationshipPairs pairs;
    private final EditorRepositories.PrivacyKeeps keeps;
    private final ColumnTreatments treatments;
    /**
     * Stores of this service's own data: change rows, their field rows, the per-source feed cursor
     * and the columns named by saved conditions.
     */
    private final SourceChangeEntities.SourceChanges changes;
    private final SourceChangeEntities.Fields fields;
    private final SourceChangeEntities.Cursors cursors;
    private final SourceChangeEntities.ConditionColumns conditions;
    private final SharedDecisions shared;
    private final IndexerClient indexer;
    private final SourceSnapshots snapshots;
    /** Resolved lazily, when it is needed. */
    private final org.springframework.beans.factory.ObjectProvider<ColumnDecisions> columnDecisions;
    /**
     * Taken only inside rename, before any decision row is moved.
     */
    private final DraftWriteGuard writeGuard;
    private final Clock clock;
    /**
     * Not the injected template: the constructor builds a separate one with REQUIRES_NEW
     * propagation.
     */
    private final TransactionTemplate tx;
    private final DesignerTiming timing;
    /**
     * Tells, per plan and source, whether a standing copy policy exists; that choice switches a
     * plan between the copy rules and the plain impact rules.
     */
    private final CopyPolicyStore copyPolicies;
    /**
     * Paged and aggregated reads for the views, filtered to a snapshot revision.
     */
    private final SourceChangeBrowse browse;

    public SourceChanges(
            EditorRepositories.PlanQueries plans,
            EditorRepositories.VersionQueries versions,
            EditorRepositories.ReviewItems items,
            EditorRepositories.SubsetTables tables,
            EditorRepositories.SubsetEdges edges,
            EditorRepositories.Decisions decisions,
            EditorRepositories.Rules rules,
            EditorRepositories.Classifications classifications,
            EditorRepositories.ManualKeyColumns keyColumns,
            EditorRepositories.ManualRelationshipPairs pairs,
            EditorRepositories.PrivacyKeeps keeps,
            ColumnTreatments treatments,
            SourceChangeEntities.SourceChanges changes,
            SourceChangeEntities.Fields fields,
            SourceChangeEntities.Cursors cursors,
            SourceChangeEntities.ConditionColumns conditions,
            SharedDecisions shared,
            IndexerClient indexer,
            SourceSnapshots snapshots,
            org.springframework.beans.factory.ObjectProvider<ColumnDecisions> columnDecisions,
            DraftWriteGuard writeGuard,
            Clock clock,
            TransactionTemplate tx,
            DesignerTiming timing,
            CopyPolicyStore copyPolicies,
            SourceChangeBrowse browse
    ) {
        this.timing = timing;
        this.copyPolicies = copyPolicies;
        this.browse = browse;
        this.columnDecisions = columnDecisions;
        this.writeGuard = writeGuard;
        this.plans = plans;
        this.versions = versions;
        this.items = items;
        this.tables = tables;
        this.edges = edges;
        this.decisions = decisions;
        this.rules = rules;
        this.classifications = classifications;
        this.keyColumns = keyColumns;
        this.pairs = pairs;
        this.keeps = keeps;
        this.treatments = treatments;
        this.changes = changes;
        this.fields = fields;
        this.cursors = cursors;
        this.conditions = conditions;
        this.shared = shared;
        this.indexer = indexer;
        this.snapshots = snapshots;
        this.clock = clock;
        // Only the transaction manager is taken from the injected template, so setting the
        // propagation below changes this instance and not the shared bean.
        this.tx = new TransactionTemplate(tx.getTransactionManager());
        // Every unit of work through this template runs in a new transaction of its own.
        this.tx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /** Stable id of one change: derived from (source, object, revision). */
    static UUID changeId(UUID sourceId, UUID objectId, long revision) {
        // A name-based UUID from the joined text, so reading the same feed entry again gives the
        // same id; store() then finds the existing row instead of adding a second one.
        return UUID.nameUUIDFromBytes(
                (sourceId + "/" + objectId + "/" + revision).getBytes(StandardCharsets.UTF_8));
    }

    /** Stable id of one review item: derived from (plan, object, revision). */
    static UUID itemId(UUID planId, UUID objectId, long revision) {
        // The same (plan, object, revision) always gives the same id, so a plan has at most one
        // item per change, and store() skips items that already exist.
        return UUID.nameUUIDFromBytes(
                (planId + "/" + objectId + "/" + revision).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Used tables of one plan against a catalog: the accepted and declared links plus the
     * manual links, the seed walk, and optionally the latest approved version's tables.
     */
    public PlanUse use(UUID planId, JsonNode catalog, boolean approved) {
        // Throws NoSuchElementException when the plan does not exist; the facts are parsed for the
        // plan's own source.
        PlanEntity source = plans.findById(planId).orElseThrow();
        SourceFacts facts = IndexerClient.facts(source.getSourceId(), catalog);
        // The table ids are worked out against the given catalog, which may be an older revision's
        // catalog during sync.
        return PlanUse.of(usedTables(planId, facts, approved), catalog);
    }

    /**
     * Used table ids of one plan against already-parsed source facts.
     */
    Set<UUID> usedTables(UUID planId, SourceFacts facts, boolean approved) {
        Map<UUID, String> modes = new HashMap<>();
        // Table mode per subset table row of the plan; it seeds both the direct use below and the
        // walk.
        tables.findByPlanId(planId).forEach(t -> modes.put(t.getTableId(), t.getTableMode()));
        Map<UUID, String> choices = new HashMap<>();
        // The child mode the plan chose for each link, keyed by link id, passed to the walk.
        edges.findByPlanId(planId).forEach(e -> choices.put(e.getLinkId(), e.getChildMode()));
        Set<UUID> accepted = new HashSet<>();
        // Link decisions are read in batches by link id; only ACCEPTED decisions make a
        // non-declared link count.
        IdBatches.read(facts.links().stream().map(SourceFacts.Link::id).toList(), decisions::findByIndexerObjectIdIn)
                .stream().filter(d -> "ACCEPTED".equals(d.getStatus()))
                .forEach(d -> accepted.add(d.getIndexerObjectId()));
        // A catalog link is walked when it is declared, or when its decision was accepted; any
        // other link is left out.
        ArrayList<SourceFacts.Link> links = new ArrayList<>(facts.links().stream()
                .filter(l -> "DECLARED".equals(l.origin()) || accepted.contains(l.id()))
                .toList());
        // The source's manual links join with origin "manual" and status "MANUAL", carrying their
        // column pairs, so the walk can follow them too.
        for (SharedDecisions.ManualLinkView v : shared.manualLinks(facts.sourceId())) {
            links.add(new SourceFacts.Link(v.link().getId(), "manual",
                    v.link().getChildTableId(), v.link().getParentTableId(),
                    v.pairs().stream()
                            .map(p -> new SourceFacts.Pair(p.getChildColumnId(),
                                    p.getParentColumnId())).toList(),
                    "MANUAL", false));
        }
        Set<UUID> used = new HashSet<>();
        // A table listed with any mode other than EXCLUDE counts as used even when the walk would
        // not reach it.
        modes.forEach((id, mode) -> {
            if (!"EXCLUDE".equals(mode)) {
                used.add(id);
            }
        });
        // The walk starts from the modes and follows the kept links and the source's keys; each
        // table it reaches is added.
        Walk.of(modes, choices, links, facts.keys())
                .reached().forEach(t -> used.add(t.tableId()));
        if (approved) {
            // Finds the newest approved version by number, then loads that version by id to read
            // its content.
            versions.findFirstByPlanIdAndStatusOrderByNumberDesc(planId, PlanVersionStatus.APPROVED)
                    .flatMap(v -> versions.findById(v.getId()))
                    .ifPresent(v -> used.addAll(PlanUse.tables(v.getContent())));
        }
        return used;
    }

    /**
     * Reads the source's change feed up to the snapshot's revision and returns the revision
     * covered. A measurement run is opened only when the feed has changes to process.
     */
    long synchronize(SourceSnapshot snapshot) {
        UUID sourceId = snapshot.facts().sourceId();
        long through = snapshot.facts().revision();
        // The cursor's stored revision, empty when this source has never been synced.
        var existing = cursors.revision(sourceId);
        // The cursor may already be past the snapshot, for example after another node synced a
        // newer revision; that value is returned unchanged.
        if (existing.isPresent() && existing.get() >= through) {
            return existing.get();
        }
        if (existing.isEmpty()) {
            // With no cursor, the start point comes from authored work and the first scan; -1
            // means neither exists yet.
            long baseline = baseline(sourceId, through);
            if (baseline < 0L) {
                return 0L;                   // nothing to anchor the cursor on yet
            }
            try {
                // Inserted in its own transaction and only when still absent; two nodes can both
                // see it absent, so the loser gets a constraint violation.
                tx.executeWithoutResult(s -> {
                    if (cursors.findById(sourceId).isEmpty()) {
                        cursors.saveAndFlush(new SourceChangeEntities.FeedCursor(sourceId, baseline,
                                clock.instant()));
                    }
                });
            } catch (org.springframework.dao.DataIntegrityViolationException raced) {
                // Another node inserted the cursor first; it is read below.
            }
        }
        // On first sync the cursor is read back, so whichever node inserted it, its baseline is
        // used; orElseThrow fires only if no cursor exists even then.
        long since = existing.orElseGet(() -> cursors.revision(sourceId).orElseThrow());
        if (since >= through) {
            return since;
        }
        // The first read runs with no metric run, so idle sources open none; its measure is
        // replayed into the run inside the page loop.
        FeedRead prefetched = readFeed(sourceId, since, MetricRun.NONE);
        if (prefetched.page().changes().isEmpty()) {
            return since;
        }
        // Opened only now, when the first page holds at least one entry.
        MetricRun metric = timing.open("SOURCE_SYNC", null, sourceId);
        MetricStatus status = MetricStatus.DONE;
        String code = null;
        // The total starts when the first feed read started, not when the run opened.
        Measure total = prefetched.measure();
        // The scope makes this run the current one for the nested steps and is left when the block
        // exits.
        try (MetricScope.Scope ignored = MetricScope.enter(metric)) {
            return synchronize(sourceId, through, since, prefetched, metric, snapshot);
        } catch (RuntimeException | Error e) {
            // The status and code are set before rethrowing so that the finally block records the
            // failure.
            status = MetricStatus.FAILED;
            code = DesignerTiming.failureCode(e);
            throw e;
        } finally {
            // The total is recorded on success and on failure.
            metric.record(StepKey.of("CHANGES", "TOTAL"),
                    new Measure(total.startedAt(), System.nanoTime() - prefetched.nanos(), null, null,
                            status == MetricStatus.FAILED));
            // Closed after recording the total, on both the success and the failure path.
            metric.close(status, code);
        }
    }

    /** One feed read with its step measure; the size is known on success only. */
    private record FeedRead(IndexerClient.Changes page, Measure measure, long nanos) {}

    /**
     * On success nothing is recorded here and the caller records the measure; on failure a failed
     * READ_FEED step goes to the given run and the exception is rethrown.
     */
    private FeedRead readFeed(UUID sourceId, long since, MetricRun metric) {
        Instant startedAt = clock.instant();
        long nano = System.nanoTime();
        try {
            IndexerClient.Changes page = indexer.changes(sourceId, since);
            return new FeedRead(page,
                    new Measure(startedAt, System.nanoTime() - nano, null,
                            (long) page.changes().size(), false), nano);
        } catch (RuntimeException | Error e) {
            metric.record(READ_FEED,
                    new Measure(startedAt, System.nanoTime() - nano, null, null, true));
            throw e;
        }
    }

    /**
     * Loops page by page: match the entries to plans, write them and move the cursor in one
     * transaction, close objects seen again, then read the next page from the new cursor. Returns
     * the revision the cursor reached or was found at.
     */
    private long synchronize(UUID sourceId, long through, long since, FeedRead prefetched,
            MetricRun metric, SourceSnapshot snapshot) {
        // One cache for the whole run, so consecutive revisions reuse the catalogs already loaded.
        RevisionCatalogs catalogs = new RevisionCatalogs(sourceId, through);
        // The set of columns decided by rule is computed at most once per run, and only if some
        // column change needs it.
        Lazy<Set<UUID>> ruled = new Lazy<>(() -> byRule(snapshot));
        FeedRead fetched = prefetched;
        while (!fetched.page().changes().isEmpty()) {
            long before = since;
            IndexerClient.Changes page = fetched.page();
            // Records the measure of the read that produced this page, including the prefetched
            // first read.
            metric.record(READ_FEED, fetched.measure());
            // The page ends at its highest revision within (since, through]; none means done.
            long end = page.changes().stream().mapToLong(IndexerClient.Change::revision)
                    .filter(r -> r > before && r <= through).max().orElse(before);
            // No entry falls inside the window, so nothing on this page can move the cursor.
            if (end == before) {
                break;
            }
            ArrayList<Prepared> prepared = DesignerTiming.step(metric, "CHANGES", "MATCH_PLANS", () -> {
                // Plans of the source, newest decision first; the order fixes the order in which
                // items are built.
                List<PlanEntity> sourcePlans = plans.findBySourceIdOrderByDecidedAtDesc(sourceId);
                List<CopyScope> planScopes = sourcePlans.stream()
                        .map(p -> new CopyScope(p, copyPolicies.hasPolicy(p.getId(), sourceId)))
                        .toList();
                // Tables added or re-added on this page, grouped by revision, so that prepare can
                // tell whether a parent table arrived in the same revision.
                Map<Long, Set<UUID>> addedTables = new HashMap<>();
                for (IndexerClient.Change c : page.changes()) {
                    if (tableAdded(c)) {
                        addedTables.computeIfAbsent(c.revision(), r -> new HashSet<>()).add(c.objectId());
                    }
                }
                ArrayList<Prepared> matches = new ArrayList<>();
                Set<UUID> seen = new HashSet<>();
                for (IndexerClient.Change c : page.changes()) {
                    // Skips entries outside (before, end] and any entry that repeats an object at
                    // the same revision, because both would get the same change id.
                    if (c.revision() <= before || c.revision() > end
                            || !seen.add(changeId(sourceId, c.objectId(), c.revision()))) {
                        continue;
                    }
                    matches.add(prepare(sourceId, c, planScopes, catalogs, ruled,
                            addedTables.getOrDefault(c.revision(), Set.of())));
                }
                return matches;
            });
            // Copies that the transaction lambda can capture, since since and end are reassigned
            // inside the loop.
            long covered = end;
            long expected = before;
            // One transaction per page: lock the cursor, store the page, advance the cursor.
            since = DesignerTiming.step(metric, "CHANGES", "WRITE_CHANGES", () -> tx.execute(s -> {
                SourceChangeEntities.FeedCursor cursor =
                        cursors.lockById(sourceId).orElseThrow();
                // Another run moved the cursor since this page was read: nothing is stored, and
                // the loop continues from that run's revision.
                if (cursor.getRevision() != expected) {
                    return cursor.getRevision();  // another run moved the cursor meanwhile
                }
                for (Prepared p : prepared) {
                    store(p);
                }
                // Moving the cursor in the same transaction as the rows means a failed page leaves
                // both unwritten and is read again next time.
                cursor.readThrough(covered, clock.instant());
                return covered;
            }));
            // Runs after the page's commit, in transactions of its own, so a failed close cannot
            // undo the page.
            DesignerTiming.step(metric, "CHANGES", "WRITE_CHANGES",
                    () -> closeSeenAgain(sourceId, prepared));
            if (since >= through) {
                break;
            }
            // The next read is measured inside the run; an empty page ends the loop.
            fetched = readFeed(sourceId, since, metric);
        }
        return since;
    }

    /** Catalogs of one revision and the revision before it, with the plans' uses, cached while a page is prepared. */
    private final class RevisionCatalogs {
        private final UUID sourceId;
        private final long currentRevision;
        private final Lazy<JsonNode> current;
        /**
         * Plan uses against the snapshot catalog; they stay valid for the whole run because that
         * catalog never changes.
         */
        private final Map<UUID, PlanUse> currentPlans = new HashMap<>();
        /**
         * Plan uses against the before catalog; they are cleared on every move to another
         * revision.
         */
        private final Map<UUID, PlanUse> previousPlans = new HashMap<>();
        /**
         * -1 means no revision has been loaded yet, so the first advanceTo loads both catalogs.
         */
        private long revision = -1L;
        private JsonNode before;
        private JsonNode after;
        private Map<String, JsonNode> beforeObjects;
        private Map<String, JsonNode> afterObjects;

        RevisionCatalogs(UUID sourceId, long currentRevision) {
            this.sourceId = sourceId;
            this.currentRevision = currentRevision;
            this.current = new Lazy<>(() -> indexer.catalog(sourceId, currentRevision));
        }

        /**
         * Example: after loading 41, a move to 42 reuses 41's after catalog and object map as the
         * before side and loads only 42; a move from 41 to 44 loads both 43 and 44.
         */
        void advanceTo(long next) {
            if (next == revision) {
                // Entries of one revision share the loaded catalogs.
                return;
            }
            // Revision 0 has no earlier revision, so its before side is revision 0 itself.
            long previousRevision = Math.max(0L, next - 1L);
            before = previousRevision == revision ? after : null;
            beforeObjects = previousRevision == revision ? afterObjects : null;
            after = null;
            afterObjects = null;
            previousPlans.clear();
            if (before == null) {
                before = indexer.catalog(sourceId, previousRevision);
            }
            // The snapshot revision takes its catalog from the lazy one, so it is loaded from the
            // indexer only once.
            after = next == currentRevision ? current.get() : indexer.catalog(sourceId, next);
            if (beforeObjects == null) {
                // The object maps key catalog objects by id text, so prepare looks objects up by
                // id.
                beforeObjects = SchemaChanges.objects(before);
            }
            afterObjects = SchemaChanges.objects(after);
            revision = next;
        }

        PlanUse currentUse(CopyScope scope) {
            // A plan with a standing copy policy is measured without its approved version's
            // tables; any other plan also counts those tables.
            return currentPlans.computeIfAbsent(scope.plan().getId(),
                    id -> use(id, current.get(), !scope.standingPolicy()));
        }

        PlanUse previousUse(CopyScope scope) {
            // Uses the before catalog of the revision last loaded, so advanceTo must run first.
            return previousPlans.computeIfAbsent(scope.plan().getId(),
                    id -> use(id, before, !scope.standingPolicy()));
        }
    }

    /**
     * Closes open "not seen" changes of objects that a later change of this page shows again.
     */
    private void closeSeenAgain(UUID sourceId, List<Prepared> prepared) {
        // Highest revision per object at which the page shows it present; removals and "not seen"
        // entries show it absent, so they are left out.
        Map<UUID, Long> seen = new HashMap<>();
        for (Prepared p : prepared) {
            if (!Set.of("NOT_OBSERVED", "OUT_OF_SCOPE", "REMOVED").contains(p.change.getChange())) {
                seen.merge(p.change.getObjectId(), p.change.getIndexerRevision(), Math::max);
            }
        }
        if (seen.isEmpty()) {
            return;
        }
        // Only open NOT_OBSERVED or OUT_OF_SCOPE changes strictly older than the sighting close; a
        // newer "not seen" stays open.
        List<UUID> unseen = tx.execute(s -> changes.findBySourceIdAndObjectIdIn(sourceId, seen.keySet())
                .stream()
                .filter(SourceChangeEntities.SourceChange::open)
                .filter(c -> Set.of("NOT_OBSERVED", "OUT_OF_SCOPE").contains(c.getChange()))
                .filter(c -> c.getIndexerRevision() < seen.get(c.getObjectId()))
                .map(SourceChangeEntities.SourceChange::getId)
                .toList());
        for (UUID id : unseen) {
            try {
                tx.executeWithoutResult(s -> {
                    SourceChangeEntities.SourceChange c =
                            changes.findById(id).orElse(null);
                    // The change may have been closed between the query and this transaction.
                    if (c == null || !c.open()) {
                        return;  // closed meanwhile
                    }
                    // Closes the change and its open review items, and stamps the revision at
                    // which the object was seen.
                    close(c, "CLOSED_BY_SYSTEM", "NOT_RELEVANT", SYSTEM,
                            "A later scan saw the object again", seen.get(c.getObjectId()));
                });
            } catch (org.springframework.dao.OptimisticLockingFailureException stale) {
                // The next scan tries again.
            }
        }
    }

    /**
     * Starting revision for a source without a cursor: the lowest revision a plan review,
     * a plan version or a treatment is based on, combined with the first scan.
     * {@code -1} means there is nothing to start from yet.
     */
    private long baseline(UUID sourceId, long through) {
        Long floor = null;
        for (PlanEntity p : plans.findBySourceIdOrderByDecidedAtDesc(sourceId)) {
            // A negative review revision is skipped and does not lower the floor.
            if (p.getReviewRevision() >= 0) {
                floor = min(floor, p.getReviewRevision());
            }
            Optional<Long> version = versions.minimumIndexerRevision(p.getId());
            if (version.isPresent()) {
                floor = min(floor, version.get());
            }
        }
        for (ColumnTreatment t : treatments.findBySourceId(sourceId)) {
            floor = min(floor, t.getBasedOnRevision());
        }
        // Empty when the indexer reports no first scan for the source.
        OptionalLong first = indexer.firstScanRevision(sourceId);
        return baseline(floor, first.isPresent() ? first.getAsLong() : null, through);
    }

    /**
     * When a first scan exists at or below {@code through}, the baseline is the lower of it
     * and the authored floor (at least 0); otherwise the authored floor capped at
     * {@code through}, or {@code -1} without one.
     */
    static long baseline(Long authoredFloor, Long firstScan, long through) {
        if (firstScan != null && firstScan <= through) {
            return Math.max(0L, authoredFloor == null
                    ? firstScan : Math.min(authoredFloor, firstScan));
        }
        return authoredFloor == null ? -1L : Math.max(0L, Math.min(authoredFloor, through));
    }

    /**
     * Null stands for "no floor yet", so the first candidate becomes the floor.
     */
    private static Long min(Long current, long candidate) {
        return current == null ? candidate : Math.min(current, candidate);
    }

    /** One change row with its field rows and the review items of the affected plans. */
    private record Prepared(SourceChangeEntities.SourceChange change,
                            List<SourceChangeEntities.SourceChangeField> fields,
                            List<DraftEntities.ReviewItem> items) {}

    /**
     * standingPolicy is true when the plan has a copy policy for this source; it selects the copy
     * rules for items and leaves out approved-version tables.
     */
    private record CopyScope(PlanEntity plan, boolean standingPolicy) {}

    private static boolean tableAdded(IndexerClient.Change change) {
        return "TABLE".equals(change.kind()) && Set.of("ADDED", "READDED").contains(change.change());
    }

    /**
     * Loads the catalogs of the entry's revision, finds the object on each side, lists the changed
     * fields, and decides per plan whether the change affects it and with what severity. It then
     * sets the change's own severity and closes it when nothing needs review.
     */
    private Prepared prepare(UUID sourceId, IndexerClient.Change c,
                             List<CopyScope> sourcePlans, RevisionCatalogs catalogs,
                              Lazy<Set<UUID>> ruled, Set<UUID> addedTables) {
        long revision = c.revision();
        catalogs.advanceTo(revision);
        JsonNode after = catalogs.after;
        JsonNode before = catalogs.before;
        String objectId = c.objectId().toString();
        // a is the object after the change and b the object before it; a is null for a removal and
        // b is null for an addition.
        JsonNode a = catalogs.afterObjects.get(objectId);
        JsonNode b = catalogs.beforeObjects.get(objectId);
        // The owning table; a removed object takes it from the before-catalog.
        String kind = c.kind();
        // Tables, views and materialized views own themselves; any other object takes the
        // catalog's tableId from whichever side exists, or the feed's parent id when that is
        // absent.
        UUID tableId = kind.equals("TABLE") || kind.equals("VIEW") || kind.equals("MVIEW")
                ? c.objectId()
                : id(a != null ? a : b, "tableId", c.parentId());
        // The path is built from the side that exists and the other side's objects; the feed's own
        // path is used only when no path can be built.
        String path = a == null ? SchemaChanges.path(b, catalogs.beforeObjects, catalogs.afterObjects)
                : SchemaChanges.path(a, catalogs.afterObjects, catalogs.beforeObjects);
        if (path == null) {
            path = c.path();
        }
        UUID id = changeId(sourceId, c.objectId(), revision);
        List<SourceChangeEntities.SourceChangeField> rows = changedFields(id, c, a, b);
        // A trigger change adds one row per column whose hidden sources from it changed.
        Set<UUID> written = new HashSet<>();
        if (kind.equals("TRIGGER")) {
            // Trigger rows are numbered after the plain field rows, and the tables of the affected
            // columns are gathered in written.
            rows.addAll(hiddenSources(id, c.objectId(), before, after, rows.size(), written));
        }
        // The field names fed to the impact rules come from the indexer's list, normalised; the
        // field rows are used only when that list is empty.
        Set<String> names = new HashSet<>();
        for (String f : c.changedFields()) {
            names.add(ChangeImpact.field(f));
        }
        if (names.isEmpty()) {
            rows.forEach(r -> names.add(r.getField()));
        }
        ChangeImpact.Change change = new ChangeImpact.Change(kind, c.change(), names);
        // Only trigger rows carry a column id, so this is true when a trigger changed the hidden
        // sources of some column.
        boolean hidden = rows.stream().anyMatch(r -> r.getColumnId() != null);
        String nullableAfter = rows.stream().filter(r -> r.getField().equals("nullable"))
                .findFirst().map(SourceChangeEntities.SourceChangeField::getAfterText).orElse(null);
        // Read from whichever side exists; a missing or non-boolean "unique" counts as false.
        boolean unique = (a != null ? a : b) != null && (a != null ? a : b).path("unique").asBoolean(false);
        // True only when the source has plans and every one has a standing copy policy; with no
        // plans it is false.
        boolean standingOnly = !sourcePlans.isEmpty()
                && sourcePlans.stream().allMatch(CopyScope::standingPolicy);
        // Stored decisions are skipped when every plan copies under a standing policy, unless the
        // object was removed or not seen.
        boolean needsSourceDecision = !standingOnly
                || Set.of("REMOVED", "OUT_OF_SCOPE", "NOT_OBSERVED").contains(c.change());
        ColumnTreatment treatment = kind.equals("COLUMN") && needsSourceDecision
                ? treatment(sourceId, c.objectId()) : null;
        // Calling ruled.get() only here is what limits the costly rule set to runs that hold a
        // column change needing it.
        boolean byRule = kind.equals("COLUMN") && needsSourceDecision
                && !c.change().equals("REMOVED") && ruled.get().contains(c.objectId());
        // Without a source decision every stored fact is false.
        Stored stored = needsSourceDecision
                ? stored(sourceId, c.objectId(), kind, treatment, byRule)
                : new Stored(false, false, null, false, false, false);
        ArrayList<DraftEntities.ReviewItem> newItems = new ArrayList<>();
        boolean anyCopied = false;
        boolean anyUsed = false;
        boolean tableAdded = tableAdded(c);
        UUID parent = c.parentId() != null ? c.parentId() : tableId;
        for (CopyScope scope : sourcePlans) {
            PlanEntity p = scope.plan();
            // Both uses are cached per plan for this revision in the shared catalogs object.
            PlanUse now = catalogs.currentUse(scope);
            PlanUse then = catalogs.previousUse(scope);
            // False for any object without an owning table.
            boolean copied = tableId != null && now.tables().contains(tableId);
            String effect;
            // A new table is reached by the walk or not; a column of a copied or formerly
            // used table affects the plan; other objects affect it through their use.
            if (tableAdded) {
                effect = copied ? "REACHED" : "NOT_REACHED";
            } else if (kind.equals("COLUMN") && (copied
                    || (tableId != null && then.tables().contains(tableId)))) {
                effect = copied ? "COPIES" : "USED";
            } else if (now.affects(c.objectId(), parent) || copiesAny(now, written)) {
                effect = "USES";
            } else if (then.affects(c.objectId(), parent) || copiesAny(then, written)) {
                effect = "USED";
            } else {
                continue;
            }
            boolean usedHere = !effect.equals("NOT_REACHED");
            // Accumulated before the review-revision check, so a plan whose review already covers
            // the revision still counts toward the change's own severity.
            anyCopied |= copied;
            anyUsed |= usedHere;
            // The plan's review already covers this revision.
            if (revision <= p.getReviewRevision()) {
                continue;
            }
            ChangeImpact.Facts facts = stored.facts(copied, usedHere, unique, hidden, nullableAfter);
            // Standing-policy plans use the copy rules, which also take whether this revision
            // brings the table into the copy and whether the change hangs on a parent added on
            // this page.
            ChangeImpact.Impact impact = scope.standingPolicy()
                    ? ChangeImpact.forCopy(change, facts, tableAdded && copied && !then.tables().contains(tableId),
                    parentDependency(c, b, a, tableId, addedTables, now, then))
                    : ChangeImpact.of(change, facts);
            if (impact.info()) {
                continue;
            }
            // The item is tied to the change by its id and records the effect found for this plan.
            newItems.add(new DraftEntities.ReviewItem(itemId(p.getId(), c.objectId(), revision),
                    p.getId(), "INDEXER_OBJECT", c.objectId(),
                    "CATALOG_" + c.change(), impact.info() ? "REVIEW" : impact.severity(), revision)
                    .from(id, effect));
        }
        // The change's own severity is its physical impact over all plans, raised to
        // BLOCKING when any plan's item blocks.
        ChangeImpact.Impact physicalImpact = ChangeImpact.of(change,
                stored.facts(anyCopied, anyUsed, unique, hidden, nullableAfter));
        // Example: a new column in a source whose plans all have standing policies, giving no
        // items but a non-informational impact, is stored as INFO and closed for recheck.
        boolean rechecked = standingOnly && newItems.isEmpty() && !physicalImpact.info();
        String severity = rechecked ? "INFO"
                : newItems.stream().anyMatch(i -> "BLOCKING".equals(i.getSeverity()))
                ? "BLOCKING" : physicalImpact.severity();
        // The detection time falls back to now when the feed gives none.
        SourceChangeEntities.SourceChange row = new SourceChangeEntities.SourceChange(id, sourceId,
                c.objectId(), c.parentId(), tableId, kind, c.change(), path,
                revision, c.runId(), c.runSeq(),
                c.changedAt() == null ? clock.instant() : c.changedAt(), severity);
        // The referenced and owning tables of both sides, plus the tables whose columns the
        // trigger feeds.
        Set<UUID> related = new HashSet<>();
        relatedTables(related, a, b);
        related.addAll(written);
        // A sequence change relates to every table with a column bound to the sequence,
        // before or after the change.
        if ("SEQUENCE".equals(kind)) {
            // Both catalogs are scanned, so a column bound to the sequence before or after the
            // change relates its table.
            for (JsonNode catalog : List.of(before, after)) {
                for (JsonNode column : catalog.path("columns")) {
                    if (c.objectId().equals(id(column, "sequenceId", null))) {
                        related.add(id(column, "tableId", null));
                    }
                }
            }
        }
        // The owning table and the parent are not repeated as related tables; the null that
        // missing ids add is dropped too.
        related.remove(null);
        related.remove(tableId);
        related.remove(c.parentId());
        row.relatedTables(related);
        // Informational or rechecked changes are stored already closed by the system, at their own
        // revision.
        if (physicalImpact.info() || rechecked) {
            row.close("CLOSED_BY_SYSTEM", rechecked ? "COPY_POLICY_RECHECK" : "NOT_RELEVANT",
                    SYSTEM, clock.instant(), null, revision);
        } else if (physicalImpact.closesBy() == ChangeImpact.Closure.ACCEPT_TREATMENT
                && acceptedVersion(treatment, a) && treatment.getBasedOnRevision() >= revision) {
            // An accepted treatment that already covers this column version resolves the
            // change and its items.
            row.close("RESOLVED",
                    c.change().equals("ADDED") ? "DECIDED"
                            : "DECISION_KEPT",
                    treatment.getDecidedBy(), treatment.getDecidedAt(),
                    "Treatment accepted for this column version", revision);
            // The items built above close with the treatment's decider and time, the same as the
            // change.
            newItems.forEach(i -> {
                i.reviewedAt(revision);
                i.close("RESOLVED");
                i.decided(treatment.getDecidedBy(), treatment.getDecidedAt(),
                        "Treatment accepted for this column version");
            });
        }
        return new Prepared(row, rows, newItems);
    }

    /** Whether the change depends on a parent table that this page adds to the copy. */
    private static boolean parentDependency(IndexerClient.Change change, JsonNode before,
                                            JsonNode after, UUID tableId, Set<UUID> addedTables,
                                            PlanUse now, PlanUse then) {
        // ADDED and READDED count as additions here.
        boolean added = Set.of("ADDED", "READDED").contains(change.change());
        if ("FK".equals(change.kind()) || "LINK".equals(change.kind())) {
            // Only declared links count; the origin is read from the after side.
            if (!"DECLARED".equals(text(after, "origin"))) {
                return false;
            }
            UUID referenced = id(after, "referencedTableId", null);
            // An added link, or a modified one whose before side had no resolved parent, depends
            // on its referenced table when that table was just introduced.
            if ((added || "MODIFIED".equals(change.change()) && !resolvedParent(before))
                    && introducedParent(referenced, addedTables, now, then)) {
                return true;
            }
        }
        // Other added objects, apart from tables themselves, depend on their owning table being
        // newly copied.
        return added && !tableAdded(change)
                && introducedParent(tableId, addedTables, now, then);
    }

    /**
     * A link counts as resolved only with a referenced table and at least one column pair, each
     * pair naming its referenced column.
     */
    private static boolean resolvedParent(JsonNode link) {
        if (link == null || !link.hasNonNull("referencedTableId")
                || link.path("columns").isEmpty()) {
            return false;
        }
        for (JsonNode pair : link.path("columns")) {
            if (!pair.hasNonNull("referencedColumnId")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The table was added in this revision, is used now and was not used before the revision.
     */
    private static boolean introducedParent(UUID table, Set<UUID> addedTables,
                                            PlanUse now, PlanUse then) {
        return table != null && addedTables.contains(table)
                && now.tables().contains(table) && !then.tables().contains(table);
    }

    /**
     * Both sides may be null; the nulls this adds are removed by the caller.
     */
    private static void relatedTables(Set<UUID> related, JsonNode before, JsonNode after) {
        for (JsonNode object : new JsonNode[]{before, after}) {
            related.add(id(object, "referencedTableId", null));
            related.add(id(object, "tableId", null));
        }
    }

    /** The accepted treatment covers the column's current version; a null version never does. */
    static boolean acceptedVersion(ColumnTreatment treatment, JsonNode after) {
        return treatment != null && "ACCEPTED".equals(treatment.getState())
                && treatment.getColumnVersion() != null && after != null
                && after.path("version").isIntegralNumber()
                && treatment.getColumnVersion() >= after.path("version").asLong();
    }

    /**
     * True when the use includes any one of the given tables; an empty set gives false.
     */
    private static boolean copiesAny(PlanUse use, Set<UUID> tables) {
        for (UUID table : tables) {
            if (use.tables().contains(table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs inside the page transaction. A new change is saved with its field rows; a known open
     * change keeps its stored rows and only gains missing items; a closed change gets nothing.
     */
    private void store(Prepared p) {
        Optional<SourceChangeEntities.SourceChange> known =
                changes.findById(p.change.getId());
        if (known.isEmpty()) {
            changes.save(p.change);             // create if absent
            fields.saveAll(p.fields);
        } else if (!known.get().open()) {
            // A closed change is left alone.
            return;
        }
        for (DraftEntities.ReviewItem i : p.items) {
            // Item ids are stable per plan, object and revision, so a re-read page does not add
            // duplicates, and a stored item keeps its status.
            if (!items.existsById(i.getId())) {
                items.save(i);
            }
        }
    }

    /** Changed fields with before and after values of one change: the indexer's values when
     *  it reports them, otherwise read from the catalog objects. */
    private static List<SourceChangeEntities.SourceChangeField> changedFields(
            UUID id, IndexerClient.Change c, JsonNode a, JsonNode b
    ) {
        ArrayList<SourceChangeEntities.SourceChangeField> rows = new ArrayList<>();
        boolean whole = Set.of("ADDED", "READDED", "REMOVED").contains(c.change());
        if (!whole && c.changedValues() != null && !c.changedValues().isEmpty()) {
            for (IndexerClient.ChangedValue v : c.changedValues()) {
                // The indexer's field names are normalised the same way as the names used for
                // impact.
                rows.add(new SourceChangeEntities.SourceChangeField(id, rows.size(),
                        ChangeImpact.field(v.field()), null, v.before(), v.after()));
            }
            return rows;
        }
        List<String> names;
        // Added and removed columns list the fixed column fields; other objects use the indexer's
        // names or, failing those, the fields that differ between the two objects.
        if (Set.of("ADDED", "READDED").contains(c.change()) && "COLUMN".equals(c.kind())) {
            names = COLUMN_FIELDS;                // a new column lists every value it brings
        } else if ("REMOVED".equals(c.change()) && "COLUMN".equals(c.kind())) {
            names = COLUMN_FIELDS;                // a removed column shows what it was
        } else if (!c.changedFields().isEmpty()) {
            names = c.changedFields().stream().map(ChangeImpact::field).distinct().toList();
        } else {
            names = SchemaChanges.fields(b, a);
        }
        boolean added = Set.of("ADDED", "READDED").contains(c.change());
        boolean removed = "REMOVED".equals(c.change());
        for (String name : names) {
            // Never listed, whatever source the names came from.
            if (name.equals("extras")) {
                continue;                 // never listed
            }
            // An added object has no before value and a removed one no after value, even when the
            // other catalog holds the object.
            String before = added ? null : text(b, name);
            String after = removed ? null : text(a, name);
            // Example: a new column without a default gets no defaultExpr row; for a modification
            // both sides may be null and the row is still listed.
            if ((added || removed) && before == null && after == null) {
                continue;                 // an absent value is not listed
            }
            rows.add(new SourceChangeEntities.SourceChangeField(id, rows.size(), name, null, before, after));
        }
        return rows;
    }

    /** One row per column whose hidden sources from this trigger differ between the two catalogs. */
    private static List<SourceChangeEntities.SourceChangeField> hiddenSources(
            UUID id, UUID triggerId, JsonNode before, JsonNode after, int position, Set<UUID> tables
    ) {
        Map<UUID, String> then = hidden(before, triggerId, tables);
        Map<UUID, String> now = hidden(after, triggerId, tables);
        // Sorted by UUID so the rows get the same positions each time the change is prepared.
        java.util.TreeSet<UUID> columns = new java.util.TreeSet<>();   // a stable order
        columns.addAll(then.keySet());
        columns.addAll(now.keySet());
        ArrayList<SourceChangeEntities.SourceChangeField> rows = new ArrayList<>();
        for (UUID column : columns) {
            String b = then.get(column);
            String a = now.get(column);
            // Compared as text, so a column that gains or loses the trigger shows null on one
            // side.
            if (!java.util.Objects.equals(b, a)) {
                // before and after hold the trigger's full source set on that column
                rows.add(new SourceChangeEntities.SourceChangeField(id, position + rows.size(),
                        "hiddenSources", column, b, a));
            }
        }
        return rows;
    }

    /** Column → the hidden sources of this trigger on it, in one catalog. */
    private static Map<UUID, String> hidden(JsonNode catalog, UUID triggerId, Set<UUID> tables) {
        HashMap<UUID, String> result = new HashMap<>();
        String trigger = triggerId.toString();
        for (JsonNode column : catalog.path("columns")) {
            // A fresh array per column collects only the sources whose triggerId matches.
            tools.jackson.databind.node.ArrayNode own = tools.jackson.databind.node.JsonNodeFactory.instance.arrayNode();
            for (JsonNode source : column.path("hiddenSources")) {
                // A source without a triggerId gets an empty string and never matches.
                if (trigger.equals(source.path("triggerId").asString(""))) {
                    own.add(source);
                }
            }
            if (own.isEmpty()) {
                continue;
            }
            result.put(UUID.fromString(column.path("id").asString()), own.toString());
            if (column.hasNonNull("tableId")) {
                // The owning table of each reached column is collected into the caller's set.
                tables.add(UUID.fromString(column.path("tableId").asString()));
            }
        }
        return result;
    }

    /** Text form of one catalog value; null when the field is absent or null. */
    static String text(JsonNode o, String field) {
        if (o == null) {
            return null;
        }
        JsonNode n = o.get(field);
        return n == null || n.isNull() || n.isMissingNode() ? null
                : n.isValueNode() ? n.asString() : n.toString();
    }

    /**
     * Returns the fallback when the object or field is missing or null; a malformed id makes
     * UUID.fromString throw.
     */
    private static UUID id(JsonNode o, String field, UUID fallback) {
        return o != null && o.hasNonNull(field) ? UUID.fromString(o.path(field).asString()) : fallback;
    }

    /** Stored decision facts of one object. */
    record Stored(boolean decided, boolean accepted, String algorithm,
                  boolean ruled, boolean condition, boolean byRule) {
        ChangeImpact.Facts facts(boolean copied, boolean used, boolean unique,
                                 boolean hiddenSource, String nullableAfter) {
            // The rule-no-longer-fits fact is true only when the column now has nullable "NO" and
            // its accepted treatment uses the algorithm "NULL".
            return new ChangeImpact.Facts(copied, used, decided, accepted, ruled, condition,
                    "NO".equals(nullableAfter) && accepted && "NULL".equals(algorithm),
                    unique, hiddenSource, byRule);
        }
    }

    /** Stored facts of one object. */
    Stored stored(UUID sourceId, UUID objectId, String kind, ColumnTreatment treatment, boolean byRule) {
        if (kind.equals("COLUMN")) {
            // Only an accepted classification counts as a decision.
            boolean classified = classifications.findByColumnId(objectId).stream()
                    .anyMatch(c -> "ACCEPTED".equals(c.getStatus()));
            boolean decided = classified || treatment != null && treatment.hasTreatment();
            boolean accepted = treatment != null && "ACCEPTED".equals(treatment.getState());
            // The settings list only needs to be non-empty; which settings were found does not
            // matter here.
            return new Stored(decided, accepted, treatment == null ? null : treatment.getAlgorithmCode(),
                    !settings(sourceId, objectId, kind).isEmpty(),
                    !conditions.findByColumnIdIn(List.of(objectId)).isEmpty(), byRule);
        }
        if (kind.equals("TABLE")) {
            return new Stored(false, false, null, !settings(sourceId, objectId, kind).isEmpty(), false, false);
        }
        return new Stored(false, false, null, false, false, false);
    }

    /** Treatments of the given columns, read in batches. */
    Map<UUID, ColumnTreatment> treatments(UUID sourceId, Collection<UUID> columnIds) {
        HashMap<UUID, ColumnTreatment> found = new HashMap<>();
        for (ColumnTreatment t : IdBatches.read(columnIds,
                part -> treatments.findBySourceIdAndColumnIdIn(sourceId, part))) {
            found.put(t.getColumnId(), t);
        }
        return found;
    }

    /** Stored facts of a list of changes, keyed by change id, read in batches. */
    Map<UUID, Stored> stored(UUID sourceId, Collection<SourceChangeEntities.SourceChange> list,
                             Map<UUID, ColumnTreatment> byColumn, Set<UUID> ruled) {
        return stored(sourceId, list, byColumn, ruled, null);
    }

    /**
     * Batched form of the single-object read, for many changes at once. When knownConditions is
     * given it is used as the set of conditioned columns, and no condition query runs.
     */
    Map<UUID, Stored> stored(UUID sourceId, Collection<SourceChangeEntities.SourceChange> list,
                  Map<UUID, ColumnTreatment> byColumn, Set<UUID> ruled, Set<UUID> knownConditions) {
        HashSet<UUID> columns = new HashSet<>();
        HashSet<UUID> tableIds = new HashSet<>();
        // Only column and table changes add ids; any other kind ends with all facts false except
        // those from its treatment entry.
        for (SourceChangeEntities.SourceChange c : list) {
            if ("COLUMN".equals(c.getObjectKind())) {
                columns.add(c.getObjectId());
            }
            if ("TABLE".equals(c.getObjectKind())) {
                tableIds.add(c.getObjectId());
            }
        }
        HashSet<UUID> classified = new HashSet<>();
        HashSet<UUID> named = new HashSet<>();
        Set<UUID> conditioned = knownConditions == null ? new HashSet<>() : knownConditions;
        for (DraftEntities.Classification c
                : IdBatches.read(columns, classifications::findByColumnIdIn)) {
            if ("ACCEPTED".equals(c.getStatus())) {
                classified.add(c.getColumnId());
            }
        }
        // Rules on a column, manual key columns and both sides of manual link pairs all mark a
        // column as named.
        for (DraftEntities.Rule r
                : IdBatches.read(columns, part -> rules.findByTargetKindAndTargetIdIn("COLUMN", part))) {
            named.add(r.getTargetId());
        }
        for (DraftEntities.ManualKeyColumn k : IdBatches.read(columns, keyColumns::findByColumnIdIn)) {
            named.add(k.getColumnId());
        }
        for (DraftEntities.ManualRelationshipPair p : IdBatches.read(columns, pairs::findByColumns)) {
            named.add(p.getChildColumnId());
            named.add(p.getParentColumnId());
        }
        if (knownConditions == null) {
            for (SourceChangeEntities.ConditionColumn c
                    : IdBatches.read(columns, conditions::findByColumnIdIn)) {
                conditioned.add(c.getColumnId());
            }
        }
        for (DraftEntities.Rule r
                : IdBatches.read(tableIds, part -> rules.findByTargetKindAndTargetIdIn("TABLE", part))) {
            named.add(r.getTargetId());
        }
        // Subset table settings name a table as well as its rules.
        named.addAll(IdBatches.read(tableIds, part -> tables.namedTables(sourceId, part)));
        HashMap<UUID, Stored> found = new HashMap<>();
        for (SourceChangeEntities.SourceChange c : list) {
            UUID id = c.getObjectId();
            ColumnTreatment t = byColumn.get(id);
            // Keyed by change id, so two changes of the same object get equal facts.
            found.put(c.getId(), new Stored(classified.contains(id) || (t != null && t.hasTreatment()),
                    t != null && "ACCEPTED".equals(t.getState()),
                    t == null ? null : t.getAlgorithmCode(),
                    named.contains(id), conditioned.contains(id), ruled.contains(id)));
        }
        return found;
    }

    /**
     * Null when the column has no treatment row; when several come back, the first is taken.
     */
    ColumnTreatment treatment(UUID sourceId, UUID columnId) {
        return treatments.findBySourceIdAndColumnIdIn(sourceId, List.of(columnId)).stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns setting codes, each at most once; the table check scans the plans' subset tables and
     * stops at the first plan that lists the table.
     */
    List<String> settings(UUID sourceId, UUID objectId, String kind) {
        ArrayList<String> found = new ArrayList<>();
        if (kind.equals("COLUMN")) {
            if (!rules.findByTargetKindAndTargetIdIn("COLUMN", List.of(objectId)).isEmpty()) {
                found.add("HAS_RULE");
            }
            if (!keyColumns.findByColumnIdIn(List.of(objectId)).isEmpty()) {
                found.add("MANUAL_KEY");
            }
            if (!pairs.findByColumns(List.of(objectId)).isEmpty()) {
                found.add("MANUAL_LINK");
            }
        }
        else if (kind.equals("TABLE")) {
            if (!rules.findByTargetKindAndTargetIdIn("TABLE", List.of(objectId)).isEmpty()) {
                found.add("HAS_RULE");
            }
            for (PlanEntity p : plans.findBySourceIdOrderByDecidedAtDesc(sourceId)) {
                if (tables.findByPlanId(p.getId()).stream().anyMatch(
                        t -> t.getTableId().equals(objectId))) {
                    found.add("SUBSET_SETTING");
                    break;
                }
            }
        }
        return found;
    }

    // --- views ---

    /** The page filter. */
    public record Filter(
            String status,
            Long scanSeq,
            String kind,
            String change,
            String severity,
            UUID tableId
    ) {}

    /**
     * One page of the source's changes up to the current snapshot's revision.
     */
    public SourceChangesApi.SourceChangePage page(
            UUID sourceId, Filter given, int offset, int limit
    ) {
        var f = new SourceChangeBrowse.Filters(blankToNull(given.status()), given.scanSeq(),
                blankToNull(given.kind()), blankToNull(given.change()),
                blankToNull(given.severity()), given.tableId());
        // offset must be zero or more and limit between 1 and 500.
        if (offset < 0 || limit < 1 || limit > 500) {
            throw PlanEditor.invalid("Invalid page");
        }
        if (f.status() != null
                && !Set.of("OPEN", "RESOLVED", "CLOSED_BY_SYSTEM").contains(f.status())) {
            throw PlanEditor.invalid("Unknown status");
        }
        if (f.severity() != null && !Set.of("BLOCKING", "REVIEW", "INFO").contains(f.severity())) {
            throw PlanEditor.invalid("Unknown severity");
        }
        SourceSnapshot snapshot = snapshots.browse(sourceId);
        // Called before the read, with the same snapshot whose revision bounds the page.
        snapshots.awaitChanges(snapshot);
        long revision = snapshot.facts().revision();
        SourceChangeBrowse.Page page = browse.page(sourceId, revision, f, offset, limit);
        // The total is the filtered count from the browse store, and the rows are built as full
        // views.
        return new SourceChangesApi.SourceChangePage(revision, page.total(), views(snapshot, page.rows()));
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /** Groups counts by scan sequence, or by revision where no sequence exists. */
    private record ScanKey(Long sequence, long outsideScanRevision) {}

    /**
     * The change sets of one source, newest first, with counts per kind and change.
     */
    public List<SourceChangesApi.ChangeSet> changeSets(UUID sourceId) {
        SourceSnapshot snapshot = snapshots.browse(sourceId);
        snapshots.awaitChanges(snapshot);
        long revision = snapshot.facts().revision();
        LinkedHashMap<ScanKey, List<SourceChangeBrowse.ScanCount>> groups = new LinkedHashMap<>();
        // Scans go newest first with unsequenced groups last, then by descending last revision;
        // the LinkedHashMap keeps that order, so each group's first count is its newest.
        browse.scanCounts(sourceId, revision).stream()
                .sorted(Comparator.comparing(SourceChangeBrowse.ScanCount::scanSeq,
                        Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(Comparator.comparingLong(
                                SourceChangeBrowse.ScanCount::lastRevision).reversed()))
                .forEach(c -> groups.computeIfAbsent(new ScanKey(c.scanSeq(),
                        c.scanSeq() == null ? c.lastRevision() : 0L), k -> new ArrayList<>()).add(c));
        return groups.values().stream().map(SourceChanges::changeSet).toList();
    }

    /**
     * Never called with an empty list, since each group gets its first count when it is created.
     */
    private static SourceChangesApi.ChangeSet changeSet(List<SourceChangeBrowse.ScanCount> counts) {
        // Keyed by "kind/change" text, so the counts come out in that text order and repeats of
        // one pair are summed.
        TreeMap<String, SourceChangesApi.ChangeCount> ordered = new TreeMap<>();
        for (var c : counts) {
            ordered.merge(c.kind() + "/" + c.change(),
                    new SourceChangesApi.ChangeCount(c.kind(), c.change(), c.total(), c.open()),
                    (a, b) -> new SourceChangesApi.ChangeCount(a.kind(), a.change(),
                            a.total() + b.total(), a.open() + b.open()));
        }
        SourceChangeBrowse.ScanCount newest = counts.getFirst();
        // The first revision and the detection time are the lowest over the group; the last
        // revision comes from its newest count.
        return new SourceChangesApi.ChangeSet(newest.scanSeq(), newest.scanRunId(),
                counts.stream().mapToLong(SourceChangeBrowse.ScanCount::firstRevision).min()
                        .orElseThrow(),
                newest.lastRevision(),
                counts.stream().map(SourceChangeBrowse.ScanCount::detectedAt)
                        .min(java.util.Comparator.naturalOrder()).orElseThrow(),
                counts.stream().mapToInt(SourceChangeBrowse.ScanCount::total).sum(),
                counts.stream().mapToInt(SourceChangeBrowse.ScanCount::open).sum(),
                counts.stream().mapToInt(SourceChangeBrowse.ScanCount::blocking).sum(),
                List.copyOf(ordered.values()));
    }

    /** One change against the source's current snapshot. */
    public SourceChangesApi.SourceChange view(UUID changeId) {
        SourceChangeEntities.SourceChange c = changes.findById(changeId)
                .orElseThrow(() -> new DesignerException(
                        "NOT_FOUND", "Source change not found"));
        return views(snapshots.browse(c.getSourceId()), List.of(c)).getFirst();
    }

    /**
     * An empty id list returns an empty map without a query; within each change the rows keep
     * their stored position order.
     */
    Map<UUID, List<SourceChangeEntities.SourceChangeField>> fields(List<UUID> changeIds) {
        return changeIds.isEmpty() ? Map.of()
                : fields.findByChangeIdInOrderByChangeIdAscPositionAsc(changeIds).stream()
                .collect(java.util.stream.Collectors.groupingBy(
                        SourceChangeEntities.SourceChangeField::getChangeId));
    }

    /**
     * Reads every related row for the whole slice in batched queries first, then builds each view
     * in slice order from those maps.
     */
    private List<SourceChangesApi.SourceChange> views(
            SourceSnapshot snapshot, List<SourceChangeEntities.SourceChange> slice
    ) {
        if (slice.isEmpty()) {
            return List.of();
        }
        UUID sourceId = snapshot.facts().sourceId();
        List<UUID> ids = slice.stream().map(SourceChangeEntities.SourceChange::getId).toList();
        Map<UUID, List<SourceChangeEntities.SourceChangeField>> fieldRows = fields(ids);
        List<DraftEntities.ReviewItem> subsetItems = items.findBySourceChangeIdIn(ids);
        Map<UUID, List<DraftEntities.ReviewItem>> itemRows =
                subsetItems.stream().collect(java.util.stream.Collectors.groupingBy(DraftEntities.ReviewItem::getSourceChangeId));
        java.util.Set<UUID> planIds = subsetItems.stream().map(DraftEntities.ReviewItem::getPlanId)
                .collect(java.util.stream.Collectors.toSet());
        // Names of the plans whose items appear, so effects can be labelled and sorted.
        Map<UUID, String> planNames = IdBatches.read(planIds, plans::findAllById).stream()
                .collect(java.util.stream.Collectors.toMap(PlanEntity::getId, PlanEntity::getName));
        List<SourceChangeEntities.SourceChange> columns =
                slice.stream().filter(c -> c.getObjectKind().equals("COLUMN")).toList();
        Set<UUID> columnIds = columns.stream().map(SourceChangeEntities.SourceChange::getObjectId)
                .collect(java.util.stream.Collectors.toSet());
        Map<UUID, ColumnTreatment> byColumn = treatments(sourceId, columnIds);
        // Only open column changes are checked against the engine's rule; closed ones count as not
        // decided by it.
        java.util.Set<UUID> readyColumns = columns.stream().filter(SourceChangeEntities.SourceChange::open)
                .map(SourceChangeEntities.SourceChange::getObjectId)
                .collect(java.util.stream.Collectors.toSet());
        Set<UUID> ruled = readyColumns.isEmpty() ? Set.of() : byRule(snapshot, readyColumns);
        // Pairs are found among open added and removed column changes, using the field rows
        // already loaded for this slice.
        Map<UUID, SourceChangesApi.RenameCandidate> candidates =
                renameCandidates(sourceId, snapshot.facts().revision(), columns, fieldRows);
        // Condition rows are read once and grouped per column; their key set is passed on so
        // stored() does not read them again.
        Map<UUID, List<SourceChangesApi.ChangeReason>> conditionReasons =
                IdBatches.read(columnIds, conditions::findByColumnIdIn).stream().collect(
                        java.util.stream.Collectors.groupingBy(
                                SourceChangeEntities.ConditionColumn::getColumnId,
                                java.util.stream.Collectors.mapping(
                                        SourceChanges::conditionReason, java.util.stream.Collectors.toList())));
        Map<UUID, Stored> factsByChange =
                stored(sourceId, slice, byColumn, ruled, conditionReasons.keySet());
        ArrayList<SourceChangesApi.SourceChange> result = new ArrayList<>();
        for (SourceChangeEntities.SourceChange c : slice) {
            List<SourceChangeEntities.SourceChangeField> rows =
                    fieldRows.getOrDefault(c.getId(), List.of());
            List<DraftEntities.ReviewItem> effects =
                    itemRows.getOrDefault(c.getId(), List.of());
            // The impact is recomputed from current decisions instead of taken from the stored
            // severity.
            ChangeImpact.Impact impact = currentImpact(c, rows, effects, factsByChange.get(c.getId()));
            ArrayList<SourceChangesApi.ChangeReason> reasons = new ArrayList<>();
            // Condition reasons come from the condition rows themselves, with their owners.
            for (String code : impact.reasons()) {
                if (!code.equals("USED_BY_CONDITION")) {
                    reasons.add(new SourceChangesApi.ChangeReason(code,
                            message(code), null, c.getTableId(), null));
                }
            }
            if (c.getObjectKind().equals("COLUMN")) {
                reasons.addAll(conditionReasons.getOrDefault(c.getObjectId(), List.of()));
            }
            ColumnTreatment t = c.getObjectKind().equals("COLUMN")
                    ? byColumn.get(c.getObjectId()) : null;
            // Null when the column is not in the snapshot; the logical type passed on is then
            // null.
            SourceFacts.Column column = snapshot.columnsById().get(c.getObjectId());
            SourceChangesApi.RenameCandidate pair = candidates.get(c.getId());
            // Effects are sorted by plan name; a plan missing from the lookup gets an empty name
            // and sorts first.
            result.add(new SourceChangesApi.SourceChange(c.getId(), c.getSourceId(),
                    c.getObjectId(), c.getParentId(), c.getTableId(), c.getObjectKind(),
                    c.getChange(), c.getObjectPath(), c.getIndexerRevision(),
                    c.getScanRunId(), c.getScanSeq(), c.getDetectedAt(),
                    c.getSeverity(), c.getStatus(), c.getResolution(),
                    impact.closesBy().name(), c.getRenamedFromId(),
                    c.getDecidedBy(), c.getDecidedAt(), c.getNote(), c.getReviewedRevision(),
                    rows.stream()
                            .map(r -> new SourceChangesApi.ChangedField(r.getField(),
                                    r.getColumnId(), r.getBeforeText(), r.getAfterText()))
                            .toList(),
                    reasons,
                    c.getObjectKind().equals("COLUMN")
                            ? treatmentState(t, column == null ? null : column.logicalType()) : null,
                    pair == null ? List.of() : List.of(pair),
                    effects.stream()
                            .sorted(java.util.Comparator.comparing(
                                    i -> planNames.getOrDefault(i.getPlanId(), "")))
                            .map(i -> new SourceChangesApi.SubsetEffect(i.getPlanId(),
                                    planNames.getOrDefault(i.getPlanId(), ""),
                                    i.getEffect(), i.getId(), i.getSeverity(), i.getStatus(),
                                    i.getDecidedBy(), i.getDecidedAt(), i.getNote()))
                            .toList()));
        }
        return result;
    }

    /**
     * Current impact of a change, with the stored facts read for its object.
     */
    ChangeImpact.Impact currentImpact(SourceChangeEntities.SourceChange c,
                                      List<SourceChangeEntities.SourceChangeField> rows,
                                      List<DraftEntities.ReviewItem> subsetItems, ColumnTreatment t,
                                      boolean byRule) {
        Stored stored = stored(c.getSourceId(), c.getObjectId(), c.getObjectKind(), t,
                byRule && c.getObjectKind().equals("COLUMN"));
        return currentImpact(c, rows, subsetItems, stored);
    }

    /** Current impact of a change against the given stored facts. */
    static ChangeImpact.Impact currentImpact(SourceChangeEntities.SourceChange c,
                                             List<SourceChangeEntities.SourceChangeField> rows,
                                             List<DraftEntities.ReviewItem> subsetItems, Stored stored) {
        // A change closed by the copy policy recheck is informational.
        if ("COPY_POLICY_RECHECK".equals(c.getResolution())) {
            // A copy-policy recheck always reads as informational, closed by the system, whatever
            // the fields say.
            return new ChangeImpact.Impact("INFO", ChangeImpact.Closure.SYSTEM,
                    List.of("COPY_POLICY_RECHECK"));
        }
        java.util.HashSet<String> names = new java.util.HashSet<>();
        rows.forEach(r -> names.add(r.getField()));
        if (c.getChange().equals("ADDED") || c.getChange().equals("READDED") || c.getChange().equals("REMOVED")) {
            // Field rows of added, re-added and removed objects list the object's values, not
            // changed fields, so no names are passed.
            names.clear();
        }
        // COPIES or REACHED effects mean copied; any of the four effects means used.
        boolean copied = subsetItems.stream().anyMatch(i -> Set.of("COPIES", "REACHED").contains(i.getEffect()));
        boolean used = copied || subsetItems.stream().anyMatch(i -> Set.of("USES", "USED").contains(i.getEffect()));
        // The first nullable row's after value drives the rule-no-longer-fits fact.
        String nullableAfter = rows.stream().filter(r -> r.getField().equals("nullable"))
                .findFirst().map(SourceChangeEntities.SourceChangeField::getAfterText).orElse(null);
        return ChangeImpact.of(new ChangeImpact.Change(c.getObjectKind(), c.getChange(), names),
                stored.facts(copied, used, "BLOCKING".equals(c.getSeverity()),
                        rows.stream().anyMatch(r -> r.getColumnId() != null), nullableAfter));
    }

    /** The saved conditions that name the column. */
    List<SourceChangesApi.ChangeReason> conditionReasons(UUID columnId) {
        return conditions.findByColumnIdIn(List.of(columnId)).stream()
                .map(SourceChanges::conditionReason).toList();
    }

    /**
     * For link filters the owner id is passed as the link reference; table conditions pass none.
     */
    private static SourceChangesApi.ChangeReason conditionReason(SourceChangeEntities.ConditionColumn row) {
        boolean link = row.getOwnerKind().equals("LINK");
        return new SourceChangesApi.ChangeReason("USED_BY_CONDITION", "A saved condition names "
                + row.getColumnName() + (link ? " in a link filter" : " in a table condition"), row.getPlanId(),
            row.getTableId(), link ? row.getOwnerId() : null);
    }

    /**
     * The target fit is assessed whenever a target type is set, even without a treatment, and a
     * missing treatment shows as "OPEN".
     */
    private static SourceChangesApi.ColumnTreatmentState treatmentState(
            ColumnTreatment t, com.torneren.tdp.dbmodel.types.LogicalType source) {
        ColumnReview.TargetFit assessed = t == null || t.getTargetType() == null
                ? null : ColumnReview.TargetFit.assess(source, t.getTargetType());
        SourceChangesApi.TargetFit fit = assessed == null ? null
                : new SourceChangesApi.TargetFit(assessed.level(), assessed.reason());
        if (t == null || !t.hasTreatment()) {
            return new SourceChangesApi.ColumnTreatmentState("OPEN",
                    null, null, null, null, t == null ? null : t.getTargetType(), fit);
        }
        return new SourceChangesApi.ColumnTreatmentState(t.getState(), t.getAlgorithmCode(),
                t.getAlgorithmVersion(), t.getKeepReason(), t.getColumnVersion(), t.getTargetType(), fit);
    }

    /**
     * Any code not listed gets the "nothing uses" text.
     */
    static String message(String code) {
        return switch (code) {
            case "COPIED" -> "A subset copies the table of this column";
            case "USED" -> "A subset uses this object";
            case "HAS_DECISION" -> "The column has a treatment or a classification";
            case "HAS_RULE" -> "A rule or a subset setting names it";
            case "USED_BY_CONDITION" -> "A saved condition names it";
            case "TYPE_CHANGED" -> "A field that changes what a masking rule means changed";
            case "RULE_NO_LONGER_FITS" -> "The column now refuses NULL and its rule sets NULL";
            case "READDED" -> "The column came back after it was removed";
            case "HIDDEN_SOURCES_CHANGED" -> "The trigger changed how values reach columns";
            case "NOT_SEEN" -> "The last scan did not see the object";
            case "REACHED" -> "A subset walk reaches the new table";
            case "NOT_REACHED" -> "No subset walk reaches the new table";
            case "INFO_ONLY" -> "Only a comment or the position changed";
            case "SEEN_AGAIN" -> "The scan saw the object again";
            case "NOT_UNIQUE" -> "The index is not unique";
            case "BY_RULE" -> "The engine's rule decides the column's treatment";
            case "COPY_POLICY_RECHECK" -> "The copy checks this change against its policy";
            default -> "Nothing uses the object";
        };
    }

    /** Rename candidates: an open ADDED and an open REMOVED column change of one table
     *  that pair up by their field values. */
    private Map<UUID, SourceChangesApi.RenameCandidate> renameCandidates(
            UUID sourceId, long revision, List<SourceChangeEntities.SourceChange> columns,
            Map<UUID, List<SourceChangeEntities.SourceChangeField>> pageFields
    ) {
        List<SourceChangeEntities.SourceChange> requested = columns.stream()
                .filter(SourceChangeEntities.SourceChange::open).filter(c -> c.getTableId() != null)
                .filter(c -> Set.of("ADDED", "REMOVED").contains(c.getChange())).toList();
        if (requested.isEmpty()) {
            return Map.of();
        }
        // Scopes are deduplicated, so changes of one table in one scan make one lookup.
        LinkedHashSet<SourceChangeBrowse.RenameScope> scopes = requested.stream()
                .map(c -> new SourceChangeBrowse.RenameScope(
                        c.getTableId(), c.getScanRunId(), c.getIndexerRevision()))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        List<SourceChangeBrowse.RenamePeer> open = browse.renamePeers(sourceId, revision, scopes);
        // Pairing needs at least one added and one removed change, so fewer than two peers gives
        // nothing.
        if (open.size() < 2) {
            return Map.of();
        }
        // Field rows of peers that are not on this page.
        Map<UUID, List<SourceChangeEntities.SourceChangeField>> extraFields =
                IdBatches.read(open.stream().map(SourceChangeBrowse.RenamePeer::id)
                        .filter(id -> !pageFields.containsKey(id)).toList(), fields::renameFields)
                .stream().collect(java.util.stream.Collectors.groupingBy(SourceChangeEntities.SourceChangeField::getChangeId));
        Map<UUID, UUID> paired = com.torneren.tdp.designer.core.release.RenameCandidates.of(
                open.stream().map(c -> {
                    // Each side uses the after value, or the before value for a removal, so added
                    // and removed columns compare on the same fields.
                    HashMap<String, String> values = new HashMap<>();
                    for (SourceChangeEntities.SourceChangeField f : pageFields.getOrDefault(
                            c.id(), extraFields.getOrDefault(c.id(), List.of()))) {
                        values.put(f.getField(),
                                f.getAfterText() == null ? f.getBeforeText() : f.getAfterText());
                    }
                    // Changes outside a scan are grouped by an "r"-prefixed revision key instead
                    // of a run id.
                    return new com.torneren.tdp.designer.core.release.RenameCandidates.Side(
                            c.id(), c.change().equals("ADDED"), c.tableId(),
                            c.scanRunId() != null ? c.scanRunId().toString() : "r" + c.revision(),
                            values.get("valueType"), values.get("charLength"),
                            values.get("nullable"), values.get("ordinalPosition"));
                }).toList());
        Map<UUID, SourceChangeBrowse.RenamePeer> byId =
                open.stream().collect(java.util.stream.Collectors.toMap(SourceChangeBrowse.RenamePeer::id,
                        c -> c));
        HashMap<UUID, SourceChangesApi.RenameCandidate> result = new HashMap<>();
        for (SourceChangeEntities.SourceChange change : requested) {
            // A change left unpaired has no entry, so the lookup gets null and no candidate is
            // added.
            SourceChangeBrowse.RenamePeer candidate = byId.get(paired.get(change.getId()));
            if (candidate != null) {
                result.put(change.getId(), new SourceChangesApi.RenameCandidate(
                        candidate.id(), candidate.columnId(), candidate.path()));
            }
        }
        return result;
    }

    /** Columns whose treatment the engine's rule decides; none without the decision service. */
    Set<UUID> byRule(SourceSnapshot snapshot) {
        ColumnDecisions decisions = columnDecisions.getIfAvailable();
        return decisions == null ? Set.of() : decisions.byRule(snapshot);
    }

    /** The same, limited to the selected columns. */
    Set<UUID> byRule(SourceSnapshot snapshot, Set<UUID> selected) {
        if (selected.isEmpty()) {
            return Set.of();
        }
        ColumnDecisions decisions = columnDecisions.getIfAvailable();
        return decisions == null ? Set.of() : decisions.byRule(snapshot, selected);
    }

    // --- closing ---

    /** Open column changes up to the given revision, removals excluded, per column in
     *  ascending revision order. */
    Map<UUID, List<SourceChangeEntities.SourceChange>> openColumnChanges(UUID sourceId, long revision) {
        return openColumnChanges(sourceId, revision, null);
    }

    /** The same, limited to the selected columns when a selection is given. */
    private Map<UUID, List<SourceChangeEntities.SourceChange>> openColumnChanges(
            UUID sourceId, long revision, Set<UUID> selected) {
        HashMap<UUID, List<SourceChangeEntities.SourceChange>> result = new HashMap<>();
        // A selection uses a query limited to those columns; without one, every open change of the
        // source up to the revision is read.
        List<SourceChangeEntities.SourceChange> open = selected == null
                ? changes.findBySourceIdAndStatusAndIndexerRevisionLessThanEqual(sourceId, "OPEN", revision)
                : changes.openChangesForColumns(sourceId, "OPEN", revision, selected);
        open.stream()
                .filter(c -> c.getObjectKind().equals("COLUMN"))
                .filter(c -> !c.getChange().equals("REMOVED"))
                .sorted(java.util.Comparator.comparingLong(SourceChangeEntities.SourceChange::getIndexerRevision))
                .forEach(c -> result.computeIfAbsent(c.getObjectId(), k -> new ArrayList<>()).add(c));
        return result;
    }

    /** Change marks per column, and the columns that were added or re-added. */
    public record Marks(
            Map<UUID, ColumnReview.SourceChangeMark> marks,
            Set<UUID> added
    ) {}

    private static final java.util.Set<String> NOT_SEEN =
            java.util.Set.of("NOT_OBSERVED", "OUT_OF_SCOPE");
    static final String ACCEPTED_NOTE = "Treatment accepted";

    /** One mark per column with open changes; columns whose only open changes are "not seen" get none. */
    public Marks marks(UUID sourceId, long revision, Set<UUID> selected) {
        Map<UUID, List<SourceChangeEntities.SourceChange>> open =
                openColumnChanges(sourceId, revision, selected);
        if (open.isEmpty()) {
            return new Marks(Map.of(), java.util.Set.of());
        }
        HashMap<UUID, ColumnTreatment> byColumn = new HashMap<>();
        // Without a selection every treatment of the source is read; with one, only those of
        // columns with open changes.
        List<ColumnTreatment> current = selected == null
                ? treatments.findBySourceId(sourceId)
                : treatments.findBySourceIdAndColumnIdIn(sourceId, open.keySet());
        current.forEach(t -> byColumn.put(t.getColumnId(), t));
        HashMap<UUID, ColumnReview.SourceChangeMark> marks = new HashMap<>();
        HashSet<UUID> added = new HashSet<>();
        open.forEach((column, list) -> {
            List<SourceChangeEntities.SourceChange> shown = list.stream()
                    .filter(c -> !NOT_SEEN.contains(c.getChange())).toList();
            if (shown.isEmpty()) {
                return;
            }
            if (shown.stream().anyMatch(c -> Set.of("ADDED", "READDED").contains(c.getChange()))) {
                added.add(column);
            }
            // A blocking change wins over a newer non-blocking one; within a class, the newest.
            SourceChangeEntities.SourceChange c = shown.stream()
                    .max(java.util.Comparator
                            .comparing((SourceChangeEntities.SourceChange x) -> "BLOCKING".equals(x.getSeverity()))
                            .thenComparingLong(SourceChangeEntities.SourceChange::getIndexerRevision))
                    .orElseThrow();
            ColumnTreatment t = byColumn.get(column);
            boolean accepted = t != null && "ACCEPTED".equals(t.getState());
            // An addition always closes by accepting a treatment; a modification does so only when
            // it blocks and the column's treatment is already accepted.
            String closesBy = Set.of("ADDED", "READDED").contains(c.getChange())
                    || (c.getChange().equals("MODIFIED") && accepted
                    && "BLOCKING".equals(c.getSeverity()))
                    ? "ACCEPT_TREATMENT" : "CONFIRM";
            marks.put(column, new ColumnReview.SourceChangeMark(c.getId(), c.getChange(),
                    c.getScanSeq(), c.getIndexerRevision(), c.getSeverity(), closesBy));
        });
        return new Marks(marks, added);
    }

    /**
     * Columns with an accepted treatment and an open change after it that touches masking
     * (a re-add, or a modification of a masking field), minus the columns the engine's rule decides.
     */
    Set<UUID> changedAfterDecision(SourceSnapshot snapshot) {
        UUID sourceId = snapshot.facts().sourceId();
        long revision = snapshot.facts().revision();
        HashSet<UUID> result = new HashSet<>();
        Map<UUID, List<SourceChangeEntities.SourceChange>> open =
                openColumnChanges(sourceId, revision);
        if (open.isEmpty()) {
            return result;
        }
        HashMap<UUID, ColumnTreatment> byColumn = new HashMap<>();
        treatments.findBySourceId(sourceId).forEach(t -> byColumn.put(t.getColumnId(), t));
        List<SourceChangeEntities.SourceChange> all =
                open.values().stream().flatMap(List::stream).toList();
        HashMap<UUID, List<SourceChangeEntities.SourceChangeField>> rows = new HashMap<>();
        fields.findByChangeIdInOrderByChangeIdAscPositionAsc(
                all.stream().map(SourceChangeEntities.SourceChange::getId).toList())
                .forEach(r -> rows.computeIfAbsent(r.getChangeId(), k -> new ArrayList<>()).add(r));
        for (SourceChangeEntities.SourceChange c : all) {
            ColumnTreatment t = byColumn.get(c.getObjectId());
            if (t == null || !"ACCEPTED".equals(t.getState())) {
                continue;
            }
            // A re-add always counts; a modification counts when one of its field rows is a
            // masking field.
            boolean masking = c.getChange().equals("READDED")
                    || (c.getChange().equals("MODIFIED") && rows.getOrDefault(c.getId(), List.of()).stream()
                    .anyMatch(r -> com.torneren.tdp.designer.core.release.ChangeImpact.MASKING_FIELDS
                            .contains(r.getField())));
            if (masking) {
                result.add(c.getObjectId());
            }
        }
        if (!result.isEmpty()) {
            // The rule set is computed only when some column qualifies.
            result.removeAll(byRule(snapshot));
        }
        return result;
    }

    /** Closes the open changes that accepting the given columns' treatments resolves,
     *  in batches. {@code before} holds each column's previous algorithm and version. */
    public void accepted(UUID sourceId, Map<UUID, String> before, String actor, Instant at, long revision) {
        if (before.isEmpty()) {
            return;
        }
        // Up to 500 columns use a query limited to them; more columns read every open change of
        // the source and filter in memory.
        boolean scoped = before.size() <= SourceChanges.CHANGE_BATCH;
        List<SourceChangeEntities.SourceChange> open = scoped
                ? changes.openChangesForColumns(sourceId, "OPEN", revision, before.keySet())
                : changes.findBySourceIdAndStatusAndIndexerRevisionLessThanEqual(sourceId, "OPEN", revision);
        // Removals and "not seen" changes are never closed by accepting a treatment.
        List<SourceChangeEntities.SourceChange> candidates = open.stream()
                .filter(c -> c.getObjectKind().equals("COLUMN") && before.containsKey(c.getObjectId()))
                .filter(c -> !c.getChange().equals("REMOVED") && !NOT_SEEN.contains(c.getChange()))
                .toList();
        if (candidates.isEmpty()) {
            return;
        }
        HashMap<UUID, ColumnTreatment> byColumn = new HashMap<>();
        List<ColumnTreatment> current = scoped
                ? treatments.findBySourceIdAndColumnIdIn(sourceId, before.keySet())
                : treatments.findBySourceId(sourceId);
        current.stream()
                .filter(t -> before.containsKey(t.getColumnId()) && "ACCEPTED".equals(t.getState()))
                .forEach(t -> byColumn.put(t.getColumnId(), t));
        // Only columns whose treatment is now accepted keep their changes.
        candidates = candidates.stream().filter(c -> byColumn.containsKey(c.getObjectId())).toList();
        // Closed in slices of 500, each slice with its own field and lock queries.
        for (int offset = 0; offset < candidates.size(); offset += SourceChanges.CHANGE_BATCH) {
            List<SourceChangeEntities.SourceChange> batch = candidates.subList(offset,
                    Math.min(offset + SourceChanges.CHANGE_BATCH, candidates.size()));
            closeAccepted(batch, byColumn, before, actor, at, revision);
        }
    }

    /** Closes the changes of one batch whose impact is closed by accepting a treatment. */
    private void closeAccepted(List<SourceChangeEntities.SourceChange> batch,
                               Map<UUID, ColumnTreatment> byColumn, Map<UUID, String> before,
                               String actor, Instant at, long revision) {
        HashMap<UUID, List<SourceChangeEntities.SourceChangeField>> rows = new HashMap<>();
        List<UUID> ids = batch.stream().map(SourceChangeEntities.SourceChange::getId).toList();
        for (SourceChangeEntities.SourceChangeField f
                : fields.findByChangeIdInOrderByChangeIdAscPositionAsc(ids)) {
            rows.computeIfAbsent(f.getChangeId(), id -> new ArrayList<>()).add(f);
        }
        HashMap<UUID, String> resolutions = new HashMap<>();
        for (SourceChangeEntities.SourceChange c : batch) {
            ColumnTreatment t = byColumn.get(c.getObjectId());
            Stored stored = new Stored(true, true,
                    t.getAlgorithmCode(), false, false, false);
            if (currentImpact(c, rows.getOrDefault(c.getId(), List.of()), List.of(),
                    stored).closesBy() != ChangeImpact.Closure.ACCEPT_TREATMENT) {
                continue;
            }
            String now = t.getAlgorithmCode() + "@" + t.getAlgorithmVersion();
            // Example: before "MASK@2" and now "MASK@2" give DECISION_KEPT; now "MASK@3" gives
            // DECISION_CHANGED; an ADDED change is always DECIDED.
            String resolution = c.getChange().equals("ADDED") ? "DECIDED"
                    : now.equals(before.get(c.getObjectId())) ? "DECISION_KEPT" : "DECISION_CHANGED";
            resolutions.put(c.getId(), resolution);
        }
        if (resolutions.isEmpty()) {
            return;
        }
        // Lock the changes and re-check that each is still open.
        List<SourceChangeEntities.SourceChange> lockedChanges = changes.lockByIds(resolutions.keySet());
        if (lockedChanges.size() != resolutions.size()) {
            throw new DesignerException("STATUS_CONFLICT",
                    "The source changes changed; reload");
        }
        HashMap<UUID, List<DraftEntities.ReviewItem>> subsets = new HashMap<>();
        for (DraftEntities.ReviewItem i : items.findBySourceChangeIdIn(resolutions.keySet())) {
            subsets.computeIfAbsent(i.getSourceChangeId(), id -> new ArrayList<>()).add(i);
        }
        for (SourceChangeEntities.SourceChange locked : lockedChanges) {
            // A change closed by another writer before the lock is skipped.
            if (!locked.open()) {
                continue;
            }
            locked.close("RESOLVED", resolutions.get(locked.getId()), actor, at,
                    "Treatment accepted", revision);
            closeSubsetItems(subsets.getOrDefault(locked.getId(), List.of()), actor,
                    "Treatment accepted", revision, at);
        }
    }

    /** Resolutions set when an accepted treatment closes a change. */
    private static final Set<String> ACCEPTED_RESOLUTIONS =
            Set.of("DECIDED", "DECISION_KEPT", "DECISION_CHANGED");

    /** Reopens the changes, and their review items, that the given accept closed: same
     *  actor, same time within a millisecond, and the accept note. */
    public void reopenAccepted(UUID sourceId, Set<UUID> columns, String actor, Instant at) {
        // A null time cannot match any accept, so nothing is reopened.
        if (columns.isEmpty() || at == null) {
            return;
        }
        for (SourceChangeEntities.SourceChange c
                : changes.findBySourceIdAndObjectIdIn(sourceId, columns)) {
            if ("RESOLVED".equals(c.getStatus()) && "Treatment accepted".equals(c.getNote())
                    && ACCEPTED_RESOLUTIONS.contains(c.getResolution())
                    && java.util.Objects.equals(actor, c.getDecidedBy())
                    && sameTime(at, c.getDecidedAt())) {
                // Locked before its items and the change are reopened.
                SourceChangeEntities.SourceChange locked = changes.lockById(c.getId()).orElseThrow();
                for (DraftEntities.ReviewItem i
                        : items.findBySourceChangeIdIn(List.of(c.getId()))) {
                    if ("RESOLVED".equals(i.getStatus()) && "Treatment accepted".equals(i.getNote())
                            && sameTime(at, i.getDecidedAt())) {
                        i.reopen();
                    }
                }
                locked.reopen();
            }
        }
    }

    /** Two instants within one millisecond of each other. */
    private static boolean sameTime(Instant a, Instant b) {
        return b != null && Math.abs(java.time.Duration.between(a, b).toNanos())
                < java.time.Duration.ofMillis(1).toNanos();
    }

    /** Resolves a change and its open review items now. */
    void close(SourceChangeEntities.SourceChange c, String resolution, String actor, String note, long revision) {
        close(c, "RESOLVED", resolution, actor, note, revision, clock.instant());
    }

    /** Resolves a change and the given review items now. */
    void closeConfirmed(SourceChangeEntities.SourceChange c, List<DraftEntities.ReviewItem> subsets,
                        String resolution, String actor, String note, long revision) {
        Instant at = clock.instant();
        c.close("RESOLVED", resolution, actor, at, note, revision);
        closeSubsetItems(subsets, actor, note, revision, at);
    }

    private void close(SourceChangeEntities.SourceChange c, String status, String resolution, String actor, String note, long revision) {
        close(c, status, resolution, actor, note, revision, clock.instant());
    }

    /**
     * Items are looked up by change id; those not open keep their state.
     */
    private void close(SourceChangeEntities.SourceChange c, String status, String resolution, String actor, String note, long revision, Instant at) {
        c.close(status, resolution, actor, at, note, revision);
        closeSubsetItems(items.findBySourceChangeIdIn(List.of(c.getId())),
                actor, note, revision, at);
    }

    /**
     * Items that are not open are left untouched, so a repeat call changes nothing.
     */
    private static void closeSubsetItems(List<DraftEntities.ReviewItem> subsets, String actor,
                                         String note, long revision, Instant at) {
        for (DraftEntities.ReviewItem item : subsets) {
            if ("OPEN".equals(item.getStatus())) {
                item.reviewedAt(revision);
                item.close("RESOLVED");
                item.decided(actor, at, note);
            }
        }
    }

    /** The open items whose change the copy policy checks with its rule, and the items of
     *  tables the walk does not reach. */
    Set<UUID> recheckedItems(List<DraftEntities.ReviewItem> open) {
        java.util.HashSet<UUID> rechecked = new java.util.HashSet<>();
        java.util.HashMap<UUID, List<DraftEntities.ReviewItem>> byChange = new java.util.HashMap<>();
        open.stream().filter(i -> i.getSourceChangeId() != null)
                .forEach(i -> byChange.computeIfAbsent(i.getSourceChangeId(), k -> new ArrayList<>()).add(i));
        var ids = new ArrayList<>(byChange.keySet());
        // Change ids are handled in slices of 500 for both the field and change reads.
        for (int from = 0; from < ids.size(); from += CHANGE_BATCH) {
            List<UUID> slice = ids.subList(from, Math.min(from + CHANGE_BATCH, ids.size()));
            Map<UUID, List<SourceChangeEntities.SourceChangeField>> byField = fields(slice);
            for (SourceChangeEntities.SourceChange c : changes.findByIdIn(slice)) {
                HashSet<String> names = new HashSet<>();
                byField.getOrDefault(c.getId(), List.of()).forEach(f -> names.add(f.getField()));
                boolean checksRule = ChangeImpact.checkedWithRule(
                        new ChangeImpact.Change(c.getObjectKind(), c.getChange(), names));
                byChange.get(c.getId()).stream()
                        .filter(i -> checksRule || "NOT_REACHED".equals(i.getEffect()))
                        .forEach(i -> rechecked.add(i.getId()));
            }
        }
        return rechecked;
    }

    /** A plan chose a standing copy policy: its rechecked open items close, and a change
     *  left without open items closes by the system. */
    void standingPolicySelected(UUID planId, SourceSnapshot snapshot) {
        long revision = snapshot.facts().revision();
        List<DraftEntities.ReviewItem> open = items.findByPlanId(planId).stream()
                .filter(i -> "OPEN".equals(i.getStatus()) && i.getIndexerRevision() <= revision)
                .toList();
        java.util.Set<UUID> rechecked = recheckedItems(open);
        // A plan has at most one item per change, since item ids are per plan, object and
        // revision.
        HashMap<UUID, UUID> selected = new HashMap<>();   // change → chosen item
        open.stream().filter(i -> rechecked.contains(i.getId()))
                .forEach(i -> selected.put(i.getSourceChangeId(), i.getId()));
        // Sorted ids give a fixed lock order across concurrent calls.
        for (UUID id : selected.keySet().stream().sorted().toList()) {
            SourceChangeEntities.SourceChange c = changes.lockById(id).orElseThrow();
            if (!c.open()) {
                continue;
            }
            List<DraftEntities.ReviewItem> related = items.findBySourceChangeIdIn(List.of(id));
            Instant at = clock.instant();
            String note = "The copy checks this change against its policy";
            // Only this plan's rechecked item is closed; items of other plans stay open.
            closeSubsetItems(related.stream().filter(i -> selected.get(id).equals(i.getId())).toList(),
                    SYSTEM, note, revision, at);
            // The change stays open while any other plan still has an open item on it.
            if (related.stream().noneMatch(i -> "OPEN".equals(i.getStatus()))) {
                c.close("CLOSED_BY_SYSTEM", "COPY_POLICY_RECHECK", SYSTEM, at, note, revision);
            }
        }
    }

    /** A review item closed: when it was the change's last open item and the change does
     *  not need accepting a treatment or removing settings, the change closes too. */
    void itemClosed(DraftEntities.ReviewItem item, String actor, String note, long revision) {
        if (item.getSourceChangeId() == null) {
            return;                     // the item has no source change
        }
        SourceChangeEntities.SourceChange c = changes.lockById(item.getSourceChangeId()).orElse(null);
        if (c == null || !c.open()) {
            return;
        }
        List<DraftEntities.ReviewItem> related = items.findBySourceChangeIdIn(List.of(c.getId()));
        // The closed item itself is ignored, since its stored status may still read OPEN.
        if (related.stream().anyMatch(i -> !i.getId().equals(item.getId()) && "OPEN".equals(i.getStatus()))) {
            return;                     // not the last open item yet
        }
        // Rated with the column's current treatment, not counting the engine's rule.
        ChangeImpact.Closure closure = currentImpact(c, fields.findByChangeIdInOrderByChangeIdAscPositionAsc(List.of(c.getId())),
                related,
                c.getObjectKind().equals("COLUMN") ? treatment(c.getSourceId(), c.getObjectId()) : null,
                false).closesBy();
        if (closure == ChangeImpact.Closure.ACCEPT_TREATMENT
                || closure == ChangeImpact.Closure.REMOVE_SETTINGS) {
            return;                     // needs its own decision
        }
        close(c, "DECIDED", actor, note, revision);
    }

    /** Locks one change. */
    SourceChangeEntities.SourceChange lock(UUID changeId) {
        return changes.lockById(changeId).orElseThrow(() ->
                new DesignerException("NOT_FOUND", "Source change not found"));
    }

    /** Closes an added and a removed column change of one table as a rename: the removed
     *  column's decisions and settings move to the added column, and both changes close. */
    public SourceChangesApi.RenameResult rename(
            UUID addedChangeId, SourceChangesApi.RenameRequest request, String actor
    ) {
        // Exactly one of the removed change id and the removed column id must be given.
        if (request == null || (request.removedChangeId() == null) == (request.removedColumnId() == null)) {
            throw PlanEditor.invalid("Give the removed change or the removed column");
        }
        if (request.note() != null && request.note().length() > 2000) {
            throw PlanEditor.invalid("The note has at most 2000 characters");
        }
        SourceChangeEntities.SourceChange added = changes.findById(addedChangeId).orElseThrow(() ->
                new DesignerException("NOT_FOUND", "Source change not found"));
        UUID sourceId = added.getSourceId();
        // A fresh snapshot fixes the revision that both changes must not exceed.
        SourceSnapshot snapshot = snapshots.fresh(sourceId);
        long revision = snapshot.facts().revision();
        // The named removal, or the newest open removal of the column up to the current revision.
        SourceChangeEntities.SourceChange removed = request.removedChangeId() != null
                ? changes.findById(request.removedChangeId()).orElseThrow(() ->
                new DesignerException("NOT_FOUND", "Source change not found"))
                : changes.findBySourceIdAndObjectIdIn(sourceId, List.of(request.removedColumnId())).stream()
                .filter(c -> c.getChange().equals("REMOVED") && c.open())
                .filter(c -> c.getIndexerRevision() <= revision)
                .max(java.util.Comparator.comparingLong(SourceChangeEntities.SourceChange::getIndexerRevision))
                .orElseThrow(() -> new DesignerException(
                        "NOT_FOUND", "The removed column has no open change"));
        if (!added.getObjectKind().equals("COLUMN") || !Set.of("ADDED", "READDED").contains(added.getChange())
                || !removed.getObjectKind().equals("COLUMN") || !removed.getChange().equals("REMOVED")
                || !removed.getSourceId().equals(sourceId)
                || !java.util.Objects.equals(added.getTableId(), removed.getTableId())) {
            throw PlanEditor.invalid("A rename pairs an added and a removed column of one table");
        }
        // Checked again after locking, since another writer may close either change in between.
        if (!added.open() || !removed.open()
                || added.getIndexerRevision() > revision || removed.getIndexerRevision() > revision) {
            throw new DesignerException(
                    "STATUS_CONFLICT", "The change is not open");
        }
        UUID from = removed.getObjectId();
        UUID to = added.getObjectId();
        SourceFacts.Column column = snapshot.columnsById().get(to);
        if (column == null) {
            throw new DesignerException(
                    "NOT_FOUND", "The added column is not in the published source");
        }
        // The treatment moves with the added column's current version.
        long columnVersion = column.version();
        String note = request.note() != null && !request.note().isBlank()
                ? request.note() : "Renamed column";

        // Runs in a new transaction of its own; any exception rolls back every move.
        return tx.execute(status -> {
            writeGuard.lock();
            SourceChangeEntities.SourceChange a = lock(added.getId());
            SourceChangeEntities.SourceChange r = lock(removed.getId());
            if (!a.open() || !r.open()) {
                throw new DesignerException(
                        "STATUS_CONFLICT", "The change is not open");
            }
            ColumnTreatment own = treatment(sourceId, to);
            // Any treatment, classification, rule or keep already on the added column would
            // collide with the moved ones, so the rename is refused.
            if ((own != null && own.hasTreatment())
                    || !classifications.findByColumnId(to).isEmpty()
                    || !rules.findByTargetKindAndTargetIdIn("COLUMN", List.of(to)).isEmpty()
                    || !keeps.findByColumnId(to).isEmpty()) {
                throw new DesignerException(
                        "STATUS_CONFLICT", "The added column has decisions of its own");
            }
            // The added column's empty treatment row is deleted and flushed before the
            // removed column's treatment moves onto it.
            if (own != null) {
                treatments.delete(own);
            }
            treatments.flush();
            // The counters go back to the caller as the numbers of rows moved per kind.
            int moved = 0;
            int classified = 0;
            int ruled = 0;
            int keyed = 0;
            int paired = 0;
            int kept = 0;
            int settings = 0;

            ColumnTreatment treatment = treatment(sourceId, from);
            if (treatment != null) {
                treatment.moveTo(to, columnVersion);
                moved++;
            }
            for (DraftEntities.Classification c : classifications.findByColumnId(from)) {
                c.moveTo(to);
                classified++;
            }
            for (DraftEntities.Rule rule : rules.findByTargetKindAndTargetIdIn("COLUMN", List.of(from))) {
                rule.moveTo(to);
                ruled++;
            }
            for (DraftEntities.ManualKeyColumn k : keyColumns.findByColumnIdIn(List.of(from))) {
                k.moveTo(to);
                keyed++;
            }
            // A pair is rewritten on whichever side names the removed column.
            for (DraftEntities.ManualRelationshipPair p : pairs.findByColumns(List.of(from))) {
                p.replaceColumn(from, to);
                paired++;
            }
            for (PrivacyKeep k : keeps.findByColumnId(from)) {
                k.moveTo(to);
                kept++;
            }
            // Only strings exactly equal to the old id are replaced, for example {"column": old}
            // but not "old AND x".
            String f = from.toString();
            String t = to.toString();
            for (PlanEntity p : plans.findBySourceIdOrderByDecidedAtDesc(sourceId)) {
                for (DraftEntities.SubsetTable row : tables.findByPlanId(p.getId())) {
                    Object selector = replaced(row.getSelector(), f, t);
                    Object exclusions = replaced(row.getRowExclusions(), f, t);
                    // replaced builds new maps and lists, so rows count as changed only when their
                    // value differs.
                    if (java.util.Objects.equals(selector, row.getSelector())
                            && java.util.Objects.equals(exclusions, row.getRowExclusions())) {
                        continue;
                    }
                    row.set(row.getTableMode(), selector, exclusions);
                    settings++;
                }
                for (DraftEntities.SubsetEdge row : edges.findByPlanId(p.getId())) {
                    Object selector = replaced(row.getChildSelector(), f, t);
                    Object filter = replaced(row.getChildFilter(), f, t);
                    if (java.util.Objects.equals(selector, row.getChildSelector())
                            && java.util.Objects.equals(filter, row.getChildFilter())) {
                        continue;
                    }
                    row.set(row.getChildMode(), selector, filter, row.getForParentRows());
                    settings++;
                }
            }

            // Set before closing, so the returned view shows the link to the removed column.
            a.renamedFrom(from);
            close(a, "RENAMED", actor, note, revision);
            close(r, "RENAMED", actor, note, revision);
            // Conditions that still name the old column are not moved; they are returned so the
            // caller can edit them.
            List<SourceChangesApi.ChangeReason> toEdit = conditionReasons(from);
            changes.flush();
            // Called after the flush on the snapshot read before the transaction, before the views
            // are built.
            snapshots.requireCurrent(snapshot);
            return new SourceChangesApi.RenameResult(
                    views(snapshot, List.of(a)).getFirst(),
                    views(snapshot, List.of(r)).getFirst(),
                    new SourceChangesApi.MovedDecisions(moved, classified, ruled, keyed, paired, kept,
                            settings),
                    toEdit);
        });
    }

    /** Replaces every string equal to {@code from} with {@code to}, through nested maps and lists. */
    static Object replaced(Object value, String from, String to) {
        if (value instanceof String s) {
            return s.equals(from) ? to : s;
        }
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(k, replaced(v, from, to)));
            return copy;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(v -> replaced(v, from, to)).toList();
        }
        return value;
    }

    /**
     * Periodically refreshes the changes of every loaded source, every source with plans and
     * every source with a feed cursor.
     */
    @Scheduled(fixedDelayString = "${tdp.review.poll-ms:30000}", initialDelayString = "${tdp.review.poll-ms:30000}")
    public void poll() {
        LinkedHashSet<UUID> sources = new LinkedHashSet<>(snapshots.loadedSources());
        sources.addAll(plans.sourceIds());
        sources.addAll(cursors.sourceIds());
        for (UUID source : sources) {
            try {
                // The supplier gives the cursor's revision, or 0 for a source without a cursor.
                snapshots.refreshChanges(source,
                        () -> cursors.revision(source).orElse(0L));
            } catch (DesignerException e) {
                LOG.warn("event=source_changes_failed source={} code={}", source, e.code());
            }
        }
    }

    /** One value, computed on first demand and then reused. */
    private static final class Lazy<T> {
        private final java.util.function.Supplier<T> supplier;
        private T value;

        Lazy(java.util.function.Supplier<T> supplier) {
            this.supplier = supplier;
        }

        T get() {
            if (value == null) {
                value = supplier.get();
            }
            return value;
        }
    }
}
