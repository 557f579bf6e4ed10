/*
 * Holds validated pool settings: parallelism from 1 to 64, queue capacity from 1 to 256, and a
 * positive shutdown timeout of at most one minute.
 */
package com.torneren.tdp.recognition.concurrent;

import java.time.Duration;
import java.util.Objects;

/** Validated parallelism and queue bounds for recognition work. */
public record WorkerSettings(int parallelism, int queueCapacity, Duration shutdownTimeout) {
  public WorkerSettings {
    Objects.requireNonNull(shutdownTimeout, "shutdownTimeout");
    if (parallelism < 1
        || parallelism > 64
        || queueCapacity < 1
        || queueCapacity > 256
        || shutdownTimeout.isNegative()
        || shutdownTimeout.isZero()
        || shutdownTimeout.compareTo(Duration.ofMinutes(1)) > 0) {
      throw new IllegalArgumentException("Invalid recognition worker settings");
    }
  }

  public static WorkerSettings defaults() {
    // With 8 processors this gives 4 workers and a queue of 8; with 1 processor it gives 1 worker
    // and a queue of 2.
    int workers = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
    return new WorkerSettings(workers, workers * 2, Duration.ofSeconds(10));
  }
}
