/*
 * Maps the stored change feed as JPA entities and Spring Data repositories. SourceChange holds one
 * detected change to a source object and starts OPEN. close and reopen move it between states, and
 * they record or clear the inherited decision data through decided. SourceChangeField holds the
 * before and after text of each changed field, keyed by change id and position. FeedCursor
 * remembers how far each source's feed has been read. ConditionColumn links a plan owner to a
 * column. The repositories add row-locking reads and the revision-bounded queries callers use.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.LockModeType;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.envers.Audited;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public final class SourceChangeEntities {
    public static final String OPEN = "OPEN";
    public static final String RESOLVED = "RESOLVED";
    public static final String CLOSED_BY_SYSTEM = "CLOSED_BY_SYSTEM";
    /**
     * Used as a resolution value: changesAfter still returns closed changes that carry it.
     */
    public static final String COPY_POLICY_RECHECK = "COPY_POLICY_RECHECK";
    private SourceChangeEntities() {
    }

    /**
     * Envers audits this entity, so each persisted change to it gets a revision recorded through
     * RevisionEntity.
     */
    @Entity(name = "SourceChange") @Table(name = "dsg_source_change") @Audited
    public static class SourceChange extends DraftEntities.VersionedDecided {
        @Id UUID id;
        /**
         * sourceId and objectId cannot change after insert.
         */
        @Column(nullable = false, updatable = false) UUID sourceId;
        @Column(nullable = false, updatable = false) UUID objectId;
        UUID parentId, tableId;
        /**
         * Holds the sorted related table ids joined by newlines. Since the column is not
         * updatable, relatedTables must be called before the first flush to be stored.
         */
        @Column(updatable = false, length = Integer.MAX_VALUE) String relatedTableIds;
        @Column(nullable = false, length = 32) String objectKind;
        @Column(nullable = false, length = 48) String change;
        @Column(nullable = false, length = 1000) String objectPath;
        @Column(nullable = false) long indexerRevision;
        /**
         * Both may be null. The browse queries group null-scan changes by indexer revision.
         */
        UUID scanRunId; Long scanSeq;
        @Column(nullable = false) Instant detectedAt;
        @Column(nullable = false, length = 16) String severity;
        @Column(nullable = false, length = 32) String status;
        @Column(length = 32) String resolution;
        UUID renamedFromId; Long reviewedRevision;

        protected SourceChange() { }
        /**
         * A new change always starts OPEN. Its objectPath is cut to the 1000-character column
         * limit, and a null path throws NullPointerException.
         */
        public SourceChange(UUID id, UUID sourceId, UUID objectId, UUID parentId,
                UUID tableId, String objectKind, String change, String objectPath,
                long indexerRevision, UUID scanRunId, Long scanSeq, Instant detectedAt,
                String severity) {
            this.id = id; this.sourceId = sourceId; this.objectId = objectId;
            this.parentId = parentId; this.tableId = tableId; this.objectKind = objectKind;
            this.change = change; this.objectPath = objectPath.length() > 1000
                    ? objectPath.substring(0, 1000) : objectPath; this.indexerRevision = indexerRevision;
            this.scanRunId = scanRunId; this.scanSeq = scanSeq;
            this.detectedAt = detectedAt; this.severity = severity; this.status = OPEN;
        }
        /**
         * The status is stored as given without checks. Decision data goes to the inherited
         * decided method.
         */
        public void close(String status, String resolution, String by, java.time.Instant at,
                String note, Long reviewedRevision) {
            this.status = status; this.resolution = resolution;
            this.reviewedRevision = reviewedRevision;
            super.decided(by, at, note);
        }
        /**
         * Passing nulls to decided clears the inherited decision data along with resolution and
         * reviewed revision.
         */
        public void reopen() {
            status = OPEN; resolution = null; reviewedRevision = null; super.decided(null, null, null);
        }
        public void renamedFrom(UUID column) { renamedFromId = column; }
        public boolean open() { return OPEN.equals(status); }
        public UUID getId() { return id; } public UUID getSourceId() { return sourceId; }
        public UUID getObjectId() { return objectId; } public UUID getParentId() { return parentId; }
        public UUID getTableId() { return tableId; }
        /**
         * An empty collection leaves the previous value, possibly null. Sorting makes the same set
         * always give the same text: {b, a} is stored as "a\nb".
         */
        public void relatedTables(Collection<UUID> tables) {
            if (!tables.isEmpty()) {
                relatedTableIds = tables.stream().sorted().map(UUID::toString)
                        .collect(Collectors.joining("\n"));
            }
        }
        /**
         * True if any of objectId, parentId, tableId or a related table id is in the collection.
         * The stored text is parsed back into UUIDs on each call.
         */
        public boolean affects(Collection<UUID> tables) {
            return tables.contains(objectId) || (parentId != null && tables.contains(parentId))
                    || (tableId != null && tables.contains(tableId))
                    || (relatedTableIds != null && relatedTableIds.lines().map(UUID::fromString)
                            .anyMatch(tables::contains));
        }
        public String getObjectKind() { return objectKind; } public String getChange() { return change; }
        public String getObjectPath() { return objectPath; } public long getIndexerRevision() { return indexerRevision; }
        public UUID getScanRunId() { return scanRunId; } public Long getScanSeq() { return scanSeq; }
        public java.time.Instant getDetectedAt() { return detectedAt; }
        public String getSeverity() { return severity; } public String getStatus() { return status; }
        public String getResolution() { return resolution; } public UUID getRenamedFromId() { return renamedFromId; }
        public Long getReviewedRevision() { return reviewedRevision; }
    }
    /**
     * There is one row per changed field of a change. Position orders the fields and, together
     * with the change id, forms the key.
     */
    @Entity(name = "SourceChangeField") @Table(name = "dsg_source_change_field") @IdClass(FieldId.class)
    public static class SourceChangeField {
        @Id UUID changeId; @Id int position;
        @Column(nullable = false, length = 64) String field; UUID columnId;
        @Column(length = Integer.MAX_VALUE) String beforeText, afterText;
        protected SourceChangeField() { }
        public SourceChangeField(UUID changeId, int position, String field, UUID columnId,
                String beforeText, String afterText) {
            this.changeId = changeId; this.position = position; this.field = field;
            this.columnId = columnId; this.beforeText = beforeText; this.afterText = afterText;
        }
        public UUID getChangeId() { return changeId; } public int getPosition() { return position; }
        public String getField() { return field; } public UUID getColumnId() { return columnId; }
        public String getBeforeText() { return beforeText; } public String getAfterText() { return afterText; }
    }
    public static class FieldId implements Serializable {
        UUID changeId; int position;
        @Override public boolean equals(Object o) { return o instanceof FieldId f
                && Objects.equals(changeId, f.changeId) && position == f.position; }
        @Override public int hashCode() { return Objects.hash(changeId, position); }
    }
    /**
     * There is one row per source. readThrough overwrites the revision as given, with no check
     * that it grows.
     */
    @Entity(name = "FeedCursor") @Table(name = "dsg_feed_cursor")
    public static class FeedCursor {
        @Id UUID sourceId; @Column(nullable = false) long revision;
        @Column(nullable = false) Instant updatedAt;
        protected FeedCursor() { }
        public FeedCursor(UUID sourceId, long revision, Instant at) {
            this.sourceId = sourceId; this.revision = revision; this.updatedAt = at;
        }
        public UUID getSourceId() { return sourceId; } public long getRevision() { return revision; }
        public void readThrough(long revision, Instant at) {
            this.revision = revision; this.updatedAt = at;
        }
    }
    /**
     * The four-part key allows one row per plan, owner kind, owner and column. The constructor
     * cuts the column name to 255 characters.
     */
    @Entity(name = "ConditionColumn") @Table(name = "dsg_condition_column")
    @IdClass(ConditionColumnId.class)
    public static class ConditionColumn {
        @Id UUID planId; @Id @Column(length = 8) String ownerKind;
        @Id UUID ownerId; @Id UUID columnId; @Column(nullable = false) UUID tableId;
        @Column(nullable = false, length = 255) String columnName;
        protected ConditionColumn() { }
        public ConditionColumn(UUID planId, String ownerKind, UUID ownerId, UUID columnId,
                UUID tableId, String columnName) {
            this.planId = planId; this.ownerKind = ownerKind; this.ownerId = ownerId;
            this.columnId = columnId; this.tableId = tableId;
            this.columnName = columnName.length() > 255 ? columnName.substring(0, 255) : columnName;
        }
        public UUID getPlanId() { return planId; } public String getOwnerKind() { return ownerKind; }
        public UUID getOwnerId() { return ownerId; } public UUID getColumnId() { return columnId; }
        public UUID getTableId() { return tableId; } public String getColumnName() { return columnName; }
    }
    public static class ConditionColumnId implements Serializable {
        UUID planId; String ownerKind; UUID ownerId; UUID columnId;
        @Override public boolean equals(Object o) { return o instanceof ConditionColumnId c
                && Objects.equals(planId, c.planId) && Objects.equals(ownerKind, c.ownerKind)
                && Objects.equals(ownerId, c.ownerId) && Objects.equals(columnId, c.columnId); }
        @Override public int hashCode() { return Objects.hash(planId, ownerKind, ownerId, columnId); }
    }
    /**
     * The lock queries take database write locks held until the surrounding transaction ends, so
     * they need an active transaction.
     */
    public interface SourceChanges extends JpaRepository<SourceChange, UUID> {
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select c from SourceChange c where c.id = :id")
        Optional<SourceChange> lockById(UUID id);
        /**
         * Ordering by id makes concurrent callers lock rows in the same order.
         */
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select c from SourceChange c where c.id in :ids order by c.id")
        List<SourceChange> lockByIds(Collection<UUID> ids);
        /**
         * Returns revisions after the first bound up to and including the second: after 5 through
         * 8 gives 6, 7 and 8. Changes with the closed status passed in are skipped unless their
         * resolution is COPY_POLICY_RECHECK.
         */
        @Query("""
                select c from SourceChange c
                where c.sourceId = :source and c.indexerRevision > :after
                  and c.indexerRevision <= :through
                  and (c.status <> :closed or c.resolution = 'COPY_POLICY_RECHECK')
                """)
        List<SourceChange> changesAfter(UUID source, long after, long through, String closed);
        List<SourceChange> findBySourceIdAndObjectIdIn(UUID sourceId, Collection<UUID> objectIds);
        List<SourceChange> findBySourceIdAndStatusAndIndexerRevisionLessThanEqual(UUID sourceId,
                String status, long revision);
        /**
         * Despite the name, the status is a parameter, so callers choose which status counts.
         */
        @Query("""
                select c from SourceChange c
                where c.sourceId = :source and c.status = :status and c.indexerRevision <= :revision
                  and c.objectId in :columns
                """)
        List<SourceChange> openChangesForColumns(UUID source, String status, long revision,
                Collection<UUID> columns);
        List<SourceChange> findByIdIn(Collection<UUID> ids);
    }
    public interface Fields extends JpaRepository<SourceChangeField, FieldId> {
        List<SourceChangeField> findByChangeIdInOrderByChangeIdAscPositionAsc(Collection<UUID> changeIds);
        /**
         * Limits the fields to the four listed names, in change and position order.
         */
        @Query("""
                select f from SourceChangeField f
                where f.changeId in :changeIds
                  and f.field in ('valueType', 'charLength', 'nullable', 'ordinalPosition')
                order by f.changeId, f.position
                """)
        List<SourceChangeField> renameFields(Collection<UUID> changeIds);
    }
    public interface Cursors extends JpaRepository<FeedCursor, UUID> {
        /**
         * Source ids come back sorted.
         */
        @Query("select c.sourceId from FeedCursor c order by c.sourceId")
        List<UUID> sourceIds();
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select c from FeedCursor c where c.sourceId = :sourceId")
        Optional<FeedCursor> lockById(UUID sourceId);
        /**
         * The result is empty when the source has no cursor row.
         */
        @Query("select c.revision from FeedCursor c where c.sourceId = :sourceId")
        Optional<Long> revision(UUID sourceId);
    }
    public interface ConditionColumns extends JpaRepository<ConditionColumn, ConditionColumnId> {
        List<ConditionColumn> findByPlanIdIn(Collection<UUID> planIds);
        List<ConditionColumn> findByColumnIdIn(Collection<UUID> columnIds);
        /**
         * As a bulk JPQL delete it needs a transaction and bypasses the persistence context, so
         * ConditionColumn instances already loaded are not updated.
         */
        @Modifying
        @Query("delete from ConditionColumn c where c.planId = :planId and c.ownerKind = :kind and c.ownerId = :owner")
        void deleteOwner(UUID planId, String kind, UUID owner);
    }
}
