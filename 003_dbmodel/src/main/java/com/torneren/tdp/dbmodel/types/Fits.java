/*
 * Decides whether values of one column logical type can be written into another, and grades the
 * answer as a Fit: EXACT, LOSSY with a reason, or NONE with a reason. fit rejects UNSUPPORTED
 * types on either side, then dispatches on the source kind. Structured kinds are decided inline,
 * and each scalar kind goes to its own helper. Several helpers share code: integer and decimal go
 * through range, both use decimalLimit, the temporal helpers use digits, and interval reuses
 * duration. Several concerns can be merged into one result with Fit.and. Record fields recurse
 * through LogicalType.holds, and no state is kept between calls.
 */
package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

/** Reachability rules between canonical column logical types. */
final class Fits {

    /**
     * Worst-case bytes per character used by characters() to turn a byte limit into a character
     * count, so a 100-byte target counts as 25 characters.
     */
    private static final int UTF8_BYTES = 4;

    /**
     * Not instantiable; every member is static.
     */
    private Fits() {}

    /**
     * Both UNSUPPORTED checks run before the switch, which makes its UNSUPPORTED case unreachable;
     * when both sides are unsupported, the source message wins. For most structured kinds, a
     * non-fixed BINARY target is a lossy fallback and a fixed BINARY target is NONE. VECTOR
     * accepts any BINARY target as lossy without looking at fixed.
     */
    static Fit fit(LogicalType source, LogicalType target) {
        if (source.kind() == LogicalType.Kind.UNSUPPORTED) {
            return Fit.none("type " + source.nativeType()
                    + " has no equivalent in other engines");
        }
        if (target.kind() == LogicalType.Kind.UNSUPPORTED) {
            return Fit.none("target type " + target.nativeType()
                    + " cannot hold " + source.describe());
        }
        return switch (source.kind()) {
            case VECTOR -> switch (target.kind()) {
                case VECTOR -> target.vectorSpec().holds(source.vectorSpec())
                        ? Fit.EXACT : none(source, target);
                case BINARY -> Fit.lossy(target.nativeType()
                        + " stores vector data without vector operations");
                default -> none(source, target);
            };
            case BINARY -> binary(source, target);
            case RANGE -> switch (target.kind()) {
                // A range is exact only for an equal spec that is not custom, so a custom range
                // never fits exactly, even into an identical spec.
                case RANGE -> target.rangeSpec().equals(source.rangeSpec())
                        && !source.rangeSpec().custom()
                        ? Fit.EXACT : none(source, target);
                case BINARY -> target.fixed() ? none(source, target)
                        : Fit.lossy(target.nativeType()
                                + " stores range data without range operations");
                default -> none(source, target);
            };
            case GEOMETRY -> switch (target.kind()) {
                // The target spec must hold the source spec; geometryFit then picks EXACT or LOSSY
                // from the source registry alone.
                case GEOMETRY -> target.geometrySpec().holds(source.geometrySpec())
                        ? geometryFit(source) : none(source, target);
                case BINARY -> target.fixed() ? none(source, target)
                        : Fit.lossy(target.nativeType()
                                + " stores geometry without spatial operations");
                default -> none(source, target);
            };
            case COLLECTION -> switch (target.kind()) {
                case COLLECTION -> target.collectionSpec().holds(source.collectionSpec())
                        ? Fit.EXACT : none(source, target);
                case BINARY -> target.fixed() ? none(source, target)
                        : Fit.lossy(target.nativeType()
                                + " stores collections as binary");
                default -> none(source, target);
            };
            case ARRAY -> switch (target.kind()) {
                // Element types are compared with ==, so array-to-array is exact only for the
                // identical element value and NONE otherwise; there is no lossy middle case.
                case ARRAY -> source.arrayElement() == target.arrayElement()
                        ? Fit.EXACT : none(source, target);
                case BINARY -> target.fixed() ? none(source, target)
                        : Fit.lossy(target.nativeType()
                                + " stores arrays as binary");
                default -> none(source, target);
            };
            case RECORD -> switch (target.kind()) {
                case RECORD -> record(source, target);
                case BINARY -> target.fixed() ? none(source, target)
                        : Fit.lossy(target.nativeType()
                                + " stores records as binary");
                default -> none(source, target);
            };
            case CATALOG -> switch (target.kind()) {
                case CATALOG -> catalog(source, target);
                case BINARY -> target.fixed() ? none(source, target)
                        : Fit.lossy(target.nativeType()
                                + " stores catalog values as binary");
                default -> none(source, target);
            };
            case TOPOLOGY -> switch (target.kind()) {
                // Topology to topology is never exact, because the code cannot check that the
                // target layer matches.
                case TOPOLOGY -> Fit.lossy("The target requires a compatible registered topology layer");
                case BINARY -> target.fixed() ? none(source, target)
                        : Fit.lossy(target.nativeType()
                                + " stores the topology feature as binary");
                default -> none(source, target);
            };
            case BOOLEAN -> bool(target);
            case INTEGER -> integer(source, target);
            case DECIMAL -> decimal(source, target);
            case FLOAT -> floating(source, target);
            case TEXT -> text(source, target);
            case BIT_STRING -> bits(source, target);
            case IP_ADDRESS -> ip(source, target);
            // Only the same kind is exact, so VARIANT into VARIANT_SET, or the reverse, is NONE
            // unless the target is non-fixed binary.
            case VARIANT, VARIANT_SET -> target.kind() == source.kind() ? Fit.EXACT
                : target.kind() == LogicalType.Kind.BINARY && !target.fixed()
                    ? Fit.lossy(target.nativeType() + " stores variants as binary")
                    : none(source, target);
            case DATE -> date(target);
            case TIME -> time(source, target);
            case TIME_TZ -> timeWithOffset(source, target);
            case DURATION -> duration(source, target);
            case INTERVAL -> interval(source, target);
            case TIMESTAMP -> timestamp(source, target);
            case TIMESTAMP_TZ -> timestampTz(source, target);
            case UUID -> uuid(target);
            case JSON -> json(target);
            case XML -> xml(source, target);
            // These syntaxes fit exactly only into their own kind; a TEXT target of any length is
            // lossy.
            case SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH -> target.kind() == source.kind() ? Fit.EXACT
                : target.kind() == LogicalType.Kind.TEXT
                    ? Fit.lossy(target.nativeType() + " stores the syntax as text")
                    : none(source, target);
            // Unreachable because of the source check at the top of fit.
            case UNSUPPORTED -> throw new IllegalStateException();
            case ENUM -> enumeration(source, target);
            case SET -> set(source, target);
        };
    }

