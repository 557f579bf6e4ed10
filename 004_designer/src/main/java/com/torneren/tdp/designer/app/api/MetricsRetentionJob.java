/*
 * Deletes old metric runs on a daily schedule, so that the store only keeps runs started within
 * the configured number of days. Each run deletes in fixed batches until one batch comes back
 * short or a ten-minute budget has passed, then logs how many runs were removed. Rows left over
 * when the budget runs out are picked up by a later run.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.service.MetricsProperties;
import com.torneren.tdp.designer.app.store.MetricRecords;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnWebApplication
class MetricsRetentionJob {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsRetentionJob.class);
    /**
     * Rows deleted per store call; a result below this size means nothing older is left.
     */
    private static final int BATCH = 500;

    private final MetricRecords records;
    private final MetricsProperties properties;

    MetricsRetentionJob(MetricRecords records, MetricsProperties properties) {
        this.records = records;
        this.properties = properties;
    }

    /**
     * By default runs daily at 02:45 UTC; the tdp.metrics.schedule property replaces the cron
     * expression.
     */
    @Scheduled(cron = "${tdp.metrics.schedule:0 45 2 * * *}", zone = "UTC")
    void apply() {
        Instant started = Instant.now();
        // For example, with keepDays 30, runs started more than 30 days before this job began are
        // deleted.
        Instant limit = started.minus(Duration.ofDays(properties.keepDays()));
        // The budget is measured with nanoTime, and the loop compares the difference with zero
        // rather than comparing the two values, so a wrap of the counter does not end the loop
        // early.
        long deadline = System.nanoTime() + Duration.ofMinutes(10).toNanos();
        long deleted = 0;
        try {
            // Delete in batches until a batch comes back short or the time budget runs out.
            do {
                var batch = records.deleteStartedBefore(limit, BATCH);
                deleted += batch;
                // A batch of exactly 500 may mean more rows are left, so the loop goes on while
                // time remains; anything less stops it.
                if (batch != BATCH) {
                    break;
                }
            } while (System.nanoTime() - deadline < 0);
            LOG.info("event=metrics_retained runs={}", deleted);
        } catch (RuntimeException ex) {
            // Failures are only logged; the next scheduled run tries again.
            LOG.warn("event=metrics_retention_failed runs={} type={}",
                    deleted, ex.getClass().getName());
        }
    }
}
