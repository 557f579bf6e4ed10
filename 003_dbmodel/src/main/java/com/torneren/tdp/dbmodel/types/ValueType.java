package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/**
 * Protocol-ready value category attached to physical database columns.
 */
public enum ValueType {
    /** Boolean scalar. */
    BOOLEAN(Boolean.class),
    /** Signed integer scalar. */
    INTEGER(Long.class),
    /** Exact decimal scalar. */
    DECIMAL(BigDecimal.class),
    /** Approximate binary floating-point scalar. */
    FLOAT(Double.class),
    /** Textual payload. */
    TEXT(String.class),
    /** Opaque binary payload. */
    BINARY(byte[].class),
    /** Ordered bit sequence. */
    BIT_STRING(BitString.class),
    /** IP address scalar. */
    IP_ADDRESS(IpAddress.class),
    /** Dense or sparse vector. */
    VECTOR(VectorValue.class),
    /** Range scalar. */
    RANGE(RangeValue.class),
    /** Geometry scalar. */
    GEOMETRY(SpatialValue.class),
    /** Catalog scalar. */
    CATALOG(CatalogValue.class),
    /** Array scalar. */
    ARRAY(ArrayValue.class),
    /** Collection scalar. */
    COLLECTION(CollectionValue.class),
    /** Record scalar. */
    RECORD(RecordValue.class),
    /** Scalar of self-describing typed elements. */
    VARIANT(VariantValue.class),
    /** Dataset of self-describing typed elements. */
    VARIANT_SET(VariantValue.class),
    /** Calendar date without a time or zone. */
    DATE(LocalDate.class),
    /** Time of day without a date or zone. */
    TIME(LocalTime.class),
    /** Time of day with an explicit UTC offset. */
    TIME_TZ(TimeWithOffset.class),
    /** Exact signed span of seconds and nanoseconds. */
    DURATION(Duration.class),
    /** Interval value. */
    INTERVAL(IntervalValue.class),
    /** Date and time without a zone. */
    TIMESTAMP(LocalDateTime.class),
    /** Date and time with an offset. */
    TIMESTAMP_TZ(OffsetDateTime.class),
    /** Universally unique identifier. */
    UUID(UUID.class),
    /** Marked JSON text. */
    JSON(String.class),
    /** Marked XML document. */
    XML(String.class),
    /** Text-search vector such as PostgreSQL tsvector. */
    SEARCH_VECTOR(String.class),
    /** Text-search query such as PostgreSQL tsquery. */
    SEARCH_QUERY(String.class),
    /** JSON path expression. */
    JSON_PATH(String.class),
    /** Set value. */
    SET(SetValue.class),
    /** Topology value. */
    TOPOLOGY(TopologyValue.class),
    /** Value of a type unrepresented by this model. */
    OTHER(Object.class);

    private final Class<?> javaType;

    ValueType(Class<?> javaType) {
        this.javaType = javaType;
    }

    /** Returns the representable Java value class. */
    public Class<?> javaType() {
        return javaType;
    }

    /**
     * Converts a value to this category, or {@code null} when the value or this pair has no
     * conversion.
     */
    public Object fit(Object value) {
        // Values this category already accepts come back unchanged, so fit is the identity on
        // them. A VariantValue whose dataset flag does not match falls through to the switch and
        // yields null.
        if (value == null || accepts(value)) {
            return value;
        }
        try {
            return switch (this) {
                case INTEGER -> switch (value) {
                    // Surrounding whitespace is stripped, so " 42 " gives 42L. "4.2" or an
                    // out-of-range number throws NumberFormatException and yields null.
                    case String text -> Long.valueOf(text.strip());
                    // longValueExact throws on a fraction or on overflow, so 1.5 or 2^63 yields
                    // null. 1E+2 gives 100L.
                    case BigDecimal number -> number.longValueExact();
                    default -> null;
                };
                case DECIMAL -> switch (value) {
                    case String text -> new BigDecimal(text.strip());
                    // valueOf gives scale 0, so 7L becomes 7 and not 7.0.
                    case Long number -> BigDecimal.valueOf(number);
                    default -> null;
                };
                case TEXT -> switch (value) {
                    // Integer-valued inputs become a Long, not a String. textAsNumber detects
                    // these Longs in a TEXT column.
                    case Long number -> number;
                    case Integer number -> number.longValue();
                    case BigInteger number -> number.longValueExact();
                    case BigDecimal number -> number.longValueExact();
                    case UUID uuid -> uuid.toString();
                    case TimeWithOffset time -> time.toString();
                    default -> null;
                };
                // Only strings convert to TIME_TZ; every other input yields null.
                case TIME_TZ -> value instanceof String text
                        ? TimeWithOffset.parse(text.strip()) : null;
                case UUID -> value instanceof String text
                        ? java.util.UUID.fromString(text.strip()) : null;
                default -> null;
            };
        } catch (NumberFormatException | ArithmeticException ignored) {
            return null;
        } catch (IllegalArgumentException | DateTimeException ignored) {
            return null;
        }
    }

    /**
     * Whether a textual column holds an integer value at the given position of any tuple.
     */
    public static boolean textAsNumber(ValueType column, List<Object[]> tuples, int i) {
        // An empty tuple list gives false. Index i must lie within every tuple scanned before a
        // match, or the array access throws.
        return column == TEXT && tuples.stream().anyMatch(t -> t[i] instanceof Long);
    }

    /** Whether this category accepts the value; {@code null} is always accepted. */
    public boolean accepts(Object value) {
        // VARIANT and VARIANT_SET share one Java class, so only the dataset flag tells them apart.
        if ((this == VARIANT || this == VARIANT_SET) && value instanceof VariantValue variant) {
            return variant.dataset() == (this == VARIANT_SET);
        }
        // BigDecimal cannot hold NaN or the infinities, so DECIMAL also accepts a non-finite
        // Double.
        return value == null || javaType.isInstance(value)
                || this == DECIMAL && value instanceof Double number && !Double.isFinite(number);
    }

    /** Maps a self-describing physical value category, not an unmarked physical type family. */
    public static ValueType of(LogicalType.Kind kind) {
        return switch (kind) {
            case ENUM -> TEXT;
            case UNSUPPORTED -> OTHER;
            // Every other Kind name must equal a constant name here, or valueOf throws
            // IllegalArgumentException.
            default -> valueOf(kind.name());
        };
    }

    /** Maps a physical type family. */
    public static ValueType of(TypeFamily family) {
        // The switch has no default, so a new TypeFamily constant stops compilation until it is
        // mapped.
        return switch (family) {
            case STRING, CLOB, ENUM -> TEXT;
            case INTEGER -> INTEGER;
            case DECIMAL -> DECIMAL;
            case FLOAT -> FLOAT;
            case DATE -> DATE;
            case TIME -> TIME;
            case TIMESTAMP -> TIMESTAMP;
            case TIMESTAMP_TZ -> TIMESTAMP_TZ;
            case BOOLEAN -> BOOLEAN;
            case BLOB, BINARY -> BINARY;
            case JSON -> JSON;
            case XML -> XML;
            case UUID -> UUID;
            case INTERVAL, ARRAY, OTHER, SPATIAL -> OTHER;
        };
    }
}
