/*
 * Turns PostgreSQL column type text and catalog facts into TypeFacts: family, value type, logical
 * type and size numbers. read settles the catalog-only cases, then calls parse. parse normalizes
 * the text, peels array brackets and tries interval forms; otherwise it splits the text into a
 * name, up to two numbers and a zone clause for classify. classify resolves aliases and sized
 * types and passes bare names to classifyBare. Every builder renders one canonical declaration, so
 * different spellings give equal facts. Any unknown or out-of-range type yields null, which parse
 * turns into empty. The static helpers decode catalog families and typmods.
 */
package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.NativeTypes;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.ArrayElement;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IntervalLimits;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PostgreSQL native type rules. Declarations are read in the form format_type prints, such as
 * "character varying(10)" or "timestamp(3) with time zone", and the usual aliases (int4, varchar,
 * timestamptz…) are accepted and rendered in that form.
 */
public final class PostgresNativeTypes implements NativeTypes {
    /**
     * The single stateless instance; family reuses it for parsing.
     */
    public static final PostgresNativeTypes INSTANCE = new PostgresNativeTypes();
    /**
     * The bound for numeric precision and for the absolute value of its scale.
     */
    public static final int MAX_PRECISION = 1000;
    /**
     * The most fractional-second digits allowed. It is also the precision assumed when a time,
     * timestamp or second-unit interval declares none.
     */
    public static final int MAX_TIME_DIGITS = 6;
    /** The longest character varying, in characters. */
    public static final int MAX_LENGTH = 10_485_760;
    /** The most pgvector dimensions. */
    public static final int MAX_VECTOR_DIMENSIONS = 16_000;
    /** First releases with multiranges, with xid8 and pg_snapshot, and with jsonpath. */
    public static final int MULTIRANGE_RELEASE = 14;
    public static final int XID8_RELEASE = 13;
    public static final int JSON_PATH_RELEASE = 12;

    /** A character typmod counts the 4-byte varlena header (VARHDRSZ) as well. */
    private static final int VARHDRSZ = 4;

    private PostgresNativeTypes() { }

    /**
     * A lowercase name of one or more words, an optional "(n)" or "(p,s)" and an optional time
     * zone clause; parse strips, lowercases and collapses the input first.
     */
    private static final Pattern DECLARATION = Pattern.compile(
        "(\"char\"|[a-z_][a-z0-9_]*(?: [a-z_][a-z0-9_]*)*?)"
            + "(?: ?\\( ?([0-9]+) ?(?:, ?(-?[0-9]+) ?)?\\))?( with time zone| without time zone)?");
    /** One or more trailing array brackets, with or without a bound. */
    private static final Pattern ARRAY = Pattern.compile("(.*?)(?: ?\\[[0-9]*\\])+");
    /**
     * The last word of the field list names the smallest unit kept; a trailing precision is cut
     * off before this pattern is matched.
     */
    private static final Pattern INTERVAL_FIELDS = Pattern.compile(
        "interval(?: (year|month|day|hour|minute|second|year to month|day to hour|day to minute"
            + "|day to second|hour to minute|hour to second|minute to second))?");
    /** The fractional-second precision that closes an interval declaration. */
    private static final Pattern INTERVAL_PRECISION = Pattern.compile(" ?\\( ?([0-9]+) ?\\)$");

    /**
     * Folds alternative spellings to the form format_type prints; classify, length and the numeric
     * check all look names up here. Unquoted char means character, unlike the quoted single-byte
     * "char".
     */
    private static final Map<String, String> ALIASES = Map.ofEntries(
        Map.entry("int2", "smallint"), Map.entry("int", "integer"), Map.entry("int4", "integer"),
        Map.entry("int8", "bigint"), Map.entry("float4", "real"), Map.entry("float8", "double precision"),
        Map.entry("decimal", "numeric"), Map.entry("bool", "boolean"),
        Map.entry("varchar", "character varying"), Map.entry("char", "character"),
        Map.entry("varbit", "bit varying"), Map.entry("timestamptz", "timestamp with time zone"),
        Map.entry("timetz", "time with time zone"));

