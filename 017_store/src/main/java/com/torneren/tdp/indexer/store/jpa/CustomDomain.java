/*
 * Holds one custom domain row for JPA: column, table and value patterns, a minimum match rate and
 * a status. The constructor fixes the code, the creator and the creation time, and sets status
 * ACTIVE. change then overwrites every editable field together and stamps the updater, while the
 * version field lets the persistence provider reject concurrent updates.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import org.hibernate.annotations.UuidGenerator;

/**
 * A custom domain: patterns over column names, table names and values, and the share of values
 * that must match. Mirrors {@code ind_custom_domain}. The code is fixed once created.
 */
@Entity
@Table(name = "ind_custom_domain")
public class CustomDomain {

    /**
     * Hibernate fills this with a time-ordered version 7 UUID when the entity is persisted, so it
     * is null on a new instance.
     */
    @Id @GeneratedValue @UuidGenerator(style = UuidGenerator.Style.VERSION_7) private UUID id;

    /**
     * Unique and never written by updates; no method changes it after construction.
     */
    @Column(nullable = false, unique = true, updatable = false)
    private String code;

    @Column(nullable = false)
    private String name;

    /**
     * Patterns are optional and capped at 500 characters in the column definition.
     */
    @Column(name = "column_pattern", length = 500)
    private String columnPattern;

    @Column(name = "table_pattern", length = 500)
    private String tablePattern;

    @Column(name = "value_pattern", length = 500)
    private String valuePattern;

    /**
     * Precision 4 and scale 3 hold values such as 0.950. The column is not null, so change must
     * set it before the first flush.
     */
    @Column(name = "min_match_rate", nullable = false, precision = 4, scale = 3)
    private BigDecimal minMatchRate;

    /** ACTIVE or DISABLED. */
    @Column(nullable = false)
    private String status;

    /** Optimistic-lock version; a new domain starts at 1. */
    @Version
    @Column(nullable = false)
    private long version = 1;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Column(name = "created_by", updatable = false)
    private String createdBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @Column(name = "updated_by")
    private String updatedBy;

    /** For JPA only. */
    protected CustomDomain() {}

    /** A new domain; the editable fields are set through {@link #change}. */
    public CustomDomain(String code, String actor) {
        // name and minMatchRate stay null here although their columns are not null, so change must
        // run before the entity is flushed.
        this.code = code;
        this.status = "ACTIVE";
        this.createdAt = Instant.now();
        this.createdBy = actor;
        // The update fields start equal to the creation fields, so a new row has both set.
        this.updatedAt = this.createdAt;
        this.updatedBy = actor;
    }

    /** Sets every editable field and records who changed the domain and when. */
    public void change(String name, String columnPattern, String tablePattern, String valuePattern,
                       BigDecimal minMatchRate, String status, String actor) {
        // Every editable field is replaced, so a caller keeping a value must pass the current one,
        // and a null pattern clears it.
        this.name = name;
        this.columnPattern = columnPattern;
        this.tablePattern = tablePattern;
        this.valuePattern = valuePattern;
        this.minMatchRate = minMatchRate;
        this.status = status;
        // The version is not touched here; the provider increments it when the change is flushed.
        this.updatedAt = Instant.now();
        this.updatedBy = actor;
    }

    public UUID getId() { return id; }
    public String getCode() { return code; }
    public String getName() { return name; }
    public String getColumnPattern() { return columnPattern; }
    public String getTablePattern() { return tablePattern; }
    public String getValuePattern() { return valuePattern; }
    public BigDecimal getMinMatchRate() { return minMatchRate; }
    public String getStatus() { return status; }
    public long getVersion() { return version; }
    public Instant getCreatedAt() { return createdAt; }
    public String getCreatedBy() { return createdBy; }
    public Instant getUpdatedAt() { return updatedAt; }
    public String getUpdatedBy() { return updatedBy; }
}
