/*
 * Declares the Spring Data JPA repositories for the work graph: work items, batches, proposals,
 * questions, events and proposal bases. Spring builds each query from the method name or from the
 * JPQL in its @Query, and the methods that take a Pageable read one page rather than the whole
 * result. Item rows can be locked for writing, and stale bases can be deleted in bulk.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Persistence interfaces for the work graph.
 */
public final class WorkRepositories {

    /**
     * A holder for the nested interfaces, so it is never instantiated.
     */
    private WorkRepositories() {
    }

    /**
     * Work items keyed by UUID, with a separate numeric display number for lookups.
     */
    public interface Items extends JpaRepository<WorkEntities.WorkItem, UUID> {

        /**
         * Empty when no item carries that number.
         */
        Optional<WorkEntities.WorkItem> findByDisplayNumber(long displayNumber);

        /**
         * On an empty table, max yields null and coalesce turns it into 0; with items numbered 1
         * to 7 it returns 7.
         */
        @Query("select coalesce(max(w.displayNumber), 0) from WorkItem w")
        long lastDisplayNumber();

        /**
         * Every item of one plan, newest first, unpaged.
         */
        List<WorkEntities.WorkItem> findByPlanIdOrderByCreatedAtDesc(UUID planId);

        /**
         * The Pageable supplies only the page size and offset; creation time, newest first, orders
         * the rows.
         */
        List<WorkEntities.WorkItem> findAllByOrderByCreatedAtDesc(Pageable page);

        /**
         * The status is matched as an exact string.
         */
        List<WorkEntities.WorkItem> findByStatusOrderByCreatedAtDesc(String status, Pageable page);

        /**
         * Locks the item row for writing: concurrent lockers of the same
         * work serialize on this row.
         */
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select w from WorkItem w where w.id = :id")
        Optional<WorkEntities.WorkItem> lockById(UUID id);
    }

    /**
     * Batches are addressed by their owning work and a key.
     */
    public interface Batches extends JpaRepository<WorkEntities.Batch, UUID> {
        /**
         * Empty when that work has no batch with the key.
         */
        Optional<WorkEntities.Batch> findByWorkIdAndKey(UUID workId, String key);
    }

    /**
     * Proposals are read per work, per batch or per target column.
     */
    public interface Proposals extends JpaRepository<WorkEntities.Proposal, UUID> {

        /** The applied revisions of a plan's proposals, newest first. */
        @Query("select distinct p.appliedRevision from WorkProposal p, WorkItem w where p.workId = w.id "
                + "and w.planId = :planId and p.appliedRevision is not null order by p.appliedRevision desc")
        List<Long> appliedRevisions(UUID planId, Pageable page);

        /**
         * Every proposal of a work, ordered by id, unpaged.
         */
        List<WorkEntities.Proposal> findByWorkIdOrderById(UUID workId);

        /**
         * The status is matched as an exact string.
         */
        List<WorkEntities.Proposal> findByWorkIdAndStatusOrderById(UUID workId, String status);

        /**
         * The paged form of the listing above.
         */
        List<WorkEntities.Proposal> findByWorkIdOrderById(UUID workId, Pageable page);

        /**
         * Each row is {status, count}; a status with no proposals in the work has no row at all.
         */
        @Query("select p.status, count(p) from WorkProposal p where p.workId = :workId group by p.status")
        List<Object[]> counts(UUID workId);

        /**
         * The undecided targets, one entry per target.
         */
        @Query("""
                select distinct p.targetKind, p.targetId from WorkProposal p
                 where p.workId = :workId and p.status in ('OPEN', 'STALE', 'INVALID')
                 order by p.targetKind, p.targetId
                """)
        List<Object[]> pendingTargets(UUID workId, Pageable page);

        /**
         * The proposals of one batch in their stored position order.
         */
        List<WorkEntities.Proposal> findByBatchIdOrderByPosition(UUID batchId);

        /** Applied column proposals already holding one of the given columns. */
        @Query("select p from WorkProposal p where p.targetKind = 'COLUMN' "
                + "and p.status = 'APPLIED' and p.targetId in :columnIds")
        List<WorkEntities.Proposal> appliedToColumns(Collection<UUID> columnIds);
    }

    /**
     * Questions are read per work, optionally filtered by status.
     */
    public interface Questions extends JpaRepository<WorkEntities.Question, UUID> {

        List<WorkEntities.Question> findByWorkIdOrderById(UUID workId);

        /**
         * Paged reads of a work's questions, all of them or only one status.
         */
        List<WorkEntities.Question> findByWorkIdOrderById(UUID workId, Pageable page);

        List<WorkEntities.Question> findByWorkIdAndStatusOrderById(
                UUID workId, String status, Pageable page);

        /**
         * Counts with no rows loaded, for example the open questions of a work.
         */
        long countByWorkIdAndStatus(UUID workId, String status);
    }

    /**
     * Events of a work, ordered by id, read whole, as a newest page, or after a cursor.
     */
    public interface Events extends JpaRepository<WorkEntities.Event, UUID> {

        /**
         * The full event history of one work, unpaged.
         */
        List<WorkEntities.Event> findByWorkIdOrderById(UUID workId);

        /** The newest page, newest first. */
        List<WorkEntities.Event> findByWorkIdOrderByIdDesc(UUID workId, Pageable page);

        /** The stream cursor: events after the given id, oldest first. */
        List<WorkEntities.Event> findByWorkIdAndIdGreaterThanOrderById(
                UUID workId, UUID afterId, Pageable page);
    }

    /**
     * Proposal bases are keyed by their string token; the JPQL calls the entity ProposalBasis, and
     * proposals point to it through WorkProposal.basis.
     */
    public interface Bases extends JpaRepository<WorkEntities.Basis, String> {

        /** Deletes the bases created before the given instant that no
         *  proposal refers to. */
        @Modifying
        @Query("delete from ProposalBasis b where b.createdAt < :before "
                + "and b.token not in (select p.basis from WorkProposal p)")
        int prune(Instant before);
    }
}
