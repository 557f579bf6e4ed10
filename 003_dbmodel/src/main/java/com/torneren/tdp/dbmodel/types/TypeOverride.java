/*
 * Validates user-requested target types and grades how well a target type holds a source type. A
 * target is either a logical type or an engine plus native declaration. The constructor accepts
 * exactly one of those two forms: it strips the native declaration and checks a logical target
 * through validateLogical. assess starts from the target's own holds result, then applies fixed
 * rules for catalog, geometry, composite, binary and UUID pairs. A fit that still rejects some
 * values, between convertible value types, becomes either a refusal or a lossy narrowing flagged
 * in the Assessment.
 */
package com.torneren.tdp.dbmodel.types;

import java.util.Objects;
import java.util.Set;

/**
 * A user-requested target type: either a logical type, or an exact engine type declaration.
 *
 * @param logical logical target, absent for an engine type
 * @param engine engine model id, absent for a logical target
 * @param nativeType declaration on that engine
 */
public record TypeOverride(LogicalType logical, String engine, String nativeType) {
    public TypeOverride {
        if (logical != null) {
            // A logical target must leave both engine fields null; supplying either one alongside
            // it throws.
            if (engine != null || nativeType != null)
                throw new IllegalArgumentException("Choose either a logical type or an engine and native type");
            // Only the logical form is validated in depth; a native declaration is only checked
            // for presence and then stripped.
            validateLogical(logical);
        } else if (engine == null || engine.isBlank() || nativeType == null || nativeType.isBlank())
            throw new IllegalArgumentException("An engine and native type are required");
        else nativeType = nativeType.strip();
    }

    /** Override to a logical type. */
    public static TypeOverride logical(LogicalType logical) {
        return new TypeOverride(logical, null, null);
    }

    /** A fit, and whether it is an accepted narrowing. */
    public record Assessment(Fit fit, boolean narrowed) {
    }

    /** Inferred narrowings are selectable, warned suggestions. */
    public static boolean narrowingAllowed() {
        // Returns a constant true, so passing this to assess turns rejecting fits into lossy
        // narrowings instead of NONE.
        return true;
    }

    /** Whether referenced keys need no relationship mapping. */
    public static boolean sameKeyType(LogicalType source, LogicalType target) {
        // Two logical types count as the same key type when TargetType.of maps them to equal
        // values, even if their sizes or flags differ.
        return Objects.equals(TargetType.of(source), TargetType.of(target));
    }