    /**
     * Built-in geometric types, all read as Cartesian geometry.
     */
    private static final Map<String, GeometryValue.Shape> PLANAR = Map.of(
        "point", GeometryValue.Shape.PLANAR_POINT, "line", GeometryValue.Shape.LINE,
        "lseg", GeometryValue.Shape.LINE_SEGMENT, "box", GeometryValue.Shape.BOX,
        "path", GeometryValue.Shape.PATH, "polygon", GeometryValue.Shape.PLANAR_POLYGON,
        "circle", GeometryValue.Shape.CIRCLE);

    /**
     * Keyed by the part of a range type name before range or multirange.
     */
    private static final Map<String, RangeSpec.Element> RANGES = Map.of(
        "int4", RangeSpec.Element.INT32, "int8", RangeSpec.Element.INT64,
        "num", RangeSpec.Element.NUMERIC, "date", RangeSpec.Element.DATE,
        "ts", RangeSpec.Element.TIMESTAMP, "tstz", RangeSpec.Element.TIMESTAMP_TZ);
    /**
     * For example, "tstzmultirange" gives element key tstz and a multiple range, while "int4range"
     * gives int4 and a single range.
     */
    private static final Pattern RANGE = Pattern.compile("(int4|int8|num|date|ts|tstz)(range|multirange)");

    /**
     * Keyed by the canonical element declaration, so int4[] reaches INT32 through integer, while
     * varchar(10)[] finds no entry because its element renders as character varying(10).
     */
    private static final Map<String, ArrayElement> ARRAY_ELEMENTS = Map.of(
        "smallint", ArrayElement.INT16, "integer", ArrayElement.INT32, "bigint", ArrayElement.INT64,
        "text", ArrayElement.TEXT, "boolean", ArrayElement.BOOLEAN, "uuid", ArrayElement.UUID);

    @Override public String declared(RawColumn c) {
        // columnType wins when present; the data type is the fallback.
        return c.columnType() != null ? c.columnType() : c.dataType();
    }

    /**
     * Enum and composite types and ranges are recognised from the catalog facts; every other
     * column parses its declaration, then its data type. What parses in neither way becomes an
     * unsupported type of the catalog family. A text column takes its exactness from the
     * collation's determinism.
     */
    @Override public TypeFacts read(RawColumn c) {
        var declaration = declared(c);
        // A range from the catalog wins over every other fact, typeKind included.
        if (c.rangeSpec() != null) {
            return facts(LogicalType.range(c.rangeSpec(), declaration), TypeFamily.OTHER);
        }
        if ("e".equals(c.typeKind())) {
            // Enum labels compare exactly.
            return facts(LogicalType.enumeration(c.enumLabels(), true, declaration), TypeFamily.ENUM);
        }
        if ("c".equals(c.typeKind())) {
            // The fields are not known here; PostgresCompositeTypes.apply adds them.
            return facts(LogicalType.record(null, declaration), TypeFamily.OTHER);
        }
        // Tries the declaration, then the bare data type. Only when both fail does family inspect
        // the catalog kind, category and array dimensions to pick a family for the unsupported
        // type.
        var facts = parse(declaration).or(() -> parse(c.dataType())).orElseGet(() -> facts(
            LogicalType.unsupported(declaration),
            family(declaration, c.typeKind(), c.typeCategory(), c.dimensions())));
        // Only text is affected, and only when the catalog reports determinism. A nondeterministic
        // collation makes the text inexact, and a null keeps the parsed value.
        var logical = facts.logical().kind() == LogicalType.Kind.TEXT && c.deterministic() != null
            ? facts.logical().withExact(c.deterministic()) : facts.logical();
        // Keeps the parsed facts but reports the column's own declaration text.
        return new TypeFacts(declaration, facts.family(), facts.valueType(), logical,
            facts.length(), facts.precision(), facts.scale());
    }

