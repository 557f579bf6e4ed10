/*
 * Runs schema checks in the background, comparing each in-scope source schema against the stored
 * catalog and writing results to SchemaCheckStore. start validates the engine, takes one of four
 * semaphore slots, records the check and hands it to a cached pool, where run calls compare.
 * compare opens one connection, lists the schemas, adds catalog schemas that vanished from the
 * listing, and feeds each schema to Pass, which reconciles it and writes counts, changes and gaps
 * immediately. A fixed-delay heartbeat renews the lease of every entry in the shared active map
 * and stops checks the store no longer reports as running. Each acquired slot is released either
 * in start, when no task is handed off, or in run's finally.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.engine.CatalogSnapshot;
import com.torneren.tdp.indexer.engine.IdGenerator;
import com.torneren.tdp.indexer.engine.ObservedSchema;
import com.torneren.tdp.indexer.engine.PlannedChange;
import com.torneren.tdp.indexer.engine.ReconcileOptions;
import com.torneren.tdp.indexer.engine.ReconcilePlan;
import com.torneren.tdp.indexer.engine.Reconciler;
import com.torneren.tdp.indexer.engine.ReferenceLookup;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.EnumerationStatus;
import com.torneren.tdp.indexer.spi.scan.NameRules;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.store.CatalogStore;
import com.torneren.tdp.indexer.store.RunStore;
import com.torneren.tdp.indexer.store.SchemaCheckRecord;
import com.torneren.tdp.indexer.store.SchemaCheckStore;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.SourceStore;
import com.torneren.tdp.indexer.store.StoreException;
import com.torneren.tdp.indexer.store.StructureQueries;

import jakarta.annotation.PreDestroy;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/** Compares the stored catalog with the current source schema metadata. */
@Service
public class SchemaChecks {

  private static final Logger LOG = LoggerFactory.getLogger(SchemaChecks.class);
  private static final int MAX_RUNNING = 4;
  private static final int STOP_WAIT_SECONDS = 20;

  private final SourceStore sources;
  private final RunStore runs;
  private final CatalogStore catalog;
  private final StructureQueries structure;
  private final SchemaCheckStore checks;
  private final Scanners scanners;
  private final SourceConnections connections;
  private final ScanSettings settings;
  /**
   * Names this instance as lease holder in every store call, and is random per instance.
   */
  private final String workerId;
  private final Reconciler reconciler = new Reconciler(IdGenerator.uuidV7());
  /**
   * Entries are added in start before the task is submitted and removed in run's finally.
   * Heartbeat, cancel and stop read them from other threads.
   */
  private final Map<UUID, Running> active = new ConcurrentHashMap<>();
  private final Semaphore slots = new Semaphore(MAX_RUNNING);
  private final ExecutorService pool;
  private final ScheduledExecutorService heartbeats;

  public SchemaChecks(
      SourceStore sources,
      RunStore runs,
      CatalogStore catalog,
      StructureQueries structure,
      SchemaCheckStore checks,
      Scanners scanners,
      SourceConnections connections,
      ScanSettings settings) {
    this.sources = sources;
    this.runs = runs;
    this.catalog = catalog;
    this.structure = structure;
    this.checks = checks;
    this.scanners = scanners;
    this.connections = connections;
    this.settings = settings;
    this.workerId = "check:" + java.util.UUID.randomUUID();
    // Daemon threads do not keep the JVM alive if stop() never runs.
    pool = Executors.newCachedThreadPool(task -> daemon(task, "tdp-schema-check"));
    heartbeats =
        Executors.newSingleThreadScheduledExecutor(task -> daemon(task, "tdp-schema-check-heartbeat"));
    long period = settings.heartbeat().toMillis();
    // The first beat comes one full period after construction, and a zero heartbeat setting makes
    // scheduleWithFixedDelay throw, failing construction.
    heartbeats.scheduleWithFixedDelay(this::beat, period, period, TimeUnit.MILLISECONDS);
  }

  private static Thread daemon(Runnable task, String name) {
    var thread = new Thread(task, name);
    thread.setDaemon(true);
    return thread;
  }

