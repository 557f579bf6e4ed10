package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.util.Objects;

/** The exact SRID universe of one geometry family. */
public record GeometrySpec(GeometryValue.Shape shape, GeometryValue.Registry registry, Long srid) {

    public GeometrySpec {
        Objects.requireNonNull(shape, "shape");
        Objects.requireNonNull(registry, "registry");
        // SDO shapes pair exactly with the Oracle registry, and planar shapes
        // are always cartesian.
        if ((shape == GeometryValue.Shape.SDO_GEOMETRY) != (registry == GeometryValue.Registry.ORACLE)
                || shape.planar() && registry != GeometryValue.Registry.CARTESIAN) {
            throw new IllegalArgumentException("Geometry shape and registry are incompatible");
        }
        // An unbound cartesian spec is bound to 0, so every cartesian spec has SRID 0.
        if (registry == GeometryValue.Registry.CARTESIAN && srid == null) srid = 0L;
        // A bound SRID must be an unsigned 32-bit id, and a cartesian one must be 0.
        if (srid != null && (srid < 0 || srid > GeometryValue.MAX_SRID
                || registry == GeometryValue.Registry.CARTESIAN && srid != 0)) {
            throw new IllegalArgumentException("Invalid geometry column SRID");
        }
    }

    /**
     * A value fits when this shape holds its shape and, if this spec is bound, its SRID matches.
     */
    public boolean accepts(SpatialValue value) {
        if (!shape.holds(value.shape())) return false;
        return switch (value) {
            case GeometryValue geometry -> {
                var reference = geometry.reference();
                // A geometry with SRID 0 passes the registry check whatever this spec's registry
                // is.
                yield (srid == null || srid == reference.srid())
                        && (reference.srid() == 0 || registry == reference.registry());
            }
            case PlanarGeometry planar -> registry == GeometryValue.Registry.CARTESIAN;
            // SDO SRIDs compare by numeric value, so 4326 matches 4326.0. An unbound spec accepts
            // a null SDO SRID; a bound one does not.
            case SdoGeometry sdo -> srid == null
                    || sdo.srid() != null && BigDecimal.valueOf(srid).compareTo(sdo.srid()) == 0;
        };
    }

    /**
     * Returns whether every value in {@code source}'s SRID universe belongs to this spec.
     * {@code source == this} holds; a cartesian point is also held by a planar point.
     * Unbound {@code srid == null} holds any SRID, while a bound spec holds only the same
     * id; the registries must match unless the source SRID is 0.
     */
    public boolean holds(GeometrySpec source) {
        // Only a point with SRID 0 counts, so a point with any other SRID is never held by a
        // planar point.
        var equivalentPoint = shape == GeometryValue.Shape.PLANAR_POINT
                && source.shape == GeometryValue.Shape.POINT && Long.valueOf(0L).equals(source.srid);
        return (shape.holds(source.shape) || equivalentPoint)
                && (srid == null || srid.equals(source.srid))
                && (registry == source.registry || Long.valueOf(0L).equals(source.srid));
    }
}
