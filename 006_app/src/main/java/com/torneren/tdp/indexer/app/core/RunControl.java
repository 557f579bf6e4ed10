package com.torneren.tdp.indexer.app.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/// Live view of a run's stop reason, its held tasks and its effective
/// concurrency. A stop reaches running statements and analyses right away,
/// not only at the next checkpoint.
final class RunControl {

    final UUID runId;
    final int configured;
    private volatile Stop stop;
    /// Marks that this control was created on a fresh lease acquisition.
    private volatile boolean leased;
    /**
     * Starts at configured and only ever decreases, through timedOut.
     */
    private final AtomicInteger allowed;

    enum Stop { CANCELLED, STOPPED, LOST, FAILED }

    /// Thrown at a checkpoint once the run has been stopped.
    static final class Interrupted extends RuntimeException {
        final Stop reason;

        Interrupted(Stop reason) {
            // No stack trace or suppression, which keeps these cheap at frequent checkpoints.
            super("Run stopped: " + reason, null, false, false);
            this.reason = reason;
        }
    }

    /// Thrown at a task checkpoint once the task's lease was lost to a newer
    /// attempt.
    static final class TaskLost extends RuntimeException {
        TaskLost() {
            super("Task lost to a newer attempt", null, false, false);
        }
    }

    private final AtomicInteger used = new AtomicInteger();
    private final AtomicInteger timeouts = new AtomicInteger();
    /**
     * Task id to the attempt number this run holds it under.
     */
    private final Map<UUID, Integer> held = new ConcurrentHashMap<>();
    /// Connections of the readers currently sampling a task; a lease loss
    /// cancels their statements instead of interrupting the thread.
    private final Map<UUID, TrackedConnection> taskConnections = new ConcurrentHashMap<>();
    /// Analysis threads to interrupt when the run stops or a task is lost.
    /// Every access is under this map's monitor.
    private final Map<UUID, Thread> analyses = new HashMap<>();
    /// Tasks whose lease was lost; the run carries on, their work unwinds.
    private final Set<UUID> lost = ConcurrentHashMap.newKeySet();

    RunControl(UUID runId, int configured) {
        this.runId = runId;
        this.configured = configured;
        this.allowed = new AtomicInteger(configured);
    }

    private final Set<TrackedConnection> connections = ConcurrentHashMap.newKeySet();

    void stop(Stop reason) {
        // first reason wins
        synchronized (this) {
            if (stop == null) {
                stop = reason;
            }
        }
        synchronized (analyses) {
            analyses.values().forEach(Thread::interrupt);
            // Clearing the entries lets analyze's finally see its entry gone and clear the
            // interrupt flag.
            analyses.clear();
        }
        connections.forEach(TrackedConnection::stopStatements);
    }

    void leased() {
        leased = true;
    }

    boolean isLeased() {
        return leased;
    }

    Stop reason() {
        return stop;
    }

    boolean stopped() {
        return stop != null;
    }

    /// Throws once the run has been stopped.
    void checkpoint() {
        Stop state = stop;
        if (state != null) {
            throw new Interrupted(state);
        }
    }

    /// Also throws once the given task's lease was lost.
    void checkpoint(UUID taskId) {
        checkpoint();
        if (lost.contains(taskId)) {
            throw new TaskLost();
        }
    }

    /// Registers an open connection so a stop cancels its statements; a run
    /// that is already stopped cancels them at once.
    void add(TrackedConnection connection) {
        connections.add(connection);
        // Checked after adding, so a concurrent stop either finds this connection or is seen here.
        if (stop != null) {
            connection.stopStatements();
        }
    }

    void remove(TrackedConnection connection) {
        connections.remove(connection);
    }

    void hold(UUID taskId, int attempt, TrackedConnection connection) {
        hold(taskId, attempt);
        reading(taskId, connection);
    }

    void hold(UUID taskId, int attempt) {
        held.put(taskId, attempt);
    }

    void reading(UUID taskId, TrackedConnection connection) {
        synchronized (taskConnections) {
            taskConnections.put(taskId, connection);
        }
    }

    /// Runs a task's analysis on the current thread, registered so a stop or a
    /// lease loss interrupts it. Registration happens together with the
    /// checkpoint; the finally always unregisters.
    <T> T analyze(UUID taskId, Supplier<T> analysis) {
        synchronized (analyses) {
            // Checking and registering under one monitor closes the gap where a stop between them
            // would leave this thread uninterrupted.
            checkpoint(taskId);
            analyses.put(taskId, Thread.currentThread());
        }
        try {
            return analysis.get();
        } finally {
            synchronized (analyses) {
                if (analyses.remove(taskId) == null) {
                    // a stop or loss interrupted this thread; clear the pending interrupt
                    Thread.interrupted();
                }
            }
            // Turns a stop or loss during analysis into Interrupted or TaskLost. Thrown from
            // finally, it replaces any result or exception of the analysis.
            checkpoint(taskId);
        }
    }

    void sampled(UUID taskId) {
        synchronized (taskConnections) {
            taskConnections.remove(taskId);
        }
    }

    void release(UUID taskId) {
        held.remove(taskId);
        sampled(taskId);
        // keeps the set from growing over the run's lifetime
        lost.remove(taskId);
    }

    Map<UUID, Integer> held() {
        // Immutable snapshot, unaffected by later hold or release calls.
        return Map.copyOf(held);
    }

    /// Marks held tasks as lost, interrupts their analyses and cancels the
    /// statements of their readers.
    void lose(Set<UUID> taskIds) {
        for (UUID taskId : taskIds) {
            // Ids this run does not hold are ignored.
            if (!held.containsKey(taskId)) {
                continue;
            }
            // Marked lost before interrupting, so the worker's next checkpoint throws TaskLost.
            lost.add(taskId);
            synchronized (analyses) {
                Thread worker = analyses.remove(taskId);
                if (worker != null) {
                    worker.interrupt();
                }
            }
            // a reader blocked in the driver cannot reach its next checkpoint
            synchronized (taskConnections) {
                TrackedConnection sampling = taskConnections.get(taskId);
                if (sampling != null) {
                    sampling.cancelStatements();
                }
            }
        }
    }

    int allowed() {
        return allowed.get();
    }

    /// Records the highest number of workers seen running at once.
    void started(int running) {
        used.accumulateAndGet(running, Math::max);
    }

    /// Shrinks the effective concurrency by one permit (never below one) and
    /// returns the new allowance.
    int timedOut() {
        timeouts.incrementAndGet();
        // Repeated timeouts from 3 give 2, 1, 1, 1.
        return allowed.updateAndGet(current -> Math.max(1, current - 1));
    }

    Map<String, Object> summary() {
        var summary = new LinkedHashMap<String, Object>();
        summary.put("configured", configured);
        // Reported as at least 1, even before any worker started.
        summary.put("used", Math.max(1, used.get()));
        summary.put("allowed", allowed.get());
        summary.put("timeouts", timeouts.get());
        return summary;
    }
}
