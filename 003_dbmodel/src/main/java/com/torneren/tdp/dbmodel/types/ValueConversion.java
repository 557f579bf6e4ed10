/*
 * Converts Java-form scalar values to the value type of a target column and then checks the result
 * against that column's logical limit. The convert entry point passes values that the target type
 * already accepts straight through and rescales decimals. Other values have their source type
 * found from their Java class, and a two-level table of conversion lambdas is looked up by source
 * and target type. Arithmetic, argument and date-time failures raised along the way all become a
 * VALUE_OUT_OF_RANGE ConversionException. A value with no table entry ends as INVALID_VALUE.
 * Temporal results are rounded last to the fractional-second digits taken from the limit.
 */
package com.torneren.tdp.dbmodel.types;

import static java.util.Map.entry;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Converts scalar values between value types and checks them against target column limits.
 */
public final class ValueConversion {
    /** Nanosecond adjustment that rounds to the given number of fractional-second digits, halves rounding up. */
    public static int fractionalSecondAdjustment(final int nanos, final int digits) {
        // The quantum is the smallest step kept at this precision. For example, digits 3 gives
        // 10^6 ns. Callers in this class only pass fewer than 9 digits, so the quantum is at least
        // 10.
        final int quantum = (int) Math.pow(10, 9 - digits);
        final int excess = nanos % quantum;
        // A tie rounds up because of the >= test. With digits 3 and nanos 123,500,000, the excess
        // is 500,000 and twice that equals the quantum, so +500,000 is returned, giving
        // 124,000,000. With nanos 123,400,000, -400,000 is returned instead.
        return excess * 2 >= quantum ? quantum - excess : -excess;
    }

    /** Date attached to clock values converted to timestamps. */
    public static final LocalDate TIME_DATE = LocalDate.of(1970, 1, 1);
    /**
     * Byte length of a UUID in binary form: two 64-bit halves.
     */
    static final int UUID_BYTES = 16;

