/*
 * A read-only entity over a view that pairs each attribute value with index-friendly copies of its
 * name and number. of() builds one from its owner, sharing the owner's id through MapsId.
 */
package com.torneren.tdp.designer.app.store;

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

/** The maintained attribute columns behind indexed SQL search. */
@Entity(name = "dsg_AttributeQuery")
@Immutable
@Table(name = "dsg_v_attribute_query")
public class AttributeQuery {

  @Id
  UUID id;
  @MapsId
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "id")
  StoredValues.AttributeValue owner;
  /** The attribute name when it fits the index key, otherwise null. */
  @Column(name = "v_name_key", length = 500)
  String nameKey;
  @Column(name = "v_integer_number", precision = 38, scale = 0)
  BigDecimal integerNumber;
  @Column(name = "v_decimal_number", precision = 38, scale = 18)
  BigDecimal decimalNumber;

  static String boundedName(String name) {
    // Counts code points rather than chars, so names over 500 code points get a null key.
    return name != null && name.codePointCount(0, name.length()) <= 500 ? name : null;
  }

  static AttributeQuery of(StoredValues.AttributeValue owner) {
    var query = new AttributeQuery();
    query.id = owner.id;
    query.owner = owner;
    query.nameKey = boundedName(owner.name);
    // The integer value is scaled to 0 and the decimal value to 18, matching the precision and
    // scale of their columns.
    if (owner.integerValue != null) {
      query.integerNumber = StoredValues.AttributeValue
          .queryNumber(new BigDecimal(owner.integerValue), 0);
    }
    if (owner.decimalValue != null) {
      query.decimalNumber = StoredValues.AttributeValue
          .queryNumber(new BigDecimal(owner.decimalValue), 18);
    }
    return query;
  }
}