    /**
     * Two known sizes must be equal, otherwise NONE. Without a record definition on either side
     * the fit is only lossy. Fields are matched by position, and each target field must carry the
     * same name as the source field at that index. Target fields past the last source field are
     * not examined.
     */
    private static Fit record(LogicalType source, LogicalType target) {
        if (target.size() != null && source.size() != null
                && !target.size().equals(source.size())) return none(source, target);
        if (source.recordSpec() == null || target.recordSpec() == null) {
            return Fit.lossy("The target must have a compatible record definition");
        }
        var sourceFields = source.recordSpec().fields();
        var targetFields = target.recordSpec().fields();
        // Any NONE field returns at once. fit is overwritten on every lossy field, so only the
        // reason of the last lossy field survives in the result.
        var fit = Fit.EXACT;
        for (var index = 0; index < sourceFields.size(); index++) {
            var sourceField = sourceFields.get(index);
            var targetField = targetFields.get(index);
            if (!sourceField.name().equals(targetField.name())) return none(source, target);
            var value = targetField.type().holds(sourceField.type());
            if (value.level() == Fit.Level.NONE) return none(source, target);
            if (value.level() == Fit.Level.LOSSY) {
                fit = Fit.lossy("Record field " + sourceField.name() + " may change. " + value.reason());
            }
        }
        return fit;
    }

    /**
     * Acceptance is checked first, so an unaccepted pair is NONE even for reference or BFILE
     * sources, which are otherwise at best lossy.
     */
    private static Fit catalog(LogicalType source, LogicalType target) {
        if (!target.catalogType().accepts(source.catalogType())) return none(source, target);
        if (source.catalogType().reference()) {
            return Fit.lossy("The target must have matching catalog identities");
        }
        if (source.catalogType() == CatalogType.ORACLE_BFILE) {
            return Fit.lossy("The target must have matching directory aliases");
        }
        // A missing UROWID size counts as 4000. A target with no size against a 4100 source
        // compares 4000 < 4100 and gives NONE.
        if (source.catalogType() == CatalogType.ORACLE_UROWID) {
            var targetLength = target.size() == null ? 4000 : target.size();
            var sourceLength = source.size() == null ? 4000 : source.size();
            if (targetLength < sourceLength) return none(source, target);
        }
        return Fit.EXACT;
    }

