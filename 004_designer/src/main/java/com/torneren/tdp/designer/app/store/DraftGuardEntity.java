/*
 * A JPA entity with a string id, a provider-managed lock_version for optimistic locking, and a
 * non-nullable changeSequence counter; it has no behaviour beyond these public fields.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

/** Versioned guard row for draft writes. */
@Entity(name = "DraftWriteGuard")
@Table(name = "dsg_draft_guard")
public class DraftGuardEntity {
    @Id @jakarta.persistence.Column(length = 32) public String id;
    @Version @jakarta.persistence.Column(name = "lock_version", nullable = false) public long version;
    @jakarta.persistence.Column(nullable = false) public long changeSequence;
}
