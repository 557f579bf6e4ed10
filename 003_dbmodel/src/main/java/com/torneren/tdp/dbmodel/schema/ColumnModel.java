/*
 * Describes one table column as an immutable record, usually made through Builder, which starts
 * from a name and a logical type. Builder sets nullability to UNKNOWN and generation to NONE by
 * default, and takes the native type from the logical type unless it is overridden. The compact
 * constructor requires the name, type, nullability and generation, and checks that any position
 * starts at 1. It also allows expression text only once expressions are marked read.
 * withParsedExpressions copies the record, swapping in parsed default and computed values while
 * the raw text stays unchanged.
 */
package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.ComputedExpression;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.Objects;

public record ColumnModel(
    String name,
    Integer position,
    LogicalType type,
    String nativeType,
    TypeFamily family,
    ValueType valueType,
    Nullability nullability,
    Generation generation,
    boolean expressionsRead,
    String defaultExpression,
    String generatedExpression,
    DefaultValue defaultValue,
    ComputedExpression computed,
    String collation,
    String characterSet,
    boolean domain,
    boolean builtIn,
    String comment) {

  public ColumnModel {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(type, "type");
    Objects.requireNonNull(nullability, "nullability");
    Objects.requireNonNull(generation, "generation");
    // Position is optional, but when given it counts from 1, so 0 or a negative value is rejected.
    if (position != null && position < 1) {
      throw new IllegalArgumentException("Column position must be positive");
    }
    // Text is allowed only when expressionsRead is true, so "not read" stays distinct from "read
    // and found none", which is true with both texts null.
    if (!expressionsRead && (defaultExpression != null || generatedExpression != null)) {
      throw new IllegalArgumentException("Unread expressions cannot have text");
    }
  }

  public static Builder builder(String name, LogicalType type) {
    return new Builder(name, type);
  }

  /**
   * All other fields carry over unchanged, including expressionsRead and the raw text, so the
   * constructor's checks pass exactly as they did for this record.
   */
  public ColumnModel withParsedExpressions(DefaultValue parsedDefault, ComputedExpression parsedGenerated) {
    return new ColumnModel(
        name, position, type, nativeType, family, valueType, nullability, generation, expressionsRead,
        defaultExpression, generatedExpression, parsedDefault, parsedGenerated, collation, characterSet,
        domain, builtIn, comment);
  }

  public static final class Builder {
    private final String name;
    private final LogicalType type;
    private Integer position;
    private String nativeType;
    private TypeFamily family;
    private ValueType valueType;
    private Nullability nullability = Nullability.UNKNOWN;
    private Generation generation = Generation.NONE;
    private boolean expressionsRead;
    private String defaultExpression;
    private String generatedExpression;
    private DefaultValue defaultValue;
    private ComputedExpression computed;
    private String collation;
    private String characterSet;
    private boolean domain;
    private boolean builtIn;
    private String comment;

    private Builder(String name, LogicalType type) {
      // Calling type.nativeType() here makes a null type fail with NullPointerException before the
      // record's own null check; nativeType(...) can later replace the copied value.
      this.name = name; this.type = type; this.nativeType = type.nativeType();
    }

    public Builder position(Integer value) { this.position = value; return this; }
    public Builder nativeType(String value) { this.nativeType = value; return this; }
    public Builder family(TypeFamily value) { this.family = value; return this; }
    public Builder valueType(ValueType value) { this.valueType = value; return this; }
    public Builder nullability(Nullability value) { this.nullability = value; return this; }
    public Builder generation(Generation value) { this.generation = value; return this; }
    /**
     * Calling this always flags expressions as read, even with two null texts, which is how a
     * caller records that the column has no default or generated text.
     */
    public Builder expressions(String defaultText, String generatedText) {
      this.expressionsRead = true;
      this.defaultExpression = defaultText;
      this.generatedExpression = generatedText;
      return this;
    }
    public Builder defaultValue(DefaultValue value) { this.defaultValue = value; return this; }
    public Builder computed(ComputedExpression value) { this.computed = value; return this; }
    public Builder collation(String value) { this.collation = value; return this; }
    public Builder characterSet(String value) { this.characterSet = value; return this; }
    public Builder domain(boolean value) { this.domain = value; return this; }
    public Builder builtIn(boolean value) { this.builtIn = value; return this; }
    public Builder comment(String value) { this.comment = value; return this; }

    /**
     * Each call makes a new record from the current state, and all validation runs in the record
     * constructor at this point.
     */
    public ColumnModel build() {
      return new ColumnModel(
          name, position, type, nativeType, family, valueType, nullability, generation, expressionsRead,
          defaultExpression, generatedExpression, defaultValue, computed, collation, characterSet,
          domain, builtIn, comment);
    }
  }
}
