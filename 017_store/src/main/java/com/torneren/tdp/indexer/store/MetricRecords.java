package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.MetricRunEntity;
import com.torneren.tdp.indexer.store.jpa.MetricRunRepository;
import com.torneren.tdp.indexer.store.jpa.MetricStepEntity;
import com.torneren.tdp.indexer.store.jpa.MetricStepRepository;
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

/**
 * The metric runs and their steps, saved and read through JPA.
 *
 * <p>Writes run in a transaction of their own; reads run read-only.
 */
public final class MetricRecords implements MetricStore {
  private final EntityManager em;
  private final TransactionTemplate write;
  private final TransactionTemplate read;
  private final MetricRunRepository runs;
  private final MetricStepRepository steps;

  /** Every write opens a new transaction, so it commits independently of the caller's. */
  MetricRecords(
    EntityManager em,
    PlatformTransactionManager transactions,
    MetricRunRepository runs,
    MetricStepRepository steps) {
    this.em = em;
    this.runs = runs;
    this.steps = steps;
    this.write = new TransactionTemplate(transactions);
    // While a write runs, the caller's transaction is suspended, so a write issued from inside one
    // holds a second connection until it ends.
    this.write.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    this.read = new TransactionTemplate(transactions);
    this.read.setReadOnly(true);
  }

  @Override
  public void insertRun(RunRow run) {
    write.executeWithoutResult(s -> em.persist(new MetricRunEntity(run)));
  }

  /** Only ever advances the clock: a beat that sets the earlier instant again does nothing. */
  @Override
  public void seen(Collection<UUID> runIds, Instant at) {
    // Nothing to touch, and an empty IN list is not valid SQL on every engine, so no query is
    // sent.
    if (runIds.isEmpty()) {
      return;
    }
    // Only running runs move, so a finished run keeps the lastSeenAt that finishRun set. A run
    // whose lastSeenAt is null never matches, because a comparison with null is not true.
    write.executeWithoutResult(
      s ->
        em.createQuery(
            """
            update MetricRunEntity r set r.lastSeenAt = :at
            where r.id in :ids and r.status = :running and r.lastSeenAt < :at
            """)
          .setParameter("at", at)
          .setParameter("ids", runIds)
          .setParameter("running", MetricStatus.RUNNING)
          .executeUpdate());
  }

  /**
   * Flushed and cleared per chunk: a run of any size otherwise builds it all in the persistence
   * context before anything reaches the database.
   */
  @Override
  public void insertSteps(List<StepRow> rows) {
    if (rows.isEmpty()) {
      return;
    }
    write.executeWithoutResult(
      s -> {
        // Chunk size. For example, 1,234 rows go out as chunks of 500, 500 and 234, all in the one
        // transaction.
        final int batch = 500;
        for (int from = 0; from < rows.size(); from += batch) {
          final List<MetricStepEntity> chunk =
            rows.subList(from, Math.min(from + batch, rows.size())).stream()
              .map(MetricStepEntity::new)
              .toList();
          steps.saveAll(chunk);
          // The flush must come before the clear: clearing drops pending inserts that have not
          // reached the database yet.
          em.flush();
          // Detaches every entity saved so far, so the persistence context holds at most one
          // chunk.
          em.clear();
        }
      });
  }

  @Override
  public void putFacts(UUID runId, Map<MetricFact, FactValue> facts) {
    // A run that is not there, for example one already deleted for age, is skipped without an
    // error.
    write.executeWithoutResult(s -> runs.findById(runId).ifPresent(run -> run.putFacts(facts)));
  }

  /** First writer wins: a run already closed stays as it was written. */
  @Override
  public void finishRun(UUID runId, MetricStatus status, String error, Instant at, long totalMs) {
    // Nothing is returned, so the caller cannot tell whether this call closed the run. totalMs is
    // stored as given, not worked out from the start and finish.
    write.executeWithoutResult(
      s ->
        em.createQuery(
            """
            update MetricRunEntity r set r.status = :status, r.errorCode = :error,
                r.finishedAt = :at, r.lastSeenAt = :at, r.durationMs = :duration
            where r.id = :id and r.status = :running
            """)
          .setParameter("status", status)
          .setParameter("error", error)
          .setParameter("at", at)
          .setParameter("duration", totalMs)
          .setParameter("id", runId)
          .setParameter("running", MetricStatus.RUNNING)
          .executeUpdate());
  }

  /** Deletes at most {@code batch} of the oldest runs started before the cutoff. */
  @Override
  public int deleteStartedBefore(Instant cutoff, int batch) {
    return write.execute(
      s -> {
        // A JPQL bulk delete takes no row limit, so the ids are picked first and capped at batch.
        // Ordering by id after startedAt splits runs that share an instant the same way on every
        // call.
        final List<UUID> oldest =
          em.createQuery(
              """
              select r.id from MetricRunEntity r
              where r.startedAt < :cutoff order by r.startedAt, r.id
              """,
              UUID.class)
            .setParameter("cutoff", cutoff)
            .setMaxResults(batch)
            .getResultList();
        // Nothing older than the cutoff; this also keeps an empty IN list out of the delete.
        if (oldest.isEmpty()) {
          return 0;
        }
        // A JPQL bulk delete applies no JPA cascade, so any step rows of these runs go only if the
        // schema removes them.
        return em.createQuery("delete from MetricRunEntity r where r.id in :ids")
          .setParameter("ids", oldest)
          .executeUpdate();
      });
  }

