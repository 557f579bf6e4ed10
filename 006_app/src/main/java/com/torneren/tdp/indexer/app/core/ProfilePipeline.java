/*
 * Holds two resizable fair semaphores shared by the worker: samples bounds in-flight samples and
 * analysis bounds their preparation. Each scan call adds its reader count, and closing the
 * returned Scan removes it again. Callers must therefore close it, or analysis capacity stays
 * raised. Without a fixed worker count, analysis capacity follows about three per ten active
 * readers, capped by the source worker limit and never below four.
 */
package com.torneren.tdp.indexer.app.core;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Worker-wide limits for in-flight samples and their preparation. */
final class ProfilePipeline {
  private static final int MIN_ANALYSIS_WORKERS = 4;

  final Limit samples;
  final Limit analysis;
  private final Integer fixedWorkers;
  private final int sourceWorkerLimit;
  private long requestedWorkers;

  ProfilePipeline(Integer fixedWorkers, int sourceWorkerLimit) {
    // This is the same 1 to 8 range that ProfileSettings enforces at binding.
    if (fixedWorkers != null && (fixedWorkers < 1 || fixedWorkers > 8)) {
      throw new IllegalArgumentException("Invalid profile worker count");
    }
    this.fixedWorkers = fixedWorkers;
    this.sourceWorkerLimit = sourceWorkerLimit;
    int workers = fixedWorkers == null ? MIN_ANALYSIS_WORKERS : fixedWorkers;
    // For example, 4 workers with a source limit of 6 give max(8, 6) = 8 sample permits.
    samples = new Limit(Math.max(2 * workers, sourceWorkerLimit));
    analysis = new Limit(workers);
  }

  Scan scan(int workers) {
    changeRequestedWorkers(workers);
    return new Scan(workers);
  }

  /**
   * For example, 25 requested with a limit of 20 gives 20 readers and (60 + 9) / 10 = 6. Ten
   * readers give 3, which is raised to 4.
   */
  private synchronized void changeRequestedWorkers(int delta) {
    if (fixedWorkers != null) return;
    requestedWorkers += delta;
    long readers = Math.min(requestedWorkers, sourceWorkerLimit);
    // Three analysis workers per ten readers, rounded up, but never below the minimum.
    analysis.resize(Math.max(MIN_ANALYSIS_WORKERS, (int) ((readers * 3 + 9) / 10)));
  }

  final class Scan implements AutoCloseable {
    private final int workers;

    Scan(int workers) {
      this.workers = workers;
    }

    @Override
    public void close() {
      changeRequestedWorkers(-workers);
    }
  }

  /** One limit whose capacity can shrink as well as grow. */
  static final class Limit extends Semaphore {
    private volatile int size;

    Limit(int size) {
      super(size, true);
      this.size = size;
    }

    int size() {
      return size;
    }

    /**
     * Never grows the limit; it only lowers it to maximum when that is smaller.
     */
    synchronized void cap(int maximum) {
      resize(Math.min(size, maximum));
    }

    /**
     * Shrinking removes free permits, so current holders keep theirs and new entrants wait until
     * enough are released.
     */
    synchronized void resize(int next) {
      int delta = next - size;
      size = next;
      if (delta > 0) release(delta);
      else if (delta < 0) reducePermits(-delta);
    }

    /**
     * Polls every 100 ms, running checkpoint each time so a stop can end the wait. If the final
     * checkpoint throws after acquiring, the permit is returned before rethrowing.
     */
    Slot enter(Runnable checkpoint) {
      try {
        checkpoint.run();
        while (!tryAcquire(100L, TimeUnit.MILLISECONDS)) checkpoint.run();
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new RunControl.Interrupted(RunControl.Stop.STOPPED);
      }
      try {
        checkpoint.run();
        return this::release;
      } catch (RuntimeException | Error stopped) {
        release();
        throw stopped;
      }
    }
  }

  @FunctionalInterface
  interface Slot extends AutoCloseable {
    @Override
    void close();
  }
}