    @Override public Optional<TypeFacts> parse(String declared) {
        // A null, as read may pass for a missing data type, parses to nothing.
        if (declared == null) { return Optional.empty(); }
        var text = normalize(declared);
        // integer[], int4[3] and integer[][] all match, with the element text before the first
        // bracket. The result is rendered with a single [] whatever the dimensions.
        var array = ARRAY.matcher(text);
        if (array.matches()) {
            // Only arrays of a few element types carry their elements; others parse to nothing.
            return parse(array.group(1)).flatMap(element -> {
                var kind = ARRAY_ELEMENTS.get(element.declared());
                return kind == null ? Optional.empty() : Optional.of(facts(
                    LogicalType.array(kind, element.declared() + "[]"), TypeFamily.ARRAY));
            });
        }
        // This finds a trailing (n) on any text, varchar(10) included. When the rest is not an
        // interval, the full text goes on unchanged to the declaration pattern.
        var precision = INTERVAL_PRECISION.matcher(text);
        var found = precision.find();
        var interval = INTERVAL_FIELDS.matcher(found ? text.substring(0, precision.start()) : text);
        if (interval.matches()) {
            // An oversized precision overflows valueOf and gives empty.
            try {
                // interval returns null for a precision it rejects, which ofNullable turns into
                // empty.
                return Optional.ofNullable(interval(found ? Integer.valueOf(precision.group(1)) : null, interval.group(1)));
            } catch (NumberFormatException e) { return Optional.empty(); }
        }
        var matcher = DECLARATION.matcher(text);
        // Text that fits no pattern, such as a schema-qualified user type or one with a third
        // number, gives empty.
        if (!matcher.matches()) { return Optional.empty(); }
        // An oversized number such as "varchar(99999999999)" overflows parseInt and gives empty.
        try { return Optional.ofNullable(classify(matcher)); } catch (NumberFormatException e) { return Optional.empty(); }
    }

    /** Types newer than the release parse to nothing; release 0 means any release. */
    @Override public Optional<TypeFacts> parse(String declared, int release) {
        // && binds tighter than ||, so release 0 keeps everything and any other release must pass
        // all three tests. At release 13 int4multirange is dropped and xid8 kept. At 12, xid8 and
        // pg_snapshot go as well, and at 11 jsonpath goes too.
        return parse(declared).filter(facts -> release == 0
            || (release >= MULTIRANGE_RELEASE || facts.logical().rangeSpec() == null
                || !facts.logical().rangeSpec().multiple())
            && (release >= XID8_RELEASE || !facts.declared().equals("xid8")
                && !facts.declared().equals("pg_snapshot"))
            && (release >= JSON_PATH_RELEASE || facts.valueType() != ValueType.JSON_PATH));
    }

    /**
     * Example: " Pg_Catalog.Character  Varying(10)" becomes "character varying(10)". The schema
     * prefix is removed after lowercasing, so any case of it goes.
     */
    private static String normalize(String declared) {
        // Quoted "char" is the only quoted name, so lowercasing everything is safe.
        return declared.strip().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ")
            .replaceFirst("^pg_catalog\\.", "");
    }

