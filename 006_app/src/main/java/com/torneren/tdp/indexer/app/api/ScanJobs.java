/*
 * Queues scan jobs on the application task executor and admits them against free heap. A submit
 * first claims the run in ScanService's queue, which refuses a run already queued, then hands a
 * task to the executor. The task blocks in admit until canStart allows it, runs the job, and then
 * dequeues the run. The run is dequeued in every case, and also right away when the executor
 * refuses the task. The running count and the closing flag are guarded by this object's monitor;
 * finished and close wake the tasks waiting in admit.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.ScanService;
import com.torneren.tdp.indexer.store.RunRecord;
import com.torneren.tdp.indexer.store.StoreException;

import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Runs scans admitted against the heap. One scan always starts; another waits until enough heap
 * can be reserved.
 */
@Component
@ConditionalOnWebApplication
class ScanJobs {
  private static final Logger LOG = LoggerFactory.getLogger(ScanJobs.class);
  /**
   * 512 MiB, the free heap each scan beyond the first must find before it starts.
   */
  private static final long PARALLEL_SCAN_HEAP = 512L << 20;
  private final TaskExecutor executor;
  private final ScanService scans;
  /**
   * Admitted jobs not yet finished; read and changed only under the monitor.
   */
  private int running;
  private boolean closing;

  ScanJobs(@Qualifier("applicationTaskExecutor") TaskExecutor executor, ScanService scans) {
    this.executor = executor;
    this.scans = scans;
  }

  void submit(UUID runId, Runnable job) {
    submit(runId, job, true);
  }

  /**
   * Same as submit, except that queueing does not renew the lease.
   */
  void submitRecovery(UUID runId, Runnable job) {
    submit(runId, job, false);
  }

  /**
   * Queues without renewing the lease, marks the run resumed, and only then renews the lease. If
   * marking throws, the queue claim is released so the run can be queued again.
   */
  RunRecord resume(UUID runId, String actor) {
    if (!scans.queue(runId, false)) {
      throw new StoreException("RUN_NOT_RESUMABLE", "The run is already queued");
    }
    RunRecord run;
    try {
      run = scans.markResumed(runId, actor);
    } catch (RuntimeException | Error e) {
      scans.dequeue(runId);
      throw e;
    }
    scans.renewQueuedLease(runId);
    execute(runId, () -> scans.execute(runId));
    return run;
  }

  private void submit(UUID runId, Runnable job, boolean renewLease) {
    if (!scans.queue(runId, renewLease)) {
      throw new RejectedExecutionException("Scan is already queued");
    }
    execute(runId, job);
  }

  private void execute(UUID runId, Runnable job) {
    try {
      executor.execute(
          () -> {
            try {
              // A false result means the context is closing, so the job is dropped unrun; the
              // finally below still dequeues the run.
              if (admit()) {
                try {
                  job.run();
                } finally {
                  finished();
                }
              }
            } catch (InterruptedException interrupted) {
              Thread.currentThread().interrupt();
            } catch (Throwable failure) {
              // RuntimeExceptions pass without a log line here; only Errors and checked throwables
              // are logged, by class name.
              if (!(failure instanceof RuntimeException)) {
                LOG.error("event=scan_job_failed type={}", failure.getClass().getName());
              }
            } finally {
              scans.dequeue(runId);
            }
          });
    } catch (RuntimeException | Error e) {
      // Spring's TaskRejectedException is a RejectedExecutionException. The claim is released
      // before rethrowing, so callers can undo their own state change.
      scans.dequeue(runId);
      throw e;
    }
  }

  private synchronized boolean admit() throws InterruptedException {
    var heap = Runtime.getRuntime();
    while (!closing) {
      long used = heap.totalMemory() - heap.freeMemory();
      if (canStart(running, heap.maxMemory(), used)) {
        running++;
        return true;
      }
      // Waits at most one second and then rechecks, since heap can free up without any notify.
      wait(1000);
    }
    return false;
  }

  /**
   * The first scan always starts. For example, with a 2048 MiB max heap, 2048/512 = 4, so up to
   * four scans may run if each new one also sees 512 MiB free. With 1024 MiB max and 700 MiB used,
   * only 324 MiB is free, so a second scan waits. Below 512 MiB max heap, scans run one at a time.
   */
  static boolean canStart(int running, long maxHeap, long usedHeap) {
    return running == 0
        || (maxHeap / PARALLEL_SCAN_HEAP > running
            && maxHeap - usedHeap >= PARALLEL_SCAN_HEAP);
  }

  private synchronized void finished() {
    running--;
    notifyAll();
  }

  @EventListener(ContextClosedEvent.class)
  synchronized void close() {
    // Makes every waiting admit return false; jobs already running are not stopped.
    closing = true;
    notifyAll();
  }
}
