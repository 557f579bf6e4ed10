/*
 * Holds the editable draft settings of a plan: name, purpose, unknown-column action, approval mode
 * and row budget, plus who decided them and when. The allowed approval modes and the rule for when
 * a second person must approve also live here, and PlanVersionEntity reuses them. Writes are
 * guarded by optimistic locking and audited. Recording how far review has reached does not raise
 * the lock version, so it cannot cause conflicts with concurrent edits.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLock;
import org.hibernate.envers.Audited;

/**
 * Draft plan metadata. Ordinary correction writes include only fields that
 * changed; an appended release receipt does not revise the draft, but a real
 * correction does — that is what OCC is for.
 */
@Entity
@Table(name = "dsg_plan")
@Audited
@DynamicUpdate
public class PlanEntity {
    public static final String ONE_PERSON = "ONE_PERSON";
    public static final String TWO_PERSONS = "TWO_PERSONS";
    public static final String SECOND_PERSON_FOR_EXCEPTIONS = "SECOND_PERSON_FOR_EXCEPTIONS";

    /**
     * The allowed approval values. Set.of builds an immutable set, and its contains throws on a
     * null argument.
     */
    public static final Set<String> APPROVALS = Set.of(ONE_PERSON, TWO_PERSONS, SECOND_PERSON_FOR_EXCEPTIONS);

    /**
     * Two persons are needed under TWO_PERSONS, or under SECOND_PERSON_FOR_EXCEPTIONS when
     * sensitive data is kept. For example, ("SECOND_PERSON_FOR_EXCEPTIONS", false) gives false and
     * ("TWO_PERSONS", false) gives true. Any other string, including null, gives false.
     */
    public static boolean needsSecondPerson(String approval, boolean keepsSensitiveData) {
        return TWO_PERSONS.equals(approval)
                || (SECOND_PERSON_FOR_EXCEPTIONS.equals(approval) && keepsSensitiveData);
    }

    @Id
    private UUID id;
    /**
     * JPA raises this counter on each update and rejects an update made from a stale copy with an
     * optimistic-lock failure.
     */
    @Version
    @Column(name = "lock_version", nullable = false)
    private long version;
    @Column(nullable = false, length = 200)
    private String name;
    @Column(name = "source_id", nullable = false, updatable = false)
    private UUID sourceId;
    @Column(length = Integer.MAX_VALUE)
    private String purpose;
    @Column(name = "unknown_column_action", nullable = false, length = 32)
    private String unknownColumnAction;
    @Column(nullable = false, length = 32)
    private String approval;
    @Column(name = "row_budget", nullable = false)
    private long rowBudget;

    public long getVersion() {
        return version;
    }

    /**
     * Because this column is excluded from optimistic locking, changing it does not raise the
     * version. It starts at -1 until reviewedThrough stores a revision.
     */
    @Column(name = "review_revision", nullable = false)
    @OptimisticLock(excluded = true)
    private long reviewRevision = -1;
    @Column(name = "decided_by", length = 255)
    private String decidedBy;
    @Column(name = "decided_at")
    private Instant decidedAt;
    @Column(length = Integer.MAX_VALUE)
    private String note;

    public long getReviewRevision() {
        return reviewRevision;
    }

    /**
     * Stores the given revision as is. Nothing stops the value from moving backwards.
     */
    public void reviewedThrough(long revision) {
        this.reviewRevision = revision;
    }

    protected PlanEntity() {
    }

    /**
     * Id and source are set only here, and the source column is not updatable. All other fields go
     * through update, so the constructor and later edits store them the same way.
     */
    public PlanEntity(UUID id, String name, UUID sourceId, String purpose, String unknownColumnAction,
            String approval, long rowBudget, String decidedBy, Instant decidedAt) {
        this.id = id;
        this.sourceId = sourceId;
        update(name, purpose, unknownColumnAction, approval, rowBudget, decidedBy, decidedAt);
    }

    /**
     * Overwrites every editable field, including the decision fields, which may be null. With
     * dynamic updates, only the columns whose values actually changed appear in the SQL UPDATE.
     * The approval value is not checked against APPROVALS here.
     */
    public void update(String name, String purpose, String unknownColumnAction, String approval,
            long rowBudget, String decidedBy, Instant decidedAt) {
        this.name = name;
        this.purpose = purpose;
        this.unknownColumnAction = unknownColumnAction;
        this.approval = approval;
        this.rowBudget = rowBudget;
        this.decidedBy = decidedBy;
        this.decidedAt = decidedAt;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getUnknownColumnAction() {
        return unknownColumnAction;
    }

    public String getApproval() {
        return approval;
    }

    public long getRowBudget() {
        return rowBudget;
    }

    public String getDecidedBy() {
        return decidedBy;
    }

    public Instant getDecidedAt() {
        return decidedAt;
    }
}
