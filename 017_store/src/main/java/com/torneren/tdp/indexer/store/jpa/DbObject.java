/*
 * Abstract JPA root for indexed database objects: schemas, tables and triggers each extend it and
 * add their own table, joined to ind_db_object on the shared id, with the kind column naming the
 * subclass of each row. Envers keeps revisions of changes to these entities, though not of the
 * extras value they point to. Subclass constructors fix the identity columns (id, source, parent,
 * first run), which are never updated afterwards. Name, natural key and lifecycle are set through
 * setters, and setLifecycle keeps removedInRun in step with the lifecycle.
 */
package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.indexer.engine.Lifecycle;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Table(name = "ind_db_object")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "kind", discriminatorType = DiscriminatorType.STRING)
@Audited
public abstract class DbObject {

    /**
     * Assigned by the caller through the constructor; no generator is declared, so it must be
     * non-null before persist.
     */
    @Id
    private UUID id;

    @Column(name = "source_id", nullable = false, updatable = false)
    private UUID sourceId;

    /** Parent in the containment tree; null for schemas. */
    @Column(name = "parent_id", updatable = false)
    private UUID parentId;

    /** Stable identity within the parent. */
    @Column(name = "natural_key", nullable = false)
    private String naturalKey;

    @Column(nullable = false)
    private String name;

    /**
     * Length Integer.MAX_VALUE asks for an effectively unbounded text column.
     */
    @Column(name = "comment_text", length = 2147483647)
    private String comment;

    /** Per-object extras, kept as a separate stored value; see {@link StoredValues}. */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JoinColumn(name = "extras_value_id", nullable = false)
    private StoredValues.Extras extras = StoredValues.Extras.of(Map.of());

    /**
     * Stored by enum constant name, so renaming a Lifecycle constant breaks the match with
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Lifecycle lifecycle;

    /** Optimistic-lock version. */
    @Version
    @Column(nullable = false)
    private Long version;

    /** Run that first observed this object. On update it's left unchanged. */
    @Column(name = "first_seen_run", nullable = false, updatable = false)
    private UUID firstSeenRun;

    /** Run in which this object was marked removed. */
    @Column(name = "removed_in_run")
    private UUID removedInRun;

    protected DbObject() {
    }

    /**
     * Sets only the identity fields. Extras starts as an empty-map value, which fills the non-null
     * join column and is stored with the object through the PERSIST cascade. Name, natural key and
     * lifecycle still need their setters before flush, as their columns are not null.
     */
    protected DbObject(UUID id, UUID sourceId, UUID parentId, UUID firstSeenRun) {
        this.id = id;
        this.sourceId = sourceId;
        this.parentId = parentId;
        this.firstSeenRun = firstSeenRun;
    }

    public UUID getId() { return id; }

    public UUID getSourceId() { return sourceId; }

    public UUID getParentId() { return parentId; }

    public String getNaturalKey() { return naturalKey; }

    public void setNaturalKey(String naturalKey) { this.naturalKey = naturalKey; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }

    public Map<String, String> getExtras() { return StoredValueMaps.map(extras); }

    /** Keeps the current stored value when the content is unchanged. */
    public void setExtras(Map<String, String> extras) {
        // Reusing the current value when the maps are equal avoids creating and cascading a new
        // stored value each time identical extras are written again.
        if (this.extras != null && Objects.equals(this.extras.value(), extras)) {
            return;
        }
        this.extras = StoredValues.Extras.of(extras);
    }

    public Lifecycle getLifecycle() { return lifecycle; }

    public void setLifecycle(Lifecycle lifecycle, UUID runId) {
        // removedInRun records the run of the transition into REMOVED. If an object is removed in
        // run A and set REMOVED again in run B, it keeps A. Any other lifecycle clears it to null.
        if (lifecycle == Lifecycle.REMOVED) {
            if (this.lifecycle != Lifecycle.REMOVED) {
                this.removedInRun = runId;
            }
        } else {
            this.removedInRun = null;
        }
        this.lifecycle = lifecycle;
    }

    public Long getVersion() { return version; }

    public UUID getFirstSeenRun() { return firstSeenRun; }

    public UUID getRemovedInRun() { return removedInRun; }
}