    /**
     * The outer key is the source type and the inner key is the target type. A pair with no entry
     * has no conversion, and converting a type to itself is handled by callers rather than here.
     * INTEGER and DECIMAL to BOOLEAN accept only 0 and 1. TEXT to the search and JSON types, and
     * those types back to TEXT, hand the same String through. Lambdas may throw
     * ArithmeticException, IllegalArgumentException or DateTimeException to signal a value that
     * does not fit.
     */
    private static final Map<ValueType, Map<ValueType, Conversion>> CONVERSIONS = Map.ofEntries(
        entry(ValueType.BOOLEAN, Map.of(
            ValueType.INTEGER, (value, target) -> ((Boolean) value) ? 1L : 0L,
            ValueType.DECIMAL, (value, target) -> ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO)),
        entry(ValueType.INTEGER, Map.of(
            ValueType.BOOLEAN, (value, target) -> bool((Long) value == 0L ? 0 : (Long) value == 1L ? 1 : -1,
                target),
            ValueType.DECIMAL, (value, target) -> scale(BigDecimal.valueOf((Long) value), target))),
        entry(ValueType.DECIMAL, Map.of(
            ValueType.BOOLEAN, (value, target) -> decimalBoolean((BigDecimal) value, target),
            ValueType.INTEGER, (value, target) -> ((BigDecimal) value).longValueExact())),
        entry(ValueType.TEXT, Map.of(
            ValueType.UUID, (value, target) -> UUID.fromString(((String) value).strip()),
            ValueType.IP_ADDRESS, (value, target) -> IpAddress.parse((String) value),
            ValueType.TIME_TZ, (value, target) -> TimeWithOffset.parse((String) value),
            ValueType.JSON, (value, target) -> value,
            ValueType.SEARCH_VECTOR, (value, target) -> value,
            ValueType.SEARCH_QUERY, (value, target) -> value,
            ValueType.JSON_PATH, (value, target) -> value)),
        entry(ValueType.JSON, Map.of(ValueType.TEXT, (value, target) -> value)),
        entry(ValueType.XML, Map.of(ValueType.TEXT, (value, target) -> value)),
        entry(ValueType.SEARCH_VECTOR, Map.of(ValueType.TEXT, (value, target) -> value)),
        entry(ValueType.SEARCH_QUERY, Map.of(ValueType.TEXT, (value, target) -> value)),
        entry(ValueType.JSON_PATH, Map.of(ValueType.TEXT, (value, target) -> value)),
        entry(ValueType.BIT_STRING, Map.of(
            ValueType.TEXT, (value, target) -> exactText(((BitString) value).digits(), target))),
        entry(ValueType.IP_ADDRESS, Map.of(
            ValueType.TEXT, (value, target) -> exactText(((IpAddress) value).literal(), target))),
        entry(ValueType.UUID, Map.of(
            ValueType.TEXT, (value, target) -> value.toString(),
            ValueType.BINARY, (value, target) -> uuidBytes((UUID) value))),
        entry(ValueType.BINARY, Map.ofEntries(
            entry(ValueType.UUID, (value, target) -> binaryUuid((byte[]) value)),
            entry(ValueType.VECTOR, (value, target) -> VectorValue.decode((byte[]) value)),
            entry(ValueType.RANGE, (value, target) -> RangeValue.decode((byte[]) value)),
            entry(ValueType.GEOMETRY, (value, target) -> SpatialValue.decode((byte[]) value)),
            entry(ValueType.CATALOG, (value, target) -> CatalogValue.decode((byte[]) value)),
            entry(ValueType.ARRAY, (value, target) -> ArrayValue.decode((byte[]) value)),
            entry(ValueType.RECORD, (value, target) -> RecordValue.decode((byte[]) value)),
            entry(ValueType.VARIANT, (value, target) -> variant((byte[]) value, false)),
            entry(ValueType.VARIANT_SET, (value, target) -> variant((byte[]) value, true)),
            entry(ValueType.SET, (value, target) -> SetValue.decode((byte[]) value)),
            entry(ValueType.TOPOLOGY, (value, target) -> TopologyValue.decode((byte[]) value)),
            entry(ValueType.INTERVAL, (value, target) -> interval((byte[]) value)),
            entry(ValueType.DURATION, (value, target) -> elapsedOnly(interval((byte[]) value))),
            entry(ValueType.COLLECTION, (value, target) -> CollectionValue.decode((byte[]) value)))),
        entry(ValueType.COLLECTION, Map.of(
            ValueType.BINARY, (value, target) -> ((CollectionValue) value).bytes())),
        entry(ValueType.RECORD, Map.of(
            ValueType.BINARY, (value, target) -> ((RecordValue) value).bytes())),
        entry(ValueType.VARIANT, Map.of(
            ValueType.BINARY, (value, target) -> ((VariantValue) value).bytes())),
        entry(ValueType.VARIANT_SET, Map.of(
            ValueType.BINARY, (value, target) -> ((VariantValue) value).bytes())),
        entry(ValueType.SET, Map.of(
            ValueType.BINARY, (value, target) -> ((SetValue) value).bytes())),
        entry(ValueType.TOPOLOGY, Map.of(
            ValueType.BINARY, (value, target) -> ((TopologyValue) value).bytes())),
        entry(ValueType.ARRAY, Map.of(
            ValueType.BINARY, (value, target) -> ((ArrayValue) value).bytes())),
        entry(ValueType.CATALOG, Map.of(
            ValueType.BINARY, (value, target) -> ((CatalogValue) value).bytes())),
        entry(ValueType.GEOMETRY, Map.of(
            ValueType.BINARY, (value, target) -> ((SpatialValue) value).encode())),
        entry(ValueType.RANGE, Map.of(
            ValueType.BINARY, (value, target) -> ((RangeValue) value).encode())),
        entry(ValueType.VECTOR, Map.of(
            ValueType.BINARY, (value, target) -> vectorBytes((VectorValue) value, target))),
        entry(ValueType.DATE, Map.of(
            ValueType.TIMESTAMP, (value, target) -> ((LocalDate) value).atStartOfDay())),
        entry(ValueType.TIME, Map.of(
            ValueType.TIMESTAMP, (value, target) -> timeStamp((LocalTime) value, target),
            ValueType.DURATION, (value, target) -> duration((LocalTime) value))),
        entry(ValueType.TIME_TZ, Map.of(
            ValueType.TEXT, (value, target) -> exactText(value.toString(), target))),
        entry(ValueType.DURATION, Map.of(
            ValueType.TIME, (value, target) -> clockTime((Duration) value),
            ValueType.INTERVAL, (value, target) -> new IntervalValue.Finite(0L, 0, (Duration) value),
            ValueType.BINARY, (value, target) -> ValueCodec.encode(
                new IntervalValue.Finite(0L, 0, (Duration) value)))),
        entry(ValueType.INTERVAL, Map.of(
            ValueType.DURATION, (value, target) -> elapsedOnly((IntervalValue) value),
            ValueType.BINARY, (value, target) -> ValueCodec.encode(value))),
        entry(ValueType.TIMESTAMP, Map.of(
            ValueType.DATE, (value, target) -> date((LocalDateTime) value))),
        entry(ValueType.TIMESTAMP_TZ, Map.of(
            ValueType.TIMESTAMP, (value, target) -> ((OffsetDateTime) value)
                .withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime())));

