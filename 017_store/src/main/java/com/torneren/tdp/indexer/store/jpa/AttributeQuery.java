package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import org.hibernate.annotations.Immutable;

/**
 * Queryable copy of an attribute value: its name, its integer value and its
 * decimal value, each in a dedicated column.
 *
 * <p>The query row shares the value row's primary key and is immutable.</p>
 */
@Entity(name = "ind_AttributeQuery")
@Immutable
@Table(name = "ind_v_attribute_query")
public class AttributeQuery {

    /**
     * Shares the key of the value row it is derived from; one query row per attribute value.
     */
    @Id
    UUID id;

    /**
     * The key comes from this association, so the owner must be set before persist.
     */
    @MapsId
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "id")
    StoredValues.AttributeValue owner;

    /** Value name, or null when it is longer than 500 code points. */
    @Column(name = "v_name_key", length = 500)
    String nameKey;

    /** Integer value at scale 0, or null. */
    @Column(name = "v_integer_number", precision = 38, scale = 0)
    BigDecimal integerNumber;

    /** Decimal value at scale 18, or null. */
    @Column(name = "v_decimal_number", precision = 38, scale = 18)
    BigDecimal decimalNumber;

    /**
     * Counts code points, not chars. A name of 500 supplementary characters (1000 chars) is kept,
     * and any name of 501 code points becomes null.
     */
    static String boundedName(String name) {
        return name != null && name.codePointCount(0, name.length()) <= 500 ? name : null;
    }

    /**
     * The number columns are filled only when the owner holds that value; otherwise they stay
     * null.
     */
    static AttributeQuery of(StoredValues.AttributeValue owner) {
        AttributeQuery query = new AttributeQuery();
        query.id = owner.id;
        query.owner = owner;
        query.nameKey = boundedName(owner.name);
        if (owner.integerValue != null) {
            query.integerNumber = StoredValues.AttributeValue.queryNumber(new BigDecimal(owner.integerValue), 0);
        }
        if (owner.decimalValue != null) {
            query.decimalNumber = StoredValues.AttributeValue.queryNumber(new BigDecimal(owner.decimalValue), 18);
        }
        return query;
    }
}
