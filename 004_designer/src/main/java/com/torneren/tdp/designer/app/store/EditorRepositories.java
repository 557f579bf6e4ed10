/*
 * Declares Spring Data JPA repository contracts and read-only projections for the editor's stores,
 * grouped as nested interfaces of a holder class that cannot be instantiated. Spring generates
 * each implementation at runtime. Most queries are derived from method names, and the rest run the
 * JPQL given in their @Query annotations. Projection interfaces such as VersionHeader receive
 * columns by matching select aliases to getter names, so an alias and its getter must change
 * together. The two lockById methods take pessimistic write locks, which are held only inside an
 * active transaction, so callers must lock the plan or request row before writing.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.plan.PlanVersionStatus;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;

/**
 * Query contracts for the planning/preparation editor stores, one nested interface per store.
 */
public final class EditorRepositories {

    /**
     * Private constructor; the class exists only to group the nested interfaces.
     */
    private EditorRepositories() {}

    public interface TestRequests extends JpaRepository<TestRequest, UUID> {

        /**
         * Returns one request tied to the plan version, or empty; when several match, no order is
         * given, so which one comes back is not fixed.
         */
        Optional<TestRequest> findFirstByPlanVersionId(UUID planVersionId);

        List<TestRequest> findBySourceId(UUID sourceId);

        /**
         * Row lock for the per-request write.
         */
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select r from TestRequest r where r.id = :id")
        Optional<TestRequest> lockById(UUID id);

        /**
         * Newest requests come first, and the Pageable bounds the result; for example,
         * PageRequest.of(0, 20) yields at most the 20 latest.
         */
        List<TestRequest> findAllByOrderByRequestedAtDesc(Pageable pageable);

        List<TestRequest> findByRequestedByOrderByRequestedAtDesc(String requestedBy,
                Pageable pageable);
    }

    public interface TestRequestLinks extends JpaRepository<TestRequestLink, TestRequestLink.Key> {

        /**
         * Returns the links of one request sorted by link id, so callers see a stable order.
         */
        List<TestRequestLink> findByRequestIdOrderByLinkId(UUID requestId);
    }

    public interface SourceSettings extends JpaRepository<SourceSetting, UUID> {}

    public interface PlanQueries extends JpaRepository<PlanEntity, UUID> {

        /**
         * Returns each source that has at least one plan, once, in ascending id order.
         */
        @Query("select distinct p.sourceId from PlanEntity p order by p.sourceId")
        List<UUID> sourceIds();

        @Query("select p.sourceId from PlanEntity p where p.id = :id")
        Optional<UUID> sourceId(UUID id);

        /**
         * Plan-row lock serialising writes within one plan.
         */
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select p from PlanEntity p where p.id = :id")
        Optional<PlanEntity> lockById(UUID id);

        List<PlanEntity> findBySourceIdOrderByDecidedAtDesc(UUID sourceId);

        List<PlanEntity> findAllByOrderByDecidedAtDesc();

        boolean existsByName(String name);

        /**
         * True when a plan other than the one with this id already uses the name; excluding the
         * plan's own id lets a plan keep its current name without a conflict.
         */
        boolean existsByNameAndIdNot(String name, UUID id);
    }

    /**
     * Version lookups; hashes and headers are selected as projections.
     */
    public interface VersionQueries extends JpaRepository<PlanVersionEntity, UUID> {

        List<PlanVersionEntity> findByPlanIdOrderByNumberDesc(UUID planId);

        /**
         * Returns the highest-numbered version of the plan in the given status, mapped onto
         * ApprovedVersionHeader; for example, approved versions 1 and 3 give version 3.
         */
        Optional<ApprovedVersionHeader> findFirstByPlanIdAndStatusOrderByNumberDesc(UUID planId,
                PlanVersionStatus status);

        /**
         * Returns hashes for the given version ids; unknown ids are simply absent, and with no
         * order by, rows arrive in no set order.
         */
        @Query("""
                select v.id as id, v.decisionsSha256 as decisionsSha256,
                       v.maskingKeysSha256 as maskingKeysSha256,
                       v.copyPolicySha256 as copyPolicySha256
                from PlanVersionEntity v where v.id in :ids
                """)
        List<VersionDecisionHashes> decisionHashes(Collection<UUID> ids);

        /**
         * min over no rows is null, so a plan without versions yields an empty Optional rather
         * than zero.
         */
        @Query("select min(v.indexerRevision) from PlanVersionEntity v where v.planId = :planId")
        Optional<Long> minimumIndexerRevision(UUID planId);

        @Query("select p.sourceId from PlanVersionEntity v join PlanEntity p on p.id = v.planId "
                + "where v.id = :versionId")
        Optional<UUID> sourceOf(UUID versionId);

