/*
 * Turns a plan's JSON content into numbered, hashed plan versions and moves them from proposed to
 * approved. freeze checks the content through FrozenContent against the plan's source and numbers
 * the version one past the plan's last. It copies the plan's approval setting onto the version,
 * along with the optional privacy keeps, copy policy and release fingerprint, and then persists
 * it. approve locks the version, enforces the status change and the two-person rules, and records
 * the approver. Both paths re-hash the stored content and refuse it when the hash differs; the
 * lookups raise NOT_FOUND instead of returning empty, except released, which returns null.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.app.store.PlanVersionEntity;
import com.torneren.tdp.designer.app.store.PrivacyKeep;
import com.torneren.tdp.designer.app.store.Repositories;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.plan.ContentException;
import com.torneren.tdp.designer.core.plan.FrozenContent;
import com.torneren.tdp.designer.core.plan.PlanVersionStatus;
import com.torneren.tdp.shared.json.CanonicalJson;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Freezes and approves plan versions. A frozen version is proposed;
 * approval is a separate decision, and a version that needs a second
 * person must be approved by a user other than its creator.
 */
@Service
public class PlanVersionService {

    private static final Logger LOG = LoggerFactory.getLogger(PlanVersionService.class);

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private final Repositories.Plans plans;
    private final Repositories.PlanVersions versions;
    private final EntityManager entityManager;

    public PlanVersionService(Repositories.Plans plans, Repositories.PlanVersions versions,
                                EntityManager entityManager) {
        this.plans = plans;
        this.versions = versions;
        this.entityManager = entityManager;
    }