    private static TypeFacts classify(Matcher matched) {
        // The groups are the type name, the first number, a second number that may be negative,
        // and the zone clause with its leading space.
        var name = matched.group(1);
        var size = matched.group(2) == null ? null : Integer.valueOf(matched.group(2));
        var scale = matched.group(3) == null ? null : Integer.valueOf(matched.group(3));
        var zone = matched.group(4);
        var base = ALIASES.getOrDefault(name, name);
        // For timestamptz(3), the alias gives timestamp with time zone, so zone becomes " with
        // time zone" and base becomes timestamp. The result renders as timestamp(3) with time
        // zone.
        if (base.endsWith(" time zone")) {
            // timestamptz and timetz carry their zone in the alias.
            if (zone != null) { return null; }
            // The zone keeps its leading space so it has the same form that group 4 captures.
            zone = base.substring(base.indexOf(' '));
            base = base.substring(0, base.indexOf(' '));
        }
        // A zone clause is valid only on time and timestamp, so date with time zone gives null.
        if (zone != null && !base.equals("time") && !base.equals("timestamp")) { return null; }
        // Only numeric takes a second number.
        if (scale != null && !base.equals("numeric")) { return null; }
        if (size != null) {
            return switch (base) {
                // A lone number is the precision with scale 0: numeric(10) renders as
                // numeric(10,0).
                case "numeric" -> numeric(size, scale == null ? 0 : scale);
                // float(1) to float(24) become real and float(25) to float(53) become double
                // precision; the size itself is not kept.
                case "float" -> size < 1 || size > 53 ? null
                    : size <= 24 ? classifyBare("real") : classifyBare("double precision");
                // bpchar(5) is read as character(5).
                case "character varying", "character", "bpchar" -> character(base, size);
                // The size is the bit count; bit stays fixed and bit varying stays variable.
                case "bit", "bit varying" -> size < 1 || size > MAX_LENGTH ? null
                    : facts(LogicalType.bits(size, base.equals("bit"), base + "(" + size + ")"), TypeFamily.BINARY);
                case "time", "timestamp" -> temporal(base, size, zone);
                // vector(3) and sparsevec(3) both hold 32-bit floats; only the sparse flag
                // differs.
                case "vector", "sparsevec" -> size < 1 || size > MAX_VECTOR_DIMENSIONS ? null
                    : facts(LogicalType.vector(new VectorSpec(size, VectorValue.Format.FLOAT32,
                        base.equals("sparsevec")), base + "(" + size + ")"), TypeFamily.OTHER);
                // A size on any other type, such as text(5) or integer(4), gives null.
                default -> null;
            };
        }
        return switch (base) {
            // An unsized time or timestamp still renders its zone clause and keeps six digits.
            case "time", "timestamp" -> temporal(base, null, zone);
            // Bare float means double precision.
            case "float" -> classifyBare("double precision");
            // A bare character is character(1); a bare bpchar has no length.
            case "character" -> character(base, 1);
            // Bare bit is bit(1), a fixed string of one bit.
            case "bit" -> facts(LogicalType.bits(1, true, "bit(1)"), TypeFamily.BINARY);
            // Everything else, bpchar and bit varying included, is looked up without a size.
            default -> classifyBare(base);
        };
    }