    /**
     * Oracle geometries are always lossy. MySQL geometries are exact only when the SRID equals 0;
     * a null SRID fails the equals check and so is lossy. Any other registry is exact.
     */
    private static Fit geometryFit(LogicalType source) {
        var spec = source.geometrySpec();
        return spec.registry() == GeometryValue.Registry.ORACLE
                || (spec.registry() == GeometryValue.Registry.MYSQL && !Long.valueOf(0L).equals(spec.srid()))
                ? Fit.lossy("The target must have matching spatial reference definitions")
                : Fit.EXACT;
    }

    /**
     * Builds the generic "target cannot hold source" NONE from both descriptions.
     */
    private static Fit none(LogicalType source, LogicalType target) {
        return Fit.none(target.describe() + " cannot hold " + source.describe());
    }

    /**
     * A boolean needs to store 0 and 1. Any integer target is exact. A decimal target needs at
     * least one integer digit: precision 5 and scale 4 leave 1, so it fits; precision 3 and scale
     * 3 leave 0, so it is NONE. A decimal with no precision is exact.
     */
    private static Fit bool(LogicalType target) {
        return switch (target.kind()) {
            case BOOLEAN -> Fit.EXACT;
            case INTEGER -> Fit.EXACT;
            case DECIMAL -> target.precision() == null
                    || target.precision() - (target.scale() == null ? 0 : target.scale()) >= 1
                    ? Fit.EXACT : Fit.none(target.describe() + " cannot hold 0 and 1");
            default -> Fit.none(target.describe() + " cannot hold a boolean");
        };
    }

    /**
     * Checks whether an inclusive integer range min..max fits the target. integer passes the
     * source's own bounds, and decimal passes whole-number bounds derived with decimalLimit.
     */
    private static Fit range(LogicalType source, BigInteger min, BigInteger max,
                             LogicalType target) {
        return switch (target.kind()) {
            // Only a range within 0..1 can become a boolean.
            case BOOLEAN -> min.signum() >= 0 && max.compareTo(BigInteger.ONE) <= 0 ? Fit.EXACT
                    : Fit.none("BOOLEAN cannot hold " + source.describe());
            case INTEGER -> target.minimum().compareTo(min) <= 0
                            && target.maximum().compareTo(max) >= 0
                    ? Fit.EXACT
                    : Fit.none(target.describe() + " is smaller than " + source.describe());
            case DECIMAL -> {
                // A negative lower bound cannot go into an unsigned decimal, whatever its width.
                if (target.unsigned() && min.signum() < 0)
                    yield Fit.none(target.describe() + " cannot hold negative values");
                // A size on a decimal target is treated as a bit width, so the range is compared
                // against decimalLimit rather than counted in digits.
                if (target.size() != null) {
                    yield new BigDecimal(min).compareTo(decimalLimit(target, false)) >= 0
                            && new BigDecimal(max).compareTo(decimalLimit(target, true)) <= 0
                            ? Fit.EXACT
                            : Fit.none(target.describe()
                                    + " cannot hold the full source integer range");
                }
                if (target.precision() == null) yield Fit.EXACT;
                // Integer digits are compared with the digit count of the wider bound. For
                // -128..127 the count is 3: DECIMAL(5,2) keeps 3 integer digits and is exact,
                // while DECIMAL(4,2) keeps 2 and is NONE.
                var integerDigits = target.precision()
                        - (target.scale() == null ? 0 : target.scale());
                var needed = Math.max(min.abs().toString().length(),
                        max.toString().length());
                yield integerDigits >= needed ? Fit.EXACT
                        : Fit.none(target.describe() + " is smaller than " + source.describe());
            }
            default -> none(source, target);
        };
    }

    private static Fit integer(LogicalType source, LogicalType target) {
        // An integer source's range is its declared minimum and maximum.
        return range(source, source.minimum(), source.maximum(), target);
    }

