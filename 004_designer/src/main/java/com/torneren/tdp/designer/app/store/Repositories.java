/*
 * Groups the Spring Data repositories for plans, plan versions and metric rows. Spring generates
 * their implementations from the interfaces. The lock queries take a pessimistic write lock, which
 * holds the row until the surrounding transaction ends. releasedByFingerprint also treats two null
 * issuers as equal, because SQL '=' never matches NULL.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.plan.PlanVersionStatus;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;

public final class Repositories {
    private Repositories() {}

    public interface Plans extends JpaRepository<PlanEntity, UUID> {
        /**
         * Selects the plan with a row-level write lock. A concurrent caller locking the same plan
         * waits until this transaction ends.
         */
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select p from PlanEntity p where p.id = :id")
        Optional<PlanEntity> lockById(UUID id);
    }

    public interface PlanVersions extends JpaRepository<PlanVersionEntity, UUID> {
        interface ApprovalTarget {
            UUID getPlanId();

            PlanVersionStatus getStatus();
        }

        /**
         * A projection that reads only the plan id and status, without loading content or privacy
         * exceptions.
         */
        @Query("select v.planId as planId, v.status as status from PlanVersionEntity v where v.id = :id")
        Optional<ApprovalTarget> approvalTarget(UUID id);

        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select v from PlanVersionEntity v where v.id = :id")
        Optional<PlanVersionEntity> lockById(UUID id);

        /**
         * Returns the highest version number for the plan, or 0 when it has no versions because of
         * coalesce. For example, with versions 1 to 3 it returns 3.
         */
        @Query("select coalesce(max(v.number), 0) from PlanVersionEntity v where v.planId = :planId")
        int lastNumber(UUID planId);

        /** Newest-first releases submitted by one actor under one release recipe. */
        @Query("""
                select v from PlanVersionEntity v
                where v.planId = :planId and v.releaseFingerprint = :fingerprint
                  and v.createdBy = :actor
                  and (v.createdByIssuer = :issuer or (v.createdByIssuer is null and :issuer is null))
                  and v.status in :statuses
                order by v.number desc
                """)
        List<PlanVersionEntity> releasedByFingerprint(UUID planId, String fingerprint,
                String actor, String issuer, Set<PlanVersionStatus> statuses, Pageable page);
    }

    /**
     * Metric runs use UUID keys, while metric steps use sequence-generated Long keys.
     */
    public interface MetricRuns extends JpaRepository<MetricRunEntity, UUID> {
    }

    public interface MetricSteps extends JpaRepository<MetricStepEntity, Long> {
    }
}