    private static TypeFacts classifyBare(String base) {
        // Geometric and range names are tested before the fixed list of names below.
        var shape = PLANAR.get(base);
        if (shape != null) {
            return facts(LogicalType.geometry(
                new GeometrySpec(shape, GeometryValue.Registry.CARTESIAN, null), base), TypeFamily.SPATIAL);
        }
        var range = RANGE.matcher(base);
        if (range.matches()) {
            return facts(LogicalType.range(new RangeSpec(RANGES.get(range.group(1)),
                range.group(2).equals("multirange"), false), base), TypeFamily.OTHER);
        }
        return switch (base) {
            case "smallint" -> facts(LogicalType.integer(16, false, base), TypeFamily.INTEGER);
            case "integer" -> facts(LogicalType.integer(32, false, base), TypeFamily.INTEGER);
            case "bigint" -> facts(LogicalType.integer(64, false, base), TypeFamily.INTEGER);
            case "numeric" -> facts(LogicalType.decimal(null, null, base), TypeFamily.DECIMAL);
            case "real" -> facts(LogicalType.floating(24, base), TypeFamily.FLOAT);
            case "double precision" -> facts(LogicalType.floating(53, base), TypeFamily.FLOAT);
            // The money scale follows lc_monetary; 2 is the usual one.
            case "money" -> facts(LogicalType.fixedPoint(64, 2, base), TypeFamily.DECIMAL, null, 19, 2);
            case "text" -> facts(LogicalType.text(null, false, false, false, null, base), TypeFamily.STRING);
            case "character varying" -> facts(
                LogicalType.text(null, false, false, false, null, base), TypeFamily.STRING);
            case "bpchar" -> facts(LogicalType.text(null, true, false, false, null, base), TypeFamily.STRING);
            // The single-byte "char" and the 63-byte name count bytes.
            case "\"char\"" -> facts(LogicalType.text(1, true, false, true, null, base), TypeFamily.STRING, 1, null, null);
            case "name" -> facts(LogicalType.text(63, false, false, true, null, base), TypeFamily.STRING, 63, null, null);
            case "bytea" -> facts(LogicalType.binary(null, false, false, base), TypeFamily.BINARY);
            case "boolean" -> facts(LogicalType.bool(base), TypeFamily.BOOLEAN);
            case "date" -> facts(LogicalType.of(LogicalType.Kind.DATE, base), TypeFamily.DATE);
            case "uuid" -> facts(LogicalType.of(LogicalType.Kind.UUID, base), TypeFamily.UUID);
            case "json", "jsonb" -> facts(LogicalType.of(LogicalType.Kind.JSON, base), TypeFamily.JSON);
            case "xml" -> facts(LogicalType.xml(base, LogicalType.XmlScope.CONTENT), TypeFamily.XML);
            case "tsvector" -> facts(LogicalType.of(LogicalType.Kind.SEARCH_VECTOR, base), TypeFamily.OTHER);
            case "tsquery" -> facts(LogicalType.of(LogicalType.Kind.SEARCH_QUERY, base), TypeFamily.OTHER);
            case "jsonpath" -> facts(LogicalType.of(LogicalType.Kind.JSON_PATH, base), TypeFamily.OTHER);
            case "bit varying" -> facts(LogicalType.bits(null, false, base), TypeFamily.BINARY);
            case "inet" -> facts(LogicalType.ip(base, IpAddress.Storage.ADDRESS), TypeFamily.OTHER);
            case "cidr" -> facts(LogicalType.ip(base, IpAddress.Storage.NETWORK), TypeFamily.OTHER);
            case "vector" -> facts(LogicalType.vector(
                new VectorSpec(null, VectorValue.Format.FLOAT32, false), base), TypeFamily.OTHER);
            // Each name here needs a CatalogType constant spelled the same in upper case, since
            // valueOf throws IllegalArgumentException when one is missing.
            case "oid", "xid", "xid8", "cid", "tid", "pg_lsn", "pg_snapshot", "txid_snapshot",
                 "regclass", "regcollation", "regconfig", "regdictionary", "regnamespace", "regoper",
                 "regoperator", "regproc", "regprocedure", "regrole", "regtype" -> facts(
                LogicalType.catalog(CatalogType.valueOf(base.toUpperCase(Locale.ROOT)), base), TypeFamily.OTHER);
            // An unknown name gives null, which read turns into an unsupported type.
            default -> null;
        };
    }

    private static TypeFacts numeric(int precision, int scale) {
        // Since release 15 the scale may be negative or exceed the precision, within ±1000.
        if (precision < 1 || precision > MAX_PRECISION || scale < -MAX_PRECISION || scale > MAX_PRECISION) {
            return null;
        }
        // The canonical text always carries both numbers, even with a negative scale, as in
        // numeric(5,-2).
        var declared = "numeric(" + precision + "," + scale + ")";
        // A negative scale rounds left of the point and adds integer digits: numeric(5,-2) holds
        // decimal(7,0); a scale above the precision leaves only fraction digits.
        var logical = scale < 0
            ? LogicalType.decimal(precision - scale, 0, declared)
            : LogicalType.decimal(Math.max(precision, scale), scale, declared);
        // The facts report the declared precision and scale, 5 and -2 for numeric(5,-2), while the
        // logical type carries the widened 7 and 0. numeric(3,5) gives logical decimal(5,5).
        return facts(logical, TypeFamily.DECIMAL, null, precision, scale);
    }

