/*
 * Records a test request and its decision. The request names a source table, a row limit, an
 * optional row condition, a target connection and a purpose. The requester, issuer and request
 * time are fixed when the request is created. Most request columns are not updatable, so later
 * saves can change only the title, the status, the plan links and the decision fields inherited
 * from DraftEntities.Decided. Status starts as OPEN, and the methods set SUBMITTED, APPROVED or
 * REJECTED without checking the current status, so callers decide which transitions are allowed.
 * The lock_version column makes a stale copy fail on save instead of overwriting a newer decision.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.app.security.Roles;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.Instant;
import java.util.UUID;

import org.hibernate.envers.Audited;

@Entity
@Table(name = "dsg_test_request")
@Audited
public class TestRequest extends DraftEntities.Decided {
    @Id
    private UUID id;
    @Version
    @Column(name = "lock_version", nullable = false)
    private long version;
    @Column(nullable = false, length = 200)
    private String title;
    @Column(name = "source_id", nullable = false, updatable = false)
    private UUID sourceId;
    @Column(name = "table_id", nullable = false, updatable = false)
    private UUID tableId;
    @Column(name = "row_limit", nullable = false, updatable = false)
    private long rowLimit;
    /**
     * The condition is unbounded in length and may be null. It cannot be changed after insert.
     */
    @Column(name = "row_condition", length = Integer.MAX_VALUE, updatable = false)
    private String condition;
    @Column(name = "target_connection_id", nullable = false, updatable = false)
    private UUID targetConnectionId;
    @Column(nullable = false, length = Integer.MAX_VALUE, updatable = false)
    private String purpose;
    @Column(name = "requested_by", nullable = false, length = 255, updatable = false)
    private String requestedBy;
    /**
     * The issuer is the only requester field that may be null. It is filled from Roles.issuer() in
     * the constructor, not from a parameter.
     */
    @Column(name = "requested_by_issuer", length = 500, updatable = false)
    private String requestedByIssuer;
    @Column(name = "requested_at", nullable = false, updatable = false)
    private Instant requestedAt;
    /**
     * Starts as OPEN and stays updatable so the transition methods can change it. The value must
     * fit in 20 characters.
     */
    @Column(nullable = false, length = 20)
    private String status = "OPEN";
    /**
     * This and the three fields below stay null until prepare or approve fills them.
     */
    @Column(name = "plan_id")
    private UUID planId;
    @Column(name = "plan_version_id")
    private UUID planVersionId;
    @Column(name = "source_connection_id")
    private UUID sourceConnectionId;
    @Column(name = "run_id")
    private UUID runId;

    protected TestRequest() {
    }

    public TestRequest(UUID id, String title, UUID sourceId, UUID tableId, long rowLimit, String condition,
                       UUID target, String purpose, String actor, Instant now) {
        this.id = id;
        this.title = title;
        this.sourceId = sourceId;
        this.tableId = tableId;
        this.rowLimit = rowLimit;
        this.condition = condition;
        this.targetConnectionId = target;
        this.purpose = purpose;
        this.requestedBy = actor;
        this.requestedByIssuer = Roles.issuer();
        this.requestedAt = now;
    }

    /**
     * Links a plan and records the decision with no reason, but leaves the status unchanged.
     */
    public void prepare(UUID planId, String actor, Instant now) {
        this.planId = planId;
        decided(actor, now, null);
    }

    /**
     * Sets the run id to the request's own id, so a request and its run share one UUID. Then it
     * marks the request APPROVED and records the decision with no reason.
     */
    public void approve(UUID planId, UUID planVersionId, UUID source, String actor, Instant now) {
        this.planId = planId;
        this.planVersionId = planVersionId;
        this.sourceConnectionId = source;
        this.runId = id;
        status = "APPROVED";
        decided(actor, now, null);
    }

    /**
     * Changes only the status. It records no actor, time or reason.
     */
    public void submitted() {
        status = "SUBMITTED";
    }

    /**
     * The only transition that stores a reason, through decided.
     */
    public void reject(String actor, Instant now, String reason) {
        status = "REJECTED";
        decided(actor, now, reason);
    }

    public UUID getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public UUID getTableId() {
        return tableId;
    }

    public long getRowLimit() {
        return rowLimit;
    }

    public String getCondition() {
        return condition;
    }

    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public String getRequestedByIssuer() {
        return requestedByIssuer;
    }

    public Instant getRequestedAt() {
        return requestedAt;
    }

    public String getStatus() {
        return status;
    }

    public UUID getPlanId() {
        return planId;
    }

    public UUID getPlanVersionId() {
        return planVersionId;
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public UUID getRunId() {
        return runId;
    }
}