    /**
     * Into INTEGER or BOOLEAN, only a decimal with known precision and a scale of 0 or less counts
     * as a whole number. Its limits are turned exact into integers and checked by range, so
     * DECIMAL(3,0) becomes -999..999.
     */
    private static Fit decimal(LogicalType source, LogicalType target) {
        var srcPrecision = source.precision();
        var srcScale = source.scale();
        if (target.kind() == LogicalType.Kind.INTEGER
                || target.kind() == LogicalType.Kind.BOOLEAN) {
            return srcPrecision == null || srcScale == null || srcScale > 0 ? none(source, target)
                    : range(source, decimalLimit(source, false).toBigIntegerExact(),
                    decimalLimit(source, true).toBigIntegerExact(), target);
        }
        if (target.kind() != LogicalType.Kind.DECIMAL) return none(source, target);
        // The null checks come first because decimalLimit needs the source precision. An
        // open-ended source, or one whose limits fall outside the sized target's limits, is lossy.
        if (target.size() != null && (srcPrecision == null || srcScale == null
                || decimalLimit(source, false).compareTo(decimalLimit(target, false)) < 0
                || decimalLimit(source, true).compareTo(decimalLimit(target, true)) > 0)) {
            return Fit.lossy("Some source amounts exceed the range of " + target.nativeType());
        }
        // Runs after the sized-target check. A signed source whose negative lower limit already
        // fell below a sized unsigned target's zero is reported as lossy above, not as NONE here.
        if (target.unsigned() && !source.unsigned()) {
            return Fit.none(target.describe() + " cannot hold negative values");
        }
        // A target with neither precision nor scale holds any decimal exactly.
        if (target.precision() == null && target.scale() == null) return Fit.EXACT;
        // When the source lacks precision or scale, the fit is exact only if it has a precision
        // and the target has a scale-free precision at least as large; otherwise rounding is
        // possible.
        if (srcPrecision == null || srcScale == null) {
            if (target.precision() != null && target.scale() == null
                    && srcPrecision != null && target.precision() >= srcPrecision) {
                return Fit.EXACT;
            }
            return Fit.lossy(target.describe() + " rounds values of "
                    + source.describe() + " that have more digits");
        }
        if (target.precision() == null) return Fit.EXACT;
        // With only a target precision, digit counts are compared directly.
        if (target.scale() == null) return target.precision() >= srcPrecision
                ? Fit.EXACT
                : Fit.lossy(target.describe() + " rounds values of " + source.describe());
        // For a source of (10,2), srcInt is 8. A target of (12,4) keeps 8 integer digits and 4
        // decimals, so it is exact. A target of (9,2) keeps 7 integer digits and is NONE. A target
        // of (10,1) keeps 9 integer digits but only 1 decimal, so it is lossy.
        var srcInt = srcPrecision - srcScale;
        var dstInt = target.precision() - target.scale();
        if (dstInt < srcInt) {
            return Fit.none(target.describe() + " is smaller than "
                    + source.describe());
        }
        if (target.scale() < srcScale) {
            return Fit.lossy(target.describe() + " rounds values of " + source.describe()
                    + " to " + target.scale() + " decimal places");
        }
        return Fit.EXACT;
    }

    /**
     * Returns the smallest or largest value a decimal can hold at its scale. With no size it uses
     * decimal digits: precision 5 and scale 2 give -999.99 to 999.99. With a size it uses bit
     * width: size 8 and scale 0 give -128 to 127, and an unsigned type's lower limit is 0. Needs a
     * non-null scale, and a non-null precision when size is null.
     */
    private static BigDecimal decimalLimit(LogicalType type, boolean upper) {
        var magnitude = type.size() == null
                ? BigInteger.TEN.pow(type.precision())
                : BigInteger.ONE.shiftLeft(type.size() - 1);
        var unscaled = upper ? magnitude.subtract(BigInteger.ONE)
                : type.unsigned() ? BigInteger.ZERO
                : type.size() == null ? BigInteger.ONE.subtract(magnitude) : magnitude.negate();
        return new BigDecimal(unscaled, type.scale());
    }