        /**
         * hasPrivacyKeeps is true when at least one VersionPrivacyKeep row points at the version;
         * rows come newest number first, and the Pageable limits how many are returned.
         */
        @Query("""
                select v.id as id, v.approvalPolicy as approvalPolicy, v.number as number,
                       v.status as status, v.contentSha256 as contentSha256,
                       v.indexerRevision as indexerRevision, v.createdBy as createdBy,
                       v.approvedBy as approvedBy, v.approvedAt as approvedAt,
                       case when exists (
                           select 1 from VersionPrivacyKeep k where k.version = v
                       ) then true else false end as hasPrivacyKeeps
                  from PlanVersionEntity v
                 where v.planId = :planId
                 order by v.number desc
                """)
        List<VersionHeader> headers(UUID planId, Pageable pageable);
    }

    public interface VersionDecisionHashes {
        UUID getId();

        String getDecisionsSha256();

        String getMaskingKeysSha256();

        String getCopyPolicySha256();
    }

    public interface ApprovedVersionHeader {
        UUID getId();

        int getNumber();

        Instant getApprovedAt();
    }

    public interface VersionHeader {
        UUID getId();

        String getApprovalPolicy();

        int getNumber();

        PlanVersionStatus getStatus();

        String getContentSha256();

        long getIndexerRevision();

        String getCreatedBy();

        String getApprovedBy();

        Instant getApprovedAt();

        /**
         * Filled from the hasPrivacyKeeps alias of the headers query, so the getter name must keep
         * matching that alias.
         */
        boolean getHasPrivacyKeeps();
    }

    public interface SemanticTypes extends JpaRepository<DraftEntities.SemanticType, UUID> {

        Optional<DraftEntities.SemanticType> findByCode(String code);
    }

    public interface Classifications extends JpaRepository<DraftEntities.Classification, UUID> {

        List<DraftEntities.Classification> findByColumnIdIn(Collection<UUID> columnIds);

        /**
         * Returns rows with the given status sorted by column and then by semantic type, so each
         * column's entries are contiguous.
         */
        List<DraftEntities.Classification> findByColumnIdInAndStatusOrderByColumnIdAscSemanticTypeIdAsc(
                Collection<UUID> columnIds, String status);

        List<DraftEntities.Classification> findByColumnId(UUID columnId);
    }

    public interface RecognitionReviews extends JpaRepository<RecognitionReview, UUID> {

        List<RecognitionReview> findByColumnIdOrderByMainTypeAscScopeKeyAsc(UUID columnId);

        List<RecognitionReview> findByColumnIdIn(Collection<UUID> columnIds);
    }

    public interface Decisions extends JpaRepository<DraftEntities.Decision, UUID> {

        List<DraftEntities.Decision> findByIndexerObjectIdIn(Collection<UUID> indexerObjectIds);
    }

    public interface ManualRelationships extends JpaRepository<DraftEntities.ManualRelationship, UUID> {

        List<DraftEntities.ManualRelationship> findBySourceId(UUID sourceId);
    }

    /**
     * Pair projection over manual links joined with their pair rows.
     */
    public interface ReviewLinkPair {
        UUID getLinkId();

        UUID getChildTableId();

        UUID getParentTableId();

        UUID getChildColumnId();

        UUID getParentColumnId();
    }

    public interface ManualRelationshipPairs
            extends JpaRepository<DraftEntities.ManualRelationshipPair, DraftEntities.PairId> {

        /**
         * The comma join acts as an inner join, so links without pair rows are left out; ordering
         * by link id and then position keeps each link's pairs together and in position order.
         */
        @Query("""
                select l.id as linkId, l.childTableId as childTableId, l.parentTableId as parentTableId,
                       p.childColumnId as childColumnId, p.parentColumnId as parentColumnId
                from DraftManualRelationship l, DraftManualRelationshipPair p
                where l.id = p.manualRelationshipId and l.sourceId = :sourceId
                order by l.id, p.position
                """)
        List<ReviewLinkPair> reviewPairs(UUID sourceId);

        /**
         * Returns pairs that touch any of the given columns on either side, child or parent.
         */
        @Query("select p from DraftManualRelationshipPair p "
                + "where p.childColumnId in :columns or p.parentColumnId in :columns")
        List<DraftEntities.ManualRelationshipPair> findByColumns(Collection<UUID> columns);

        /**
         * Pairs come back sorted by position only, so pairs of different links may interleave.
         */
        List<DraftEntities.ManualRelationshipPair> findByManualRelationshipIdInOrderByPosition(
                Collection<UUID> manualRelationshipIds);

        /**
         * A derived delete loads the matching pairs and removes each one, and it needs a running
         * transaction.
         */
        void deleteByManualRelationshipId(UUID manualRelationshipId);
    }

