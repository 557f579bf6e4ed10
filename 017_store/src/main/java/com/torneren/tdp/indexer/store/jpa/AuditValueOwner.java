/*
 * Links attribute values to the audit event that owns them. AuditEvent builds one of these for
 * each value in its details tree, walking the tree breadth first, and saves them through its
 * cascading valueOwners list.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.UUID;

import org.hibernate.annotations.Immutable;

/** Marks one attribute value as owned by one audit event. */
@Entity
@Immutable
@Table(name = "ind_audit_value_owner")
public class AuditValueOwner {

    /**
     * The key is the value id alone, so one value row can belong to at most one event.
     */
    @Id
    @Column(name = "value_id")
    private UUID valueId;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "event_id", nullable = false)
    private AuditEvent event;

    protected AuditValueOwner() {
        // Hibernate-only
    }

    AuditValueOwner(StoredValues.AttributeValue value, AuditEvent event) {
        this.valueId = value.id;
        this.event = event;
    }
}
