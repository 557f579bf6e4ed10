package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.UuidGenerator;

/** Append-only audit row: who did what to which object, when. */
@Entity
@Immutable
@Table(name = "ind_audit_event")
public class AuditEvent {

    /**
     * Version 7 UUIDs lead with a millisecond timestamp, so ids sort roughly by creation time. The
     * id is null until the event is persisted.
     */
    @Id
    @GeneratedValue
    @UuidGenerator(style = UuidGenerator.Style.VERSION_7)
    private UUID id;

    /** When the action occurred; set at creation and never updatable. */
    @Column(name = "occurred_at", nullable = false, updatable = false)
    private Instant occurredAt;

    /** The acting identity. */
    @Column(nullable = false, updatable = false)
    private String actor;

    /** The issuer that vouched for the actor. */
    @Column(name = "actor_issuer", updatable = false)
    private String actorIssuer;

    /** Audit action code. */
    @Column(nullable = false, updatable = false)
    private String action;

    /**
     * Nullable, for actions that target no object.
     */
    @Column(name = "object_type", updatable = false)
    private String objectType;

    @Column(name = "object_id", updatable = false)
    private UUID objectId;

    /** Run the action belongs to, if any. */
    @Column(name = "run_id", updatable = false)
    private UUID runId;

    /** Detail map, stored as an attribute value tree. */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "details_value_id", nullable = false)
    private StoredValues.AttributeValue details;

    /** Ownership rows for every value of the details tree. */
    @OneToMany(mappedBy = "event", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private List<AuditValueOwner> valueOwners = new ArrayList<>();

    /**
     * Leaves every field unset; Hibernate fills them on load.
     */
    protected AuditEvent() {
        // Hibernate-only
    }

    /**
     * occurredAt is the construction time, not the save time. All columns are write-once, so every
     * value must be final here.
     */
    public AuditEvent(String actor, String actorIssuer, String action, String objectType, UUID objectId, UUID runId, Map<String, Object> details) {
        this.occurredAt = Instant.now();
        this.actor = actor;
        this.actorIssuer = actorIssuer;
        this.action = action;
        this.objectType = objectType;
        this.objectId = objectId;
        this.runId = runId;
        this.details = StoredValues.AttributeValue.of(details);
        // Claim every value of the details tree, the root included, as owned by this event.
        if (this.details != null) {
            // Breadth-first walk: the root first, then each level's children. Owner rows are keyed
            // by value id, so a value must appear only once in the tree. Its id must already be
            // set here, because AuditValueOwner copies it.
            ArrayDeque<StoredValues.AttributeValue> pending = new ArrayDeque<>();
            pending.add(this.details);
            while (!pending.isEmpty()) {
                StoredValues.AttributeValue value = pending.removeFirst();
                valueOwners.add(new AuditValueOwner(value, this));
                pending.addAll(value.children);
            }
        }
    }

    public String getActorIssuer() {
        return actorIssuer;
    }

    public UUID getId() {
        return id;
    }

    public Instant getOccurredAt() {
        return occurredAt;
    }

    public String getActor() {
        return actor;
    }

    public String getAction() {
        return action;
    }

    public String getObjectType() {
        return objectType;
    }

    public UUID getObjectId() {
        return objectId;
    }

    public UUID getRunId() {
        return runId;
    }

    /**
     * Rebuilds the map from the stored tree on every call.
     */
    public Map<String, Object> getDetails() {
        return StoredValueMaps.map(details);
    }
}