    /** Calculate the fit, and tell whether it is an informational narrowing. */
    public static Assessment assess(LogicalType source, LogicalType target, boolean allowNarrowing) {
        // The target's own verdict is the default answer; each branch below either replaces it or
        // returns it with narrowed set to false.
        Fit fit = target.holds(source);
        // Catalog sources keep the raw fit and are never narrowed when the target is a different
        // catalog type, or a fixed binary. The one exception is an Oracle URI type going to one of
        // its subtypes.
        if (source.kind() == LogicalType.Kind.CATALOG
                && ((target.kind() == LogicalType.Kind.CATALOG
                && source.catalogType() != target.catalogType()
                && !(source.catalogType() == CatalogType.ORACLE_URITYPE && target.catalogType().oracleUriSubtype()))
                || (target.kind() == LogicalType.Kind.BINARY && target.fixed())))
            // Catalog values are not interchangeable representations.
            return new Assessment(fit, false);
        if (source.kind() == LogicalType.Kind.GEOMETRY && target.kind() == LogicalType.Kind.BINARY && target.fixed())
            // Geometry is never narrowed into fixed-size binary.
            return new Assessment(fit, false);
        // Composite kinds are not narrowed into the same kind when it does not fit at all, nor
        // into fixed binary.
        if ((source.kind() == LogicalType.Kind.RANGE || source.kind() == LogicalType.Kind.ARRAY
                || source.kind() == LogicalType.Kind.COLLECTION || source.kind() == LogicalType.Kind.RECORD
                || source.kind() == LogicalType.Kind.VARIANT || source.kind() == LogicalType.Kind.SET
                || source.kind() == LogicalType.Kind.TOPOLOGY || source.kind() == LogicalType.Kind.VARIANT_SET)
                && ((target.kind() == source.kind() && fit.level() == Fit.Level.NONE)
                || (target.kind() == LogicalType.Kind.BINARY && target.fixed())))
            // Composite values are never narrowed.
            return new Assessment(fit, false);
        if (source.kind() == LogicalType.Kind.BINARY && target.kind() == LogicalType.Kind.UUID
                && source.size() != null) {
            // For binary into UUID, a known size below 16, or a fixed size above 16, keeps the raw
            // fit; for example, a fixed 16-byte source returns EXACT. A variable source of 16
            // bytes or more falls through to the general narrowing check.
            if (source.size() < 16 || (source.fixed() && source.size() > 16))
                return new Assessment(fit, false);
            if (source.fixed())
                return new Assessment(Fit.EXACT, false);
        }
        if (source.kind() == LogicalType.Kind.UUID && target.kind() == LogicalType.Kind.BINARY) {
            // A sized binary target needs at least 16 bytes for a UUID, so a size of 8 keeps the
            // raw fit.
            if (target.size() != null && target.size() < 16)
                return new Assessment(fit, false);
            // A fixed 20-byte target stores the 16 UUID bytes plus 4 zero bytes, hence lossy. An
            // unsized, variable or exactly 16-byte target is exact.
            Fit binaryFit = target.fixed() && target.size() != null && target.size() > 16
                    ? Fit.lossy(target.describe() + " pads the UUID with zero bytes") : Fit.EXACT;
            return new Assessment(binaryFit, false);
        }
        // Narrowing applies only when some source values fail the target and a value conversion
        // exists between the two value types.
        if (rejectsSomeValues(source, target, fit)
                && ValueConversion.convertible(ValueType.of(source.kind()), ValueType.of(target.kind()))) {
            if (!allowNarrowing)
                return new Assessment(Fit.none(fit.reason()), false);
            // The accepted narrowing keeps the original reason and appends the validation warning.
            return new Assessment(Fit.lossy(fit.reason() + ". Values outside the chosen type fail validation"), true);
        }
        return new Assessment(fit, false);
    }

    /**
     * A NONE fit always rejects values and an EXACT fit never does. Any other level is decided by
     * the target kind below.
     */
    private static boolean rejectsSomeValues(LogicalType source, LogicalType target, Fit fit) {
        if (fit.level() == Fit.Level.NONE)
            return true;
        if (fit.level() == Fit.Level.EXACT)
            return false;
        return switch (target.kind()) {
            // A sized text target rejects unbounded JSON, XML, bit string or unsized text sources.
            // It also rejects a time with offset whose text width exceeds the size, and an IP
            // address when the size is under 18 for IPV4_HOST storage or under 43 otherwise.
            case TEXT -> target.size() != null && (source.kind() == LogicalType.Kind.JSON
                    || source.kind() == LogicalType.Kind.XML || source.kind() == LogicalType.Kind.BIT_STRING
                    || (source.kind() == LogicalType.Kind.TIME_TZ
                    && target.size() < TimeWithOffset.textWidth(source.size()))
                    || (source.kind() == LogicalType.Kind.IP_ADDRESS
                    && target.size() < (source.ipStorage() == IpAddress.Storage.IPV4_HOST ? 18 : 43))
                    || (source.kind() == LogicalType.Kind.TEXT && source.size() == null));
            // A sized binary target only rejects values from an unsized source.
            case BINARY -> target.size() != null && source.size() == null;
            case GEOMETRY -> source.kind() == LogicalType.Kind.GEOMETRY
                    && !target.geometrySpec().holds(source.geometrySpec());
            case BIT_STRING -> target.size() != null;
            case TIME_TZ -> target.size() != null;
            case IP_ADDRESS -> target.ipStorage() != null && target.ipStorage() != IpAddress.Storage.ADDRESS;
            // A decimal target with both precision and scale rejects a decimal source that lacks
            // either one.
            case DECIMAL -> target.precision() != null && target.scale() != null
                    && source.kind() == LogicalType.Kind.DECIMAL
                    && (source.precision() == null || source.scale() == null);
            case TIMESTAMP -> source.kind() == LogicalType.Kind.TIME;
            // Duration and interval targets reject values from every source kind except TIME.
            case DURATION, INTERVAL -> source.kind() != LogicalType.Kind.TIME;
            case XML -> target.xmlScope() == LogicalType.XmlScope.DOCUMENT;
            default -> false;
        };
    }

