package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.indexer.spi.model.Column;

import java.util.UUID;

/**
 * The stored attributes of a column. Type family, length semantics and nullability are kept by
 * constant name, as the catalog stores them.
 */
public record ColumnDefinition(
    int ordinalPosition,
    String nativeType,
    String typeFamily,
    Long charLength,
    Long byteLength,
    String lengthSemantics,
    Integer precision,
    Integer scale,
    String nullable,
    String defaultExpression,
    String generatedExpression,
    boolean identity,
    Generation identityGeneration,
    String sequenceSchema,
    String sequenceName,
    UUID sequenceId,
    boolean hidden,
    String charset,
    String collation,
    ValueType valueType,
    LogicalType logicalType)
    implements Definition {

  /** Copies the observed column; the sequence id is left for the reconciler to resolve. */
  public static ColumnDefinition of(Column column) {
    return new ColumnDefinition(
        column.position(),
        column.nativeType(),
        column.typeFamily().name(),
        column.charLength(),
        column.byteLength(),
        column.lengthSemantics() == null ? null : column.lengthSemantics().name(),
        column.precision(),
        column.scale(),
        column.nullable() == null ? null : column.nullable().name(),
        column.defaultExpression(),
        column.generatedExpression(),
        column.identity(),
        column.identityGeneration(),
        column.sequenceSchema(),
        column.sequenceName(),
        null,
        column.hidden(),
        column.charset(),
        column.collation(),
        column.valueType(),
        column.logicalType());
  }

  /** The same definition pointing at another sequence object; the receiver is unchanged. */
  public ColumnDefinition withSequenceId(UUID id) {
    return new ColumnDefinition(ordinalPosition, nativeType, typeFamily, charLength, byteLength,
        lengthSemantics, precision, scale, nullable, defaultExpression, generatedExpression,
        identity, identityGeneration, sequenceSchema, sequenceName, id, hidden, charset,
        collation, valueType, logicalType);
  }
}
