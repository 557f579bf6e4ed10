/*
 * Flattens a TargetType into nullable target_ columns so it can be embedded in an entity row, and
 * rebuilds it on read. The constructor copies the scalar attributes and spreads each sub-spec that
 * is present (vector, range, collection, geometry) over its own columns. type() reverses this. It
 * picks which vector, range or geometry spec to rebuild from the stored kind, and rebuilds a
 * collection spec whenever a form was stored. Null columns mean not set, and null boolean flags
 * read back as false.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.dbmodel.types.ArrayElement;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.CollectionSpec;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

@Embeddable
public class TargetTypeValue {
    /**
     * A null kind marks the whole embedded value as absent, and type() then returns null whatever
     * the other columns hold.
     */
    @Column(name = "target_kind", length = 20)
    @Enumerated(EnumType.STRING)
    private LogicalType.Kind kind;
    @Column(name = "target_size")
    private Integer size;
    @Column(name = "target_precision")
    private Integer precision;
    @Column(name = "target_scale")
    private Integer scale;
    @Column(name = "target_unsigned")
    private Boolean unsigned;
    @Column(name = "target_fixed")
    private Boolean fixed;
    @Column(name = "target_large")
    private Boolean large;
    @Column(name = "target_bytes")
    private Boolean bytes;
    @Column(name = "target_offset")
    private Boolean offset;
    @Column(name = "target_vector_dimensions")
    private Integer vectorDimensions;
    @Column(name = "target_vector_format", length = 12)
    @Enumerated(EnumType.STRING)
    private VectorValue.Format vectorFormat;
    @Column(name = "target_vector_sparse")
    private Boolean vectorSparse;
    @Column(name = "target_range_element", length = 12)
    @Enumerated(EnumType.STRING)
    private RangeSpec.Element rangeElement;
    @Column(name = "target_range_multiple")
    private Boolean rangeMultiple;
    @Column(name = "target_geometry_shape", length = 20)
    @Enumerated(EnumType.STRING)
    private GeometryValue.Shape geometryShape;
    @Column(name = "target_geometry_registry", length = 12)
    @Enumerated(EnumType.STRING)
    private GeometryValue.Registry geometryRegistry;
    @Column(name = "target_geometry_srid")
    private Long geometrySrid;
    @Column(name = "target_catalog_type", length = 24)
    @Enumerated(EnumType.STRING)
    private CatalogType catalogType;
    @Column(name = "target_array_element", length = 12)
    @Enumerated(EnumType.STRING)
    private ArrayElement arrayElement;
    @Column(name = "target_collection_form", length = 12)
    @Enumerated(EnumType.STRING)
    private CollectionSpec.Form collectionForm;
    @Column(name = "target_collection_element", length = 12)
    @Enumerated(EnumType.STRING)
    private CollectionSpec.Element collectionElement;
    @Column(name = "target_collection_limit")
    private Integer collectionMaxElements;
    @Column(name = "target_collection_precision")
    private Integer collectionPrecision;
    @Column(name = "target_collection_scale")
    private Integer collectionScale;
    @Column(name = "target_collection_length")
    private Integer collectionTextLength;
    @Column(name = "target_collection_unit", length = 16)
    @Enumerated(EnumType.STRING)
    private CollectionSpec.LengthUnit collectionLengthUnit;

    /**
     * Constructor for JPA. It leaves every column null, so type() on an unfilled instance returns
     * null.
     */
    protected TargetTypeValue() {
    }

    /**
     * The scalar fields are copied directly. The columns for a sub-spec stay null when that spec
     * is null, so a type without a vector spec writes nothing to the vector columns. A sub-spec is
     * stored whatever the kind, but type() reads it back only under the matching kind.
     */
    public TargetTypeValue(TargetType type) {
        kind = type.kind();
        size = type.size();
        precision = type.precision();
        scale = type.scale();
        unsigned = type.unsigned();
        fixed = type.fixed();
        large = type.large();
        bytes = type.bytes();
        offset = type.offset();
        if (type.vectorSpec() != null) {
            vectorDimensions = type.vectorSpec().dimensions();
            vectorFormat = type.vectorSpec().format();
            vectorSparse = type.vectorSpec().sparse();
        }
        // Only the element and the multiple flag are stored. type() always rebuilds the third
        // RangeSpec component as false.
        if (type.rangeSpec() != null) {
            rangeElement = type.rangeSpec().element();
            rangeMultiple = type.rangeSpec().multiple();
        }
        catalogType = type.catalogType();
        arrayElement = type.arrayElement();
        // Held in a local so the spec is fetched once. All seven of its parts, including the
        // optional numeric limits and the length unit, go to the collection columns.
        CollectionSpec spec = type.collectionSpec();
        if (spec != null) {
            collectionForm = spec.form();
            collectionElement = spec.element();
            collectionMaxElements = spec.maxElements();
            collectionPrecision = spec.precision();
            collectionScale = spec.scale();
            collectionTextLength = spec.textLength();
            collectionLengthUnit = spec.lengthUnit();
        }
        // The SRID is kept as a nullable Long, so an absent SRID survives the round trip as null
        // rather than zero.
        if (type.geometrySpec() != null) {
            geometryShape = type.geometrySpec().shape();
            geometryRegistry = type.geometrySpec().registry();
            geometrySrid = type.geometrySpec().srid();
        }
    }

    /**
     * Each boolean column goes through Boolean.TRUE.equals, so a null flag becomes false. Vector,
     * range and geometry specs are rebuilt only when the kind matches. For example, kind VECTOR
     * with 3 dimensions and a null sparse flag gives VectorSpec(3, format, false), while the same
     * columns under kind RANGE give no vector spec. The collection spec depends only on
     * collectionForm being non-null, not on the kind.
     */
    public TargetType type() {
        return kind == null ? null : new TargetType(kind, size, precision, scale,
                Boolean.TRUE.equals(unsigned), Boolean.TRUE.equals(fixed),
                Boolean.TRUE.equals(large), Boolean.TRUE.equals(bytes),
                Boolean.TRUE.equals(offset),
                kind == LogicalType.Kind.VECTOR
                        ? new VectorSpec(vectorDimensions, vectorFormat, Boolean.TRUE.equals(vectorSparse))
                        : null,
                kind == LogicalType.Kind.RANGE
                        ? new RangeSpec(rangeElement, Boolean.TRUE.equals(rangeMultiple), false)
                        : null,
                kind == LogicalType.Kind.GEOMETRY
                        ? new GeometrySpec(geometryShape, geometryRegistry, geometrySrid)
                        : null,
                catalogType, arrayElement,
                collectionForm == null ? null : new CollectionSpec(collectionForm, collectionElement,
                        collectionMaxElements, collectionPrecision, collectionScale, collectionTextLength,
                        collectionLengthUnit));
    }
}