    /**
     * Each table entry receives the target as well as the value so it can read the column name,
     * scale or limit.
     */
    @FunctionalInterface
    private interface Conversion {
        Object apply(Object value, Target target);
    }

    private ValueConversion() {
    }

    /** Returns whether values of one type can be converted to the other. */
    public static boolean convertible(final ValueType from, final ValueType to) {
        // True here does not mean that a particular value will convert: parsing, decoding and the
        // limit check in convert can still reject it.
        return from == to || CONVERSIONS.getOrDefault(from, Map.of()).containsKey(to);
    }

    /**
     * Converts a scalar value to the supplied target type and enforces the complete target limit.
     *
     * @param value source value in Java form
     * @param target target column
     * @return target-valid scalar value, or {@code null} for SQL {@code NULL}
     */
    public static Object convert(final Object value, final Target target) {
        // The fractional-second digit count comes from the limit's size, and only for clock and
        // timestamp kinds. Every other limit, or no limit at all, leaves temporal values
        // unrounded.
        final LogicalType limit = target.limit();
        return convert(value, target, limit == null ? null : switch (limit.kind()) {
            case TIME, TIMESTAMP, TIMESTAMP_TZ -> limit.size();
            default -> null;
        });
    }

    /**
     * Converts a scalar to the target, rounding temporal values to the given number of
     * fractional-second digits.
     */
    public static Object convert(final Object value, final Target target,
                                 final Integer fractionalDigits) {
        // SQL NULL passes through before any type or limit check, so it fits every target.
        if (value == null) {
            return null;
        }
        final ValueType type = target.type();
        try {
            // A LocalTime bound for a DURATION column is rounded while it is still a clock time,
            // because roundTemporal leaves a Duration unchanged. A time that rounds past midnight
            // saturates at LocalTime.MAX, which duration() then maps to one day.
            final Object precise = type == ValueType.DURATION && value instanceof LocalTime
                ? roundTemporal(value, fractionalDigits) : value;
            // Checked in order: a BigDecimal for a DECIMAL target is rescaled, a value the type
            // already accepts is kept, and anything else goes through the table. A null result
            // from the table means no conversion exists.
            Object converted = type == ValueType.DECIMAL && precise instanceof BigDecimal decimal
                ? scale(decimal, target) : type.accepts(precise) ? precise
                : convert(precise, type, target);
            if (converted != null) {
                if (target.limit() != null) {
                    // Geometry is reshaped toward the column's geometry spec before the limit
                    // check, so an SRID-0 point or a planar point can still fit.
                    if (converted instanceof SpatialValue spatial && type == ValueType.GEOMETRY) {
                        converted = geometry(spatial, target.limit().geometrySpec());
                    }
                    checkLimit(converted, target.limit());
                }
                // Rounding happens after the limit check, and inside the try, so a
                // DateTimeException from rounding near the ends of the date range is still
                // reported as out of range.
                return roundTemporal(converted, fractionalDigits);
            }
        } catch (final ArithmeticException | IllegalArgumentException | DateTimeException exceeded) {
            // The name and native type are included in the message so the failing column can be
            // identified.
            throw new ConversionException(ConversionException.Code.VALUE_OUT_OF_RANGE,
                "Column " + target.name() + " cannot store a value of the source as "
                + target.nativeType());
        }
        // Reached only when no conversion exists from the value's type to the target type.
        throw new ConversionException(ConversionException.Code.INVALID_VALUE,
            "Column " + target.name() + " (" + target.nativeType()
            + ") cannot store a " + value.getClass().getSimpleName());
    }

