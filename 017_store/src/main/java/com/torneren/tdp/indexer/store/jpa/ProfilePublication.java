package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

/**
 * Records, per profile task, which run — and which attempt of it — published that task's column stats,
 * and whether values came with them.
 */
@Entity
@Table(name = "ind_profile_publication")
public class ProfilePublication {

    /**
     * Keyed by task alone, so a task has one publication row and a later publish overwrites the
     * earlier attempt.
     */
    @Id
    @Column(name = "task_id", nullable = false)
    private UUID taskId;

    @Column(name = "run_id", nullable = false)
    private UUID runId;

    @Column(name = "table_id", nullable = false)
    private UUID tableId;

    @Column(name = "published_attempt", nullable = false)
    private int publishedAttempt;

    /**
     * Stored as an int, and publish writes only 0 or 1.
     */
    @Column(name = "has_values", nullable = false)
    private int hasValues;

    protected ProfilePublication() {
        // hibernate
    }

    /**
     * Until publish is called, publishedAttempt and hasValues stay 0.
     */
    public ProfilePublication(UUID taskId, UUID runId, UUID tableId) {
        this.taskId = taskId;
        this.runId = runId;
        this.tableId = tableId;
    }

    public void publish(int attempt, boolean withValues) {
        this.publishedAttempt = attempt;
        this.hasValues = withValues ? 1 : 0;
    }
}
