/*
 * Carries out a retention plan run by run: for each run it deletes, in bounded batches,
 * measurements and findings superseded by later runs, snapshots task counts into the run summary
 * before deleting its task rows, and stamps the run as retained. It then repeatedly prunes
 * unreferenced stored values until a pass removes nothing. Every batch and step is its own
 * transaction through the TransactionTemplate, so work already done stays committed after a stop
 * or failure. The stop supplier is polled between batches and steps, and Result.complete is true
 * only when all runs and the pruning finished.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.ScanRun;
import com.torneren.tdp.indexer.store.jpa.Source;
import com.torneren.tdp.indexer.store.jpa.StoredValues;
import com.torneren.tdp.indexer.store.values.RelationalIO;

import jakarta.persistence.EntityManager;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Applies a retention plan in small bounded statements, then prunes stored
 * values that are no longer referenced.
 */
@Service
public class RetentionStore {
    /**
     * Deletes up to a batch of this run's measurements that have a match on object, metric and
     * method in another run; batches() fills the %s slot with the later-run list test and, for
     * published runs, extra conditions.
     */
    private static final String DELETE_MEASUREMENTS =
            "delete from ind_measurement where id in (select m.id from ind_measurement m "
                    + "where m.run_id = ? and exists (select 1 from ind_measurement n "
                    + "where %s and n.object_id = m.object_id and n.metric = m.metric "
                    + "and n.method = m.method) fetch first ? rows only)";
    /**
     * Same shape for findings, matched on column and domain code.
     */
    private static final String DELETE_FINDINGS =
            "delete from ind_finding where id in (select f.id from ind_finding f "
                    + "where f.run_id = ? and exists (select 1 from ind_finding g "
                    + "where %s and g.column_id = f.column_id and g.domain_code = f.domain_code) "
                    + "fetch first ? rows only)";
    /**
     * Task rows are removed by run alone and there is no %s slot, so batches() uses this statement
     * unformatted and binds only the run id and batch size.
     */
    private static final String DELETE_TASKS = "delete from ind_scan_task where id in "
            + "(select id from ind_scan_task where run_id = ? fetch first ? rows only)";
    /**
     * Appended for published runs: the replacing run must have a higher facts_generation than the
     * run being cleaned; the two %s slots take the old and the new run-id columns.
     */
    private static final String LATER_PUBLISHED_RUN = "and exists (select 1 from ind_scan_run r "
            + "join ind_scan_run old_run on old_run.id = %s\n"
            + "    where r.id = %s and r.facts_generation > old_run.facts_generation)\n";
    /**
     * The replacing measurement must be strictly newer, with id breaking a tie on measured_at, so
     * two rows with the same timestamp never both qualify as each other's replacement.
     */
    private static final String LATER_MEASUREMENT = "and (n.measured_at > m.measured_at "
            + "or (n.measured_at = m.measured_at and n.id > m.id))\n";
    /**
     * For findings of a published run, the replacing run must also hold a SAMPLE NULL_COUNT
     * measurement for the finding's column.
     */
    private static final String REPLACEMENT_PROFILE = "and exists (select 1 from ind_measurement profile "
            + "where profile.run_id = g.run_id\n"
            + "    and profile.object_id = g.column_id and profile.metric = 'NULL_COUNT'\n"
            + "    and profile.method = 'SAMPLE')\n";

    private final JdbcTemplate jdbc;
    private final EntityManager em;
    private final TransactionTemplate tx;
    private final CatalogDialect dialect;
    private final SourceWorkStamps stamps;
    private final SourceFactsPublications publications;

    RetentionStore(
            JdbcTemplate jdbc,
            PlatformTransactionManager transactions,
            CatalogDialect dialect,
            EntityManager em,
            SourceWorkStamps stamps,
            SourceFactsPublications publications) {
        this.stamps = stamps;
        this.publications = publications;
        this.em = em;
        this.jdbc = jdbc;
        this.dialect = dialect;
        this.tx = new TransactionTemplate(transactions);
    }

    /**
     * runs includes a run interrupted by a stop, retainedRuns only runs that were stamped, and
     * complete is false whenever stop ended the work early.
     */
    public record Result(int runs, int retainedRuns, long measurements, long findings, long tasks, boolean complete) {
    }

    /**
     * Lists every scan run with the fields the retention plan is built from, mapping ids and
     * instants through CatalogDialect.
     */
    public List<RetentionPlan.RunInfo> runs() {
        return jdbc.query("select id, source_id, started_at, status, retained_at from ind_scan_run",
                (row, n) -> new RetentionPlan.RunInfo(
                        CatalogDialect.uuid(row, "id"),
                        CatalogDialect.uuid(row, "source_id"),
                        CatalogDialect.instant(row, "started_at"),
                        row.getString("status"),
                        CatalogDialect.instant(row, "retained_at")));
    }

