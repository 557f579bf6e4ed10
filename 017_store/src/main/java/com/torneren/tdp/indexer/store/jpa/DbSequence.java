/*
 * Maps a sequence's definition into its own table, joined by id to the common object row that
 * DbObject maps, with Envers keeping an audit history of every change. JPA loads rows through the
 * protected no-arg constructor. New sequences go through the four-UUID constructor, which hands
 * identity and ownership to DbObject, and the setters then fill in the type, bounds, cycle flag
 * and cache size.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Table;

import java.math.BigInteger;
import java.util.UUID;

import org.hibernate.envers.Audited;

/**
 * A sequence generator. The row in ind_db_sequence shares its id with the matching ind_db_object
 * row. The bounds are integers of up to 38 digits, wider than a long.
 */
@Entity
@Table(name = "ind_db_sequence")
@DiscriminatorValue("SEQUENCE")
@PrimaryKeyJoinColumn(name = "id")
@Audited
public class DbSequence extends DbObject {

    @Column(name = "data_type")
    private String dataType;

    /**
     * The BigInteger bounds with precision 38 keep values past the long range, such as
     * 9223372036854775808 (one above Long.MAX_VALUE), which CatalogStoreTest writes and reads back
     * unchanged.
     */
    @Column(name = "start_value", precision = 38)
    private BigInteger startValue;

    @Column(name = "increment_by", precision = 38)
    private BigInteger increment;

    @Column(name = "min_value", precision = 38)
    private BigInteger minValue;

    @Column(name = "max_value", precision = 38)
    private BigInteger maxValue;

    /**
     * It is primitive and not nullable, so a loaded row always has a cycle flag and a new sequence
     * reads false until setCycle is called.
     */
    @Column(name = "is_cycle", nullable = false)
    private boolean cycle;

    /**
     * Unlike cycle, this is a boxed Long, so the column may stay null.
     */
    @Column(name = "cache_size")
    private Long cacheSize;

    /**
     * JPA needs this constructor to create the entity by reflection before it fills the fields.
     */
    protected DbSequence() {
    }

    public DbSequence(UUID id, UUID sourceId, UUID parentId, UUID firstSeenRun) {
        super(id, sourceId, parentId, firstSeenRun);
    }

    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }

    public BigInteger getStartValue() { return startValue; }
    public void setStartValue(BigInteger startValue) { this.startValue = startValue; }

    public BigInteger getIncrement() { return increment; }
    public void setIncrement(BigInteger increment) { this.increment = increment; }

    public BigInteger getMinValue() { return minValue; }
    public void setMinValue(BigInteger minValue) { this.minValue = minValue; }

    public BigInteger getMaxValue() { return maxValue; }
    public void setMaxValue(BigInteger maxValue) { this.maxValue = maxValue; }

    public boolean isCycle() { return cycle; }
    public void setCycle(boolean cycle) { this.cycle = cycle; }

    public Long getCacheSize() { return cacheSize; }
    public void setCacheSize(Long cacheSize) { this.cacheSize = cacheSize; }
}