  public Optional<Run> run(UUID runId) {
    return read.execute(s -> runs.findById(runId).map(MetricRecords::snapshot));
  }

  public boolean exists(UUID runId) {
    return runs.existsById(runId);
  }

  /** Newest run first, filtered in the database. */
  public RunPage runs(Filter filter, int from, int size) {
    // "1 = 1" lets every condition that add() appends begin with " and ", whether or not it is the
    // first.
    final Selection find = new Selection(" from MetricRunEntity r where 1 = 1");
    find.add("r.kind = :kind", "kind", filter.kind());
    find.add("r.sourceId = :source", "source", filter.sourceId());
    find.add("r.subjectId = :subject", "subject", filter.subjectId());
    find.add("r.rootId = :root", "root", filter.rootId());
    // Half-open range: from is included and to is not, so adjacent windows such as 10:00–11:00 and
    // 11:00–12:00 never both count a run.
    find.add("r.startedAt >= :from", "from", filter.from());
    find.add("r.startedAt < :to", "to", filter.to());
    return read.execute(
      s -> {
        // Count and page come from the same Selection inside one transaction, so the total matches
        // the filter. The count takes no ordering.
        final long total = query("select count(r)", find, "", Long.class).getSingleResult();
        final List<Run> page =
          query("select r", find, " order by r.startedAt desc, r.id desc", MetricRunEntity.class)
            .setFirstResult(from)
            .setMaxResults(size)
            .getResultList()
            .stream()
            .map(MetricRecords::snapshot)
            .toList();
        return new RunPage(total, page);
      });
  }

  /** The time of all the given runs in one query, summed per domain and step. */
  public Map<UUID, List<StepSums.Domain>> domainTotals(Collection<UUID> runIds) {
    // Runs with no steps are absent from the result rather than mapped to an empty list.
    if (runIds.isEmpty()) {
      return Map.of();
    }
    return read.execute(
      s -> {
        final List<Tuple> groups =
          em.createQuery(
              """
              select s.runId as runId, s.domainCode as metricDomain, s.stepCode as metricStep,
                  sum(s.totalMs) as totalMs
              from MetricStepEntity s where s.runId in :ids
              group by s.runId, s.domainCode, s.stepCode
              """,
              Tuple.class)
            .setParameter("ids", runIds)
            .getResultList();
        // Only the time is known here. The other counters are zero or null, and the part is null
        // because parts are folded together, so these summaries carry time only.
        final Map<UUID, List<StepSums.Group>> grouped = new HashMap<>();
        for (Tuple g : groups) {
          grouped
            .computeIfAbsent(g.get("runId", UUID.class), k -> new ArrayList<>())
            .add(
              new StepSums.Group(
                g.get("metricDomain", String.class),
                g.get("metricStep", String.class),
                null,
                new StepSums.Counts(
                  0, g.get("totalMs", Long.class), 0, null, null, 0, null, null)));
        }
        final Map<UUID, List<StepSums.Domain>> byRun = new HashMap<>();
        grouped.forEach((id, groups2) -> byRun.put(id, StepSums.summarize(groups2)));
        return byRun;
      });
  }

  /** One row per (domain, step, part), summed over the run. */
  public List<StepSums.Domain> sums(UUID runId) {
    return read.execute(
      s ->
        StepSums.summarize(
          em.createQuery(
              "select " + STEP_KEYS + ", " + AGGREGATES + " from MetricStepEntity s where s.runId = :runId"
                + " group by " + STEP_GROUP,
              Tuple.class)
            .setParameter("runId", runId)
            .getResultList()
            .stream()
            .map(
              g ->
                new StepSums.Group(
                  g.get("metricDomain", String.class),
                  g.get("metricStep", String.class),
                  g.get("metricPart", String.class),
                  counts(g)))
            .toList()));
  }

