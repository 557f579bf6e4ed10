/*
 * Groups the JPA entities for work items and for the proposals and questions submitted against
 * them. They are static nested classes with public fields, and their only behavior is value
 * equality on the two embeddables. A WorkItem names a plan, a source and a set of tables. Batch
 * rows record each submission under a key that is unique per work item, and Proposal and Question
 * rows point back to their work item and batch through plain workId and batchId columns. Basis
 * rows, keyed by a caller-supplied token, hold revisions and fingerprints for one target, and
 * Event rows log actions on a work item. Proposal parameters are the only JPA association.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.persistence.Version;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class WorkEntities {
    private WorkEntities() {
    }

    @Entity(name = "ProposalBasis")
    @Table(name = "dsg_proposal_basis")
    public static class Basis {
        @Id
        @Column(length = 64)
        public String token;
        @Column(nullable = false)
        public UUID workId;
        @Column(nullable = false, length = 32)
        public String targetKind;
        @Column(nullable = false)
        public UUID targetId;
        @Column(nullable = false)
        public long indexerRevision;
        @Column(nullable = false)
        public long designerRevision;
        @Column(nullable = false, length = 64)
        public String fingerprint;
        @Column(nullable = false)
        public Instant createdAt;
        /**
         * Parts are stored in their own table keyed by basis_token. Because BasisPart defines
         * equality on both of its fields, a repeated category and fingerprint pair is kept only
         * once.
         */
        @ElementCollection
        @CollectionTable(name = "dsg_proposal_basis_part", joinColumns = @JoinColumn(name = "basis_token"))
        public Set<BasisPart> parts = new LinkedHashSet<>();
    }

    @Embeddable
    public static class BasisPart {
        @Column(nullable = false, length = 32)
        public String category;
        @Column(nullable = false, length = 64)
        public String fingerprint;

        public BasisPart() {
        }

        public BasisPart(String category, String fingerprint) {
            this.category = category;
            this.fingerprint = fingerprint;
        }

        /**
         * Both fields are dereferenced, so comparing a part whose category or fingerprint is null
         * throws NullPointerException. The columns require both to be non-null anyway.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof BasisPart part
                    && category.equals(part.category) && fingerprint.equals(part.fingerprint);
        }

        @Override
        public int hashCode() {
            return Objects.hash(category, fingerprint);
        }
    }

    @Embeddable
    public static class Evidence {
        @Column(name = "object_id", nullable = false)
        public UUID objectId;
        @Column(name = "indexer_revision", nullable = false)
        public long revision;

        public Evidence() {
        }

        public Evidence(UUID id, long revision) {
            objectId = id;
            this.revision = revision;
        }

        @Override
        public boolean equals(Object other) {
            // Uses Objects.equals for the id, so unlike BasisPart a null object id compares
            // without throwing.
            return other instanceof Evidence e
                    && Objects.equals(objectId, e.objectId) && revision == e.revision;
        }

        @Override
        public int hashCode() {
            return Objects.hash(objectId, revision);
        }
    }

    @Entity(name = "WorkItem")
    @Table(name = "dsg_work_item")
    public static class WorkItem {
        @Id
        public UUID id;
        @Column(nullable = false)
        public long displayNumber;
        @Column(length = 512)
        public String sourceName;
        @Column(nullable = false)
        public UUID planId;
        @Column(nullable = false)
        public UUID sourceId;
        @Column(nullable = false, length = 32)
        public String task;
        @Column(nullable = false, length = Integer.MAX_VALUE)
        public String goal;
        @Column(nullable = false, length = 32)
        public String status;
        public long indexerRevision;
        public long designerRevision;
        @Column(nullable = false)
        public long changeSequence;
        @Column(nullable = false, length = 255)
        public String createdBy;
        @Column(nullable = false, length = 200)
        public String application;
        @Column(nullable = false)
        public Instant createdAt;
        /**
         * Optimistic lock version. Concurrent updates to the same work item fail on the stale copy
         * instead of overwriting each other.
         */
        @Version
        @Column(name = "lock_version", nullable = false)
        public long version;
        /**
         * Table ids are stored in dsg_work_item_table. The set collapses duplicates and keeps
         * insertion order in memory.
         */
        @ElementCollection
        @CollectionTable(name = "dsg_work_item_table", joinColumns = @JoinColumn(name = "work_id"))
        @Column(name = "table_id", nullable = false)
        public Set<UUID> tables = new LinkedHashSet<>();
    }

    @Entity(name = "ProposalBatch")
    @Table(name = "dsg_proposal_batch",
            uniqueConstraints = @UniqueConstraint(name = "dsg_batch_work_key_uk",
                    columnNames = {"work_id", "submission_key"}))
    public static class Batch {
        @Id
        public UUID id;
        @Column(nullable = false)
        public UUID workId;
        @Column(name = "submission_key", nullable = false, length = 120)
        public String key;
        @Column(nullable = false, length = 64)
        public String requestHash;
        @Column(nullable = false, length = 255)
        public String submittedBy;
        @Column(nullable = false, length = 200)
        public String application;
        @Column(nullable = false)
        public Instant submittedAt;
    }

    @Entity(name = "WorkProposal")
    @Table(name = "dsg_proposal")
    public static class Proposal {
        @Id
        public UUID id;
        @Version
        @Column(name = "lock_version", nullable = false)
        public long version;
        @Column(nullable = false)
        public UUID workId;
        @Column(nullable = false)
        public UUID batchId;
        /**
         * The entry's position within its batch, kept in a column named item_position.
         */
        @Column(name = "item_position", nullable = false)
        public int position;
        @Column(nullable = false, length = 32)
        public String targetKind;
        @Column(nullable = false)
        public UUID targetId;
        @Column(nullable = false, length = 64)
        public String basis;
        @Column(length = 32)
        public String submittedStatus;
        @Column(length = Integer.MAX_VALUE)
        public String submittedProblem;
        @Column(length = Integer.MAX_VALUE)
        public String submittedKeepReason;
        @Column(length = 100)
        public String algorithmCode;
        public Integer algorithmVersion;
        /**
         * Persisting or merging a proposal cascades to its parameters value, which is loaded
         * lazily.
         */
        @OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
        @JoinColumn(name = "parameters_value_id")
        public StoredValues.Parameters parameters;
        @Column(length = 100)
        public String consistencyKey;
        @Column(length = Integer.MAX_VALUE)
        public String keepReason;
        public UUID semanticTypeId;
        @Column(length = 32)
        public String sensitivity;
        @Column(length = 16)
        public String classificationStatus;
        @Column(length = 16)
        public String subsetMode;
        @Column(nullable = false, length = Integer.MAX_VALUE)
        public String explanation;
        /**
         * A primitive, so it is never null and defaults to 0.0 when unset. By contrast
         * appliedRevision below is boxed and can stay null.
         */
        public double confidence;
        @Column(length = 100)
        public String dependencyGroup;
        public UUID replaces;
        @Column(nullable = false, length = 32)
        public String status;
        @Column(length = Integer.MAX_VALUE)
        public String problem;
        @Column(nullable = false, length = 255)
        public String submittedBy;
        @Column(nullable = false, length = 200)
        public String application;
        @Column(length = 255)
        public String reviewedBy;
        @Column(length = Integer.MAX_VALUE)
        public String note;
        public Long appliedRevision;
        /**
         * Evidence entries go to dsg_proposal_evidence keyed by proposal_id. A pair with the same
         * object id and revision is kept once.
         */
        @ElementCollection
        @CollectionTable(name = "dsg_proposal_evidence", joinColumns = @JoinColumn(name = "proposal_id"))
        public Set<Evidence> evidence = new LinkedHashSet<>();
        /**
         * Column ids are stored in dsg_proposal_keep_required, with duplicates collapsed by the
         * set.
         */
        @ElementCollection
        @CollectionTable(name = "dsg_proposal_keep_required", joinColumns = @JoinColumn(name = "proposal_id"))
        @Column(name = "column_id", nullable = false)
        public Set<UUID> requiredKeepReasons = new LinkedHashSet<>();
    }

    @Entity(name = "WorkQuestion")
    @Table(name = "dsg_work_question")
    public static class Question {
        @Id
        public UUID id;
        @Version
        @Column(name = "lock_version", nullable = false)
        public long version;
        @Column(nullable = false)
        public UUID workId;
        @Column(nullable = false)
        public UUID batchId;
        @Column(nullable = false, length = Integer.MAX_VALUE)
        public String text;
        @Column(length = 32)
        public String targetKind;
        public UUID targetId;
        @Column(nullable = false, length = 32)
        public String status;
        @Column(nullable = false, length = 255)
        public String createdBy;
        @Column(nullable = false, length = 200)
        public String application;
        @Column(length = Integer.MAX_VALUE)
        public String answer;
        @Column(length = 255)
        public String answeredBy;
        @Column(length = 200)
        public String channel;
        public Instant answeredAt;
    }

    @Entity(name = "WorkEvent")
    @Table(name = "dsg_work_event")
    public static class Event {
        @Id
        public UUID id;
        @Column(nullable = false)
        public UUID workId;
        public UUID objectId;
        @Column(nullable = false, length = 32)
        public String action;
        @Column(nullable = false, length = 255)
        public String person;
        @Column(nullable = false, length = 200)
        public String application;
        @Column(length = Integer.MAX_VALUE)
        public String detail;
        @Column(nullable = false)
        public Instant happenedAt;
    }

}
