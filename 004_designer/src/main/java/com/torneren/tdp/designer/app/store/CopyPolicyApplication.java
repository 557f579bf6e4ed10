/*
 * Records the outcome of one policy run on a plan as a single row set only by the constructor. It
 * holds the actor, request hash and basis, and counts of applied, skipped, conflicting,
 * retained-override and changed columns. It also stores the source and draft revisions and the
 * grouped reasons in order. matches() tests plan, actor and request hash together, and the
 * repository finds a plan's latest record by draft revision.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

@Entity
@Table(name = "dsg_copy_policy_application")
/** Compact, immutable policy-run result; never a per-column execution log. */
public class CopyPolicyApplication {
    @Id private UUID id;
    private UUID planId;
    @Column(length = 255, nullable = false) private String actor;
    @Column(length = 64, nullable = false) private String requestHash;
    @Column(length = 64, nullable = false) private String basis;
    /**
     * Plain totals passed in by the caller; nothing here checks that they add up.
     */
    private long applied;
    private long skipped;
    private long conflicts;
    private long retainedOverrides;
    private long changed;
    private long sourceRevision;
    private long draftRevision;
    /**
     * Each Reason row stores its list index in position_no, so getGroups returns groups in the
     * order they were given.
     */
    @ElementCollection @CollectionTable(name = "dsg_copy_policy_app_group",
            joinColumns = @JoinColumn(name = "application_id")) @OrderColumn(name = "position_no")
    private List<Reason> groups = new ArrayList<>();

    protected CopyPolicyApplication() {}
    public CopyPolicyApplication(UUID id, UUID planId, String actor, String requestHash, String basis,
                                 long applied, long skipped, long conflicts, long retainedOverrides,
                                 long changed, long sourceRevision, long draftRevision, List<Reason> groups) {
        this.id = id; this.planId = planId; this.actor = actor; this.requestHash = requestHash;
        this.basis = basis; this.applied = applied; this.skipped = skipped; this.conflicts = conflicts;
        this.retainedOverrides = retainedOverrides; this.changed = changed; this.sourceRevision = sourceRevision;
        this.draftRevision = draftRevision; this.groups.addAll(groups);
    }

    /**
     * All three values must be equal; any mismatch gives false.
     */
    public boolean matches(UUID plan, String actor, String hash) {
        return planId.equals(plan) && this.actor.equals(actor) && requestHash.equals(hash);
    }
    public UUID getPlanId() { return planId; } public String getBasis() { return basis; }
    public long getApplied() { return applied; } public long getSkipped() { return skipped; }
    public long getConflicts() { return conflicts; }
    public long getRetainedOverrides() { return retainedOverrides; }
    public long getChanged() { return changed; } public long getSourceRevision() { return sourceRevision; }
    public long getDraftRevision() { return draftRevision; } public List<Reason> getGroups() { return List.copyOf(groups); }

    /**
     * One reason group: a code and label, how many columns fell under it, and a severity string.
     */
    @Embeddable
    public record Reason(@Column(length = 100) String code,
                         @Column(length = 500) String label,
                         long columnCount,
                         @Column(length = 16) String severity) {}
    public interface Repository extends JpaRepository<CopyPolicyApplication, UUID> {
        /**
         * Sorts a plan's rows by draftRevision, highest first, and takes the first one. It returns
         * the newest record, or empty when the plan has none.
         */
        Optional<CopyPolicyApplication> findFirstByPlanIdOrderByDraftRevisionDesc(UUID planId);
    }
}
