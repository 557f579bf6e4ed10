/*
 * Starts schema checks on a schedule and follows each check it started for a source that wants a
 * rescan when something differs. Each pass first follows up the remembered checks, then asks
 * `CheckSchedule.due` for every source. The window it asks about runs from the previous pass's
 * instant to now. A field that every pass advances holds that instant. All reads and starts go
 * through the `Actions` interface. The Spring constructor backs it with the indexer and the scan
 * job queue, so tests can pass their own actions, zone and clock.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.app.core.IndexerException;
import com.torneren.tdp.indexer.store.CheckSchedule;
import com.torneren.tdp.indexer.store.RunRecord;
import com.torneren.tdp.indexer.store.SchemaCheckRecord;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.StoreException;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Startet geplante Schemavergleiche und folgt ihrem Ergebnis.
 *
 * <p>Die Merkliste der beobachteten Prüfungen liegt nur im Speicher und
 * verschwindet mit dem Prozess.</p>
 */
@Component
@ConditionalOnWebApplication
class SchemaCheckJob {

    private static final Logger LOG = LoggerFactory.getLogger(SchemaCheckJob.class);

    /**
     * Run statuses that count as occupying a source. `scanBusy` tests only the newest run against
     * them.
     */
    private static final Set<String> BUSY_RUNS = Set.of("RUNNING", "HELD");

    private final Actions actions;
    private final ZoneId zone;
    private final Clock clock;
    // Prüfung -> Quelle, für Quellen, die bei einer Abweichung neu scannen wollen.
    private final Map<UUID, UUID> watched = new HashMap<>();
    /**
     * End of the previous pass's window. It is set from the clock at construction, so the first
     * pass looks back only to when the job was built.
     */
    private Instant last;

    @Autowired
    SchemaCheckJob(Indexer indexer, ScanJobs jobs,
                   @Value("${tdp.schema-check.zone:UTC}") String zone) {
        // The zone name comes from configuration and defaults to UTC. `ZoneId.of` throws at
        // startup on a name it cannot parse, so the bean is not created.
        this(new IndexerActions(indexer, jobs), ZoneId.of(zone), Clock.systemUTC());
    }

    SchemaCheckJob(Actions actions, ZoneId zone, Clock clock) {
        this.actions = actions;
        this.zone = zone;
        this.clock = clock;
        this.last = clock.instant();
    }

    @Scheduled(fixedDelayString = "${tdp.schema-check.interval:PT1M}",
            initialDelayString = "${tdp.schema-check.interval:PT1M}")
    void run() {
        // Catches `Throwable`, so a failing pass logs only the exception class and the scheduler
        // keeps calling the job.
        try {
            pass();
        } catch (Throwable e) {
            LOG.error("event=schema_check_job_failed type={}", e.getClass().getName());
        }
    }

    /**
     * Synchronized because `last` and the plain `HashMap` `watched` must not be touched by two
     * callers at once. `last` is advanced before anything that may throw, so a failed pass does
     * not repeat its window. Example: passes at 10:00 and 10:01 ask each schedule about the window
     * from 10:00 to 10:01.
     */
    synchronized void pass() {
        var now = clock.instant();
        var from = last;
        last = now;
        // The follow-up runs before new checks start. A check started in this pass is first looked
        // at on the next pass.
        followUp();

        for (var source : actions.sources()) {
            if (CheckSchedule.due(source.checkSchedule(), from, now, zone)) {
                start(source);
            }
        }
    }

    private void start(SourceRecord source) {
        try {
            var check = actions.startCheck(source.id());
            // Only sources with `scanOnDifference` are remembered. The map key is the new check's
            // id and the value is the source id.
            if (source.scanOnDifference()) {
                watched.put(check.id(), source.id());
            }
            LOG.info("event=scheduled_schema_check_started");
        } catch (StoreException | IndexerException e) {
            // Erwartete Fehler: nur den Code notieren.
            LOG.info("event=scheduled_schema_check_skipped code={}", code(e));
        } catch (RejectedExecutionException e) {
            // Die Warteschlange ist voll.
            LOG.warn("event=scheduled_schema_check_skipped code=BUSY");
        }
    }