    /**
     * Throws IllegalArgumentException on the first rule a logical target breaks: a bad size for
     * its kind, an excluded kind, an out-of-range precision or scale, or an invalid flag.
     */
    private static void validateLogical(LogicalType target) {
        Integer size = target.size();
        Integer precision = target.precision();
        Integer scale = target.scale();
        boolean validSize = switch (target.kind()) {
            case TEXT, BINARY, BIT_STRING -> size == null || size > 0;
            // Fractional-second precision of at most nine digits.
            case TIME_TZ, TIMESTAMP, DURATION, INTERVAL, TIME, TIMESTAMP_TZ ->
                    size == null || (size >= 0 && size <= 9);
            // INTEGER and FLOAT targets must carry one of the listed sizes; a missing size fails.
            case INTEGER -> size != null && Set.of(8, 16, 24, 32, 64).contains(size);
            case FLOAT -> size != null && Set.of(24, 53).contains(size);
            case CATALOG -> true;
            // Kinds not listed above must have no size at all.
            default -> size == null;
        };
        // UNSUPPORTED, ENUM and custom ranges are never accepted as logical targets, whatever
        // their size.
        if (!validSize || target.kind() == LogicalType.Kind.UNSUPPORTED
                || target.kind() == LogicalType.Kind.ENUM
                || target.kind() == LogicalType.Kind.RANGE && target.rangeSpec().custom())
            throw new IllegalArgumentException("Invalid size or kind for a logical target type");
        if (target.kind() == LogicalType.Kind.DECIMAL) {
            // Precision must be within 1 to 1000 and scale within -1000 to 1000; either one may be
            // left null.
            if ((precision != null && (precision < 1 || precision > 1000))
                    || (scale != null && (scale < -1000 || scale > 1000)))
                throw new IllegalArgumentException("Invalid precision or scale for a decimal target type");
        } else if (precision != null || scale != null)
            throw new IllegalArgumentException("Only decimal target types have precision and scale");
        boolean text = target.kind() == LogicalType.Kind.TEXT;
        boolean binary = target.kind() == LogicalType.Kind.BINARY;
        boolean bits = target.kind() == LogicalType.Kind.BIT_STRING;
        // Unsigned is allowed only on numeric kinds. Fixed needs text, binary or bits with a size
        // and without large. Large needs text or binary, bytes and exact need text, offset needs
        // TIMESTAMP_TZ, and labels must be empty. For example, a fixed TEXT without a size throws.
        if ((target.unsigned() && target.kind() != LogicalType.Kind.INTEGER
                && target.kind() != LogicalType.Kind.DECIMAL && target.kind() != LogicalType.Kind.FLOAT)
                || (target.fixed() && !text && !binary && !bits)
                || (target.large() && !text && !binary)
                || (target.fixed() && (size == null || target.large()))
                || ((target.bytes() || target.exact() != null) && !text)
                || (target.offset() && target.kind() != LogicalType.Kind.TIMESTAMP_TZ)
                || !target.labels().isEmpty())
            throw new IllegalArgumentException("Invalid flags for the logical target type");
    }
}