    @Transactional(readOnly = true)
    public PlanVersionEntity get(UUID versionId) {
        return versions.findById(versionId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan version not found"));
    }

    /**
     * Unlike get, this reads through lockById and opens a write transaction rather than a
     * read-only one.
     */
    @Transactional
    public PlanVersionEntity locked(UUID id) {
        return versions.lockById(id)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan version not found"));
    }

    Repositories.PlanVersions.ApprovalTarget approvalTarget(UUID id) {
        return versions.approvalTarget(id)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan version not found"));
    }

    /**
     * Looks for a proposed or approved version of the plan that is already released under this
     * fingerprint for this actor and the current issuer. The one-row page reads at most one match,
     * and no match yields null rather than an exception.
     */
    PlanVersionEntity released(UUID planId, String fingerprint, String actor) {
        return versions.releasedByFingerprint(planId, fingerprint, actor, Roles.issuer(),
                        Set.of(PlanVersionStatus.PROPOSED, PlanVersionStatus.APPROVED),
                        PageRequest.of(0, 1)).stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Shorthand with no privacy keeps.
     */
    @Transactional
    public PlanVersionEntity freeze(UUID planId, JsonNode content,
                                    long designerRevision, String createdBy) {
        return freeze(planId, content, designerRevision, createdBy, List.of());
    }

    /**
     * Shorthand with a null copy policy and a null expected fingerprint.
     */
    @Transactional
    public PlanVersionEntity freeze(UUID planId, JsonNode content,
                                    long designerRevision, String createdBy, List<PrivacyKeep> privacyKeeps) {
        return freeze(planId, content, designerRevision, createdBy, privacyKeeps, null, null);
    }

    @Transactional
    public PlanVersionEntity freeze(UUID planId, JsonNode content, long designerRevision, String createdBy,
                                    List<PrivacyKeep> privacyKeeps, PlanVersionEntity.CopyPolicy policy,
                                    String expectedFingerprint) {
        person(createdBy);
        // The plan is taken through lockById before lastNumber is read, so the new number is
        // computed under the plan's lock; e.g. with versions 1 to 3 stored, the new one is number
        // 4.
        PlanEntity plan = plans.lockById(planId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
        FrozenContent frozen;
        // Content errors surface as CONTENT_INVALID and carry the FrozenContent message.
        try {
            frozen = FrozenContent.of(content, plan.getSourceId());
        } catch (ContentException e) {
            throw new DesignerException("CONTENT_INVALID", e.getMessage());
        }
        PlanVersionEntity version = new PlanVersionEntity(Ids.uuidV7(), planId,
                versions.lastNumber(planId) + 1, frozen.content(), frozen.sha256(), frozen.indexerRevision(),
                designerRevision, createdBy);
        // Re-hashes the content as the entity holds it, so a version whose stored text does not
        // match its sha256 is rejected before it is persisted.
        verifyContent(version);
        // The version keeps the plan's approval setting as it stood when the version was frozen.
        version.approvalPolicy(plan.getApproval());
        version.freezePrivacyKeeps(privacyKeeps);
        version.freezeCopyPolicy(policy);
        version.freezeReleaseFingerprint(expectedFingerprint);
        entityManager.persist(version);
        LOG.info("event=plan_version_proposed plan={} version={} number={}",
                planId, version.getId(), version.getNumber());
        return version;
    }

    /**
     * Approves a proposed version. Repeating an approval by the same
     * approver and issuer returns the version unchanged. When the version
     * needs a second person, creator and approver must both be users and
     * must differ.
     */
    @Transactional
    public PlanVersionEntity approve(UUID versionId, String approver, Instant at) {
        person(approver);
        PlanVersionEntity version = versions.lockById(versionId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan version not found"));
        // A repeat by the same approver under the same issuer returns early, still re-checking the
        // hash, so retries do not reach the status check below. Another approver of an approved
        // version falls through to that check.
        if (version.getStatus() == PlanVersionStatus.APPROVED
                && approver.equals(version.getApprovedBy())
                && Objects.equals(Roles.issuer(), version.getApprovedByIssuer())) {
            verifyContent(version);
            return version;
        }
        if (!version.getStatus().canMoveTo(PlanVersionStatus.APPROVED)) {
            throw new DesignerException("STATUS_CONFLICT",
                    "Only a proposed plan version can be approved");
        }
        // The plan is loaded only for its id in the log line; a missing plan ends in
        // NoSuchElementException from orElseThrow.
        PlanEntity plan = plans.findById(version.getPlanId()).orElseThrow();
        // Checked before SAME_PERSON, so a service identity approving its own version gets
        // PERSON_REQUIRED. Both ids must start with "user:".
        if (version.needsSecondPerson()
                && (!approver.startsWith("user:") || !version.getCreatedBy().startsWith("user:"))) {
            throw new DesignerException("PERSON_REQUIRED",
                    "Two-person approval needs two users; a service identity does not count");
        }
        if (version.needsSecondPerson() && approver.equals(version.getCreatedBy())) {
            throw new DesignerException("SAME_PERSON", "The plan needs a second person to approve");
        }
        verifyContent(version);
        // The approval time is cut to microseconds, e.g. 12.123456789 s becomes 12.123456 s.
        version.approve(approver, at.truncatedTo(ChronoUnit.MICROS));
        LOG.info("event=plan_version_approved plan={} version={} number={}",
                plan.getId(), version.getId(), version.getNumber());
        return version;
    }

    /**
     * Hashes the text form of the stored content with CanonicalJson.sha256Json and compares it
     * with the stored hash; any difference is CONTENT_INVALID.
     */
    private static void verifyContent(PlanVersionEntity version) {
        if (!CanonicalJson.sha256Json(String.valueOf(version.getContent())).equals(version.getContentSha256())) {
            throw new DesignerException("CONTENT_INVALID", "Stored plan content does not match its hash");
        }
    }

    /**
     * Null or blank names are INVALID_REQUEST; freeze and approve call this first, before any lock
     * or lookup.
     */
    private static void person(String name) {
        if (name == null || name.isBlank()) {
            throw new DesignerException("INVALID_REQUEST", "A person is required");
        }
    }
}
