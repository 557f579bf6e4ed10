/*
 * Persists one approval setting per source, keyed by the source id, as an audited entity that also
 * carries the version and decision fields of DraftEntities.VersionedDecided.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import org.hibernate.envers.Audited;

@Entity
@Table(name = "dsg_source_setting")
@Audited
public class SourceSetting extends DraftEntities.VersionedDecided {
    public static final String DEFAULT_APPROVAL = "SECOND_PERSON_FOR_EXCEPTIONS";

    @Id
    @Column(name = "source_id")
    private UUID sourceId;
    @Column(nullable = false, length = 32)
    private String approval;

    protected SourceSetting() {
    }

    public SourceSetting(UUID sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Replaces the approval value. It must be non-null and at most 32 characters by flush time,
     * because the column is declared not nullable with length 32.
     */
    public void set(String approval) {
        this.approval = approval;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public String getApproval() {
        return approval;
    }
}
