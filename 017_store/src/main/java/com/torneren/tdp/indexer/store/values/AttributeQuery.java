/*
 * Read-only entity over an attribute query view, one row per stored attribute value and sharing
 * its id, built by of from that value with a length-bounded name and numbers scaled to their
 * column scales.
 */
package com.torneren.tdp.indexer.store.values;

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

@Entity(name = "ind_val_AttributeQuery")
@Immutable
@Table(name = "ind_val_v_attribute_query")
public class AttributeQuery {

    @Id UUID id;
    /**
     * MapsId makes the id column both the primary key and the join to the owner, so a row's id
     * always equals its owner's id.
     */
    @MapsId @OneToOne(fetch = FetchType.LAZY) @JoinColumn(name = "id")
    StoredValues.AttributeValue owner;

    @Column(name = "v_name_key", length = 500)            String nameKey;
    @Column(name = "v_integer_number", precision = 38, scale = 0)  BigDecimal integerNumber;
    /**
     * Precision 38 with scale 18 leaves 20 digits before the point.
     */
    @Column(name = "v_decimal_number", precision = 38, scale = 18) BigDecimal decimalNumber;

    // Names longer than the key column (in code points) are not indexed.
    static String boundedName(String name) {
        // Counts code points, not chars, so 500 surrogate-pair characters (1000 chars) still pass;
        // a null name stays null.
        return name != null && name.codePointCount(0, name.length()) <= 500 ? name : null;
    }

    static AttributeQuery of(StoredValues.AttributeValue v) {
        AttributeQuery q = new AttributeQuery();
        q.id = v.id;
        q.owner = v;
        q.nameKey = boundedName(v.name);
        // A null source value leaves its column null.
        if (v.integerValue != null) {
            q.integerNumber = StoredValues.AttributeValue.queryNumber(new BigDecimal(v.integerValue), 0);
        }
        if (v.decimalValue != null) {
            q.decimalNumber = StoredValues.AttributeValue.queryNumber(new BigDecimal(v.decimalValue), 18);
        }
        return q;
    }
}