    private static SpatialValue geometry(final SpatialValue value, final GeometrySpec target) {
        if (target.accepts(value)) {
            return value;
        }
        // A plain point with SRID 0 becomes a planar point when the column wants that shape.
        if (target.shape() == GeometryValue.Shape.PLANAR_POINT
            && value instanceof GeometryValue geometry
            && geometry.shape() == GeometryValue.Shape.POINT
            && geometry.reference().srid() == 0) {
            return PlanarGeometry.fromPoint(geometry);
        }
        // In the other direction, a planar value is turned into a WKB point when the target shape
        // holds points.
        if (target.shape().holds(GeometryValue.Shape.POINT)
            && value instanceof PlanarGeometry planar) {
            return planar.asWkbPoint();
        }
        // Any other mismatch is returned unchanged, and checkLimit then rejects it if the spec
        // still does not accept it.
        return value;
    }

    /**
     * Checks that a target-type-valid value also fits its complete logical column type.
     */
    private static void checkLimit(final Object value, final LogicalType type) {
        // Each kind checks the parts of the logical type that the mapped value type alone does not
        // express. A value that fails any check ends in an ArithmeticException, which convert
        // reports as out of range.
        final boolean fits = switch (type.kind()) {
            case INTEGER -> {
                // A BigDecimal here comes from an unsigned 64-bit override. toBigIntegerExact
                // throws ArithmeticException for a fractional part such as 2.5, so it is rejected
                // before the bounds are compared.
                final BigInteger whole = value instanceof BigDecimal decimal
                    ? decimal.toBigIntegerExact() : BigInteger.valueOf((Long) value);
                yield whole.compareTo(type.minimum()) >= 0
                    && whole.compareTo(type.maximum()) <= 0;
            }
            // Only integer digits are compared: precision minus scale. For a (5,2) type, 3 integer
            // digits are allowed, so 1234.5 (precision 5, scale 1, 4 digits) fails and 123.45
            // fits. Zero always fits, and negatives fail for unsigned types. Long arithmetic keeps
            // the subtraction from overflowing int.
            case DECIMAL -> value instanceof BigDecimal decimal
                ? (type.unsigned() && decimal.signum() < 0 ? false
                    : type.precision() == null || type.scale() == null
                        || decimal.signum() == 0
                        || (long) decimal.precision() - decimal.scale()
                            <= (long) type.precision() - type.scale())
                : !type.unsigned();
            // Unsigned float columns reject NaN, infinities and negatives. -0.0 passes because it
            // compares equal to 0.
            case FLOAT -> !type.unsigned() || (Double.isFinite((Double) value)
                && (Double) value >= 0);
            // The size counts UTF-8 bytes or code points depending on the type. "é" is 2 bytes but
            // 1 code point.
            case TEXT -> type.size() == null
                || textLength((String) value, type.bytes()) <= type.size();
            case BINARY -> type.size() == null || ((byte[]) value).length <= type.size();
            case BIT_STRING -> type.holdsBits((BitString) value);
            case IP_ADDRESS -> type.holdsIp((IpAddress) value);
            case VECTOR -> type.vectorSpec().accepts((VectorValue) value);
            case RANGE -> type.rangeSpec().equals(((RangeValue) value).spec());
            case GEOMETRY -> type.geometrySpec().accepts((SpatialValue) value);
            case CATALOG -> type.catalogType().accepts(((CatalogValue) value).type());
            case COLLECTION -> type.collectionSpec().accepts((CollectionValue) value);
            // Every label in the set must be one the column declares; an empty set always fits.
            case SET -> type.labels().containsAll(((SetValue) value).labels());
            // A record must have exactly the declared number of fields when a size is given.
            case RECORD -> type.size() == null
                || type.size() == ((RecordValue) value).fields().size();
            case ARRAY -> type.arrayElement() == ((ArrayValue) value).element();
            case TIME_TZ -> type.size() == null || ((TimeWithOffset) value).holdsPrecision(type.size());
            // An enum value must equal one of the declared labels exactly.
            case ENUM -> type.labels().contains(value);
            case DURATION -> type.holdsElapsed((Duration) value);
            case INTERVAL -> type.holdsInterval((IntervalValue) value);
            // Kinds not listed have no limit beyond their value type.
            default -> true;
        };
        if (!fits) {
            // ArithmeticException is used so that convert's catch maps a failed limit to
            // VALUE_OUT_OF_RANGE.
            throw new ArithmeticException("Target limit");
        }
    }

