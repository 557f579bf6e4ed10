/*
 * Binds the tdp.retention properties, fills in defaults, and rejects out-of-range values when the
 * record is built, so a bad setting fails at startup binding.
 */
package com.torneren.tdp.indexer.store;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

@ConfigurationProperties("tdp.retention")
public record RetentionSettings(int fullDays, int batchSize, Duration maxDuration, String schedule, String zone) {

    public RetentionSettings(@DefaultValue("90") int fullDays,
                             @DefaultValue("10000") int batchSize,
                             @DefaultValue("1h") Duration maxDuration,
                             @DefaultValue("0 30 2 * * *") String schedule,
                             @DefaultValue("UTC") String zone) {
        if (fullDays < 1) throw new IllegalArgumentException("tdp.retention.full-days must be at least 1");
        if (batchSize < 1 || batchSize > 1_000_000)
            throw new IllegalArgumentException("tdp.retention.batch-size must be between 1 and 1000000");
        // A zero or negative duration is rejected; schedule and zone are not checked here.
        if (maxDuration == null || maxDuration.isNegative() || maxDuration.isZero())
            throw new IllegalArgumentException("tdp.retention.max-duration must be positive");
        this.fullDays = fullDays;
        this.batchSize = batchSize;
        this.maxDuration = maxDuration;
        this.schedule = schedule;
        this.zone = zone;
    }

    public static RetentionSettings defaults() {
        return new RetentionSettings(90, 10_000, Duration.ofHours(1), "0 30 2 * * *", "UTC");
    }
}
