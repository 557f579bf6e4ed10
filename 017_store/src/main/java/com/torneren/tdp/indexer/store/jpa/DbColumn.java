/*
 * Stores one database column as the COLUMN subtype of DbObject. Its ind_db_column row is joined to
 * the parent row by the shared id, and the discriminator tells Hibernate which subtype to build.
 * Envers records revisions of the audited fields. The constructor passes only identity and run
 * data to DbObject. Every field declared here starts at its Java default and is filled through
 * setters. nativeType, typeFamily, valueType, logicalType and nullableState map to non-null
 * columns, so they need values before the row is written.
 */
package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Table;

import java.util.UUID;

import org.hibernate.envers.Audited;

/** Persistent column model on the DbObject parent. */
@Entity
@Table(name = "ind_db_column")
@DiscriminatorValue("COLUMN")
@PrimaryKeyJoinColumn(name = "id")
@Audited
public class DbColumn extends DbObject {

    /**
     * Primitive, so a position that was never set is stored as 0, not null.
     */
    @Column(name = "ordinal_position", nullable = false)
    private int ordinalPosition;

    /**
     * The length is Integer.MAX_VALUE, which lifts JPA's default 255-character limit for this
     * text. The same applies to the other expression columns.
     */
    @Column(name = "native_type", nullable = false, length = 2147483647)
    private String nativeType;

    @Column(name = "type_family", nullable = false)
    private String typeFamily;

    /**
     * Stored as the enum constant's name, up to 30 characters. Renaming a ValueType constant would
     * leave rows already written unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "value_type", nullable = false, length = 30)
    private ValueType valueType;

    /**
     * LogicalTypeConverter turns the value into its stored column text and back again.
     */
    @Convert(converter = LogicalTypeConverter.class)
    @Column(name = "logical_type", nullable = false, length = 2147483647)
    private LogicalType logicalType;

    /**
     * Boxed, so null means no character length was recorded. A zero would be a real value.
     */
    @Column(name = "char_length")
    private Long charLength;

    /**
     * Boxed like charLength, so null stays separate from a length of 0.
     */
    @Column(name = "byte_length")
    private Long byteLength;

    @Column(name = "length_semantics")
    private String lengthSemantics;

    /**
     * Precision and scale are boxed Integers, so either can be null on its own.
     */
    @Column(name = "numeric_precision")
    private Integer numericPrecision;

    @Column(name = "numeric_scale")
    private Integer numericScale;

    @Column(name = "nullable_state", nullable = false)
    private String nullableState;

    /** Default expression. */
    @Column(name = "default_expr", length = 2147483647)
    private String defaultExpr;

    @Column(name = "generated_expr", length = 2147483647)
    private String generatedExpr;

    /**
     * Defaults to false. Nothing here ties this flag to identityGeneration; each one is set
     * separately.
     */
    @Column(name = "is_identity", nullable = false)
    private boolean identity;

    /**
     * Stored by Generation constant name, up to 30 characters. Null is allowed.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "identity_generation", length = 30)
    private Generation identityGeneration;

    /**
     * sequenceSchema and sequenceName hold the sequence as text, alongside sequenceId.
     */
    @Column(name = "sequence_schema")
    private String sequenceSchema;

    @Column(name = "sequence_name")
    private String sequenceName;

    /** The sequence's object id. */
    @Column(name = "sequence_id")
    private UUID sequenceId;

    /**
     * Primitive, so the flag reads false unless setHidden is called.
     */
    @Column(name = "is_hidden", nullable = false)
    private boolean hidden;

    private String charset;

    @Column(name = "collation_name")
    private String collationName;

    protected DbColumn() {
        // Hibernate-only
    }

    /**
     * The caller supplies the id instead of having it generated. All the column-specific fields
     * stay unset until their setters run.
     */
    public DbColumn(UUID id, UUID sourceId, UUID parentId, UUID firstSeenRun) {
        super(id, sourceId, parentId, firstSeenRun);
    }

    public int getOrdinalPosition() {
        return ordinalPosition;
    }

    public void setOrdinalPosition(int ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public String getNativeType() {
        return nativeType;
    }

    public void setNativeType(String nativeType) {
        this.nativeType = nativeType;
    }

    public String getTypeFamily() {
        return typeFamily;
    }

    public void setTypeFamily(String typeFamily) {
        this.typeFamily = typeFamily;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public LogicalType getLogicalType() {
        return logicalType;
    }

    public void setLogicalType(LogicalType logicalType) {
        this.logicalType = logicalType;
    }

    public Long getCharLength() {
        return charLength;
    }

    public void setCharLength(Long charLength) {
        this.charLength = charLength;
    }

    public Long getByteLength() {
        return byteLength;
    }

    public void setByteLength(Long byteLength) {
        this.byteLength = byteLength;
    }

    public String getLengthSemantics() {
        return lengthSemantics;
    }

    public void setLengthSemantics(String lengthSemantics) {
        this.lengthSemantics = lengthSemantics;
    }

    public Integer getNumericPrecision() {
        return numericPrecision;
    }

    public void setNumericPrecision(Integer numericPrecision) {
        this.numericPrecision = numericPrecision;
    }

    public Integer getNumericScale() {
        return numericScale;
    }

    public void setNumericScale(Integer numericScale) {
        this.numericScale = numericScale;
    }

    public String getNullableState() {
        return nullableState;
    }

    public void setNullableState(String nullableState) {
        this.nullableState = nullableState;
    }

    public String getDefaultExpr() {
        return defaultExpr;
    }

    public void setDefaultExpr(String defaultExpr) {
        this.defaultExpr = defaultExpr;
    }

    public String getGeneratedExpr() {
        return generatedExpr;
    }

    public void setGeneratedExpr(String generatedExpr) {
        this.generatedExpr = generatedExpr;
    }

    public boolean isIdentity() {
        return identity;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    public Generation getIdentityGeneration() {
        return identityGeneration;
    }

    public void setIdentityGeneration(Generation identityGeneration) {
        this.identityGeneration = identityGeneration;
    }

    public String getSequenceSchema() {
        return sequenceSchema;
    }

    public void setSequenceSchema(String sequenceSchema) {
        this.sequenceSchema = sequenceSchema;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public UUID getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(UUID sequenceId) {
        this.sequenceId = sequenceId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCollationName() {
        return collationName;
    }

    public void setCollationName(String collationName) {
        this.collationName = collationName;
    }
}