    private static int textLength(final String value, final boolean bytes) {
        // Code points count a surrogate pair once, unlike String.length().
        return bytes ? value.getBytes(StandardCharsets.UTF_8).length
            : value.codePointCount(0, value.length());
    }

    private static byte[] vectorBytes(final VectorValue vector, final Target target) {
        final LogicalType limit = target.limit();
        // A fixed-size binary column must match the encoded vector length exactly; padding or
        // cutting would corrupt the encoding.
        if (limit != null && limit.fixed() && vector.encodedSize() != limit.size()) {
            throw new ArithmeticException("Target would pad or truncate the vector encoding");
        }
        return vector.encode();
    }

    private static String exactText(final String value, final Target target) {
        final LogicalType limit = target.limit();
        // Checked in UTF-16 chars via String.length(), and only for fixed-size limits. Unfixed
        // limits are checked later by checkLimit.
        if (limit != null && limit.fixed() && value.length() != limit.size()) {
            throw new ArithmeticException("Target would pad or truncate the value");
        }
        return value;
    }

    /**
     * Rounds temporal values to the given number of fractional-second digits. A clock time that
     * rounds past the end of the day saturates at {@link LocalTime#MAX} instead of wrapping.
     */
    private static Object roundTemporal(final Object value, final Integer digits) {
        // Null or 9 or more digits means nanosecond precision, which needs no rounding.
        if (digits == null || digits >= 9) {
            return value;
        }
        return switch (value) {
            // LocalTime.MAX is excluded, since the other helpers use it as the 24:00 end of day.
            case LocalTime time when !time.equals(LocalTime.MAX) -> {
                final LocalTime rounded = time.plusNanos(fractionalSecondAdjustment(time.getNano(), digits));
                // Rounding can wrap past midnight. 23:59:59.9996 at 3 digits gains 400,000 ns and
                // becomes 00:00, which is before the input, so LocalTime.MAX is returned instead.
                yield rounded.isBefore(time) && rounded.equals(LocalTime.MIDNIGHT)
                ? LocalTime.MAX : rounded;
            }
            // The extreme timestamps are passed through unchanged, since moving them by
            // nanoseconds could leave the supported range.
            case LocalDateTime timestamp when !timestamp.equals(LocalDateTime.MAX)
        && !timestamp.equals(LocalDateTime.MIN) ->
                timestamp.plusNanos(fractionalSecondAdjustment(timestamp.getNano(), digits));
            case OffsetDateTime timestamp when !timestamp.equals(OffsetDateTime.MAX)
        && !timestamp.equals(OffsetDateTime.MIN) ->
                timestamp.plusNanos(fractionalSecondAdjustment(timestamp.getNano(), digits));
            default -> value;
        };
    }