    public interface ManualKeys extends JpaRepository<DraftEntities.ManualKey, UUID> {

        /**
         * True as soon as any manual key exists at all, since every stored row has an id.
         */
        boolean existsByIdIsNotNull();

        boolean existsByTableIdIn(Collection<UUID> tableIds);

        List<DraftEntities.ManualKey> findByTableIdIn(Collection<UUID> tableIds);
    }

    public interface ManualKeyColumns extends JpaRepository<DraftEntities.ManualKeyColumn, DraftEntities.KeyColumnId> {

        List<DraftEntities.ManualKeyColumn> findByColumnIdIn(Collection<UUID> columnIds);

        List<DraftEntities.ManualKeyColumn> findByManualKeyIdInOrderByPosition(Collection<UUID> manualKeyIds);

        /**
         * Like the pair delete, this loads and removes each column row of the key, and it needs a
         * transaction.
         */
        void deleteByManualKeyId(UUID manualKeyId);
    }

    public interface Rules extends JpaRepository<DraftEntities.Rule, UUID> {

        List<DraftEntities.Rule> findByPlanId(UUID planId);

        /**
         * Rules with no plan are the global ones; this overload returns all of them.
         */
        @Query("select r from DraftRule r where r.planId is null")
        List<DraftEntities.Rule> findGlobal();

        /**
         * Finds the plan-specific rule for one target; the Optional return means at most one row
         * may match, because a second match makes the query fail.
         */
        @Query("select r from DraftRule r where r.planId = :planId and r.targetKind = :kind "
                + "and r.targetId = :target")
        Optional<DraftEntities.Rule> findForPlan(UUID planId, String kind, UUID target);

        /**
         * Finds the global counterpart of findForPlan, with the same single-row expectation for
         * the kind and target.
         */
        @Query("select r from DraftRule r where r.planId is null and r.targetKind = :kind "
                + "and r.targetId = :target")
        Optional<DraftEntities.Rule> findGlobal(String kind, UUID target);

        /**
         * Matches by target regardless of plan, so both global and plan rules come back.
         */
        List<DraftEntities.Rule> findByTargetKindAndTargetIdIn(String targetKind, Collection<UUID> targetIds);

        List<DraftEntities.Rule> findByPlanIdAndTargetKindAndTargetIdIn(
                UUID planId, String targetKind, Collection<UUID> targetIds);
    }

    public interface SubsetTables extends JpaRepository<DraftEntities.SubsetTable, DraftEntities.SubsetTableId> {

        List<DraftEntities.SubsetTable> findByPlanId(UUID planId);

        /**
         * Returns those given table ids that appear in a subset of any plan of the source, each
         * once; for example, ids A, B and C with only A listed in a plan of that source return
         * [A].
         */
        @Query("select distinct t.tableId from DraftSubsetTable t where t.tableId in :ids "
                + "and t.planId in (select p.id from PlanEntity p where p.sourceId = :source)")
        List<UUID> namedTables(UUID source, Collection<UUID> ids);
    }

    public interface SubsetEdges extends JpaRepository<DraftEntities.SubsetEdge, DraftEntities.SubsetEdgeId> {

        List<DraftEntities.SubsetEdge> findByPlanId(UUID planId);

        /** Subset edges that depend on the given manual links. */
        List<DraftEntities.SubsetEdge> findByLinkIdIn(Collection<UUID> linkIds);
    }

    public interface ReviewItems extends JpaRepository<DraftEntities.ReviewItem, UUID> {

        List<DraftEntities.ReviewItem> findByPlanId(UUID planId);

        /**
         * Review items generated for any of the given source changes, across all plans.
         */
        List<DraftEntities.ReviewItem> findBySourceChangeIdIn(Collection<UUID> sourceChangeIds);

        /**
         * Counts only rows whose status is exactly OPEN.
         */
        @Query("select count(r) from DraftReviewItem r where r.planId = :planId "
                + "and r.status = 'OPEN'")
        int countOpen(UUID planId);
    }

    public interface PrivacyKeeps extends JpaRepository<PrivacyKeep, UUID> {

        List<PrivacyKeep> findByPlanIdOrderByColumnId(UUID planId);

        /**
         * The Optional return expects at most one keep per plan and column.
         */
        Optional<PrivacyKeep> findByPlanIdAndColumnId(UUID planId, UUID columnId);

        /**
         * Returns the keeps for this column across every plan.
         */
        List<PrivacyKeep> findByColumnId(UUID columnId);
    }
}