    /**
     * Only FLOAT targets qualify. Both sizes are unboxed, so both must be set; a smaller target
     * size rounds values.
     */
    private static Fit floating(LogicalType source, LogicalType target) {
        if (target.kind() != LogicalType.Kind.FLOAT) return none(source, target);
        if (target.unsigned() && !source.unsigned()) {
            return Fit.none(target.describe() + " cannot hold negative values");
        }
        int srcSize = source.size();
        return target.size() >= srcSize
                ? Fit.EXACT
                : Fit.lossy(target.describe() + " rounds values of " + source.describe());
    }

    // Characters a target can hold, assuming the worst case of wide characters
    // for byte-limited targets.
    private static Integer characters(LogicalType text) {
        // A null size means unlimited, and that carries through as a null capacity.
        if (text.size() == null) return null;
        // Integer division rounds down, so a 255-byte limit gives 63 characters.
        return text.bytes() ? text.size() / UTF8_BYTES : text.size();
    }

    /**
     * Checks three things in turn (length, padding, comparison semantics). A length NONE is still
     * merged with the later lossy notes through and.
     */
    private static Fit text(LogicalType source, LogicalType target) {
        if (target.kind() != LogicalType.Kind.TEXT) return none(source, target);
        var result = Fit.EXACT;
        var srcLength = source.size();
        if (target.size() != null) {
            if (srcLength == null) {
                result = Fit.lossy("values longer than " + target.size()
                        + (target.bytes() ? " bytes" : " characters") + " cannot be written to "
                        + target.nativeType());
            } else if (target.size() < srcLength) {
                result = Fit.none(target.describe() + " is shorter than " + source.describe());
            } else if (target.bytes() && !source.bytes() && characters(target) < srcLength) {
                result = Fit.lossy(target.nativeType() + " counts bytes; text of " + srcLength
                        + " characters with multi-byte letters may not fit");
            }
        }
        if (target.fixed() && !source.fixed()) {
            result = result.and(Fit.lossy(target.nativeType() + " pads values with spaces"));
        }
        // Only a source known to compare exactly (TRUE) can lose distinctions. A target exact
        // value of null gets the "unknown" reason, and FALSE gets the case or accent reason.
        if (Boolean.TRUE.equals(source.exact()) && !Boolean.TRUE.equals(target.exact())) {
            var reason = target.exact() == null
                    ? "text comparison is unknown. Distinct source values may be equal"
                    : "compares text without case or accents. Distinct source values can be equal";
            // Falls back to the description when the target has no native type name.
            result = result.and(Fit.lossy(Objects.requireNonNullElseGet(target.nativeType(),
                            target::describe) + " " + reason));
        }
        return result;
    }

    /**
     * Two fixed widths must match exactly. A longer source returns NONE at once, while an
     * unlimited source and fixed padding only add lossy notes.
     */
    private static Fit binary(LogicalType source, LogicalType target) {
        if (target.kind() != LogicalType.Kind.BINARY) return none(source, target);
        if (target.fixed() && source.fixed()
                && !Objects.equals(target.size(), source.size())) {
            return Fit.none("The source and target have different fixed binary widths");
        }
        var result = Fit.EXACT;
        if (target.size() != null) {
            if (source.size() == null) {
                result = Fit.lossy("values longer than " + target.size()
                        + " bytes cannot be written to " + target.nativeType());
            } else if (target.size() < source.size()) {
                return Fit.none(target.describe() + " is shorter than "
                        + source.describe());
            }
        }
        if (target.fixed() && !source.fixed()) {
            result = result.and(Fit.lossy(target.nativeType()
                    + " may reject shorter values or pad them with zero bytes"));
        }
        return result;
    }

    /**
     * Bit strings go to text as lossy, unless a fixed source is longer than a limited text target.
     * That case reads source.size(), so it relies on fixed sources having a size.
     */
    private static Fit bits(LogicalType source, LogicalType target) {
        if (target.kind() == LogicalType.Kind.TEXT) {
            if (source.fixed() && target.size() != null && target.size() < source.size()) {
                return none(source, target);
            }
            return Fit.lossy(target.nativeType()
                    + " stores bit digits as text without bit validation");
        }
        if (target.kind() != LogicalType.Kind.BIT_STRING) return none(source, target);
        // A fixed target needs exactly its width. A fixed source of the same width is exact. A
        // variable source whose maximum is shorter can never reach the width, so BIT(8) from
        // VARBIT(4) is NONE, while from VARBIT(16) it is lossy.
        if (target.fixed()) {
            if (source.fixed()) {
                return target.size().equals(source.size()) ? Fit.EXACT : none(source, target);
            }
            if (source.size() != null && target.size() > source.size()) return none(source, target);
            return Fit.lossy(target.nativeType() + " requires exactly " + target.size()
                    + " bits");
        }
        // A variable target with a limit refuses an unlimited or longer fixed source outright, but
        // only warns for a variable one, whose values may still be short enough.
        if (target.size() != null) {
            if (source.size() == null || source.size() > target.size()) {
                if (source.fixed()) return none(source, target);
                return Fit.lossy(target.nativeType()
                        + " accepts at most " + target.size() + " bits");
            }
        }
        return Fit.EXACT;
    }

