package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.dbmodel.types.TargetType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * One column's treatment. state is OPEN when nothing is pinned.
 * basedOnRevision pins the revision the treatment was built on.
 */
@Entity
@Table(name = "dsg_column_treatment",
        uniqueConstraints = @UniqueConstraint(name = "dsg_ct_column_uq",
                columnNames = {"source_id", "column_id"}))
@Audited
public class ColumnTreatment extends DraftEntities.VersionedDecided {

    // The id is passed to the constructor, never generated.
    @Id private UUID id;

    // The unique constraint on (source_id, column_id) allows one treatment per column of a source.
    // sourceId can't change after insert, but columnId can, through moveTo.
    @Column(name = "source_id", nullable = false, updatable = false) private UUID sourceId;
    @Column(name = "column_id", nullable = false) private UUID columnId;

    // "OPEN" marks an unpinned column; hasTreatment compares against that exact string.
    @Column(nullable = false, length = 16) private String state;
    @Column(name = "algorithm_code", nullable = false, length = 100) private String algorithmCode;
    @Column(name = "algorithm_version", nullable = false) private int algorithmVersion;
    // The parameters live in their own row, saved and merged along with this entity. Envers does
    // not version that row, so an audited revision links to it without keeping its past contents.
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE},
            fetch = FetchType.EAGER)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JoinColumn(name = "parameters_value_id")
    private StoredValues.Parameters parameters;
    @Column(name = "consistency_key", length = 100) private String consistencyKey;
    @Column(name = "keep_reason", length = Integer.MAX_VALUE) private String keepReason;
    @Column(name = "based_on_revision", nullable = false) private long basedOnRevision;

    /** The pinned target type; null = none. */
    @Embedded private TargetTypeValue targetType;
    /** Column version this pin was made for; NULL = unknown. */
    @Column(name = "column_version") private Long columnVersion;
    /** true when the current pin came from the policy (stamped after set()). */
    @Column(name = "by_policy") private Boolean byPolicy;

    /** The type pinned for this column; null = no type. */
    public TargetType getTargetType() {
        return targetType == null ? null : targetType.type();
    }

    public void targetType(TargetType type) {
        this.targetType = type == null ? null : new TargetTypeValue(type);
    }

    public Long getColumnVersion() {
        return columnVersion;
    }

    /** Adopt a new column version without touching the pin. */
    public void columnVersion(Long columnVersion) {
        this.columnVersion = columnVersion;
    }

    /** Move the same decision to a re-keyed column id. */
    public void moveTo(UUID newColumnId, Long newVersion) {
        // sourceId stays the same. If another treatment of the source already uses newColumnId,
        // the unique constraint fails on flush.
        this.columnId = newColumnId;
        this.columnVersion = newVersion;
    }

    /** True when anything is pinned. */
    public boolean hasTreatment() {
        // A treatment built by the constructor has a null state until set() runs, and counts as
        // pinned here.
        return !"OPEN".equals(state);
    }

    /** Reset to OPEN and clear the decision. */
    public void clearTreatment(long basedOnRevision) {
        set("OPEN", "KEEP", 1, Map.of(), null, null, basedOnRevision);
        // set() leaves the decision untouched, so it is cleared separately. It runs after set()
        // because set() itself does not call decided.
        decided(null, null, null);
    }

    protected ColumnTreatment() {
    }

    public ColumnTreatment(UUID id, UUID sourceId, UUID columnId) {
        this.id = id;
        this.sourceId = sourceId;
        this.columnId = columnId;
    }

    // Replaces every pin field together; null parameters are stored as an empty map. Because
    // byPolicy is reset, a caller marking a policy pin has to call byPolicy(true) after this.
    public void set(String state, String algorithmCode, int algorithmVersion, Map<String, Object> parameters,
            String consistencyKey, String keepReason, long basedOnRevision) {
        this.state = state;
        this.algorithmCode = algorithmCode;
        this.algorithmVersion = algorithmVersion;
        this.parameters = StoredValues.Parameters.of(parameters == null ? Map.of() : parameters);
        this.consistencyKey = consistencyKey;
        this.keepReason = keepReason;
        this.basedOnRevision = basedOnRevision;
        // Every new pin starts as a manual one; a policy pick sets the flag after this call.
        this.byPolicy = null;
    }

    public boolean isByPolicy() {
        // Both NULL and false read as false.
        return Boolean.TRUE.equals(byPolicy);
    }

    public void byPolicy(boolean flag) {
        // Stored as NULL, not false.
        this.byPolicy = flag ? Boolean.TRUE : null;
    }

    /**
     * Change the state only - algorithm code, version, parameters and
     * consistency key stay what they are.
     */
    public void state(String state) {
        // Calling state("OPEN") makes hasTreatment() false but keeps the old algorithm and
        // parameters.
        this.state = state;
    }

    public UUID getId() {
        return id;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public UUID getColumnId() {
        return columnId;
    }

    public String getState() {
        return state;
    }

    public String getAlgorithmCode() {
        return algorithmCode;
    }

    public int getAlgorithmVersion() {
        return algorithmVersion;
    }

    public Map<String, Object> getParameters() {
        // Unchecked raw cast. A missing parameters row reads as an empty map.
        return parameters == null ? Map.of() : (Map) parameters.value();
    }

    public String getConsistencyKey() {
        return consistencyKey;
    }

    public String getKeepReason() {
        return keepReason;
    }

    public long getBasedOnRevision() {
        return basedOnRevision;
    }

    /**
     * Undo is a batch restore of the state a bulk action replaced; one batch is
     * one undo.
     */
    @Entity
    @Table(name = "dsg_treatment_batch")
    public static class Batch {

        @Id private UUID id;
        @Column(name = "source_id", nullable = false, updatable = false) private UUID sourceId;
        @Column(nullable = false, length = 32) private String action;
        @Column(name = "decided_by", nullable = false) private String decidedBy;
        @Column(name = "decided_at", nullable = false) private Instant decidedAt;
        @Column(name = "undone_at") private Instant undoneAt;

        /**
         * The batch owns its items: removing one from the list deletes its row. On load they come
         * back ordered by columnId, not in the order they were added.
         */
        @OneToMany(mappedBy = "batch", cascade = CascadeType.ALL, orphanRemoval = true)
        @OrderBy("columnId ASC")
        private List<BatchItem> items = new ArrayList<>();

        protected Batch() {
        }

        public Batch(UUID id, UUID sourceId, String action, String decidedBy, Instant decidedAt) {
            this.id = id;
            this.sourceId = sourceId;
            this.action = action;
            this.decidedBy = decidedBy;
            this.decidedAt = decidedAt;
        }

        /** Add a line with the column's current treatment captured as the "before". */
        public void add(UUID columnId, ColumnTreatment previous) {
            // If previous is null or OPEN, only the column is recorded, and existed() is false for
            // that line.
            items.add(new BatchItem(this, columnId, previous));
        }

        /** Add a type-restore line with the previous status, sensitivity and origin. */
        public void addType(UUID columnId, UUID typeId, String previousStatus,
                String previousSensitivity, String previousOrigin) {
            var item = new BatchItem(this, columnId, null); // treatment fields stay null - untouched
            item.typeId = typeId;
            item.previousTypeStatus = previousStatus;
            item.previousTypeSensitivity = previousSensitivity;
            item.previousTypeOrigin = previousOrigin;
            items.add(item);
        }

        /** Add a target-type line; the previous value may be null. */
        public void addTargetType(UUID columnId, TargetType previous) {
            var item = new BatchItem(this, columnId, null);
            item.previousTargetType = previous == null ? null
                    : new TargetTypeValue(previous);
            items.add(item);
        }

        /**
         * A later call overwrites the undo time.
         */
        public void undone(Instant undoneAt) {
            this.undoneAt = undoneAt;
        }

        public UUID getId() {
            return id;
        }

        public UUID getSourceId() {
            return sourceId;
        }

        public String getAction() {
            return action;
        }

        public String getDecidedBy() {
            return decidedBy;
        }

        public Instant getDecidedAt() {
            return decidedAt;
        }

        public Instant getUndoneAt() {
            return undoneAt;
        }

        public List<BatchItem> getItems() {
            return items;
        }
    }

    /**
     * The previous treatment of one column - a point-in-time copy that undo
     * restores.
     */
    @Entity
    @Table(name = "dsg_treatment_batch_item")
    public static class BatchItem {

        /**
         * The id is set when the item is created so it exists before persist; loading from the
         * database replaces it.
         */
        @Id private UUID id = UUID.randomUUID();

        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "batch_id", nullable = false)
        private Batch batch;

        @Column(name = "column_id", nullable = false) private UUID columnId;

        /** null when the treatment did not exist before. */
        @Column(name = "previous_state", length = 16) private String previousState;
        @Column(name = "previous_code", length = 100) private String previousCode;
        @Column(name = "previous_version") private Integer previousVersion;
        @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.EAGER)
        @JoinColumn(name = "previous_parameters_value_id")
        private StoredValues.Parameters previousParameters;
        @Column(name = "previous_key", length = 100) private String previousKey;
        @Column(name = "previous_reason", length = Integer.MAX_VALUE) private String previousReason;
        /**
         * Nullable because a line whose column had no treatment stores no revision.
         */
        @Column(name = "previous_revision") private Long previousRevision;
        /** The previous pin's origin; NULL = manual pick. */
        @Column(name = "previous_by_policy") private Boolean previousByPolicy;

        /** Target-type undo line; null typeId = this line is treatment. */
        @Column(name = "type_id") private UUID typeId;
        @Column(name = "previous_type_status", length = 32) private String previousTypeStatus;
        @Column(name = "previous_type_sensitivity", length = 32) private String previousTypeSensitivity;
        @Column(name = "previous_type_origin", length = 32) private String previousTypeOrigin;

        /** The previous target type of a target-type line. */
        @Embedded private TargetTypeValue previousTargetType;

        protected BatchItem() {
        }

        public TargetType previousTargetType() {
            return previousTargetType == null ? null : previousTargetType.type();
        }

        BatchItem(Batch batch, UUID columnId, ColumnTreatment previous) {
            this.batch = batch;
            this.columnId = columnId;

            // Copies the values current at this moment, so later edits to the treatment don't
            // change the undo line. Type and target-type lines pass null and keep every previous_*
            // field null.
            if (previous != null && previous.hasTreatment()) {
                previousState = previous.getState();
                previousCode = previous.getAlgorithmCode();
                previousVersion = previous.getAlgorithmVersion();
                previousParameters = StoredValues.Parameters.of(previous.getParameters());
                previousKey = previous.getConsistencyKey();
                previousReason = previous.getKeepReason();
                previousRevision = previous.getBasedOnRevision();
                // false is stored as NULL, the same way as in ColumnTreatment.byPolicy.
                previousByPolicy = previous.isByPolicy() ? Boolean.TRUE : null;
            }
        }

        public UUID getColumnId() {
            return columnId;
        }

        /**
         * Depends only on previousState, so type and target-type lines always return false.
         */
        public boolean existed() {
            return previousState != null;
        }

        /** Non-null typeId = a target-type undo line, not a treatment one. */
        public UUID getTypeId() {
            return typeId;
        }

        public String getPreviousTypeStatus() {
            return previousTypeStatus;
        }

        public String getPreviousTypeSensitivity() {
            return previousTypeSensitivity;
        }

        public String getPreviousTypeOrigin() {
            return previousTypeOrigin;
        }

        /**
         * Precondition: existed() is true. Otherwise the null previousVersion and previousRevision
         * throw NullPointerException when unboxed to int and long.
         */
        public void restore(ColumnTreatment target) {
            target.set(previousState, previousCode, previousVersion, previousParameters(),
                    previousKey, previousReason, previousRevision);
            // Must come after set(), because set() resets byPolicy.
            target.byPolicy(Boolean.TRUE.equals(previousByPolicy));
        }

        private Map<String, Object> previousParameters() {
            return previousParameters == null ? Map.of() : (Map) previousParameters.value();
        }
    }
}