    public Result apply(RetentionPlan plan, int batchSize, BooleanSupplier stop) {
        int runs = 0;
        int retained = 0;
        long measurements = 0;
        long findings = 0;
        long tasks = 0;

        for (RetentionPlan.RunWork work : plan.runs()) {
            // Checked before each run, so a stop set between runs returns without touching the
            // next one.
            if (stop.getAsBoolean()) {
                return new Result(runs, retained, measurements, findings, tasks, false);
            }
            // With no later runs there is nothing to match against, so both superseded-row deletes
            // are skipped.
            if (!work.laterInMonth().isEmpty()) {
                measurements += batches(DELETE_MEASUREMENTS, work.runId(), work.laterInMonth(), batchSize, stop, "n.run_id");
                findings += batches(DELETE_FINDINGS, work.runId(), work.laterInMonth(), batchSize, stop, "g.run_id");
            }
            if (work.dropTasks() && !stop.getAsBoolean()) {
                // The per-status snapshot commits in its own transaction before any task row is
                // deleted; deleting first would leave nothing to count.
                tx.executeWithoutResult(s -> keepProgress(work.runId()));
                tasks += batches(DELETE_TASKS, work.runId(), null, batchSize, stop, null);
            }
            // A stop during this run's deletes returns with this run counted in runs but without
            // the retained stamp.
            if (stop.getAsBoolean()) {
                return new Result(runs + 1, retained, measurements, findings, tasks, false);
            }
            if (work.markRetained()) {
                tx.executeWithoutResult(s -> jdbc.update("update ind_scan_run set retained_at = ? where id = ?",
                        Timestamp.from(Instant.now()), dialect.id(work.runId())));
                retained++;
            }
            runs++;
        }

        boolean snapshotsDone = false;
        // The pruning plan is read once on a plain connection and reused for every prune pass.
        var pruningPlan = jdbc.execute((Connection connection) ->
                new RelationalIO(connection).pruningPlan(StoredValues.class));
        while (!stop.getAsBoolean()) {
            Integer removed = tx.execute(s -> {
                // Pending JPA changes are flushed before the JDBC prune so both work on the same
                // state within this transaction.
                em.flush();
                return jdbc.execute((Connection connection) ->
                        new RelationalIO(connection).pruneUnreferenced(pruningPlan, 64));
            });
            // A pass that removes nothing, or a null result, marks pruning done; only then is
            // complete true.
            if (removed == null || removed == 0) {
                snapshotsDone = true;
                break;
            }
        }
        return new Result(runs, retained, measurements, findings, tasks, snapshotsDone);
    }

    private static final List<String> TASK_STATUSES =
            List.of("DONE", "RUNNING", "PENDING", "HELD", "FAILED", "CANCELLED");

    /**
     * Stores the final per-status task counts on the run before its task rows
     * are deleted, so the scan history keeps real progress after retention.
     * No-op once the summary already carries the snapshot, which also keeps
     * the step idempotent across restarts.
     */
    private void keepProgress(UUID runId) {
        ScanRun run = em.find(ScanRun.class, runId);
        // A run that no longer exists is skipped without error.
        if (run == null) {
            return;
        }
        // Copied into a mutable ordered map so the progress entry can be added.
        LinkedHashMap<String, Object> summary =
                new LinkedHashMap<>(Json.map(run.getSummary()));
        if (summary.get("progress") != null) {
            return;
        }
        LinkedHashMap<String, Object> counts = new LinkedHashMap<>();
        // All six statuses start at zero so the snapshot carries every key; e.g. 3 DONE and 1
        // FAILED tasks give done 3, failed 1 and the other four 0. Status values outside the list
        // are ignored, and keys are lower case, matching what RunProgress.of(Object) reads.
        for (String status : TASK_STATUSES) {
            counts.put(status.toLowerCase(Locale.ROOT), 0L);
        }
        jdbc.query("select status, count(*) from ind_scan_task where run_id = ? group by status",
                (RowCallbackHandler) row -> {
                    String status = row.getString(1);
                    if (TASK_STATUSES.contains(status)) {
                        counts.put(status.toLowerCase(Locale.ROOT), row.getLong(2));
                    }
                }, dialect.id(runId));
        summary.put("progress", counts);
        run.setSummary(Json.write(summary));
        em.flush();
    }

    private long batches(String statement, UUID runId, List<UUID> later, int batchSize, BooleanSupplier stop,
                          String replacementRunColumn) {
        // A replacement column marks the measurement and finding deletes; for tasks it is null and
        // the source, publication and formatting steps are skipped.
        boolean profile = replacementRunColumn != null;
        long total = 0;
        while (!stop.getAsBoolean()) {
            Integer n = tx.execute(s -> {
                // Each batch obtains the run's Source via stamps.lockForRun and rereads whether
                // the run has a facts generation, inside that batch's own transaction.
                Source source = profile ? stamps.lockForRun(runId) : null;
                boolean published =
                        profile && em.find(ScanRun.class, runId).getFactsGeneration() != null;
                String sql = statement;
                if (profile) {
                    // Fills %s with the run-id list over the later runs, plus, for a published
                    // run, the later-publication test and either the newer-measurement or the
                    // null-count-profile test.
                    sql = statement.formatted(CatalogDialect.inList(replacementRunColumn, later.size())
                            + (published
                            ? " " + (statement.equals(DELETE_MEASUREMENTS) ? LATER_PUBLISHED_RUN
                            .formatted("m.run_id", "n.run_id") + LATER_MEASUREMENT
                            : LATER_PUBLISHED_RUN.formatted("f.run_id", "g.run_id")
                            + REPLACEMENT_PROFILE)
                            : ""));
                }
                int removed = jdbc.update(sql, ps -> {
                    // Binds follow placeholder order: this run id, each later run id, then the
                    // batch size for fetch first.
                    int p = 1;
                    ps.setObject(p++, dialect.id(runId));
                    if (later != null) {
                        for (UUID id : later) {
                            ps.setObject(p++, dialect.id(id));
                        }
                    }
                    ps.setInt(p, batchSize);
                });
                // Any removed row advances the source's work generation.
                if (removed > 0 && source != null) {
                    source.advanceWorkGeneration();
                }
                // Report to the publications only when a bounded delete
                // changed at least one row.
                if (removed > 0 && published) {
                    publications.retained(source);
                }
                return removed;
            });
            // A batch that deletes nothing, or a null result, ends the loop; stop also ends it
            // between batches.
            if (n == null || n == 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
