/*
 * Stores metric runs and their step rows through JPA and answers paged and aggregated queries over
 * them. Every write runs in its own new transaction, so it commits or fails apart from any
 * transaction the caller has open; reads run in a read-only transaction. A run is created with
 * insertRun, refreshed with seen and putFacts, fed step rows with insertSteps and closed with
 * finishRun. Both update statements touch only RUNNING runs, so a finished run is not changed
 * again. The query methods build JPQL from optional filters collected in Selection and fold
 * grouped step rows into StepSums groups and domains.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.shared.metrics.FactValue;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.MetricStore;
import com.torneren.tdp.shared.metrics.ObjectKind;
import com.torneren.tdp.shared.metrics.RunRow;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepRow;
import com.torneren.tdp.shared.metrics.StepSums;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

public final class MetricRecords implements MetricStore {

    private static final String STEP_GROUP = "s.domainCode, s.stepCode, s.partCode";

    private static final String OBJECT_GROUP = "s.objectKind, s.objectId, s.objectName";

    /**
     * Column aliases in these fragments must match the names that counts() and the Tuple reads
     * use.
     */
    private static final String STEP_KEYS =
            "s.domainCode as metricDomain, s.stepCode as metricStep, s.partCode as metricPart\n";

    private static final String OBJECT_KEYS =
            "s.objectKind as objectKind, s.objectId as objectId, s.objectName as objectName\n";

    private static final String AGGREGATES = "sum(s.calls) as calls, sum(s.totalMs) as totalMs, max(s.maxMs) as maxMs,\n"
            + "sum(s.rowCount) as rowCount, sum(s.itemCount) as itemCount, sum(s.failures) as failures,\n"
            + "min(s.firstStartedAt) as firstStartedAt, max(s.lastFinishedAt) as lastFinishedAt\n";

    private final EntityManager em;
    private final TransactionTemplate write;
    private final TransactionTemplate read;
    private final Repositories.MetricRuns runs;
    private final Repositories.MetricSteps steps;
    /**
     * Number of step rows saved per flush and clear in insertSteps. It must be positive, because
     * the loop advances by this amount.
     */
    private final int batchSize;

    MetricRecords(EntityManager em, PlatformTransactionManager transactions,
            Repositories.MetricRuns runs, Repositories.MetricSteps steps, int batchSize) {
        this.em = em;
        this.runs = runs;
        this.steps = steps;
        this.batchSize = batchSize;
        // REQUIRES_NEW suspends any caller transaction, so metric writes commit even if that
        // transaction rolls back.
        this.write = new TransactionTemplate(transactions);
        this.write.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.read = new TransactionTemplate(transactions);
        this.read.setReadOnly(true);
    }

    @Override
    public void insertRun(RunRow run) {
        write.executeWithoutResult(status -> em.persist(new MetricRunEntity(run)));
    }

    @Override
    public void seen(Collection<UUID> runIds, Instant at) {
        // An empty id list returns early, so no query with an empty IN list is sent.
        if (runIds.isEmpty()) {
            return;
        }
        // The lastSeenAt < :at condition means a heartbeat never moves the timestamp backwards,
        // and only running runs are touched.
        write.executeWithoutResult(status -> em.createQuery("""
                        update MetricRunEntity r set r.lastSeenAt = :at
                        where r.id in :ids and r.status = :running and r.lastSeenAt < :at
                        """)
                .setParameter("at", at)
                .setParameter("ids", runIds)
                .setParameter("running", MetricStatus.RUNNING)
                .executeUpdate());
    }

    @Override
    public void insertSteps(List<StepRow> rows) {
        if (rows.isEmpty()) {
            return;
        }
        write.executeWithoutResult(status -> {
            // For example, 2500 rows with batchSize 1000 are saved as slices 0-999, 1000-1999 and
            // 2000-2499.
            for (int first = 0; first < rows.size(); first += batchSize) {
                var batch = rows
                        .subList(first, Math.min(first + batchSize, rows.size()))
                        .stream()
                        .map(MetricStepEntity::new)
                        .toList();
                steps.saveAll(batch);
                // Flushing and clearing after each slice keeps the persistence context from
                // growing with every saved row; clear also detaches all managed entities.
                em.flush();
                em.clear();
            }
        });
    }

    @Override
    public void putFacts(UUID runId, Map<MetricFact, FactValue> facts) {
        // An unknown run id is ignored without error; the changed fact map is written when the new
        // transaction commits.
        write.executeWithoutResult(
                status -> runs.findById(runId).ifPresent(run -> run.putFacts(facts)));
    }

    @Override
    public void finishRun(
            UUID runId, MetricStatus status, String errorCode, Instant at, long durationMs) {
        // Only a RUNNING run is closed, so a second finish call changes nothing; lastSeenAt is
        // also set to the finish time.
        write.executeWithoutResult(transaction -> em.createQuery("""
                        update MetricRunEntity r set r.status = :status, r.errorCode = :error,
                            r.finishedAt = :at, r.lastSeenAt = :at, r.durationMs = :duration
                        where r.id = :id and r.status = :running
                        """)
                .setParameter("status", status)
                .setParameter("error", errorCode)
                .setParameter("at", at)
                .setParameter("duration", durationMs)
                .setParameter("id", runId)
                .setParameter("running", MetricStatus.RUNNING)
                .executeUpdate());
    }

    @Override
    public int deleteStartedBefore(Instant limit, int batch) {
        // Removes at most batch runs per call, oldest first with id breaking ties, and returns how
        // many were deleted; 0 means nothing older than limit is left.
        Integer deleted = write.execute(status -> {
            var ids = em.createQuery(
                            """
                                    select r.id from MetricRunEntity r
                                    where r.startedAt < :limit order by r.startedAt, r.id
                                    """,
                            UUID.class)
                    .setParameter("limit", limit)
                    .setMaxResults(batch)
                    .getResultList();
            if (ids.isEmpty()) {
                return 0;
            }
            return em.createQuery("delete from MetricRunEntity r where r.id in :ids")
                    .setParameter("ids", ids)
                    .executeUpdate();
        });
        return deleted;
    }

    public Optional<Run> run(UUID id) {
        return read.execute(status -> runs.findById(id).map(MetricRecords::snapshot));
    }

    /**
     * Calls the repository directly, outside the read template.
     */
    public boolean exists(UUID id) {
        return runs.existsById(id);
    }

    public RunPage runs(Filter filter, int offset, int limit) {
        // "1 = 1" lets every filter that add() applies start with " and ".
        var where = new Selection(" from MetricRunEntity r where 1 = 1");
        where.add("r.kind = :kind", "kind", filter.kind());
        where.add("r.sourceId = :source", "source", filter.sourceId());
        where.add("r.subjectId = :subject", "subject", filter.subjectId());
        where.add("r.rootId = :root", "root", filter.rootId());
        where.add("r.startedAt >= :from", "from", filter.from());
        where.add("r.startedAt < :to", "to", filter.to());
        // The count and the page share one filter and one read-only transaction; newest runs come
        // first, with id as a tie-break so offsets stay stable.
        return read.execute(status -> {
            long total = query("select count(r)", where, "", Long.class).getSingleResult();
            var items = query("select r", where, " order by r.startedAt desc, r.id desc",
                            MetricRunEntity.class)
                    .setFirstResult(offset)
                    .setMaxResults(limit)
                    .getResultList()
                    .stream()
                    .map(MetricRecords::snapshot)
                    .toList();
            return new RunPage(total, items);
        });
    }

    /**
     * Per run, only totalMs is summed per domain and step; the other counts are filled with 0 or
     * null. Runs that have no step rows are missing from the result, and an empty id list returns
     * an empty map without a query.
     */
    public Map<UUID, List<StepSums.Domain>> domainTotals(Collection<UUID> ids) {
        if (ids.isEmpty()) {
            return Map.of();
        }
        return read.execute(status -> {
            var groups = em.createQuery(
                            """
                                    select s.runId as runId, s.domainCode as metricDomain, s.stepCode as metricStep,
                                        sum(s.totalMs) as totalMs
                                    from MetricStepEntity s where s.runId in :ids
                                    group by s.runId, s.domainCode, s.stepCode
                                    """,
                            Tuple.class)
                    .setParameter("ids", ids)
                    .getResultList();
            var byRun = new HashMap<UUID, List<StepSums.Group>>();
            groups.forEach(group -> byRun
                    .computeIfAbsent(group.get("runId", UUID.class), ignored -> new ArrayList<>())
                    .add(new StepSums.Group(
                            group.get("metricDomain", String.class),
                            group.get("metricStep", String.class),
                            null,
                            new StepSums.Counts(
                                    0L, group.get("totalMs", Long.class), 0L, null, null, 0L, null, null))));
            var result = new HashMap<UUID, List<StepSums.Domain>>();
            byRun.forEach((id, items) -> result.put(id, StepSums.summarize(items)));
            return result;
        });
    }

    /**
     * Sums every step row of one run per domain, step and part, across all objects, and hands the
     * groups to StepSums.summarize.
     */
    public List<StepSums.Domain> sums(UUID runId) {
        return read.execute(status -> StepSums.summarize(em.createQuery(
                        "select " + STEP_KEYS + ", " + AGGREGATES + " from MetricStepEntity s"
                                + " where s.runId = :runId"
                                + " group by " + STEP_GROUP,
                        Tuple.class)
                .setParameter("runId", runId)
                .getResultList()
                .stream()
                .map(row -> new StepSums.Group(
                        row.get("metricDomain", String.class),
                        row.get("metricStep", String.class),
                        row.get("metricPart", String.class),
                        counts(row)))
                .toList()));
    }

    public ObjectPage objects(
            UUID runId, String domain, String step, String part, int offset, int limit) {
        var where = new Selection(" from MetricStepEntity s where s.runId = :runId",
                "runId", runId);
        where.add("s.domainCode = :domain", "domain", domain);
        where.add("s.stepCode = :step", "step", step);
        where.add("s.partCode = :part", "part", part);
        // When any step filter is given, rows with no object are dropped and the most expensive
        // objects sort first; with no filter, results sort by step keys and then by cost.
        boolean filtered = domain != null || step != null || part != null;
        if (filtered) {
            where.clause.append(" and s.objectKind is not null");
        }
        String keys = "s.domainCode as metricDomain, s.stepCode as metricStep, s.partCode as metricPart\n"
                + ", s.objectKind as objectKind, s.objectId as objectId, s.objectName as objectName\n";
        String group = " group by " + STEP_GROUP + ", " + OBJECT_GROUP;
        String order = filtered
                ? " order by totalMs desc, " + STEP_GROUP
                : " order by " + STEP_GROUP + ", totalMs desc";
        order += ", " + OBJECT_GROUP;
        // order is reassigned above, so this copy exists only to give the lambda an effectively
        // final value.
        String sort = order;
        return read.execute(status -> {
            // The count wraps the grouped query, so total is the number of groups that can be
            // paged, not the number of step rows.
            long total = query("select count(*) from (select " + keys, where, group + ") grouped", Long.class)
                    .getSingleResult();
            var items = query(
                            "select " + keys + ", " + AGGREGATES, where, group + sort, Tuple.class)
                    .setFirstResult(offset)
                    .setMaxResults(limit)
                    .getResultList()
                    .stream()
                    .map(row -> new ObjectSum(
                            new StepKey(
                                    row.get("metricDomain", String.class),
                                    row.get("metricStep", String.class),
                                    row.get("metricPart", String.class),
                                    row.get("objectKind", ObjectKind.class),
                                    row.get("objectId", UUID.class),
                                    row.get("objectName", String.class)),
                            counts(row)))
                    .toList();
            return new ObjectPage(total, items);
        });
    }

    /**
     * Appends the Selection's clause and the suffix to the select text, then binds every parameter
     * the Selection collected.
     */
    private <T> TypedQuery<T> query(
            String select, Selection selection, String suffix, Class<T> type) {
        TypedQuery<T> query = em.createQuery(select + selection.clause + suffix, type);
        selection.parameters.forEach(query::setParameter);
        return query;
    }

    /**
     * Detaches a run as its RunRow plus a copied fact map.
     */
    private static Run snapshot(MetricRunEntity run) {
        return new Run(run.row(), run.facts());
    }

    private static StepSums.Counts counts(Tuple row) {
        return new StepSums.Counts(
                row.get("calls", Long.class),
                row.get("totalMs", Long.class),
                row.get("maxMs", Long.class),
                row.get("rowCount", Long.class),
                row.get("itemCount", Long.class),
                row.get("failures", Long.class),
                row.get("firstStartedAt", Instant.class),
                row.get("lastFinishedAt", Instant.class));
    }

    public record Filter(String kind, UUID sourceId, UUID subjectId, UUID rootId, Instant from, Instant to) {}

    public record Run(RunRow row, Map<MetricFact, FactValue> facts) {}

    public record RunPage(long total, List<Run> items) {}

    public record ObjectSum(StepKey key, StepSums.Counts counts) {}

    public record ObjectPage(long total, List<ObjectSum> items) {}

    /**
     * Collects a JPQL where clause and its named parameters. A null value skips its filter, so
     * null means no limit on that field; each parameter name should be used once.
     */
    private static final class Selection {

        final StringBuilder clause;
        final Map<String, Object> parameters = new HashMap<>();

        Selection(String clause) {
            this.clause = new StringBuilder(clause);
        }

        Selection(String clause, String name, Object value) {
            this(clause);
            parameters.put(name, value);
        }

        void add(String filter, String name, Object value) {
            if (value != null) {
                clause.append(" and ").append(filter);
                parameters.put(name, value);
            }
        }
    }
}