    // Startet nach beendeten Prüfungen einen Strukturscan, wenn die Quelle es
    // will, der Scan nötig ist und kein Lauf die Quelle belegt.
    private void followUp() {
        // Finished ids are collected and removed after the loop. Removing from the `HashMap` while
        // iterating its entry set would throw `ConcurrentModificationException`.
        var done = new ArrayList<UUID>();
        for (var entry : watched.entrySet()) {
            var check = actions.check(entry.getKey());
            // Solange der Vergleich noch liest, bleibt er auf der Liste.
            if (check.isPresent() && check.get().status().equals("RUNNING")) {
                continue;
            }
            done.add(entry.getKey());
            // A check the store no longer has is dropped without a scan.
            if (check.isEmpty()) {
                continue;
            }
            var sourceId = entry.getValue();
            // Die Quelle kann den Plan verlieren, während die Prüfung läuft.
            var wanted = actions.source(sourceId).map(SourceRecord::scanOnDifference).orElse(false);
            // A scan starts only if three things hold: the source still wants it, `scanNeeded`
            // accepts the finished check against the source's last structure change, and the
            // newest run is neither `RUNNING` nor `HELD`. The entry is dropped either way, so each
            // check gets at most one scan attempt.
            if (wanted && CheckSchedule.scanNeeded(check.get(), actions.lastChange(sourceId))
                    && !actions.scanBusy(sourceId)) {
                startScan(sourceId);
            }
        }
        done.forEach(watched::remove);
    }

    // Startet den Strukturscan; Ablehnungen werden nur protokolliert.
    private void startScan(UUID sourceId) {
        try {
            actions.startStructureScan(sourceId);
            LOG.info("event=scheduled_structure_scan_started");
        } catch (StoreException | IndexerException e) {
            LOG.info("event=scheduled_structure_scan_skipped code={}", code(e));
        } catch (RejectedExecutionException e) {
            LOG.warn("event=scheduled_structure_scan_skipped code=BUSY");
        }
    }

    /** Kopie der beobachteten Prüfungen, Prüfung -> Quelle. */
    Map<UUID, UUID> watched() {
        // The copy is unmodifiable, so callers cannot change the job's own map.
        return Map.copyOf(watched);
    }

    private static String code(RuntimeException e) {
        // `StoreException` and `IndexerException` each carry their own code. Any other runtime
        // exception falls back to its simple class name.
        return switch (e) {
            case StoreException s -> s.code();
            case IndexerException i -> i.code();
            default -> e.getClass().getSimpleName();
        };
    }

    /**
     * Everything the job needs from the indexer, behind one interface so it can be replaced.
     */
    interface Actions {
        List<SourceRecord> sources();

        Optional<SourceRecord> source(UUID sourceId);

        /** Startet einen Vergleich für die Quelle. */
        SchemaCheckRecord startCheck(UUID sourceId);

        Optional<SchemaCheckRecord> check(UUID checkId);

        /** Letzte Strukturänderung der Quelle. */
        Long lastChange(UUID sourceId);

        /** Ob der neueste Lauf der Quelle noch läuft oder gehalten wird. */
        boolean scanBusy(UUID sourceId);

        /**
         * Startet einen Strukturscan der Quelle. Wirft
         * {@link RejectedExecutionException}, wenn die Warteschlange voll ist.
         */
        void startStructureScan(UUID sourceId);
    }

    /**
     * Production actions. Both starts are recorded as the user `system`.
     */
    private record IndexerActions(Indexer indexer, ScanJobs jobs) implements Actions {

        @Override
        public List<SourceRecord> sources() {
            return indexer.sources.list();
        }

        @Override
        public Optional<SourceRecord> source(UUID sourceId) {
            return indexer.sources.get(sourceId);
        }

        @Override
        public SchemaCheckRecord startCheck(UUID sourceId) {
            return indexer.schemaChecks.start(sourceId, "system");
        }

        @Override
        public Optional<SchemaCheckRecord> check(UUID checkId) {
            return indexer.schemaCheckStore.get(checkId);
        }

        @Override
        public Long lastChange(UUID sourceId) {
            return indexer.structure.lastChange(sourceId);
        }

        @Override
        public boolean scanBusy(UUID sourceId) {
            // Fetches only the newest run, with a limit of 1. A source with no runs is not busy.
            return indexer.runs.list(sourceId, 1).stream()
                    .anyMatch(run -> BUSY_RUNS.contains(run.status()));
        }

        @Override
        public void startStructureScan(UUID sourceId) {
            // The run record exists before submission. If the queue rejects the job, the catch
            // marks that run failed with `BUSY` and rethrows the exception for `startScan` to log.
            RunRecord run = indexer.scans.start(sourceId, null,
                    indexer.scans.options("STRUCTURE", false, null), null, "system");
            try {
                jobs.submit(run.id(), () -> indexer.scans.execute(run.id()));
            } catch (RejectedExecutionException e) {
                // Der Lauf ist schon angelegt; als fehlgeschlagen markieren.
                indexer.runs.failed(run.id(), "BUSY", null);
                throw e;
            }
        }
    }
}
