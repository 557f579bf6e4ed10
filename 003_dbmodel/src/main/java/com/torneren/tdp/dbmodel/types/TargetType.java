/*
 * Carries an optional set of type attributes that can be turned into a complete LogicalType. The
 * shorter constructors each pass null for their missing last component and delegate to the next
 * longer one, ending at the canonical constructor. That constructor makes the five Boolean flags
 * non-null. logical() builds a LogicalType from these fields, with nulls for the components
 * TargetType lacks, and returns it after TypeOverride processing. of() goes the other way, copying
 * only the components TargetType has from an existing LogicalType.
 */
package com.torneren.tdp.dbmodel.types;

/**
 * The Integer attributes and every spec may be null. The five Boolean flags are never null after
 * construction.
 */
public record TargetType(LogicalType.Kind kind, Integer size, Integer precision, Integer scale, Boolean unsigned,
                         Boolean fixed, Boolean large, Boolean bytes, Boolean offset, VectorSpec vectorSpec,
                         RangeSpec rangeSpec, GeometrySpec geometrySpec, CatalogType catalogType,
                         ArrayElement arrayElement, CollectionSpec collectionSpec) {
/**
 * Calling the 14-argument form is the same as the full form with a null collectionSpec. Each
 * shorter form drops one more trailing spec in the same way.
 */
public TargetType(LogicalType.Kind kind, Integer size, Integer precision, Integer scale, Boolean unsigned, Boolean fixed, Boolean large, Boolean bytes, Boolean offset, VectorSpec vectorSpec, RangeSpec rangeSpec, GeometrySpec geometrySpec, CatalogType catalogType, ArrayElement arrayElement) { this(kind, size, precision, scale, unsigned, fixed, large, bytes, offset, vectorSpec, rangeSpec, geometrySpec, catalogType, arrayElement, null); }
public TargetType(LogicalType.Kind kind, Integer size, Integer precision, Integer scale, Boolean unsigned, Boolean fixed, Boolean large, Boolean bytes, Boolean offset, VectorSpec vectorSpec, RangeSpec rangeSpec, GeometrySpec geometrySpec, CatalogType catalogType) { this(kind, size, precision, scale, unsigned, fixed, large, bytes, offset, vectorSpec, rangeSpec, geometrySpec, catalogType, null); }
public TargetType(LogicalType.Kind kind, Integer size, Integer precision, Integer scale, Boolean unsigned, Boolean fixed, Boolean large, Boolean bytes, Boolean offset, VectorSpec vectorSpec, RangeSpec rangeSpec, GeometrySpec geometrySpec) { this(kind, size, precision, scale, unsigned, fixed, large, bytes, offset, vectorSpec, rangeSpec, geometrySpec, null); }
public TargetType(LogicalType.Kind kind, Integer size, Integer precision, Integer scale, Boolean unsigned, Boolean fixed, Boolean large, Boolean bytes, Boolean offset, VectorSpec vectorSpec, RangeSpec rangeSpec) { this(kind, size, precision, scale, unsigned, fixed, large, bytes, offset, vectorSpec, rangeSpec, null); }
public TargetType(LogicalType.Kind kind, Integer size, Integer precision, Integer scale, Boolean unsigned, Boolean fixed, Boolean large, Boolean bytes, Boolean offset, VectorSpec vectorSpec) { this(kind, size, precision, scale, unsigned, fixed, large, bytes, offset, vectorSpec, null); }
public TargetType(LogicalType.Kind kind, Integer size, Integer precision, Integer scale, Boolean unsigned, Boolean fixed, Boolean large, Boolean bytes, Boolean offset) { this(kind, size, precision, scale, unsigned, fixed, large, bytes, offset, null); }
public TargetType {
        // Boolean.TRUE.equals maps both null and FALSE to false, so unsigned(), fixed(), large(),
        // bytes() and offset() always return TRUE or FALSE.
        unsigned = Boolean.TRUE.equals(unsigned);
        fixed = Boolean.TRUE.equals(fixed);
        large = Boolean.TRUE.equals(large);
        bytes = Boolean.TRUE.equals(bytes);
        offset = Boolean.TRUE.equals(offset);
    }

    /** Returns a complete logical type. */
    public LogicalType logical() {
        // The constructor does not check kind, so a TargetType without one can exist but cannot be
        // converted.
        if (kind == null) {
            throw new IllegalArgumentException("A target type kind is required");
        }
        // The seven nulls fill, by position, LogicalType components that have no counterpart here.
        var logical = new LogicalType(kind, size, precision, scale, unsigned, fixed, large,
                bytes, offset, null, null, null, null, null, null, null,
		vectorSpec, rangeSpec, geometrySpec, catalogType, arrayElement, collectionSpec);
        // The directly built type is not returned as is; it goes through TypeOverride.logical and
        // then that result's logical().
        return TypeOverride.logical(logical).logical();
    }

    public static TargetType of(LogicalType type) {
        // A null type maps to a null TargetType rather than to one with every field empty.
        if (type == null) {
            return null;
        }
        return new TargetType(type.kind(), type.size(), type.precision(), type.scale(), type.unsigned(),
                type.fixed(), type.large(), type.bytes(), type.offset(), type.vectorSpec(),
                type.rangeSpec(), type.geometrySpec(), type.catalogType(), type.arrayElement(),
		type.collectionSpec());
    }
}
