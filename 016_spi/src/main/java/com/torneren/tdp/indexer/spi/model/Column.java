/*
 * Immutable column description that keeps the shared catalog ColumnModel as its core and adds
 * engine details: lengths, precision, scale, a backing sequence and a hidden flag. The flat
 * constructor assembles the ColumnModel with its builder and hands it to the canonical
 * constructor, which checks it. The accessors below read the catalog fields back out, so callers
 * see one flat view either way.
 */
package com.torneren.tdp.indexer.spi.model;

import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.Map;
import java.util.Objects;

public record Column(String schema, String table, ColumnModel catalog, String nativeId,
                     Long charLength, Long byteLength, LengthSemantics lengthSemantics,
                     Integer precision, Integer scale,
                     String sequenceSchema, String sequenceName,
                     boolean hidden, Map<String, String> extras)
        implements DbObject {

    public Column {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(catalog, "catalog");
        // The catalog must carry native type, family, value type and position; a null one fails
        // here with that name, even when the model came from the flat constructor.
        Objects.requireNonNull(catalog.nativeType(), "nativeType");
        Objects.requireNonNull(catalog.family(), "typeFamily");
        Objects.requireNonNull(catalog.valueType(), "valueType");
        Objects.requireNonNull(catalog.position(), "position");
        // Sequence schema and name go together: both null or both set.
        if ((sequenceSchema == null) != (sequenceName == null)) {
            throw new IllegalArgumentException("A sequence needs its schema and name");
        }
        extras = Extras.copyOf(extras);
    }

    /** Builds the catalog model from flat column attributes. */
    public Column(String schema, String table, String name, int position, String nativeId,
                  String nativeType, TypeFamily typeFamily, Long charLength, Long byteLength,
                  LengthSemantics lengthSemantics, Integer precision, Integer scale,
                  Nullability nullable, String defaultExpression, String generatedExpression,
                  boolean identity, Generation identityGeneration,
                  String sequenceSchema, String sequenceName, boolean hidden,
                  String charset, String collation, String comment,
                  Map<String, String> extras, ValueType valueType, LogicalType logicalType) {
        // Identity input is folded into one Generation while the builder chain runs, so
        // inconsistent identity arguments fail before build is called.
        this(schema, table, ColumnModel.builder(name, logicalType)
                .position(position)
                .nativeType(nativeType)
                .family(typeFamily)
                .valueType(valueType)
                .nullability(nullable)
                .generation(generation(identity, identityGeneration, generatedExpression))
                .expressions(defaultExpression, generatedExpression)
                .characterSet(charset)
                .collation(collation)
                .comment(comment)
                .build(), nativeId, charLength, byteLength, lengthSemantics, precision, scale,
                sequenceSchema, sequenceName, hidden, extras);
    }

    /**
     * identity must be true exactly when identityGeneration is given, and that generation must
     * itself be an identity kind; otherwise IllegalArgumentException is thrown. Without identity,
     * a generated expression gives COMPUTED and none gives NONE. For example, identity false, a
     * null generation and expression a + b yield COMPUTED.
     */
    private static Generation generation(boolean identity, Generation identityGeneration,
            String generatedExpression) {
        if (identity != (identityGeneration != null)
                || (identityGeneration != null && !identityGeneration.identity())) {
            throw new IllegalArgumentException(
                "An identity column needs its generation, and only it");
        }
        if (identity) return identityGeneration;
        return generatedExpression == null ? Generation.NONE : Generation.COMPUTED;
    }

    public String name() { return catalog.name(); }
    public int position() { return catalog.position(); }
    public String nativeType() { return catalog.nativeType(); }
    public TypeFamily typeFamily() { return catalog.family(); }
    public Nullability nullable() { return catalog.nullability(); }
    public String defaultExpression() { return catalog.defaultExpression(); }
    public String generatedExpression() { return catalog.generatedExpression(); }
    /**
     * Identity is read from the catalog's generation, and identityGeneration returns null for
     * non-identity columns, matching the flat constructor's input.
     */
    public boolean identity() { return catalog.generation().identity(); }
    public Generation identityGeneration() { return identity() ? catalog.generation() : null; }
    public String charset() { return catalog.characterSet(); }
    public String collation() { return catalog.collation(); }
    @Override public String comment() { return catalog.comment(); }
    public ValueType valueType() { return catalog.valueType(); }
    public LogicalType logicalType() { return catalog.type(); }

    @Override public ObjectKind kind() { return ObjectKind.COLUMN; }
}
