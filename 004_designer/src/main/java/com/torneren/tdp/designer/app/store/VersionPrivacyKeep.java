/*
 * The constructor copies every field of a PrivacyKeep into a new row for one plan version and
 * gives that row a fresh random id. Hibernate's @Immutable together with non-updatable columns
 * means that later changes to the entity are not written back.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import org.hibernate.annotations.Immutable;

/** Privacy decisions stored with a plan version. */
@Entity
@Table(name = "dsg_version_privacy_keep")
@Immutable
public class VersionPrivacyKeep {
    @Id
    private UUID id;

    /**
     * Loaded lazily, so reading a keep does not load its plan version. The foreign key cannot be
     * changed after insert.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "plan_version_id", nullable = false, updatable = false)
    private PlanVersionEntity version;

    @Column(nullable = false, updatable = false)
    private UUID columnId;

    @Column(nullable = false, updatable = false, length = Integer.MAX_VALUE)
    private String reason;

    @Column(nullable = false, updatable = false)
    private long basedOnRevision;

    /**
     * The authorization basis is the only nullable decision field and is copied as null when the
     * source decision has none.
     */
    @Column(name = "authorization_basis", length = 64, updatable = false)
    private String authorizationBasis;

    @Column(nullable = false, updatable = false, length = 255)
    private String decidedBy;

    @Column(nullable = false, updatable = false)
    private Instant decidedAt;

    protected VersionPrivacyKeep() {
    }

    /**
     * Copies values out of the decision rather than keeping a reference to it, so later edits to
     * that PrivacyKeep do not change this row. The decision must carry non-null values for the
     * required columns, or the insert fails.
     */
    public VersionPrivacyKeep(PlanVersionEntity version, PrivacyKeep decision) {
        // A new id is generated on each call, so snapshotting the same decision twice gives two
        // separate rows.
        id = UUID.randomUUID();
        this.version = version;
        columnId = decision.getColumnId();
        reason = decision.getReason();
        basedOnRevision = decision.getBasedOnRevision();
        authorizationBasis = decision.getAuthorizationBasis();
        decidedBy = decision.getDecidedBy();
        decidedAt = decision.getDecidedAt();
    }

    public UUID getColumnId() {
        return columnId;
    }

    public String getReason() {
        return reason;
    }

    public long getBasedOnRevision() {
        return basedOnRevision;
    }

    public String getAuthorizationBasis() {
        return authorizationBasis;
    }

    public String getDecidedBy() {
        return decidedBy;
    }

    public Instant getDecidedAt() {
        return decidedAt;
    }
}