  private Instant leaseUntil() {
    // Recomputed on every call, so each store write pushes the lease forward from the current
    // time.
    return Instant.now().plus(settings.taskLease());
  }

  public SchemaCheckRecord start(UUID sourceId, String actor) {
    SourceRecord source =
        sources.get(sourceId).orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
    // Called only for its exception, so an unknown engine fails before any slot or store row is
    // taken.
    scanners.forEngine(source.engine());
    boolean slot = slots.tryAcquire();
    if (!slot) {
      // An already running check for this source is returned instead of a rejection.
      Optional<SchemaCheckRecord> latest = checks.latest(sourceId);
      if (latest.isPresent() && latest.get().status().equals("RUNNING")) {
        return latest.get();
      }
      // Reached only when all four slots are busy and this source's latest check is not RUNNING.
      throw new java.util.concurrent.RejectedExecutionException("Too many schema checks");
    }
    try {
      SchemaCheckStore.Started started =
          checks.start(sourceId, lastChange(sourceId), workerId, leaseUntil(), actor);
      if (!started.created()) {
        // An existing check was returned, so no task runs and the finally releases the slot.
        return started.check();
      }
      SchemaCheckRecord check = started.check();
      var running = new Running();
      active.put(check.id(), running);
      pool.execute(() -> run(check, source, running));
      // Ownership of the permit passes to the task, whose finally in run releases it; the finally
      // here skips release.
      slot = false;
      return check;
    } finally {
      if (slot) {
        slots.release();
      }
    }
  }

  public SchemaCheckRecord cancel(UUID checkId, String actor) {
    // The store is updated first; only a check running in this instance also gets its statements
    // cancelled.
    SchemaCheckRecord check = checks.cancel(checkId, actor);
    Running running = active.get(checkId);
    if (running != null) {
      running.stop();
    }
    return check;
  }

