/*
 * Buffers one metric run in memory: facts and timed step measures arrive from many threads and are
 * summed per StepKey until a writer drains them into StepRow lists. A read-write lock guards the
 * lifecycle. The recording paths take the read lock and check accepting. close, closeIfIdle and
 * discard take the write lock, so once the end is set or the run is discarded no further measure
 * is added. Timers handed out by step stay registered until closed, which records their measure.
 * drain folds per-object keys into aggregate keys and keeps per-step totals that topSteps ranks.
 */
package com.torneren.tdp.shared.metrics.buffered;

import com.torneren.tdp.shared.metrics.FactValue;
import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.MetricCodes;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.OpenStep;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.RunRow;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepRow;
import com.torneren.tdp.shared.metrics.StepTimer;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/** One run: concurrent in-memory measures and a forward-only lifecycle. */
final class BufferedRun implements MetricRun {
  final RunRow row;
  final Duration window;

  private final Clock clock;
  private final Runnable wakeWriter;
  /**
   * Monotonic base for elapsedMillis, so a run's duration does not move when the wall clock is
   * adjusted.
   */
  private final long startedNanos = System.nanoTime();
  /**
   * The read lock lets many threads record at once. The write lock for end and discard waits for
   * in-flight records, so no measure lands after the run stops accepting.
   */
  private final ReentrantReadWriteLock lifecycle = new ReentrantReadWriteLock();
  private final Map<StepKey, StepSum> sums = new ConcurrentHashMap<>();
  private final Map<MetricFact, FactValue> facts = new ConcurrentHashMap<>();
  private final Map<Timer, OpenStep> timers = new ConcurrentHashMap<>();
  private volatile Instant lastActivity;
  private volatile End end;
  /**
   * Not volatile; it is only read and written while the lifecycle lock is held.
   */
  private boolean discarded;
  boolean stored;
  int insertFailures;
  Instant lastFlush;
  Map<MetricFact, FactValue> writtenFacts = Map.of();

  // Used by drain and topSteps; not guarded by the lifecycle lock.
  private final Map<StepKey,Integer> objectRows;
  private final Map<StepName,Long> stepNanos;

  BufferedRun(RunRow row, Duration window, Clock clock, Runnable wake) {
    this.row = row;
    this.window = window;
    this.clock = clock;
    this.wakeWriter = wake;
    this.objectRows = new HashMap<>();
    this.stepNanos = new HashMap<>();
    lastActivity = row.startedAt();
    lastFlush = row.startedAt();
  }

  @Override public UUID id() { return row.id(); }
  @Override public Optional<RunRef> root() { return Optional.of(row.root()); }

  /**
   * Only numeric facts take a long; a text fact passed here is silently ignored.
   */
  @Override public void fact(MetricFact fact, long value) {
    if (fact == null || !fact.numeric()) return;
    putFact(fact, new FactValue(value, null));
  }

  /**
   * The text is normalised through MetricCodes.factCode, and a null code drops the value.
   */
  @Override public void fact(MetricFact fact, String value) {
    if (fact == null || fact.numeric()) return;
    String code = MetricCodes.factCode(value);
    if (code != null) putFact(fact, new FactValue(null, code));
  }

  private void putFact(MetricFact fact, FactValue value) {
    var lock = lifecycle.readLock();
    lock.lock();
    try {
      // A later value for the same fact replaces the earlier one.
      if (accepting()) facts.put(fact, value);
    } finally {
      lock.unlock();
    }
  }

  @Override public StepTimer step(StepKey key) {
    var lock = lifecycle.readLock();
    lock.lock();
    try {
      // After the end, after a discard, or for a null key, callers get StepTimer.NONE, so they can
      // time steps without checking state.
      if (!accepting() || key == null) return StepTimer.NONE;
      Instant started = clock.instant();
      var timer = new Timer(key, started);
      // Registering the timer lets openSteps list it and keeps closeIfIdle from ending the run
      // while the step runs.
      timers.put(timer, new OpenStep(key, started));
      return timer;
    } finally {
      lock.unlock();
    }
  }

  @Override public void record(StepKey key, Measure measure) {
    if (key == null || measure == null) return;
    record(null, key, measure);
  }

  private void record(Timer timer, StepKey key, Measure measure) {
    var lock = lifecycle.readLock();
    lock.lock();
    try {
      // The timer is unregistered before the accepting check, so a timer closed after the end
      // still leaves the map.
      if (timer != null) timers.remove(timer);
      if (!accepting()) return;
      // compute is atomic per key on the concurrent map, so two threads adding to the same StepSum
      // do not race. Different keys proceed in parallel under the shared read lock.
      sums.compute(key, (k, value) -> {
        StepSum sum = value != null ? value : new StepSum();
        sum.add(measure);
        return sum;
      });
      lastActivity = clock.instant();
    } finally {
      lock.unlock();
    }
  }

  @Override public void close(MetricStatus status, String errorCode) {
    // RUNNING is not a final status, so such calls are ignored.
    if (status == null || status == MetricStatus.RUNNING) return;
    End next = new End(status, MetricCodes.errorCode(errorCode),
        clock.instant(), elapsedMillis());
    var lock = lifecycle.writeLock();
    lock.lock();
    try {
      // Only the first end wins. A later close, or a close after discard, returns here without
      // waking the writer.
      if (!accepting()) return;
      end = next;
      // Open timers are dropped; their later close calls reach record, which removes nothing and
      // rejects the measure.
      timers.clear();
    } finally {
      lock.unlock();
    }
    // The writer is woken outside the lock, and only by the call that set the end.
    wakeWriter.run();
  }

