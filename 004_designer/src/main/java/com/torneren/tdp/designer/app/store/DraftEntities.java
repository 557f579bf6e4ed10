/*
 * Defines the JPA entities of the designer's draft store as static nested classes inside a holder
 * that cannot be instantiated. Most entities extend Decided, which adds who decided, when, and a
 * free-text note. Some extend VersionedDecided, which also adds an optimistic-lock column, while
 * SemanticType and Classification map their own lock_version column instead. Relationship pairs
 * and key columns are keyed by a parent id plus a position, and the subset entities by plan id
 * plus table or link id, through the Id classes at the end. Rule parameters, selectors and filters
 * live in separate StoredValues rows linked one-to-one: they are wrapped by of on write and
 * unwrapped by value() on read.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class DraftEntities {

    private DraftEntities() {}

    /**
     * Being a mapped superclass marked audited, Decided contributes its three fields as columns of
     * each subclass table, and those columns appear in that subclass's Envers audit history.
     */
    @org.hibernate.envers.Audited
    @MappedSuperclass
    public abstract static class Decided {
        @Column(length = 255) String decidedBy;
        Instant decidedAt;
        /**
         * A length of Integer.MAX_VALUE lets schema generation pick an unbounded text type, so the
         * note is not capped the way decidedBy is at 255.
         */
        @Column(length = Integer.MAX_VALUE) String note;
        /**
         * Overwrites all three fields in one step. Passing nulls clears the decision, which is how
         * ReviewItem.reopen resets it.
         */
        public void decided(String by, Instant at, String note) {
            this.decidedBy = by; this.decidedAt = at; this.note = note; }
        public String getDecidedBy() {
            return decidedBy; }
        public Instant getDecidedAt() {
            return decidedAt; }
        public String getNote() {
            return note; }
    }

    /** Optimistic locking for decided entities. */
    @MappedSuperclass
    public abstract static class VersionedDecided extends Decided {
        /**
         * The persistence provider increments this on each update and compares it with the stored
         * value, so a write made from a stale copy fails instead of overwriting newer data. There
         * is no setter, so only the provider changes it.
         */
        @Version @Column(name = "lock_version", nullable = false) private long version;
        public long getVersion() {
            return version; }
    }
    @Entity(name = "DraftSemanticType")
    @Table(name = "dsg_semantic_type")
    @org.hibernate.envers.Audited
    public static class SemanticType extends Decided {
        @jakarta.persistence.Id UUID id;
        @Column(nullable = false, length = 100) String code;
        @Column(nullable = false, length = 200) String name;
        UUID parentId;
        @Column(length = 100) String domainCode;
        @Column(nullable = false, length = 32) String origin;
        @Column(nullable = false, length = 32) String status;
        @Column(length = 1000) String description;
        @Column(length = 32) String sensitivity;
        /**
         * Same optimistic-lock behaviour and column name as VersionedDecided.version, declared
         * here because this class extends Decided directly.
         */
        @Version @Column(name = "lock_version", nullable = false) long lockVersion;
        protected SemanticType() {}
        /**
         * New types start with status ACTIVE. Description and sensitivity stay null until change
         * sets them.
         */
        public SemanticType(UUID id, String code, String name, UUID parentId, String domainCode, String origin) {
            this.id = id; this.code = code; this.name = name; this.parentId = parentId;
            this.domainCode = domainCode; this.origin = origin; this.status = "ACTIVE"; }
        public UUID getId() {
            return id; }
        public String getCode() {
            return code; }
        public String getName() {
            return name; }
        public UUID getParentId() {
            return parentId; }
        public String getDomainCode() {
            return domainCode; }
        public String getOrigin() {
            return origin; }
        public String getStatus() {
            return status; }
        public String getDescription() {
            return description; }
        public String getSensitivity() {
            return sensitivity; }
        public long getVersion() { return lockVersion; }
        /**
         * Exact, case-sensitive comparison: a null, INACTIVE or lowercase "active" status all give
         * false.
         */
        public boolean active() {
            return "ACTIVE".equals(status); }
        /**
         * Replaces all six fields at once, nulls included, so callers must pass current values for
         * anything they want kept. Id, code and origin cannot be changed here.
         */
        public void change(String name, String description, UUID parentId, String domainCode,
                String sensitivity, String status) {
            this.name = name; this.description = description; this.parentId = parentId;
            this.domainCode = domainCode; this.sensitivity = sensitivity; this.status = status; }
    }

    @Entity(name = "DraftClassification")
    @Table(name = "dsg_classification")
    @org.hibernate.envers.Audited
    public static class Classification extends Decided {
        @jakarta.persistence.Id UUID id;
        @Version @Column(name = "lock_version", nullable = false) long lockVersion;
        public long getVersion() {
            return lockVersion; }
        /**
         * The column and semantic type references are plain UUIDs, not JPA associations, so
         * nothing here checks that they point at existing rows.
         */
        @Column(nullable = false) UUID columnId; @Column(nullable = false) UUID semanticTypeId;
        @Column(nullable = false, length = 32) String sensitivity;
        @Column(nullable = false, length = 32) String origin; @Column(nullable = false, length = 32) String status;
        long basedOnRevision; UUID candidateReviewId;
        protected Classification() {}
        /**
         * Goes through set, so candidateReviewId starts out null.
         */
        public Classification(UUID id, UUID columnId, UUID semanticTypeId, String sensitivity,
                String origin, String status, long basedOnRevision) {
            this.id = id; this.columnId = columnId; this.semanticTypeId = semanticTypeId;
            set(sensitivity, origin, status, basedOnRevision); }
        public void moveTo(UUID columnId) {
            this.columnId = columnId; }
        /**
         * Every call clears candidateReviewId, so rewriting a classification detaches it from
         * whichever review produced it.
         */
        public void set(String sensitivity, String origin, String status, long basedOnRevision) {
            this.sensitivity = sensitivity; this.origin = origin; this.status = status;
            this.basedOnRevision = basedOnRevision; this.candidateReviewId = null; }
        /**
         * Forces origin to INFERRED. The review id is assigned after set because set clears it;
         * swapping the two statements would leave candidateReviewId null.
         */
        public void fromReview(UUID reviewId, String sensitivity, String status, long revision) {
            set(sensitivity, "INFERRED", status, revision); this.candidateReviewId = reviewId; }
        public UUID getId() {
            return id; }
        public UUID getColumnId() {
            return columnId; }
        public UUID getSemanticTypeId() {
            return semanticTypeId; }

        public String getSensitivity() {
            return sensitivity; }

        public String getOrigin() {
            return origin; }

        public String getStatus() {
            return status; }

        public long getBasedOnRevision() {
            return basedOnRevision; }

        public UUID getCandidateReviewId() {
            return candidateReviewId; }
    }

    @Entity(name = "DraftManualRelationship")
    @Table(name = "dsg_manual_relationship")
    @org.hibernate.envers.Audited
    public static class ManualRelationship extends VersionedDecided {
        @jakarta.persistence.Id UUID id;
        /**
         * Both table references and the source are plain UUIDs. The column pairs live in
         * ManualRelationshipPair rows keyed by this entity's id.
         */
        @Column(nullable = false) UUID sourceId; @Column(nullable = false) UUID childTableId;
        @Column(nullable = false) UUID parentTableId; long basedOnRevision;
        protected ManualRelationship() {}
        public ManualRelationship(UUID id, UUID sourceId, UUID childTableId, UUID parentTableId,
                long basedOnRevision) {
            this.id = id; this.sourceId = sourceId; this.childTableId = childTableId;
            this.parentTableId = parentTableId; this.basedOnRevision = basedOnRevision; }
        public UUID getId() {
            return id; }
        public UUID getSourceId() {
            return sourceId; }
        public UUID getChildTableId() {
            return childTableId; }
        public UUID getParentTableId() {
            return parentTableId; }
        public long getBasedOnRevision() {
            return basedOnRevision; }
    }

    @Entity(name = "DraftManualRelationshipPair")
    @Table(name = "dsg_manual_relationship_pair")
    @jakarta.persistence.IdClass(PairId.class)
    @org.hibernate.envers.Audited
    public static class ManualRelationshipPair {
        @jakarta.persistence.Id UUID manualRelationshipId; @jakarta.persistence.Id int position;
        @Column(nullable = false) UUID childColumnId;
        @Column(nullable = false) UUID parentColumnId;
        protected ManualRelationshipPair() {}
        public ManualRelationshipPair(UUID id, int position, UUID childColumnId, UUID parentColumnId) {
            this.manualRelationshipId = id; this.position = position; this.childColumnId = childColumnId;
            this.parentColumnId = parentColumnId; }
        public UUID getManualRelationshipId() {
            return manualRelationshipId; }
        public int getPosition() {
            return position; }
        public UUID getChildColumnId() {
            return childColumnId; }
        public UUID getParentColumnId() {
            return parentColumnId; }
        /**
         * The two checks are independent: a pair whose child and parent are both `from` gets both
         * replaced, and a pair matching neither is left unchanged. `from` must not be null because
         * equals is called on it.
         */
        public void replaceColumn(UUID from, UUID to) {
            if (from.equals(childColumnId)) childColumnId = to;
            if (from.equals(parentColumnId)) parentColumnId = to; }
    }

    @Entity(name = "DraftManualKey")
    @Table(name = "dsg_manual_key")
    @org.hibernate.envers.Audited
    public static class ManualKey extends VersionedDecided {
        /**
         * The key's member columns are held in ManualKeyColumn rows sharing this id, ordered by
         * their position.
         */
        @jakarta.persistence.Id UUID id; @Column(nullable = false) UUID tableId;
        long basedOnRevision;
        protected ManualKey() {}
        public ManualKey(UUID id, UUID tableId, long basedOnRevision) {
            this.id = id; this.tableId = tableId;
            this.basedOnRevision = basedOnRevision; }
        public UUID getId() {
            return id; }
        public UUID getTableId() {
            return tableId; }
        public long getBasedOnRevision() {
            return basedOnRevision; }
    }

    @Entity(name = "DraftManualKeyColumn")
    @Table(name = "dsg_manual_key_column")
    @jakarta.persistence.IdClass(KeyColumnId.class)
    @org.hibernate.envers.Audited
    public static class ManualKeyColumn {
        /**
         * Keyed by (manualKeyId, position) through KeyColumnId, so each position of a key holds
         * exactly one column.
         */
        @jakarta.persistence.Id UUID manualKeyId; @jakarta.persistence.Id int position;
        @Column(nullable = false) UUID columnId; protected ManualKeyColumn() {}
        public ManualKeyColumn(UUID id, int position, UUID columnId) {
            this.manualKeyId = id; this.position = position; this.columnId = columnId; }
        public UUID getManualKeyId() {
            return manualKeyId; }
        public int getPosition() {
            return position; }
        public UUID getColumnId() {
            return columnId; }
        /**
         * Swaps the referenced column while keeping the key id and position, so the column's place
         * in the key's ordering is preserved.
         */
        public void moveTo(UUID columnId) {
            this.columnId = columnId; }
    }

    @Entity(name = "DraftDecision")
    @Table(name = "dsg_decision")
    @org.hibernate.envers.Audited
    public static class Decision extends VersionedDecided {
        /**
         * The indexer object id is the primary key, so there is at most one decision row per
         * indexed object.
         */
        @jakarta.persistence.Id UUID indexerObjectId;
        @Column(nullable = false, length = 32) String kind;
        @Column(nullable = false, length = 32) String status;
        long basedOnRevision;
        protected Decision() {}
        public Decision(UUID indexerObjectId, String kind, String status, long basedOnRevision) {
            this.indexerObjectId = indexerObjectId; set(kind, status, basedOnRevision); }
        /**
         * Overwrites kind, status and basedOnRevision together. The constructor uses it too, so
         * the non-nullable kind and status come from the same path.
         */
        public void set(String kind, String status, long basedOnRevision) {
            this.kind = kind; this.status = status; this.basedOnRevision = basedOnRevision; }
        public UUID getIndexerObjectId() {
            return indexerObjectId; }
        public String getKind() {
            return kind; }
        public String getStatus() {
            return status; }
        public long getBasedOnRevision() {
            return basedOnRevision; }
    }

    @Entity(name = "DraftRule")
    @Table(name = "dsg_rule")
    @org.hibernate.envers.Audited
    public static class Rule extends VersionedDecided {
        @jakarta.persistence.Id UUID id; UUID planId;
        @Column(nullable = false, length = 32) String targetKind;
        @Column(nullable = false) UUID targetId;
        @Column(nullable = false, length = 100) String algorithmCode;
        @Column(nullable = false, length = 100) String algorithmVersion;
        /**
         * PERSIST and MERGE cascade, so saving or merging a rule also saves a new parameters row.
         * Envers records which row is linked, but not the history of that row's contents.
         */
        @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
        @org.hibernate.envers.Audited(targetAuditMode = org.hibernate.envers.RelationTargetAuditMode.NOT_AUDITED)
        @JoinColumn(name = "parameters_value_id") StoredValues.Parameters parameters;
        @Column(length = 100) String consistencyKey;
        /**
         * basedOnRevision is a boxed Long here, so a rule can carry no revision at all, unlike the
         * primitive long in the other draft entities.
         */
        @Column(nullable = false, length = 32) String origin; Long basedOnRevision;
        protected Rule() {}
        /**
         * Leaves the non-nullable algorithm code and version null; set fills them.
         */
        public Rule(UUID id, UUID planId, String targetKind, UUID targetId, String origin) {
            this.id = id; this.planId = planId; this.targetKind = targetKind; this.targetId = targetId;
            this.origin = origin; }
        /**
         * A null parameters map is replaced by an empty Map.of(), so Parameters.of never receives
         * null. Each call links a freshly wrapped value instead of editing the existing one.
         */
        public void set(String code, String version, Map<String, Object> parameters,
                String consistencyKey, Long basedOnRevision) {
            this.algorithmCode = code; this.algorithmVersion = version;
            this.parameters = StoredValues.Parameters.of(parameters == null ? Map.of() : parameters);
            this.consistencyKey = consistencyKey; this.basedOnRevision = basedOnRevision; }
        public UUID getId() {
            return id; }
        public UUID getPlanId() {
            return planId; }
        public String getTargetKind() {
            return targetKind; }
        public UUID getTargetId() {
            return targetId; }
        public void moveTo(UUID targetId) {
            this.targetId = targetId; }
        public String getAlgorithmCode() {
            return algorithmCode; }

        public String getAlgorithmVersion() {
            return algorithmVersion; }

        public String getConsistencyKey() {
            return consistencyKey; }

        public String getOrigin() {
            return origin; }

        /**
         * Without a linked row this returns an immutable empty map. Otherwise the stored value is
         * cast unchecked, which the suppression covers; a value that is not a Map fails at the
         * cast.
         */
        @SuppressWarnings("unchecked")
        public Map<String, Object> getParameters() {
            return parameters == null ? Map.of() : (Map<String, Object>) parameters.value(); }
    }

    @Entity(name = "DraftSubsetTable")
    @Table(name = "dsg_subset_table")
    @jakarta.persistence.IdClass(SubsetTableId.class)
    @org.hibernate.envers.Audited
    public static class SubsetTable extends VersionedDecided {
        /**
         * Composite key through SubsetTableId: at most one row per table per plan.
         */
        @jakarta.persistence.Id UUID planId; @jakarta.persistence.Id UUID tableId;
        @Column(nullable = false, length = 32) String tableMode;
        /**
         * Same cascade and audit arrangement as Rule.parameters, applied to the selector and
         * row-exclusion value rows.
         */
        @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
        @org.hibernate.envers.Audited(targetAuditMode = org.hibernate.envers.RelationTargetAuditMode.NOT_AUDITED)
        @JoinColumn(name = "selector_value_id") StoredValues.Selector selector;
        @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
        @org.hibernate.envers.Audited(targetAuditMode = org.hibernate.envers.RelationTargetAuditMode.NOT_AUDITED)
        @JoinColumn(name = "row_exclusions_value_id") StoredValues.Exclusions rowExclusions;
        protected SubsetTable() {}
        public SubsetTable(UUID planId, UUID tableId) {
            this.planId = planId; this.tableId = tableId; }
        /**
         * Both objects are wrapped through their StoredValues factories on every call, replacing
         * the previous links. The getters map a missing link back to null.
         */
        public void set(String mode, Object selector, Object rowExclusions) {
            this.tableMode = mode; this.selector = StoredValues.Selector.of(selector);
            this.rowExclusions = StoredValues.Exclusions.of(rowExclusions); }
        public UUID getPlanId() {
            return planId; }
        public UUID getTableId() {
            return tableId; }
        public String getTableMode() {
            return tableMode; }
        public Object getSelector() {
            return selector == null ? null : selector.value(); }
        public Object getRowExclusions() {
            return rowExclusions == null ? null : rowExclusions.value(); }
    }

    @Entity(name = "DraftSubsetEdge")
    @Table(name = "dsg_subset_edge")
    @jakarta.persistence.IdClass(SubsetEdgeId.class)
    @org.hibernate.envers.Audited
    public static class SubsetEdge extends VersionedDecided {
        /**
         * Composite key through SubsetEdgeId: at most one row per link per plan.
         */
        @jakarta.persistence.Id UUID planId; @jakarta.persistence.Id UUID linkId;
        @Column(nullable = false, length = 32) String childMode;
        @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
        @org.hibernate.envers.Audited(targetAuditMode = org.hibernate.envers.RelationTargetAuditMode.NOT_AUDITED)
        @JoinColumn(name = "child_selector_value_id") StoredValues.ChildSelector childSelector;
        @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
        @org.hibernate.envers.Audited(targetAuditMode = org.hibernate.envers.RelationTargetAuditMode.NOT_AUDITED)
        @JoinColumn(name = "child_filter_value_id") StoredValues.Condition childFilter;
        /**
         * Boxed so that null can be stored; the getter reads null as true.
         */
        Boolean forParentRows;
        protected SubsetEdge() {}
        public SubsetEdge(UUID planId, UUID linkId) {
            this.planId = planId; this.linkId = linkId; }
        /**
         * Because ?: binds looser than &&, forParentRows becomes false only when mode is not
         * "NONE" and the argument is Boolean.FALSE; every other case stores null. For example,
         * ("ALL", false) stores false, ("NONE", false) stores null, and ("ALL", null) or ("ALL",
         * true) store null. A null mode is treated as not "NONE".
         */
        public void set(String mode, Object childSelector, Object childFilter, Boolean forParentRows) {
            this.childMode = mode;
            this.childSelector = StoredValues.ChildSelector.of(childSelector);
            this.childFilter = StoredValues.Condition.of(childFilter);
            this.forParentRows = !"NONE".equals(mode) && Boolean.FALSE.equals(forParentRows) ? false : null; }
        public UUID getPlanId() {
            return planId; }
        public UUID getLinkId() {
            return linkId; }
        public String getChildMode() {
            return childMode; }
        public Object getChildSelector() {
            return childSelector == null ? null : childSelector.value(); }
        public Object getChildFilter() {
            return childFilter == null ? null : childFilter.value(); }
        /**
         * Null counts as true, so combined with set the getter returns false only for the ("not
         * NONE", FALSE) case traced there.
         */
        public boolean getForParentRows() {
            return !Boolean.FALSE.equals(forParentRows); }
    }

    @org.hibernate.envers.Audited
    @Entity(name = "DraftReviewItem")
    @Table(name = "dsg_review_item")
    public static class ReviewItem extends Decided {
        /**
         * objectKind plus objectId name the reviewed object without a JPA association.
         * indexerRevision records the indexer revision the item was raised against.
         */
        @jakarta.persistence.Id UUID id; UUID planId;
        @Column(nullable = false, length = 32) String objectKind; @Column(nullable = false) UUID objectId;
        @Column(nullable = false, length = 64) String reason;
        @Column(nullable = false, length = 32) String severity; long indexerRevision;
        /**
         * Null until reviewedAt is called, and null again after reopen.
         */
        Long reviewedRevision;
        UUID sourceChangeId; @Column(length = 32) String effect;
        @Column(nullable = false, length = 32) String status;
        public Long getReviewedRevision() {
            return reviewedRevision; }
        public UUID getSourceChangeId() {
            return sourceChangeId; }
        public String getEffect() {
            return effect; }
        /**
         * Returns this so it can be chained onto the constructor. Source change and effect stay
         * null when it is never called.
         */
        public ReviewItem from(UUID sourceChangeId, String effect) {
            this.sourceChangeId = sourceChangeId; this.effect = effect; return this; }
        public void reviewedAt(long revision) {
            this.reviewedRevision = revision; }
        /**
         * Resets the status to OPEN, clears reviewedRevision and wipes decidedBy, decidedAt and
         * note, returning the item to its just-created state apart from source change and effect.
         */
        public void reopen() {
            this.status = "OPEN"; this.reviewedRevision = null; decided(null, null, null); }
        protected ReviewItem() {}
        /**
         * Every new item starts as OPEN. reviewedRevision, source change and effect start unset.
         */
        public ReviewItem(UUID id, UUID planId, String objectKind, UUID objectId, String reason,
                String severity, long indexerRevision) {
            this.id = id; this.planId = planId; this.objectKind = objectKind; this.objectId = objectId;
            this.reason = reason; this.severity = severity; this.indexerRevision = indexerRevision;
            this.status = "OPEN"; }
        /**
         * Stores whatever status is given without checking it, and leaves the decision fields
         * alone; those are set separately through decided.
         */
        public void close(String status) {
            this.status = status; }
        public UUID getId() {
            return id; }
        public UUID getPlanId() {
            return planId; }
        public String getObjectKind() {
            return objectKind; }
        public UUID getObjectId() {
            return objectId; }
        public String getReason() {
            return reason; }
        public String getSeverity() {
            return severity; }
        public long getIndexerRevision() {
            return indexerRevision; }
        public String getStatus() {
            return status; }
    }

    /** Id class for {@link ManualRelationshipPair}. */
    public static class PairId implements Serializable {
        UUID manualRelationshipId; int position;
        /**
         * Equal only when both the relationship id and the position match, and hashCode hashes the
         * same two fields, so keys compare by value.
         */
        @Override public boolean equals(Object o) {
            return o instanceof PairId p && Objects.equals(manualRelationshipId, p.manualRelationshipId)
                    && position == p.position; }
        @Override public int hashCode() {
            return Objects.hash(manualRelationshipId, position); }
    }

    /** Id class for {@link ManualKeyColumn}. */
    public static class KeyColumnId implements Serializable {
        UUID manualKeyId; int position;
        @Override public boolean equals(Object o) {
            return o instanceof KeyColumnId p && Objects.equals(manualKeyId, p.manualKeyId)
                    && position == p.position; }
        @Override public int hashCode() {
            return Objects.hash(manualKeyId, position); }
    }

    /** Id class for {@link SubsetTable}. */
    public static class SubsetTableId implements Serializable {
        UUID planId; UUID tableId;
        /**
         * The no-argument constructor serves the persistence provider; the two-argument one lets
         * callers build a key to look up a row by plan and table.
         */
        public SubsetTableId() {}
        public SubsetTableId(UUID planId, UUID tableId) {
            this.planId = planId; this.tableId = tableId; }
        @Override public boolean equals(Object o) {
            return o instanceof SubsetTableId p && Objects.equals(planId, p.planId)
                    && Objects.equals(tableId, p.tableId); }
        @Override public int hashCode() {
            return Objects.hash(planId, tableId); }
    }

    /** Id class for {@link SubsetEdge}. */
    public static class SubsetEdgeId implements Serializable {
        UUID planId; UUID linkId;
        public SubsetEdgeId() {}
        public SubsetEdgeId(UUID planId, UUID linkId) {
            this.planId = planId; this.linkId = linkId; }
        @Override public boolean equals(Object o) {
            return o instanceof SubsetEdgeId p && Objects.equals(planId, p.planId)
                    && Objects.equals(linkId, p.linkId); }
        @Override public int hashCode() {
            return Objects.hash(planId, linkId); }
    }
}
