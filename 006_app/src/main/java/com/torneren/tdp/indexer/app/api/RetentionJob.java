/*
 * Runs the indexer's retention once a day on a Spring schedule as the "system" actor. Every
 * outcome is reduced to at most one log line, and no exception reaches the scheduler.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.app.core.IndexerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Applies retention on schedule. */
@Component
@ConditionalOnWebApplication
class RetentionJob {
  private static final Logger LOG = LoggerFactory.getLogger(RetentionJob.class);
  private final Indexer indexer;

  RetentionJob(Indexer indexer) {
    this.indexer = indexer;
  }

  /**
   * The default cron fires daily at 02:30:00 in UTC. tdp.retention.schedule and tdp.retention.zone
   * override the expression and the zone.
   */
  @Scheduled(cron = "${tdp.retention.schedule:0 30 2 * * *}", zone = "${tdp.retention.zone:UTC}")
  void apply() {
    try {
      indexer.retention.apply("system");
    } catch (IndexerException expected) {
      // A known IndexerException counts as a skip and logs only its code. Any other Throwable is
      // caught below and logs only its class name.
      LOG.warn("event=retention_skipped code={}", expected.code());
    } catch (Throwable failure) {
      LOG.error("event=retention_failed type={}", failure.getClass().getName());
    }
  }
}