    /**
     * Converts a value whose Java form the target type does not accept. Returns {@code null} when no
     * conversion from the value's type to the target type exists.
     */
    private static Object convert(final Object value, final ValueType type, final Target target) {
        // A Float is widened for a FLOAT target before the table is consulted, because the table
        // has no FLOAT entries.
        if (type == ValueType.FLOAT && value instanceof Float f) {
            return f.doubleValue();
        }
        // The source type is read from the value's Java class. A variant's dataset flag picks
        // between the two variant types. Unknown classes map to OTHER, which has no table entry.
        final ValueType source = switch (value) {
            case Boolean ignored -> ValueType.BOOLEAN;
            case Long ignored -> ValueType.INTEGER;
            case BigDecimal ignored -> ValueType.DECIMAL;
            case String ignored -> ValueType.TEXT;
            case UUID ignored -> ValueType.UUID;
            case byte[] ignored -> ValueType.BINARY;
            case BitString ignored -> ValueType.BIT_STRING;
            case IpAddress ignored -> ValueType.IP_ADDRESS;
            case VectorValue ignored -> ValueType.VECTOR;
            case RangeValue ignored -> ValueType.RANGE;
            case SpatialValue ignored -> ValueType.GEOMETRY;
            case CatalogValue ignored -> ValueType.CATALOG;
            case CollectionValue ignored -> ValueType.COLLECTION;
            case SetValue ignored -> ValueType.SET;
            case TopologyValue ignored -> ValueType.TOPOLOGY;
            case RecordValue ignored -> ValueType.RECORD;
            case VariantValue variant -> variant.dataset() ? ValueType.VARIANT_SET : ValueType.VARIANT;
            case ArrayValue ignored -> ValueType.ARRAY;
            case LocalDate ignored -> ValueType.DATE;
            case LocalTime ignored -> ValueType.TIME;
            case TimeWithOffset ignored -> ValueType.TIME_TZ;
            case Duration ignored -> ValueType.DURATION;
            case IntervalValue ignored -> ValueType.INTERVAL;
            case LocalDateTime ignored -> ValueType.TIMESTAMP;
            case OffsetDateTime ignored -> ValueType.TIMESTAMP_TZ;
            default -> ValueType.OTHER;
        };
        // A missing entry returns null, which the public convert reports as INVALID_VALUE.
        final Conversion conversion = CONVERSIONS.getOrDefault(source, Map.of()).get(type);
        return conversion == null ? null : conversion.apply(value, target);
    }

    private static VariantValue variant(final byte[] bytes, final boolean dataset) {
        final VariantValue value = VariantValue.decode(bytes);
        // The decoded form must match the requested target, so a dataset variant cannot be stored
        // as a single variant or the other way round.
        if (value.dataset() != dataset) {
            throw new IllegalArgumentException("Wrong variant form");
        }
        return value;
    }

    private static Boolean decimalBoolean(final BigDecimal value, final Target target) {
        // signum and compareTo ignore scale, so 0.00 gives false and 1.0 gives true. Any other
        // value maps to -1, which bool rejects.
        return bool(value.signum() == 0 ? 0
            : value.compareTo(BigDecimal.ONE) == 0 ? 1 : -1, target);
    }

    private static Duration duration(final LocalTime time) {
        // The end-of-day time maps to exactly one day, which clockTime maps back.
        return time.equals(LocalTime.MAX) ? Duration.ofDays(1) : Duration.ofNanos(time.toNanoOfDay());
    }

    private static LocalTime clockTime(final Duration duration) {
        // Exactly one day is the inverse of duration(). A negative duration, or one longer than a
        // day, makes ofSecondOfDay throw DateTimeException, which is reported as out of range.
        if (duration.equals(Duration.ofDays(1))) {
            return LocalTime.MAX;
        }
        return LocalTime.ofSecondOfDay(duration.getSeconds()).withNano(duration.getNano());
    }

    private static Duration elapsedOnly(final IntervalValue interval) {
        // Only a finite interval with no months and no days reduces to an elapsed Duration.
        if (interval instanceof IntervalValue.Finite finite
            && finite.months() == 0 && finite.days() == 0) {
            return finite.elapsed();
        }
        throw new ArithmeticException("Contains calendar fields or infinity");
    }