  @PreDestroy
  public void stop() {
    // Beats stop first, then every local check is flagged and cancelled. The pool gets up to 20
    // seconds, after which stop returns without forcing the threads.
    heartbeats.shutdownNow();
    active.values().forEach(Running::stop);
    pool.shutdown();
    try {
      pool.awaitTermination(STOP_WAIT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void beat() {
    for (Map.Entry<UUID, Running> entry : active.entrySet()) {
      try {
        if (!checks.beat(entry.getKey(), workerId, leaseUntil()).running()) {
          // The check is no longer held by this worker; stop it.
          entry.getValue().stop();
        }
      } catch (RuntimeException | Error e) {
        // Caught per entry so one failing check does not skip the rest, and so no exception
        // escapes, which would end all later scheduled beats.
        LOG.warn("event=schema_check_heartbeat_failed type={}", e.getClass().getName());
      }
    }
  }

  private Long lastChange(UUID sourceId) {
    return structure.lastChange(sourceId);
  }

  private void run(SchemaCheckRecord check, SourceRecord source, Running running) {
    UUID checkId = check.id();
    long started = System.nanoTime();
    String status;
    String code = null;
    try {
      try {
        // Stopped, or any error after stop() was flagged (such as a cancelled statement), becomes
        // INTERRUPTED. Other errors become FAILED with a mapped code.
        status = compare(checkId, source, running);
      } catch (Stopped e) {
        status = "INTERRUPTED";
      } catch (Throwable e) {
        if (running.stopped) {
          status = "INTERRUPTED";
        } else {
          status = "FAILED";
          code = ScanService.code(e);
          LOG.error("event=schema_check_failed code={} type={}", code, e.getClass().getName());
        }
      }
    } finally {
      // Slot and entry are freed before the final record is written, even if that write fails.
      active.remove(checkId);
      slots.release();
    }
    try {
      // Only successful outcomes can report a change. For example, revision 41 at start and 42 now
      // gives true, while FAILED gives false whatever the revisions.
      boolean changed =
          ("DONE".equals(status) || "PARTIAL".equals(status))
              && !Objects.equals(check.catalogRevision(), lastChange(source.id()));
      SchemaCheckRecord result = checks.finish(checkId, status, code, changed);
      LOG.info(
          "event=schema_check_finished status={} schemas={} duration_ms={}",
          result.status(),
          result.schemasDone(),
          (System.nanoTime() - started) / 1_000_000);
    } catch (RuntimeException | Error e) {
      LOG.warn("event=schema_check_record_failed type={}", e.getClass().getName());
    }
  }

  private ScanScope scope(SourceRecord source) {
    if (source.publishedRunId() == null) {
      return source.defaultScope();
    }
    // Uses the published run's scope, falling back to the source default when there is no
    // published run or the run is not found.
    return runs.get(source.publishedRunId()).map(run -> run.scope()).orElse(source.defaultScope());
  }

  private String compare(UUID checkId, SourceRecord source, Running running) {
    Scanner scanner = scanners.forEngine(source.engine());
    ScanScope scope = scope(source);
    try (TrackedConnection connection = TrackedConnection.of(connections.open(source))) {
      // Publish before support/listing calls so stop() can cancel them too.
      running.connection = connection;
      // Covers a stop() that ran before the connection was published and had nothing to cancel.
      if (running.stopped) {
        throw new Stopped();
      }
      // An unsupported major version throws UNSUPPORTED_VERSION before any listing.
      Scanners.requireSupported(scanner, connection.connection());
      ScanSession session =
          new ScanSession(connection.connection(), settings.statementTimeout(), settings.fetchSize());
      var names = scanner.probe(session).nameRules();
      ReconcileOptions options = new ReconcileOptions(names, settings.holdRatio(), true);
      TreeMap<String, Schema> listed = new TreeMap<>();
      for (Schema schema : scanner.listSchemas(session, scope)) {
        // Keyed by the dialect's name key so it matches stored natural keys; the TreeMap fixes the
        // processing order.
        listed.put(names.key(ObjectKind.SCHEMA, schema.name()), schema);
      }
      ArrayList<String> missing = new ArrayList<>();
      for (var stored : catalog.schemas(source.id())) {
        // A stored schema counts as missing only if it has a lifecycle, is absent from the
        // listing, and its name is still in scope, so schemas dropped from scope are not reported
        // as removed.
        if (stored.lifecycle().isPresent()
            && !listed.containsKey(stored.naturalKey())
            && scope.includes(stored.name())) {
          missing.add(stored.name());
        }
      }
      // Progress denominator includes removals.
      checks.planned(checkId, listed.size() + missing.size());
      ReferenceLookup references = catalog.references(source.id());
      var pass = new Pass(checkId, source, scanner, session, scope, options, references, running);
      boolean complete = true;
      for (Schema schema : listed.values()) {
        // &= does not short-circuit, so a partial schema does not skip the rest; any single false
        // makes the result PARTIAL.
        complete &= pass.schema(schema.name(), schema);
      }
      for (String name : missing) {
        complete &= pass.schema(name, null);
      }
      // A stop after the last schema still yields INTERRUPTED rather than DONE.
      if (running.stopped) {
        throw new Stopped();
      }
      return complete ? "DONE" : "PARTIAL";
    } catch (SQLException e) {
      // SQL failures are reduced to one code with no source details in the message.
      throw new IndexerException("SOURCE_SQL", "Source metadata call failed");
    }
  }

  /** Compares one schema at a time and writes each result immediately. */
  private final class Pass {
    private final UUID checkId;
    private final SourceRecord source;
    private final Scanner scanner;
    private final ScanSession session;
    private final ScanScope scope;
    private final ReconcileOptions options;
    private final ReferenceLookup references;
    private final Running running;

    Pass(
        UUID checkId,
        SourceRecord source,
        Scanner scanner,
        ScanSession session,
        ScanScope scope,
        ReconcileOptions options,
        ReferenceLookup references,
        Running running) {
      this.checkId = checkId;
      this.source = source;
      this.scanner = scanner;
      this.session = session;
      this.scope = scope;
      this.options = options;
      this.references = references;
      this.running = running;
    }

    /**
     * Returns true only when the schema produced no gaps, and throws Stopped when the check was
     * stopped or its lease was lost.
     */
    boolean schema(String name, Schema listed) {
      if (running.stopped) {
        throw new Stopped();
      }
      NameRules names = options.nameRules();
      ArrayList<SchemaCheckRecord.Gap> gaps = new ArrayList<>();
      ObservedSchema observed;
      try {
        if (listed == null) {
          // A catalog schema absent from the complete listing is observed as removed.
          observed = ObservedSchema.missing(name, EnumerationStatus.COMPLETE);
        } else {
          ObservedSchema.Collector collector = ObservedSchema.collect(listed, scope);
          scanner.scanSchema(session, listed, scope, collector);
          observed = collector.build();
        }
      } catch (ScannerException e) {
        // A scanner error caused by cancellation ends the check instead of being recorded as a
        // gap.
        if (running.stopped) {
          throw new Stopped();
        }
        gaps.add(new SchemaCheckRecord.Gap(name, null, e.code()));
        // The failure is recorded with empty counts and changes, and the kind is null because the
        // whole schema is unread.
        write(checkId, Map.of(), List.<SchemaCheckRecord.Change>of(), gaps);
        LOG.warn("event=schema_check_schema_failed code={}", e.code());
        return false;
      }
      // Denied or failed enumerations become gaps named by object kind, but reconciliation still
      // proceeds.
      for (Enumeration enumeration : observed.enumerations()) {
        if (enumeration.status() == EnumerationStatus.DENIED
            || enumeration.status() == EnumerationStatus.FAILED) {
          gaps.add(new SchemaCheckRecord.Gap(name, enumeration.kind().name(), enumeration.status().name()));
        }
      }
      // Uses the same key function as the listing, so the stored snapshot lines up with the
      // observed schema.
      CatalogSnapshot current = catalog.loadSchema(source.id(), names.key(ObjectKind.SCHEMA, name));
      ReconcilePlan plan = reconciler.reconcileSchema(current, observed, references, options);
      List<PlannedChange> changes = PlannedChange.of(current, plan, name);
      HashMap<String, Integer> counts = new HashMap<>();
      for (PlannedChange change : changes) {
        counts.merge(change.type().name(), 1, Integer::sum);
      }
      counts.put("UNCHANGED", plan.summary().unchanged());
      // Kinds with unobserved changes become gaps unless already listed as one.
      TreeSet<String> unread = new TreeSet<>();
      for (PlannedChange change : changes) {
        if (change.type() == PlannedChange.Type.NOT_OBSERVED) {
          unread.add(change.kind().name());
        }
      }
      for (SchemaCheckRecord.Gap gap : gaps) {
        unread.remove(gap.kind());
      }
      for (String kind : unread) {
        gaps.add(new SchemaCheckRecord.Gap(name, kind, PlannedChange.Type.NOT_OBSERVED.name()));
      }
      write(
          checkId,
          counts,
          changes.stream()
              .map(
                  c ->
                      new SchemaCheckRecord.Change(
                          c.type().name(),
                          c.kind().name(),
                          c.objectId(),
                          c.schema(),
                          c.table(),
                          c.name(),
                          c.changedFields()))
              .toList(),
          gaps);
      return gaps.isEmpty();
    }
  }

  private void write(
      UUID checkId,
      Map<String, Integer> counts,
      List<SchemaCheckRecord.Change> changes,
      List<SchemaCheckRecord.Gap> gaps) {
    // Each write also renews the lease, and a false result means the store rejected this worker.
    if (!checks.schemaDone(checkId, workerId, leaseUntil(), counts, changes, gaps)) {
      // The check is no longer held by this worker: abandon it instead of writing later.
      throw new Stopped();
    }
  }

  /**
   * Shared between the worker, heartbeat, cancel and stop threads, hence the volatile fields.
   */
  private static final class Running {
    volatile TrackedConnection connection;
    volatile boolean stopped;

    void stop() {
      // The flag is set before the connection is read, while compare publishes the connection
      // before reading the flag, so at least one side sees the other.
      stopped = true;
      TrackedConnection current = connection;
      if (current != null) {
        current.cancelStatements();
      }
    }
  }

  private static final class Stopped extends RuntimeException {
    Stopped() {
      // No stack trace and no suppression, which keeps this control-flow exception cheap.
      super("Stopped", null, false, false);
    }
  }
}
