/*
 * Runs the recognition engine's sample analysis on a fixed pool of daemon platform threads with a
 * bounded queue, so callers get either a Future or an immediate rejection. submit checks the
 * sample against the engine limits, replaces oversized values, and copies and validates the
 * metadata weights. It then wraps the analysis in a Task that stays in pending until it finishes.
 * close shuts the pool down and waits up to the configured timeout, and only then cancels whatever
 * is still queued or running.
 */
package com.torneren.tdp.recognition.concurrent;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.RecognitionEngine;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.SampleRecognition;
import com.torneren.tdp.recognition.model.SampleValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Bounded platform-thread executor for local recognition analysis. */
public final class RecognitionWorkers implements AutoCloseable {
  /**
   * Shared across instances so each pool gets its own number in thread names, such as
   * tdp-recognition-2-1 for the first thread of the second pool.
   */
  private static final AtomicInteger POOL_IDS = new AtomicInteger();
  private final RecognitionEngine engine;
  private final WorkerSettings settings;
  private final ThreadPoolExecutor executor;
  /**
   * Holds tasks that have been submitted but are not yet done; Task.done removes each one, and
   * cancelPending uses this set to interrupt running tasks that shutdownNow does not return.
   */
  private final Set<Task> pending = ConcurrentHashMap.newKeySet();

  public RecognitionWorkers(RecognitionEngine engine) {
    this(engine, WorkerSettings.defaults());
  }

  public RecognitionWorkers(RecognitionEngine engine, WorkerSettings settings) {
    this.engine = Objects.requireNonNull(engine, "engine");
    this.settings = Objects.requireNonNull(settings, "settings");
    var factory =
        Thread.ofPlatform()
            .daemon(true)
            .name("tdp-recognition-" + POOL_IDS.incrementAndGet() + "-", 1)
            .factory();
    // Core and maximum sizes are equal and the queue is bounded, so at most parallelism tasks run
    // and queueCapacity tasks wait; any further execute, or any execute after shutdown, reaches
    // the handler below and throws.
    executor =
        new ThreadPoolExecutor(
            settings.parallelism(),
            settings.parallelism(),
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(settings.queueCapacity()),
            factory,
            (task, pool) -> {
              throw new RejectedExecutionException("Recognition workers are full or closed");
            });
  }

  public Future<SampleRecognition> submit(List<SampleValue> values, RecognitionContext context) {
    return submit(values, context, Map.of());
  }

  public Future<SampleRecognition> submit(
      List<SampleValue> values, RecognitionContext context, Map<DataType, Double> metadataWeights) {
    Objects.requireNonNull(context, "context");
    if (values.size() > engine.limits().maxValues()) {
      throw new IllegalArgumentException("Sample exceeds recognition limit");
    }
    // Truncated or oversized values are replaced by an empty truncated marker
    // before the sample is queued.
    var snapshot =
        values.stream()
            .map(
                value ->
                    value.text() == null
                            || (!value.truncated()
                                && value.text().length() <= engine.limits().maxCharacters())
                        ? value
                        : new SampleValue("", true))
            .toList();
    if (snapshot.size() > engine.limits().maxValues()) {
      throw new IllegalArgumentException("Sample exceeds recognition limit");
    }
    var weights = Map.copyOf(metadataWeights);
    // Weights are accepted only from 0 to 0.75 inclusive; NaN and infinities fail Double.isFinite.
    if (weights.values().stream().anyMatch(w -> !Double.isFinite(w) || w < 0.0 || w > 0.75)) {
      throw new IllegalArgumentException("Invalid metadata weight");
    }
    var task = new Task(() -> engine.analyzeSample(snapshot, context, weights));
    // Added before execute so that a task which finishes at once is already in pending when done
    // removes it.
    pending.add(task);
    try {
      executor.execute(task);
      return task;
    } catch (RuntimeException failure) {
      // Cancelling the rejected task runs done, which drops it from pending before the rejection
      // reaches the caller.
      task.cancel(false);
      throw failure;
    }
  }

  /** Returns a snapshot of the executor's operational counters. */
  public Statistics statistics() {
    // Each counter is read separately, so together they may not describe a single moment.
    return new Statistics(
        settings.parallelism(),
        executor.getActiveCount(),
        executor.getQueue().size(),
        executor.getCompletedTaskCount(),
        executor.isShutdown());
  }

  @Override
  public void close() {
    executor.shutdown();
    try {
      if (!executor.awaitTermination(
          settings.shutdownTimeout().toNanos(), TimeUnit.NANOSECONDS)) {
        // Reached only when tasks are still unfinished after shutdownTimeout; until then, queued
        // tasks were allowed to run.
        cancelPending();
      }
    } catch (InterruptedException interrupted) {
      cancelPending();
      Thread.currentThread().interrupt();
    }
  }

  private void cancelPending() {
    for (var task : pending) task.cancel(true);
    // shutdownNow returns the tasks that never started, and cancelling them completes their
    // futures for any waiting callers.
    for (Runnable task : executor.shutdownNow()) {
      if (task instanceof Future<?> future) future.cancel(true);
    }
  }

  public record Statistics(
      int parallelism, int active, int queued, long executed, boolean closed) {}

  private final class Task extends FutureTask<SampleRecognition> {
    Task(Callable<SampleRecognition> action) {
      super(action);
    }

    @Override
    protected void done() {
      pending.remove(this);
      // A cancelled task that is still in the queue is removed so it no longer holds queue
      // capacity.
      if (isCancelled()) executor.remove(this);
    }
  }
}