    private static TypeFacts character(String base, int length) {
        // Fixed and varying lengths share the bound of 1 to 10,485,760; character(0) gives null.
        if (length < 1 || length > MAX_LENGTH) { return null; }
        // Only character varying is variable; bpchar is treated as a fixed character and renders
        // under that name.
        var fixed = !base.equals("character varying");
        var name = fixed ? "character" : base;
        return facts(LogicalType.text(length, fixed, false, false, null, name + "(" + length + ")"),
            TypeFamily.STRING, length, null, null);
    }

    /** A missing precision keeps the bare declaration and means 6 digits. */
    private static TypeFacts temporal(String base, Integer digits, String zone) {
        // The pattern admits no negative digits, so only the upper bound needs a test: time(7)
        // gives null.
        if (digits != null && digits > MAX_TIME_DIGITS) { return null; }
        // A missing clause means without time zone.
        var withZone = " with time zone".equals(zone);
        var declared = base + (digits == null ? "" : "(" + digits + ")")
            + (withZone ? " with time zone" : " without time zone");
        // Example: a bare timestamp gives fraction 6 and the declaration "timestamp without time
        // zone".
        var fraction = digits == null ? MAX_TIME_DIGITS : digits;
        if (base.equals("time")) {
            return facts(LogicalType.temporal(withZone ? LogicalType.Kind.TIME_TZ : LogicalType.Kind.TIME,
                fraction, declared), TypeFamily.TIME);
        }
        // The server stores the instant, not the offset it was written with.
        return withZone
            ? facts(LogicalType.timestampTz(fraction, false, declared), TypeFamily.TIMESTAMP_TZ)
            : facts(LogicalType.temporal(LogicalType.Kind.TIMESTAMP, fraction, declared), TypeFamily.TIMESTAMP);
    }

    /**
     * An interval counts months in 32 bits and may be infinite. Its fields set the smallest unit a
     * value keeps; fractional digits apply only when that unit is the second.
     */
    private static TypeFacts interval(Integer digits, String fields) {
        // The unit is the last word of the fields: day to second gives SECOND, year to month gives
        // MONTH, and no fields means SECOND.
        var unit = fields == null ? IntervalLimits.Unit.SECOND
            : IntervalLimits.Unit.valueOf(fields.substring(fields.lastIndexOf(' ') + 1).toUpperCase(Locale.ROOT));
        // Precision is allowed only up to 6 and only when the unit is the second. So interval
        // day(2) gives null, while interval minute to second(3) is kept.
        if (digits != null && (digits > MAX_TIME_DIGITS || unit != IntervalLimits.Unit.SECOND)) { return null; }
        // The canonical text puts the precision after the fields, as in interval minute to
        // second(3).
        var declared = "interval" + (fields == null ? "" : " " + fields) + (digits == null ? "" : "(" + digits + ")");
        // The month bounds span the whole 32-bit int range.
        var limits = new IntervalLimits(Integer.MIN_VALUE, Integer.MAX_VALUE, unit, true);
        // Units coarser than the second keep no fractional digits.
        return facts(LogicalType.interval(LogicalType.Kind.INTERVAL,
            unit == IntervalLimits.Unit.SECOND ? (digits == null ? MAX_TIME_DIGITS : digits) : 0,
            null, limits, declared), TypeFamily.INTERVAL);
    }