  /**
   * Pushes back the idle deadline. It returns false once the run has ended or been discarded.
   */
  boolean touch(Instant now) {
    var lock = lifecycle.readLock();
    lock.lock();
    try {
      if (!accepting()) return false;
      lastActivity = now;
      return true;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Ends the run as DONE when nothing is open and the idle time has reached the window. For
   * example, with a 30 s window and lastActivity 30 s before now, the comparison gives 0, which is
   * at least 0, so the run ends. A single open timer prevents this.
   */
  void closeIfIdle(Instant now, Duration flushWindow) {
    var lock = lifecycle.writeLock();
    lock.lock();
    try {
      if (accepting() && timers.isEmpty()
          && Duration.between(lastActivity, now).compareTo(flushWindow) >= 0) {
        end = new End(MetricStatus.DONE, null, now, elapsedMillis());
      }
    } finally {
      lock.unlock();
    }
  }

  /** Discards unpublished measures; later timer calls are no-ops. */
  void discard() {
    var lock = lifecycle.writeLock();
    lock.lock();
    try {
      // discarded keeps accepting false for good while end stays null.
      discarded = true;
      sums.clear();
      timers.clear();
      facts.clear();
    } finally {
      lock.unlock();
    }
  }

  End end() { return end; }

  /**
   * At most the 50 oldest open timers, ordered by start time.
   */
  List<OpenStep> openSteps() {
    return timers.values().stream()
        .sorted(Comparator.comparing(OpenStep::startedAt))
        .limit(50)
        .toList();
  }

  Map<MetricFact, FactValue> facts() { return Map.copyOf(facts); }

  /** Empties the map; arrivals during drain stay for the next drain. */
  List<StepRow> drain(Duration reportThreshold, int objectLimit) {
    Map<StepKey, StepSum> rows = new HashMap<>();
    sums.forEach((key, value) -> {
      // remove returns the sum present at removal. A record arriving afterwards creates a fresh
      // entry that stays in the map.
      StepSum sum = sums.remove(key);
      if (sum == null) return;
      StepKey report = keyFor(key, sum, reportThreshold, objectLimit);
      // Several object keys can fold into one aggregate key, so their sums are merged.
      rows.merge(report, sum, (current, added) -> { current.merge(added); return current; });
    });
    return rows.entrySet().stream().map(entry -> {
      StepKey key = entry.getKey();
      StepSum value = entry.getValue();
      // TOTAL rows are kept out of the per-step totals that topSteps ranks.
      if (!key.step().equals("TOTAL")) {
        stepNanos.merge(new StepName(key.domain(), key.step()), value.totalNanos(), Long::sum);
      }
      return value.row(id(), key);
    }).toList();
  }

  /**
   * Keys without an object kind pass through unchanged. An object key keeps its own row only while
   * its aggregate has been granted fewer than objectLimit rows over the whole run and its total
   * reaches reportThreshold. With a limit of 2 and a threshold of 100 ms, a third qualifying
   * object, or an object totalling 40 ms, is reported under the aggregate key. Slots count granted
   * rows, so the same object drained twice uses two.
   */
  private StepKey keyFor(StepKey key, StepSum sum, Duration reportThreshold, int objectLimit) {
    if (key.objectKind() == null) return key;
    StepKey aggregate = key.withoutObject();
    int rows = objectRows.getOrDefault(aggregate, 0);
    if (rows >= objectLimit || Duration.ofNanos(sum.totalNanos()).compareTo(reportThreshold) < 0) {
      return aggregate;
    }
    objectRows.put(aggregate, rows + 1);
    return key;
  }

  /** The five slowest steps over all drains of this run so far. */
  String topSteps() {
    // Sorts by descending total, breaking ties by domain then step, and formats entries as
    // domain/step=ms joined by ";". For example, 2_500_000 ns rounds to "=3".
    return stepNanos.entrySet().stream()
        .sorted(
            Map.Entry.<StepName, Long>comparingByValue().reversed()
                .thenComparing(entry -> entry.getKey().domain())
                .thenComparing(entry -> entry.getKey().step()))
        .limit(5)
        .map(entry -> entry.getKey().domain() + "/" + entry.getKey().step()
            + "=" + StepSum.millis(entry.getValue()))
        .collect(Collectors.joining(";"));
  }

  private boolean accepting() { return !discarded && end == null; }

  private long elapsedMillis() { return StepSum.millis(System.nanoTime() - startedNanos); }

  record End(MetricStatus status, String errorCode, Instant at, long durationMs) {}

  private record StepName(String domain, String step) {}

  /**
   * The setters and close are synchronized, so counts set on another thread are seen by close. The
   * closed flag makes a repeated close a no-op. rows and items stay null unless set.
   */
  private final class Timer implements StepTimer {
    private final StepKey key;
    private final Instant startedAt;
    private final long startedNanos = System.nanoTime();
    private Long rows;
    private Long items;
    private boolean failed;
    private boolean closed;

    Timer(StepKey key, Instant startedAt) {
      this.key = key;
      this.startedAt = startedAt;
    }

    @Override public synchronized StepTimer rows(long count) {
      rows = count;
      return this;
    }

    @Override public synchronized StepTimer items(long count) {
      items = count;
      return this;
    }

    @Override public synchronized StepTimer failed() {
      failed = true;
      return this;
    }

    @Override public synchronized void close() {
      if (closed) return;
      closed = true;
      // The duration comes from the timer's own nanoTime, while startedAt comes from the run's
      // clock.
      long nanos = System.nanoTime() - startedNanos;
      BufferedRun.this.record(this, key, new Measure(startedAt, nanos, rows, items, failed));
    }
  }
}