    private static Fit ip(LogicalType source, LogicalType target) {
        // A missing storage form is treated as a plain address.
        var storage = source.ipStorage() == null
                ? IpAddress.Storage.ADDRESS : source.ipStorage();
        if (target.kind() == LogicalType.Kind.TEXT) {
            // IPv6 CIDR text has a maximum length of 43 characters.
            var required = storage == IpAddress.Storage.IPV4_HOST ? 18 : 43;
            if (target.size() != null && target.size() < required) {
                return Fit.lossy(target.nativeType()
                        + " cannot hold every IP address and prefix");
            }
            return Fit.lossy(target.nativeType()
                    + " stores IP addresses and prefixes as text without validation");
        }
        if (target.kind() != LogicalType.Kind.IP_ADDRESS) return none(source, target);
        var targetStorage = target.ipStorage();
        // An unconstrained or ADDRESS target accepts every form, and the same form is always
        // exact.
        if (targetStorage == null || targetStorage == IpAddress.Storage.ADDRESS
                || storage == targetStorage) return Fit.EXACT;
        // A NETWORK target accepts host and network forms exactly, but a plain address may carry
        // host bits that the prefix rejects.
        if (targetStorage == IpAddress.Storage.NETWORK) {
            return storage == IpAddress.Storage.ADDRESS
                    ? Fit.lossy(target.nativeType()
                            + " rejects addresses with host bits outside the prefix")
                    : Fit.EXACT;
        }
        // The target here is a host form different from the source: a host of the other form is
        // NONE, while an address or network is lossy.
        return storage == IpAddress.Storage.IPV4_HOST
                || storage == IpAddress.Storage.IPV6_HOST
                ? none(source, target)
                : Fit.lossy(target.nativeType()
                        + " requires a full-length prefix and the corresponding address family");
    }

    /**
     * A date fits exactly only into DATE or a timestamp without time zone.
     */
    private static Fit date(LogicalType target) {
        return switch (target.kind()) {
            case DATE, TIMESTAMP -> Fit.EXACT;
            default -> Fit.none(target.describe() + " cannot hold a date");
        };
    }

    /**
     * An unknown fractional precision on either side is treated as exact. Going from 6 digits to 3
     * is lossy, with the reason "keeps 3 fractional second digits of 6".
     */
    private static Fit digits(LogicalType source, LogicalType target) {
        return target.size() == null || source.size() == null || target.size() >= source.size()
                ? Fit.EXACT
                : Fit.lossy(target.nativeType() + " keeps " + target.size()
                        + " fractional second digits of " + source.size());
    }

    private static Fit time(LogicalType source, LogicalType target) {
        return switch (target.kind()) {
            case TIME -> digits(source, target);
            // A duration target must reach 86,400 seconds, one full day, for 24:00 to fit; an
            // unlimited duration also qualifies.
            case DURATION -> target.maxAbsSeconds() == null
                    || target.maxAbsSeconds().compareTo(BigDecimal.valueOf(86_400)) >= 0
                    ? digits(source, target)
                    : Fit.lossy(target.nativeType() + " cannot store 24:00");
            // Timestamps are always lossy for a time of day, and any rounding of fractional digits
            // is merged in.
            case TIMESTAMP -> digits(source, target).and(
                    Fit.lossy("a time of day is stored as a timestamp on 1970-01-01"));
            default -> Fit.none(target.describe() + " cannot hold a time of day");
        };
    }

