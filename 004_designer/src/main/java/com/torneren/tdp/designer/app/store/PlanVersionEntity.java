/*
 * Stores one numbered, mostly write-once snapshot of a plan draft. The snapshot holds its JSON
 * content and hashes, the indexer and designer revisions, the frozen copy policy and release
 * fingerprint, the approval policy, and the privacy exceptions copied at release. A version starts
 * as PROPOSED and records the creator and the creator's issuer. Afterwards only the status, the
 * approver fields and the approval policy field can be changed by updates, since every other
 * column is marked non-updatable. The freeze methods and approvalPolicy have to be called before
 * the first flush, because fields marked non-updatable are left out of any later UPDATE.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.core.plan.DecisionHashes;
import com.torneren.tdp.designer.core.plan.PlanVersionStatus;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import tools.jackson.databind.JsonNode;

/** Versioned snapshot of a plan draft. */
@Entity @Table(name = "dsg_plan_version")
public class PlanVersionEntity {
    @Id private UUID id;

    /**
     * The exception rows are owned by this version. They are saved and removed together with it
     * and are loaded eagerly. Subselect fetching loads them for several versions in one extra
     * query rather than one query per version.
     */
    @OneToMany(mappedBy = "version", cascade = CascadeType.ALL,
            fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<VersionPrivacyKeep> privacyKeeps = new ArrayList<>();

    /**
     * Returns an unmodifiable copy, so callers cannot add rows without going through
     * freezePrivacyKeeps.
     */
    public List<VersionPrivacyKeep> getPrivacyKeeps() {
        return List.copyOf(privacyKeeps);
    }

    /**
     * May only run while the list is empty and throws once rows exist. If it is given an empty
     * list, nothing is added, so a later call is still accepted. Each decision is wrapped in a row
     * that points back to this version.
     */
    public void freezePrivacyKeeps(List<PrivacyKeep> decisions) {
        if (!privacyKeeps.isEmpty()) {
            throw new IllegalStateException("Privacy receipts are already frozen");
        }
        decisions.forEach(d -> privacyKeeps.add(new VersionPrivacyKeep(this, d)));
    }

    /** Frozen approval policy: changing the draft later does not rewrite a release. */
    @Column(name = "approval_policy", nullable = false, updatable = false, length = 32)
    private String approvalPolicy = PlanEntity.TWO_PERSONS;

    public record CopyPolicy(String preset, UUID id, Integer version, String sha256) {}

    @Column(name = "copy_policy_preset", length = 32, updatable = false)
    private String copyPolicyPreset;
    @Column(name = "copy_policy_id", updatable = false) private UUID copyPolicyId;
    @Column(name = "copy_policy_version", updatable = false) private Integer copyPolicyVersion;
    @Column(name = "copy_policy_sha256", length = 64, updatable = false) private String copyPolicySha256;
    @Column(name = "release_fingerprint", length = 64, updatable = false)
    private String releaseFingerprint;

    /**
     * Rebuilds the record from its four columns. A null preset means no policy was frozen, and the
     * method then returns null even if the other columns hold values.
     */
    public CopyPolicy copyPolicy() {
        return copyPolicyPreset == null ? null
                : new CopyPolicy(copyPolicyPreset, copyPolicyId, copyPolicyVersion, copyPolicySha256);
    }

    /**
     * A null policy is ignored, which leaves all four columns as they were.
     */
    public void freezeCopyPolicy(CopyPolicy policy) {
        if (policy == null) return;
        this.copyPolicyPreset = policy.preset();
        this.copyPolicyId = policy.id();
        this.copyPolicyVersion = policy.version();
        this.copyPolicySha256 = policy.sha256();
    }

    /**
     * This value is what releasedByFingerprint matches on.
     */
    public void freezeReleaseFingerprint(String fingerprint) {
        this.releaseFingerprint = fingerprint;
    }

    public String getApprovalPolicy() {
        return approvalPolicy;
    }

    public void approvalPolicy(String policy) {
        this.approvalPolicy = policy;
    }

    /**
     * Treats any frozen privacy exception as sensitive data. For example,
     * SECOND_PERSON_FOR_EXCEPTIONS with two frozen exceptions needs a second approver, and with
     * none it does not.
     */
    public boolean needsSecondPerson() {
        return PlanEntity.needsSecondPerson(approvalPolicy, !privacyKeeps.isEmpty());
    }

    @Column(name = "plan_id", nullable = false, updatable = false) private UUID planId;
    @Column(name = "version_number", nullable = false, updatable = false) private int number;
    /**
     * Persisting or merging the version also persists or merges its stored content. Removal is not
     * cascaded, and the link cannot be changed after insert.
     */
    @OneToOne(cascade = {CascadeType.PERSIST,
            CascadeType.MERGE})
    @JoinColumn(name = "content_value_id", nullable = false, updatable = false) private StoredValues.Content content;
    @Column(name = "content_sha256", nullable = false, updatable = false) private String contentSha256;
    @Column(name = "decisions_sha256", nullable = false, updatable = false, length = 64) private String decisionsSha256;
    @Column(name = "masking_keys_sha256", nullable = false, updatable = false, length = 64) private String maskingKeysSha256;
    @Column(name = "indexer_revision", nullable = false, updatable = false) private long indexerRevision;
    @Column(name = "designer_revision", nullable = false, updatable = false) private long designerRevision;
    @Enumerated(EnumType.STRING) @Column(nullable = false) private PlanVersionStatus status;
    @Column(name = "created_by", nullable = false, updatable = false) private String createdBy;
    @Column(name = "approved_by") private String approvedBy;
    @Column(name = "created_by_issuer", length = 500, updatable = false)
    private String createdByIssuer;
    @Column(name = "approved_by_issuer", length = 500) private String approvedByIssuer;
    @Column(name = "approved_at") private Instant approvedAt;

    public String getCreatedByIssuer() { return createdByIssuer; }

    public String getApprovedByIssuer() { return approvedByIssuer; }

    protected PlanVersionEntity() {}

    /**
     * Stores the content by converting the JSON into a stored value object. It also derives the
     * decision hash and the masking-key hash from the same JSON. The caller supplies the overall
     * content hash, and it is not checked against the content. The issuer is taken from Roles at
     * construction time.
     */
    public PlanVersionEntity(UUID id, UUID planId, int number, JsonNode content, String contentSha256,
            long indexerRevision, long designerRevision, String createdBy) {
        this.id = id; this.planId = planId; this.number = number;
        this.content = StoredValues.Content.of(StoredValueMaps.object(content));
        this.contentSha256 = contentSha256;
        var decisions = DecisionHashes.of(content);
        this.decisionsSha256 = decisions.content();
        this.maskingKeysSha256 = decisions.maskingKeys();
        this.indexerRevision = indexerRevision; this.designerRevision = designerRevision;
        this.status = PlanVersionStatus.PROPOSED; this.createdBy = createdBy;
        this.createdByIssuer = Roles.issuer();
    }

    /**
     * Sets the status to APPROVED unconditionally and records the approver, the approver's issuer
     * taken from Roles at call time, and the timestamp. It does not check the current status or
     * whether the approver differs from the creator.
     */
    public void approve(String approver, Instant at) {
        this.status = PlanVersionStatus.APPROVED; this.approvedBy = approver;
        this.approvedByIssuer = Roles.issuer();
        this.approvedAt = at;
    }

    /**
     * Any status is accepted. Allowed transitions are not enforced here.
     */
    public void moveTo(PlanVersionStatus next) { this.status = next; }

    public UUID getId() {
        return id;
    }

    public UUID getPlanId() {
        return planId;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Converts the stored value back to a JSON tree on every call.
     */
    public JsonNode getContent() {
        return StoredValueMaps.tree(content);
    }

    public String getContentSha256() {
        return contentSha256;
    }

    public long getIndexerRevision() {
        return indexerRevision;
    }

    public long getDesignerRevision() {
        return designerRevision;
    }

    public PlanVersionStatus getStatus() {
        return status;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public Instant getApprovedAt() {
        return approvedAt;
    }
}
