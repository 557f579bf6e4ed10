/*
 * Binds the `tdp.scan` properties, supplying a default for each one that is not set. The
 * constructor rejects worker counts below one, a lease that is not positive, and a heartbeat that
 * is not positive or exceeds half the lease; the remaining values are stored as given. The
 * `with...` copies go through the same constructor, so every changed copy is validated again.
 */
package com.torneren.tdp.indexer.app.core;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/// Limits for what a scan may do to the database it reads.
@ConfigurationProperties("tdp.scan")
public record ScanSettings(
        Duration statementTimeout,
        int fetchSize,
        Duration taskLease,
        double holdRatio,
        Duration countTimeout,
        int workers,
        int globalWorkers,
        Duration heartbeat,
        boolean resumeInterrupted,
        int oracleHarvestWorkers) {

    /**
     * Example with all defaults: a 2-minute lease and a 30-second heartbeat pass, and 5 workers
     * stay under a maximum of 64.
     */
    public ScanSettings(@DefaultValue("5m") Duration statementTimeout,
                        @DefaultValue("1000") int fetchSize,
                        @DefaultValue("2m") Duration taskLease,
                        @DefaultValue("0.2") double holdRatio,
                        @DefaultValue("10m") Duration countTimeout,
                        @DefaultValue("5") int workers,
                        @DefaultValue("63") int globalWorkers,
                        @DefaultValue("30s") Duration heartbeat,
                        @DefaultValue("true") boolean resumeInterrupted,
                        @DefaultValue("1") int oracleHarvestWorkers) {
        if (workers < 1) {
            throw new IllegalArgumentException("tdp.scan.workers must be at least 1");
        }
        if (globalWorkers < 1) {
            throw new IllegalArgumentException("tdp.scan.global-workers must be at least 1");
        }
        if (oracleHarvestWorkers < 1) {
            throw new IllegalArgumentException("tdp.scan.oracle-harvest-workers must be at least 1");
        }
        // Checked before the heartbeat, so the heartbeat rule below always compares against a
        // positive lease.
        if (taskLease == null || taskLease.isNegative() || taskLease.isZero()) {
            throw new IllegalArgumentException("tdp.scan.task-lease must be positive");
        }
        // Example: with a 2-minute lease, a 60-second heartbeat passes because it doubles to 120
        // seconds, while 61 seconds doubles to 122 and is rejected.
        if (heartbeat == null || heartbeat.isNegative() || heartbeat.isZero() || heartbeat.multipliedBy(2).compareTo(taskLease) > 0) {
            throw new IllegalArgumentException(
                    "tdp.scan.heartbeat must be positive and at most half of task-lease");
        }
        this.statementTimeout = statementTimeout;
        this.fetchSize = fetchSize;
        this.taskLease = taskLease;
        this.holdRatio = holdRatio;
        this.countTimeout = countTimeout;
        this.workers = workers;
        this.globalWorkers = globalWorkers;
        this.heartbeat = heartbeat;
        this.resumeInterrupted = resumeInterrupted;
        this.oracleHarvestWorkers = oracleHarvestWorkers;
    }

    /// The global worker cap plus one, saturating at `Integer.MAX_VALUE`.
    public int maxWorkers() {
        // The addition is done in long so it cannot overflow: 63 gives 64, and `Integer.MAX_VALUE`
        // stays at `Integer.MAX_VALUE`.
        return (int) Math.min(Integer.MAX_VALUE, globalWorkers + 1L);
    }

    /// The configured default, never above `maxWorkers()`.
    public int defaultWorkers() {
        // Example: 5 workers with 63 global workers gives 5; 100 workers with 63 gives 64.
        return Math.min(workers, maxWorkers());
    }

    /**
     * Validation runs again, so a value below 1 throws IllegalArgumentException.
     */
    public ScanSettings withWorkers(int workers) {
        return new ScanSettings(statementTimeout, fetchSize, taskLease, holdRatio, countTimeout, workers, globalWorkers, heartbeat, resumeInterrupted, oracleHarvestWorkers);
    }

    /**
     * Lease and heartbeat change together so the half-lease rule is checked against the new pair.
     */
    public ScanSettings withLease(Duration taskLease, Duration heartbeat) {
        return new ScanSettings(statementTimeout, fetchSize, taskLease, holdRatio, countTimeout, workers, globalWorkers, heartbeat, resumeInterrupted, oracleHarvestWorkers);
    }

    /**
     * A value below 1 throws, as at startup.
     */
    public ScanSettings withOracleHarvestWorkers(int oracleHarvestWorkers) {
        return new ScanSettings(statementTimeout, fetchSize, taskLease, holdRatio, countTimeout, workers, globalWorkers, heartbeat, resumeInterrupted, oracleHarvestWorkers);
    }
}