    private static IntervalValue interval(final byte[] bytes) {
        // The bytes must decode to an interval, not some other scalar.
        if (ValueCodec.decodeScalar(bytes) instanceof IntervalValue interval) {
            return interval;
        }
        throw new IllegalArgumentException("Expected an encoded calendar interval");
    }

    private static LocalDateTime timeStamp(final LocalTime value, final Target target) {
        // The end-of-day time has no timestamp form, so it is reported as invalid rather than out
        // of range.
        if (value.equals(LocalTime.MAX)) {
            throw new ConversionException(ConversionException.Code.INVALID_VALUE,
                "Column " + target.name() + " cannot store the end-of-day time 24:00");
        }
        // Clock times are placed on the fixed TIME_DATE.
        return TIME_DATE.atTime(value);
    }

    private static LocalDate date(final LocalDateTime value) {
        // Only a timestamp at exactly midnight becomes a date, so no time of day is dropped.
        if (!LocalTime.MIDNIGHT.equals(value.toLocalTime())) {
            throw new IllegalArgumentException("Time of day");
        }
        return value.toLocalDate();
    }

    private static byte[] uuidBytes(final UUID uuid) {
        // ByteBuffer writes big-endian, most significant half first. binaryUuid reads back in the
        // same order, so the two round-trip.
        return ByteBuffer.allocate(UUID_BYTES)
            .putLong(uuid.getMostSignificantBits())
            .putLong(uuid.getLeastSignificantBits())
            .array();
    }

    private static UUID binaryUuid(final byte[] value) {
        // A length other than 16 is rejected before reading, so the buffer cannot underflow.
        if (value.length != UUID_BYTES) {
            throw new IllegalArgumentException("UUID needs 16 bytes");
        }
        final ByteBuffer buffer = ByteBuffer.wrap(value);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    private static Boolean bool(final int value, final Target target) {
        // -1 is the sentinel the callers use for a value that is neither 0 nor 1.
        if (value < 0) {
            throw new ConversionException(ConversionException.Code.VALUE_OUT_OF_RANGE,
                "Column " + target.name() + " stores booleans; a source value is neither 0 nor 1");
        }
        return value == 1;
    }

    private static BigDecimal scale(final BigDecimal value, final Target target) {
        final Integer scale = target.scale();
        // Scale is only ever reduced, never padded. A null target scale keeps the value as it is.
        if (scale == null || value.scale() <= scale) {
            return value;
        }
        // Half-even rounding: 2.345 at scale 2 gives 2.34, while 2.355 gives 2.36.
        return value.setScale(scale, RoundingMode.HALF_EVEN);
    }

    /**
     * Conversion target: column name, mapped value type, native type name for diagnostics, decimal
     * scale and an optional logical-type limit. A {@code null} limit accepts the full mapped family.
     */
    public record Target(String name, ValueType type, String nativeType, Integer scale,
                         LogicalType limit) {
        /** Creates a target without a logical-type limit. */
        public Target(final String name, final ValueType type,
                      final String nativeType, final Integer scale) {
            this(name, type, nativeType, scale, null);
        }

        /**
         * Scale and limit may be null; name, type and native type may not.
         */
        public Target {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(nativeType, "nativeType");
        }

        /** Builds a target from an explicit logical type; unsigned 64-bit integers map to DECIMAL. */
        public static Target override(final String name, final LogicalType type) {
            ValueType canonical = ValueType.of(type.kind());
            // An unsigned 64-bit value can exceed Long.MAX_VALUE, which the Long used for INTEGER
            // cannot hold, so such columns carry BigDecimal values. checkLimit then checks them
            // against the type's bounds.
            if (canonical == ValueType.INTEGER && type.unsigned() && type.size() == 64) {
                canonical = ValueType.DECIMAL;
            }
            // The logical type's description serves as the native type shown in error messages.
            return new Target(name, canonical, type.describe(), type.scale(), type);
        }
    }
}