    private static Fit timeWithOffset(LogicalType source, LogicalType target) {
        if (target.kind() == LogicalType.Kind.TIME_TZ) return digits(source, target);
        // Only variable-length text qualifies. The width TimeWithOffset.textWidth computes for the
        // source precision only picks the reason, because both outcomes are lossy.
        if (target.kind() == LogicalType.Kind.TEXT && !target.fixed()) {
            var required = TimeWithOffset.textWidth(source.size());
            return target.size() == null || target.size() >= required
                    ? Fit.lossy(target.nativeType() + " stores times and offsets as text")
                    : Fit.lossy(target.nativeType() + " cannot hold every time with offset");
        }
        return none(source, target);
    }

    /**
     * Serves both DURATION sources and INTERVAL sources that interval passes on. Binary targets
     * shorter than 25 bytes are NONE. The later checks return the first lossy concern found:
     * interval units, then range in seconds, then fractional digits.
     */
    private static Fit duration(LogicalType source, LogicalType target) {
        if (target.kind() == LogicalType.Kind.BINARY && !target.fixed()) {
            return target.size() != null && target.size() < 25
                    ? none(source, target)
                    : Fit.lossy(target.nativeType() + " stores elapsed times as binary");
        }
        if (target.kind() != LogicalType.Kind.DURATION
                && target.kind() != LogicalType.Kind.INTERVAL) {
            return none(source, target);
        }
        // A DURATION source needs an interval target that stores elapsed time. Limits that stop
        // above seconds are lossy.
        if (source.kind() == LogicalType.Kind.DURATION
                && target.intervalLimits() != null) {
            if (!target.intervalLimits().storesElapsed()) return none(source, target);
            if (target.intervalLimits().smallestUnit() != IntervalLimits.Unit.SECOND) {
                return Fit.lossy(target.nativeType()
                        + " cannot store every elapsed time exactly");
            }
        }
        // An unbounded source into a bounded target counts as too wide.
        if (target.maxAbsSeconds() != null && (source.maxAbsSeconds() == null
                || source.maxAbsSeconds().compareTo(target.maxAbsSeconds()) > 0)) {
            return Fit.lossy(target.nativeType() + " cannot hold the full elapsed-time range of "
                    + source.describe());
        }
        if (target.size() != null && (source.size() == null
                || source.size() > target.size())) {
            return Fit.lossy(target.nativeType()
                    + " cannot hold all fractional seconds of " + source.describe());
        }
        return Fit.EXACT;
    }

    private static Fit interval(LogicalType source, LogicalType target) {
        if (target.kind() == LogicalType.Kind.BINARY && !target.fixed()) {
            return Fit.lossy(target.nativeType() + " stores calendar intervals as binary");
        }
        if (target.kind() == LogicalType.Kind.DURATION) {
            // An interval that does not store elapsed time cannot become a duration at all.
            // Otherwise the lossy note is merged with what duration reports for the same pair.
            if (source.intervalLimits() != null
                    && !source.intervalLimits().storesElapsed()) {
                return none(source, target);
            }
            return Fit.lossy(target.nativeType()
                    + " accepts only finite intervals without calendar months or days")
                    .and(duration(source, target));
        }
        if (target.kind() != LogicalType.Kind.INTERVAL) return none(source, target);
        // Target limits that cannot hold the source limits give a lossy result before duration's
        // range and digit checks run.
        if (target.intervalLimits() != null
                && !target.intervalLimits().holds(source.intervalLimits())) {
            return Fit.lossy(target.nativeType()
                    + " cannot hold every calendar field or interval bound");
        }
        return duration(source, target);
    }

    /**
     * A timestamp without time zone fits only another timestamp without time zone, so TIMESTAMP_TZ
     * targets are NONE.
     */
    private static Fit timestamp(LogicalType source, LogicalType target) {
        return switch (target.kind()) {
            case TIMESTAMP -> digits(source, target);
            default -> Fit.none(target.describe()
                    + " cannot hold a timestamp without time zone");
        };
    }

    private static Fit timestampTz(LogicalType source, LogicalType target) {
        return switch (target.kind()) {
            // Going to a plain timestamp is always lossy, since the instant is kept in UTC and the
            // offset is dropped.
            case TIMESTAMP -> digits(source, target).and(
                    Fit.lossy(target.nativeType() + " stores the instant in UTC without offset"));
            case TIMESTAMP_TZ -> {
                var result = digits(source, target);
                // An offset is lost only when the source keeps one and the target does not.
                if (source.offset() && !target.offset()) {
                    result = result.and(Fit.lossy(target.nativeType()
                            + " keeps the instant but not its time zone offset"));
                }
                yield result;
            }
            default -> Fit.none(target.describe()
                    + " cannot hold a timestamp with time zone");
        };
    }