    /**
     * The family of a catalog column: arrays first, then enums, then composite, range and pseudo
     * types, then the parsed declaration, and last the type category.
     */
    public static TypeFamily family(String formatType, String typtype, String category, int arrayDims) {
        // Array evidence comes first: a positive dimension count, category A, or a declaration
        // ending in a bracket.
        if (arrayDims > 0 || "A".equals(category) || formatType != null && formatType.strip().endsWith("]")) {
            return TypeFamily.ARRAY;
        }
        if ("e".equals(typtype)) { return TypeFamily.ENUM; }
        // The c, r, m and p kinds all fall into OTHER without parsing.
        if ("c".equals(typtype) || "r".equals(typtype) || "m".equals(typtype) || "p".equals(typtype)) {
            return TypeFamily.OTHER;
        }
        // Only then is the declaration parsed, and a parsed type's own family wins over the
        // category.
        var parsed = INSTANCE.parse(formatType);
        if (parsed.isPresent()) { return parsed.get().family(); }
        // A null category, like any unlisted one, falls back to OTHER.
        return switch (category == null ? "" : category) {
            case "B" -> TypeFamily.BOOLEAN;
            case "S" -> TypeFamily.STRING;
            case "G" -> TypeFamily.SPATIAL;
            default -> TypeFamily.OTHER;
        };
    }

    /** The declared character length, or null when the type has none or the typmod is unset. */
    public static Integer length(String formatType, int typmod) {
        // A typmod below 4, such as -1 for an unset length, means no length.
        if (formatType == null || typmod < VARHDRSZ) { return null; }
        // Drops everything from the first parenthesis, so character varying(10) is looked up as
        // character varying, and varchar is found through the aliases.
        var name = normalize(formatType).replaceFirst(" ?\\(.*", "");
        return switch (ALIASES.getOrDefault(name, name)) {
            // The typmod includes the header: varchar(10) stores 14, which gives 10.
            case "character varying", "character", "bpchar" -> typmod - VARHDRSZ;
            default -> null;
        };
    }

    /** The numeric precision a typmod declares, or null when unset or not numeric. */
    public static Integer catalogPrecision(String baseType, int typmod) {
        // The precision sits in the high 16 bits after the header, and >> binds before &.
        // numeric(10,2) has typmod (10 << 16 | 2) + 4 = 655366, and (655366 - 4) >> 16 gives 10.
        return numeric(baseType, typmod) ? (typmod - VARHDRSZ) >> 16 & 0xFFFF : null;
    }

    /**
     * The numeric scale a typmod declares, or null when unset or not numeric. The scale is an
     * 11-bit signed field, so numeric(5,-2) gives -2.
     */
    public static Integer catalogScale(String baseType, int typmod) {
        // The low 11 bits are sign-extended by flipping bit 10 and subtracting 1024. numeric(5,-2)
        // stores 2046 there: 2046 ^ 1024 = 1022, and 1022 - 1024 = -2. numeric(10,2) stores 2,
        // which gives 1026 - 1024 = 2.
        return numeric(baseType, typmod) ? (((typmod - VARHDRSZ) & 0x7FF) ^ 0x400) - 0x400 : null;
    }

    private static boolean numeric(String baseType, int typmod) {
        // baseType must be a bare name. decimal counts through the aliases, but numeric(10,2) with
        // its numbers does not.
        return baseType != null && typmod >= VARHDRSZ
            && ALIASES.getOrDefault(normalize(baseType), normalize(baseType)).equals("numeric");
    }

    private static TypeFacts facts(LogicalType logical, TypeFamily family) {
        // No length, precision or scale.
        return facts(logical, family, null, null, null);
    }

    /**
     * Every builder goes through here, so the declared text always equals the logical type's
     * native type, and the value type follows from the logical kind alone.
     */
    private static TypeFacts facts(
        LogicalType logical, TypeFamily family, Integer length, Integer precision, Integer scale) {
        // The declared text comes from the logical type's native type.
        return new TypeFacts(logical.nativeType(), family,
            ValueType.of(logical.kind()), logical, length, precision, scale);
    }
}
