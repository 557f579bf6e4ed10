/*
 * Records a planner's reason for keeping one sensitive column of a plan in an extraction. It also
 * holds the draft revision the reason was based on and an optional authorization basis. The unique
 * constraint allows at most one such row per plan and column. The row is audited and guarded by
 * optimistic locking. PlanVersionEntity copies these rows at release time, and their presence
 * decides whether a second approver is needed.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.persistence.Version;

import java.util.UUID;

import org.hibernate.envers.Audited;

/** Reason to keep a sensitive profiled column in an extraction. */
@Entity @Table(name = "dsg_privacy_keep",
        uniqueConstraints = @UniqueConstraint(name = "dsg_pk_plan_column_uq", columnNames = {"plan_id", "column_id"}))
@Audited
public class PrivacyKeep extends DraftEntities.Decided {
    @Id private UUID id;
    // Raised on every update. A write made from a stale copy fails instead of silently overwriting
    // a newer edit.
    @Version @Column(name = "lock_version", nullable = false) private long version;
    @Column(name = "plan_id", nullable = false, updatable = false) private UUID planId;
    // Unlike the plan id, this column can change. A move must still keep the plan and column pair
    // unique.
    @Column(name = "column_id", nullable = false) private UUID columnId;
    @Column(nullable = false, length = Integer.MAX_VALUE) private String reason;
    @Column(name = "based_on_revision", nullable = false) private long basedOnRevision;
    @Column(name = "authorization_basis", length = 64) private String authorizationBasis;

    public long getVersion() {
        return version;
    }

    protected PrivacyKeep() {}

    public PrivacyKeep(UUID id, UUID planId, UUID columnId) {
        this.id = id; this.planId = planId; this.columnId = columnId;
    }

    // Reason and revision are always set together. A new row leaves the reason null, and the
    // reason column is not nullable, so this must be called before the row is flushed.
    public void set(String reason, long revision) { this.reason = reason; this.basedOnRevision = revision; }

    public void authorize(String basis) {
        this.authorizationBasis = basis;
    }

    public String getAuthorizationBasis() {
        return authorizationBasis;
    }

    /** Moves the exception to another column identity. */
    public void moveTo(UUID columnId) { this.columnId = columnId; }

    public UUID getColumnId() { return columnId; }

    public String getReason() { return reason; }

    public long getBasedOnRevision() { return basedOnRevision; }
}