    private static Fit uuid(LogicalType target) {
        return switch (target.kind()) {
            // 36 characters is the length of the hyphenated text form; an unlimited text column is
            // exact.
            case TEXT -> target.size() == null || target.size() >= 36
                    ? Fit.EXACT
                    : Fit.none(target.describe() + " is shorter than a UUID");
            case UUID -> Fit.EXACT;
            default -> Fit.none(target.describe() + " cannot hold a UUID");
        };
    }

    private static Fit json(LogicalType target) {
        return switch (target.kind()) {
            case JSON -> Fit.EXACT;
            // JSON to text is always lossy; a size limit only changes the reason.
            case TEXT -> target.size() == null
                    ? Fit.lossy(target.nativeType()
                            + " stores JSON as text without validation")
                    : Fit.lossy("JSON longer than " + target.size()
                            + " characters cannot be written to "
                            + target.nativeType());
            default -> Fit.none(target.describe() + " cannot hold JSON");
        };
    }

    private static Fit xml(LogicalType source, LogicalType target) {
        return switch (target.kind()) {
            // Only a move from a non-document scope into a DOCUMENT-scoped target is lossy; every
            // other XML pairing is exact.
            case XML -> source.xmlScope() != LogicalType.XmlScope.DOCUMENT
                    && target.xmlScope() == LogicalType.XmlScope.DOCUMENT
                    ? Fit.lossy(target.nativeType()
                            + " requires an XML document with one root element")
                    : Fit.EXACT;
            // XML to text is always lossy; a limited target names its description in the reason.
            case TEXT -> target.size() == null
                    ? Fit.lossy(target.nativeType()
                            + " stores XML as text without validation")
                    : Fit.lossy("XML longer than " + target.describe()
                            + " cannot be written");
            default -> none(source, target);
        };
    }

    /**
     * Text targets must fit the longest label in characters. A 20-byte column counts as 5
     * characters, so a 6-letter label makes it NONE. Unlimited text is exact.
     */
    private static Fit enumeration(LogicalType source, LogicalType target) {
        return switch (target.kind()) {
            case TEXT -> {
                var capacity = characters(target);
                yield capacity != null && capacity < source.longestLabel()
                        ? Fit.none(target.describe() + " is shorter than the longest label of "
                                + source.describe())
                        : Fit.EXACT;
            }
            // Every source label must exist in the target; label order is not checked for ENUM.
            case ENUM -> target.labels().containsAll(source.labels()) ? Fit.EXACT
                    : Fit.none(target.describe() + " lacks labels of " + source.describe());
            default -> none(source, target);
        };
    }

    /**
     * Non-fixed binary is lossy. The checks that follow run in a fixed order: a target with no
     * labels is NONE, a source with no labels is lossy, and then subset, order and comparison are
     * tested.
     */
    private static Fit set(LogicalType source, LogicalType target) {
        if (target.kind() == LogicalType.Kind.BINARY && !target.fixed()) {
            return Fit.lossy(target.nativeType() + " stores SET labels as binary");
        }
        if (target.kind() != LogicalType.Kind.SET) return none(source, target);
        if (target.labels().isEmpty()) {
            return Fit.none("The target catalog does not expose all SET labels");
        }
        if (source.labels().isEmpty()) {
            return Fit.lossy("The target validates the selected labels against its SET declaration");
        }
        if (!target.labels().containsAll(source.labels())) return none(source, target);
        // Target labels are filtered to those the source has, keeping target order. Source [a,b]
        // against target [b,x,a] gives [b,a], which differs from [a,b] and is lossy.
        var targetOrder = target.labels().stream()
                .filter(source.labels()::contains).toList();
        if (!targetOrder.equals(source.labels())) {
            return Fit.lossy("The target orders SET labels differently");
        }
        // The comparison flags are compared only when both sides state one.
        if (source.exact() != null && target.exact() != null
                && !source.exact().equals(target.exact())) {
            return Fit.lossy("The target compares SET labels differently");
        }
        return Fit.EXACT;
    }

}
