/*
 * Plain entity, not Envers-audited, recording one facts publication. The public constructor fills
 * every column but the id, and only revision, id and scan time have accessors.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

/**
 * A facts publication: the source, generation and catalog revision, plus the time
 * the scan published.
 */
@Entity
@Table(name = "ind_facts_publication")
public class FactsPublication {

    /**
     * Generated in Java when the object is built, so the id is known before persist; on load
     * Hibernate overwrites it with the stored value.
     */
    @Id
    private UUID id = UUID.randomUUID();

    @Column(name = "source_id", nullable = false)
    private UUID sourceId;

    @Column(nullable = false)
    private long generation;

    /**
     * The Java field revision maps to the catalog_revision column.
     */
    @Column(name = "catalog_revision", nullable = false)
    private long revision;

    /** When the scan published; may be null. */
    @Column(name = "scan_published_at")
    private Instant scanPublishedAt;

    protected FactsPublication() {
    }

    public FactsPublication(UUID sourceId, long generation, long revision, Instant scanPublishedAt) {
        this.sourceId = sourceId;
        this.generation = generation;
        this.revision = revision;
        this.scanPublishedAt = scanPublishedAt;
    }

    public long revision() {
        return revision;
    }

    public UUID id() {
        return id;
    }

    public Instant scanPublishedAt() {
        return scanPublishedAt;
    }
}