  /**
   * One row per object, filtered to one step part when one is named. Once the caller has narrowed
   * the selection, rows with no object kind are left out and the costliest rows come first.
   */
  public ObjectPage objects(UUID runId, String domain, String step, String part, int from, int size) {
    final Selection find = new Selection(" from MetricStepEntity s where s.runId = :runId", "runId", runId);
    find.add("s.domainCode = :domain", "domain", domain);
    find.add("s.stepCode = :step", "step", step);
    find.add("s.partCode = :part", "part", part);
    // A named domain, step or part means the caller is looking for costs. The null-kind filter
    // takes no parameter, so it is appended to the clause directly.
    final boolean costedOnly = domain != null || step != null || part != null;
    if (costedOnly) {
      find.clause.append(" and s.objectKind is not null");
    }
    final String unique = " group by " + STEP_GROUP + ", " + OBJECT_GROUP;
    // With a filter, the costliest object comes first across steps. Without one, rows stay in step
    // order with the costliest first within each step.
    final String rank =
      costedOnly
        ? " order by totalMs desc, " + STEP_GROUP
        : " order by " + STEP_GROUP + ", totalMs desc";
    // The object keys come last and complete the group key, so the order is total and offset
    // paging stays stable.
    final String order = rank + ", " + OBJECT_GROUP;
    return read.execute(
      s -> {
        // Counts groups, not step rows: three rows for the same object in the same part count as
        // one.
        final long total =
          query("select count(*) from (select " + STEP_KEYS + ", " + OBJECT_KEYS, find, unique + ") grouped",
              Long.class)
            .getSingleResult();
        final List<ObjectSum> objects =
          query("select " + STEP_KEYS + ", " + OBJECT_KEYS + ", " + AGGREGATES, find, unique + order, Tuple.class)
            .setFirstResult(from)
            .setMaxResults(size)
            .getResultList()
            .stream()
            .map(
              g ->
                new ObjectSum(
                  new StepKey(
                    g.get("metricDomain", String.class),
                    g.get("metricStep", String.class),
                    g.get("metricPart", String.class),
                    g.get("objectKind", ObjectKind.class),
                    g.get("objectId", UUID.class),
                    g.get("objectName", String.class)),
                  counts(g)))
            .toList();
        return new ObjectPage(total, objects);
      });
  }

  /** One class carries the shared text, so the columns named for results must match exactly. */
  private static final String STEP_KEYS =
    "s.domainCode as metricDomain, s.stepCode as metricStep, s.partCode as metricPart\n";

  private static final String OBJECT_KEYS =
    "s.objectKind as objectKind, s.objectId as objectId, s.objectName as objectName\n";

  /**
   * counts() reads these aliases by name, and the two orderings use totalMs, so a rename must be
   * made in all of those places.
   */
  private static final String AGGREGATES =
    "sum(s.calls) as calls, sum(s.totalMs) as totalMs, max(s.maxMs) as maxMs,\n"
      + "sum(s.rowCount) as rowCount, sum(s.itemCount) as itemCount, sum(s.failures) as failures,\n"
      + "min(s.firstStartedAt) as firstStartedAt, max(s.lastFinishedAt) as lastFinishedAt\n";

  /**
   * The group-by lists must name the same columns as STEP_KEYS and OBJECT_KEYS, or the select
   * would hold columns that are not grouped.
   */
  private static final String STEP_GROUP = "s.domainCode, s.stepCode, s.partCode";

  private static final String OBJECT_GROUP = "s.objectKind, s.objectId, s.objectName";

  /**
   * A query built from a filter. Every condition is added only when its value is present, so the
   * WHERE clause changes with what the caller filtered instead of spelling the combinations out.
   */
  private <T> TypedQuery<T> query(String select, Selection find, String tail, Class<T> type) {
    final TypedQuery<T> query = em.createQuery(select + find.clause + tail, type);
    find.parameters.forEach(query::setParameter);
    return query;
  }

  /**
   * add() changes the clause and the parameters together. A null value adds neither, so every
   * bound name appears in the text.
   */
  private static final class Selection {
    final StringBuilder clause;
    final Map<String, Object> parameters = new HashMap<>();

    Selection(String head) {
      clause = new StringBuilder(head);
    }

    Selection(String head, String name, Object value) {
      this(head);
      parameters.put(name, value);
    }

    void add(String condition, String name, Object value) {
      if (value != null) {
        clause.append(" and ").append(condition);
        parameters.put(name, value);
      }
    }
  }

  private static Run snapshot(MetricRunEntity run) {
    return new Run(run.row(), run.facts());
  }

  private static StepSums.Counts counts(Tuple g) {
    return new StepSums.Counts(
      g.get("calls", Long.class),
      g.get("totalMs", Long.class),
      g.get("maxMs", Long.class),
      g.get("rowCount", Long.class),
      g.get("itemCount", Long.class),
      g.get("failures", Long.class),
      g.get("firstStartedAt", Instant.class),
      g.get("lastFinishedAt", Instant.class));
  }

  /** What the caller filters the trace by; null leaves a column out. */
  public record Filter(String kind, UUID sourceId, UUID subjectId, UUID rootId, Instant from, Instant to) {}

  /** A run and the facts measured of it. */
  public record Run(RunRow row, Map<MetricFact, FactValue> facts) {}

  /** One page of runs and the number all of them make. */
  public record RunPage(long total, List<Run> items) {}

  /** One object or group of objects within a step, and what the step spent on it. */
  public record ObjectSum(StepKey key, StepSums.Counts counts) {}

  /** One page of those groups and the number all of them make. */
  public record ObjectPage(long total, List<ObjectSum> items) {}
}
