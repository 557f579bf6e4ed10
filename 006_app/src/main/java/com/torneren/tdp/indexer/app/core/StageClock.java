/*
 * Acts as the stage callback while one schema's structure is read. Each accept closes the open
 * metric step with the object count, opens a STRUCTURE step named after the new stage under this
 * schema, and forwards the stage to the wrapped progress callback. finish closes the last step,
 * marking it failed if asked, and statement keeps the slowest statement seen for slowestStatement.
 * Methods that touch the open step or the slowest statement are synchronized, so calls from
 * several threads are serialized.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.spi.scan.StatementTiming;
import com.torneren.tdp.indexer.spi.scan.StructureStage;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepTimer;

import java.util.concurrent.TimeUnit;
import java.util.function.ObjIntConsumer;

/**
 * Times one schema's structure stages: each stage the scanner enters closes the previous stage's metric step and
 * opens its own, the progress callback hears of it, and the statements are kept to name the slowest.
 */
final class StageClock implements ObjIntConsumer<StructureStage> {

  private final MetricRun metric;
  private final String schema;
  private final ObjIntConsumer<StructureStage> progress;
  private final long started = System.nanoTime();
  private StepTimer current;
  private String slowest;
  /**
   * Starting at -1 lets the first statement win even if it took zero nanoseconds.
   */
  private long slowestNanos = -1;

  StageClock(MetricRun metric, String schema, ObjIntConsumer<StructureStage> progress) {
    this.metric = metric;
    this.schema = schema;
    this.progress = progress;
  }

  @Override
  public synchronized void accept(StructureStage stage, int objects) {
    // The count passed with a new stage is recorded on the step being closed, not on the one being
    // opened.
    close(objects, false);
    current = metric.step(ScanTimings.schema(StepKey.of("STRUCTURE", stage.name()), schema));
    progress.accept(stage, objects);
  }

  /** Keeps the slowest catalog statement of this schema. */
  synchronized void statement(StatementTiming timing) {
    if (timing.nanos() > slowestNanos) {
      slowestNanos = timing.nanos();
      slowest = timing.step();
    }
  }

  /** Closes the open stage; a later stage opens a new one. */
  synchronized void finish(int objects, boolean failed) {
    close(objects, failed);
  }

  /** Milliseconds since the schema's reading started. */
  long readMs() {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
  }

  /** The slowest statement as {@code step:ms}, or {@code none}. */
  synchronized String slowestStatement() {
    // Example: step X that took 1,500,000,000 ns reads X:1500.
    return slowest == null ? "none" : slowest + ":" + TimeUnit.NANOSECONDS.toMillis(slowestNanos);
  }

  private void close(int objects, boolean failed) {
    if (current != null) {
      current.items(objects);
      if (failed) {
        current.failed();
      }
      current.close();
      current = null;
    }
  }
}
