package com.torneren.tdp.devmode;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * Holds the dev-mode warning in the log for the whole life of the process, not only at the startup: it is logged once
 * on start and then on a fixed {@link #INTERVAL}.
 */
public final class DevModeBanner implements SmartLifecycle {

  /** How often the warning is repeated while the process runs. */
  public static final Duration INTERVAL = Duration.ofMinutes(10);

  private static final Logger LOG = LoggerFactory.getLogger(DevModeBanner.class);

  private final String service;
  private final Duration interval;
  private ScheduledExecutorService timer;

  public DevModeBanner(String service) {
    this(service, INTERVAL);
  }

  DevModeBanner(String service, Duration interval) {
    this.service = service;
    this.interval = interval;
  }

  @Override
  public synchronized void start() {
    // A second start keeps the running timer and does not log again.
    if (timer != null) {
      return;
    }
    // Logged at once, because the first scheduled repeat waits a full interval: the initial delay
    // equals the period.
    log();
    timer =
        Executors.newSingleThreadScheduledExecutor(
            runnable -> {
              Thread thread = new Thread(runnable, "tdp-dev-mode");
              // A daemon thread, so the timer never keeps the JVM alive when stop is not called.
              thread.setDaemon(true);
              return thread;
            });
    // The period must be positive: an interval under one millisecond truncates to 0 and makes this
    // throw.
    timer.scheduleAtFixedRate(
        this::log, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public synchronized void stop() {
    if (timer == null) {
      return;
    }
    // Cancels pending repeats; clearing the field makes isRunning false and lets a later start
    // create a new timer and log again.
    timer.shutdownNow();
    timer = null;
  }

  @Override
  public synchronized boolean isRunning() {
    return timer != null;
  }

  /** The same warning line on start and on every repeat. */
  void log() {
    LOG.warn(
        "event=dev_mode service={} mode=dev auth=on note=\"Development mode: local use only,"
            + " not for shared hosts or production data\"",
        service);
  }
}
