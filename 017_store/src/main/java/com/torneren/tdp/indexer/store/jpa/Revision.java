/*
 * Defines the Envers revision row in ind_revision: an identity-generated revision number, a
 * timestamp that Envers fills, and optional run, user and issuer columns. Envers creates each
 * instance and passes it to RevisionStamp.newRevision. That method calls stamp only when the
 * current thread has a cause set; otherwise the three extra columns stay null.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/** Envers revision — identity plus who/what changed. */
@Entity
@Table(name = "ind_revision")
@RevisionEntity(RevisionStamp.class)
public class Revision {

    /**
     * IDENTITY generation means the revision number is known only after the database insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @RevisionNumber
    private Long id;

    @RevisionTimestamp
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "run_id")
    private UUID runId;

    @Column(name = "changed_by")
    private String changedBy;

    @Column(name = "changed_by_issuer")
    private String changedByIssuer;

    public Long getId() {
        return id;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public UUID getRunId() {
        return runId;
    }

    public String getChangedBy() {
        return changedBy;
    }

    public String getChangedByIssuer() {
        return changedByIssuer;
    }

    /**
     * There are no setters, so only code in this package, such as RevisionStamp, can fill these
     * three fields.
     */
    void stamp(UUID runId, String changedBy, String changedByIssuer) {
        this.runId = runId;
        this.changedBy = changedBy;
        this.changedByIssuer = changedByIssuer;
    }
}
