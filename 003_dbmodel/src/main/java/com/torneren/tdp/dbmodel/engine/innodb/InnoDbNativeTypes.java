/*
 * Maps MySQL and MariaDB column declarations and catalog rows to type facts: a family, a value
 * type, a logical type, and length, precision and scale. read starts from a catalog row. parse
 * starts from declaration text: it checks the text against the patterns and legalDeclaration,
 * resolves aliases and defaults, builds a synthetic RawColumn and hands it to read, so both paths
 * share one derivation. The two shared instances differ only in the mariaDb flag. That flag gates
 * inet4, inet6, uuid, vector and xml, geometry SRIDs, the decimal scale limit and the duration
 * range. Enum and set labels are decoded by one shared literal scanner.
 */
package com.torneren.tdp.dbmodel.engine.innodb;

import com.torneren.tdp.dbmodel.engine.NativeTypes;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.SetValue;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native column types of MySQL and MariaDB (InnoDB): {@code json},
 * {@code enum(...)}/{@code set(...)}, {@code uuid}/{@code inet4}/{@code inet6}/{@code vector}
 * (MariaDB-only), the geometry types, decimal/float/bit/temporal precision, and {@code timestamp}
 * vs {@code datetime}. Boolean is stored as {@code tinyint(1)}.
 */
public final class InnoDbNativeTypes implements NativeTypes {

    /**
     * Upper bound on n in bit(n), checked by legalDeclaration.
     */
    public static final int MAX_BITS = 64;

    /**
     * The constructor is private, so these two instances are the only ones; they differ only in
     * the mariaDb flag.
     */
    public static final InnoDbNativeTypes MYSQL = new InnoDbNativeTypes(false);
    public static final InnoDbNativeTypes MARIADB = new InnoDbNativeTypes(true);

    /**
     * Upper bound on n in vector(n), checked by legalDeclaration.
     */
    public static final int MAX_VECTOR_DIMENSIONS = 16_383;

    /**
     * Matched against lowercased text with whitespace runs collapsed. It takes a word, an optional
     * " precision", optional one or two integer arguments, then optional unsigned and zerofill in
     * that order. For example, "decimal(10, 2) unsigned zerofill" matches but "int zerofill
     * unsigned" does not, and quoted enum labels never match.
     */
    private static final Pattern DECLARATION =
            Pattern.compile("[a-z][a-z0-9]*(?: precision)?(?:\\s*\\(\\s*\\d+(?:\\s*,\\s*\\d+)?\\s*\\))?(?: unsigned)?(?: zerofill)?");
    /**
     * Allows up to ten digits, so an SRID above the unsigned 32-bit range still matches here and
     * must be rejected in geometrySpec.
     */
    private static final Pattern GEOMETRY_DECLARATION = Pattern.compile("([a-z]+)(?: srid (\\d{1,10}))?");
    /**
     * One quoted literal whose body is a doubled quote, a backslash before a backslash, 0, n or r,
     * or any other non-quote, non-backslash character. The quantifier is possessive, so there is
     * no backtracking, and any other backslash escape makes the literal fail to match.
     */
    private static final Pattern ENUM_LABEL = Pattern.compile("'((?:''|\\\\[\\\\0nr]|[^'\\\\])*+)'");
    private static final Pattern ENUM_ESCAPE = Pattern.compile("''|\\\\[\\\\0nr]");
    /** A CHECK of the exact form {@code json_valid(`col`)}. */
    private static final Pattern JSON_CHECK = Pattern.compile("^json_valid\\(`((?:[^`]|``)+)`\\)$");

    /**
     * The column a CHECK shaped exactly like {@code json_valid(`col`)} constrains, or null when the
     * expression has another shape.
     */
    public static String jsonCheckColumn(String expression) {
        // Null gives null, and surrounding whitespace is stripped before matching; a doubled
        // backtick in the name is unescaped, so json_valid(`a``b`) yields a`b.
        if (expression == null) return null;
        var match = JSON_CHECK.matcher(expression.strip());
        return match.matches() ? match.group(1).replace("``", "`") : null;
    }

    private final boolean mariaDb;

    private InnoDbNativeTypes(boolean mariaDb) {
        this.mariaDb = mariaDb;
    }

    @Override
    public String declared(RawColumn raw) {
        // The catalog column type carries arguments and unsigned, so it wins; the bare data type
        // is the fallback.
        return raw.columnType() == null ? raw.dataType() : raw.columnType();
    }

    /**
     * Precision and scale are derived only for INTEGER and DECIMAL value types, which include
     * unsigned bigint because valueType maps it to DECIMAL. Length is derived only for the char
     * and binary kinds. Catalog enum labels win; when there are none, the labels are parsed from
     * the declaration, which may yield null and is then passed on to logical as null.
     */
    @Override public TypeFacts read(RawColumn raw) {
        String declaration = declared(raw);
        String dataType = raw.dataType();
        TypeFamily family = family(dataType, declaration);
        ValueType valueType = valueType(family, declaration);
        boolean number = valueType == ValueType.INTEGER || valueType == ValueType.DECIMAL;
        // Math.toIntExact inside length throws if a catalog maximum exceeds the int range.
        Integer length = length(dataType, raw.charLength());
        Integer precision = number ? precision(dataType, declaration, raw.precision()) : null;
        Integer scale = number ? scale(dataType, raw.scale()) : null;
        // Without catalog labels, take them from the declaration itself.
        List<String> labels = raw.enumLabels().isEmpty() ? enumLabels(declaration) : raw.enumLabels();
        return new TypeFacts(declaration, family, valueType,
                logical(declaration, valueType, length, precision, scale, raw.collation(), labels), length, precision, scale);
    }

    @Override
    public Optional<String> canonicalDeclaration(String declaration) {
        // Unparseable text gives empty. Integer display widths are dropped unless the type is
        // tinyint(1) or zerofill, and integer is renamed int. For example, "INTEGER(11) UNSIGNED"
        // becomes "int unsigned", while "int(5) zerofill" keeps its width. Enum keeps its raw
        // arguments behind a lowercased keyword, and every other type returns the parsed
        // declaration unchanged.
        return parse(declaration).map(facts -> {
            String name = facts.declared();
            Native type = Native.parse(name);
            if (type.base().equals("enum")) return "enum(" + type.args() + ")";
            return switch (type.base()) {
                case "tinyint", "smallint", "mediumint", "int", "integer", "bigint" -> {
                    String base = type.base().equals("integer") ? "int" : type.base();
                    boolean tinyBoolean = base.equals("tinyint") && Integer.valueOf(1).equals(type.arg(0));
                    boolean zeroFill = name.toLowerCase(Locale.ROOT).endsWith("zerofill");
                    Integer width = tinyBoolean || zeroFill ? type.arg(0) : null;
                    yield base + (width == null ? "" : "(" + width + ")")
                            + (type.unsigned() ? " unsigned" : "") + (zeroFill ? " zerofill" : "");
                }
                default -> name;
            };
        });
    }

    @Override
    public Optional<String> sameEngineDeclaration(String declared, int sourceRelease, int targetRelease) {
        String text = declared.strip();
        // A set declaration whose labels parse and pass SetValue.validLabels is kept verbatim;
        // anything else goes to the interface default.
        if (setLabels(text) != null) return Optional.of(text);
        return NativeTypes.super.sameEngineDeclaration(text, sourceRelease, targetRelease);
    }

    /**
     * The original-case text is kept for labels, and a lowercased, space-collapsed copy is used
     * for matching. Set and geometry are handled before the DECLARATION check because quoted
     * labels and " srid N" do not fit that pattern.
     */
    @Override
    public Optional<TypeFacts> parse(String declared) {
        String text = declared.strip();
        String lower = text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (lower.startsWith("set(")) {
            List<String> labels = setLabels(text);
            if (labels == null) return Optional.empty();
            return Optional.of(new TypeFacts(text, TypeFamily.OTHER, ValueType.SET,
                    LogicalType.set(labels, null, text), null, null, null));
        }
        // The alias resolves through tinyint(1), so the returned facts declare "tinyint(1)", not
        // "boolean".
        if (lower.equals("boolean") || lower.equals("bool")) return parse("tinyint(1)");
        GeometrySpec geometry = geometrySpec(lower);
        if (geometry != null) {
            return Optional.of(new TypeFacts(lower, TypeFamily.SPATIAL, ValueType.GEOMETRY,
                    LogicalType.geometry(geometry, lower), null, null, null));
        }
        // Text passes if it matches DECLARATION, or if it is an enum whose labels scan cleanly.
        if (!DECLARATION.matcher(lower).matches() && !(lower.startsWith("enum(") && enumLabels(text) != null)) {
            return Optional.empty();
        }
        Native nativeType = Native.parse(text);
        // The alias is folded for family, legality and defaults only; read still receives the
        // original text, which is why logical also accepts dec and fixed.
        String base = switch (nativeType.base()) {
            case "dec", "fixed" -> "decimal";
            default -> nativeType.base();
        };
        // Names that map to OTHER are rejected, except MariaDB's inet4, inet6 and vector. For
        // example, "uuid" is empty on MySQL but has the UUID family on MariaDB.
        if (family(base, text) == TypeFamily.OTHER
                && !(mariaDb && (base.equals("inet4") || base.equals("inet6") || base.equals("vector")))) {
            return Optional.empty();
        }
        // An argument too large for int parses to null, so legalDeclaration then rejects it.
        Integer size = nativeType.arg(0);
        Integer scale = nativeType.arg(1);
        if (!legalDeclaration(lower, nativeType, base, size, scale)) return Optional.empty();
        // Absent arguments take the engine defaults: decimal(10,0), char(1), binary(1).
        if (base.equals("decimal") || base.equals("numeric")) {
            if (size == null) size = 10;
            if (scale == null) scale = 0;
        }
        // The single size value serves as both the character length and the numeric precision of
        // the synthetic row.
        if (size == null && (base.equals("binary") || base.equals("char"))) size = 1;
        Long length = size == null ? null : size.longValue();
        return Optional.of(read(new RawColumn(base, null, text, length, length, null, size, scale, null, null, null, false, null)));
    }

    private boolean legalDeclaration(String text, Native nativeType, String base, Integer size, Integer scale) {
        // Enum only needs parenthesised arguments, because label validity was already checked in
        // parse.
        if (base.equals("enum")) return nativeType.args() != null;
        boolean numeric = switch (base) {
            case "tinyint", "smallint", "mediumint", "int", "integer", "bigint",
                 "decimal", "numeric", "float", "double", "real" -> true;
            default -> false;
        };
        // unsigned and zerofill are allowed only on the numeric bases, so "bit(8) unsigned" is
        // rejected.
        if (!numeric && (nativeType.unsigned() || text.endsWith("zerofill"))) return false;
        if (text.contains(" precision") && !base.equals("double")) return false;
        // Present parentheses must yield an integer first argument and, when there is a comma, an
        // integer second argument.
        if (nativeType.args() != null && (size == null || nativeType.args().contains(",") && scale == null)) return false;
        return switch (base) {
            case "char", "binary" -> (size == null || size >= 1 && size <= 255) && scale == null;
            case "varchar", "varbinary" -> size != null && size >= 1 && size <= 65_535 && scale == null;
            case "tinyint", "smallint", "mediumint", "int", "integer", "bigint" -> (size == null || size >= 1 && size <= 255) && scale == null;
            // Scale may not exceed precision, and its ceiling is 38 on MariaDB but 30 on MySQL, so
            // decimal(40,35) passes only on MariaDB.
            case "decimal", "numeric" -> (size == null || size >= 1 && size <= 65)
                    && (scale == null || scale >= 0 && scale <= size && scale <= (mariaDb ? 38 : 30));
            case "float" -> (size == null || size >= 0 && size <= 53) && scale == null;
            case "bit" -> (size == null || size >= 1 && size <= MAX_BITS) && scale == null;
            case "time", "datetime", "timestamp" -> (size == null || size >= 0 && size <= 6) && scale == null;
            case "year" -> (size == null || size == 4) && scale == null;
            case "vector" -> size != null && size >= 1 && size <= MAX_VECTOR_DIMENSIONS && scale == null;
            // Every other base, including double, real, text, date and json, takes no arguments;
            // "double(10,2)" and "date(3)" are therefore rejected.
            default -> size == null && scale == null;
        };
    }

    /**
     * The checks run in order before the family default. Unsigned bigint becomes DECIMAL because
     * its values up to 2^64-1 exceed Java's long. A bit column in the BINARY family becomes
     * BIT_STRING, and set, inet and vector are picked out of OTHER by name.
     */
    public static ValueType valueType(TypeFamily family, String declaration) {
        String lower = declaration.toLowerCase(Locale.ROOT);
        if (family == TypeFamily.OTHER && lower.startsWith("set(")) return ValueType.SET;
        if (family == TypeFamily.INTEGER && lower.startsWith("bigint") && unsigned(lower)) return ValueType.DECIMAL;
        if (family == TypeFamily.TIME) return ValueType.DURATION;
        if (family == TypeFamily.SPATIAL) return ValueType.GEOMETRY;
        if (family == TypeFamily.OTHER && (lower.equals("inet4") || lower.equals("inet6"))) return ValueType.IP_ADDRESS;
        if (family == TypeFamily.BINARY && Native.parse(lower).base().equals("bit")) return ValueType.BIT_STRING;
        if (family == TypeFamily.OTHER && Native.parse(lower).base().equals("vector")) return ValueType.VECTOR;
        return ValueType.of(family);
    }

    public LogicalType logical(String type, ValueType valueType, Integer length, Integer precision, Integer scale,
                                String collation, List<String> enumLabels) {
        // The geometry spec is derived again from the text; a declaration that does not parse as
        // geometry throws here.
        if (valueType == ValueType.GEOMETRY) {
            GeometrySpec geometry = geometrySpec(type.toLowerCase(Locale.ROOT).strip());
            if (geometry == null) throw new IllegalArgumentException("Unknown geometry declaration");
            return LogicalType.geometry(geometry, type);
        }
        if (valueType == ValueType.JSON) return LogicalType.of(LogicalType.Kind.JSON, type);
        if (valueType == ValueType.XML) return LogicalType.xml(type, LogicalType.XmlScope.DOCUMENT);
        if (valueType == ValueType.SET) {
            List<String> members = setLabels(type);
            // If any label contains a question mark, or the labels do not parse, the member list
            // is emptied and a set type without members is returned.
            if (members == null || members.stream().anyMatch(label -> label.indexOf('?') >= 0)) {
                members = List.of();
            }
            return LogicalType.set(members, exactCollation(collation), type);
        }
        Native n = Native.parse(type);
        Boolean exact = exactCollation(collation);
        List<String> labels = enumLabels == null ? List.of() : enumLabels;
        return switch (n.base()) {
            // Width 1 means boolean even when valueType is not BOOLEAN, for example for
            // "tinyint(1) unsigned".
            case "tinyint" -> valueType == ValueType.BOOLEAN || Integer.valueOf(1).equals(n.arg(0))
                    ? LogicalType.bool(type) : LogicalType.integer(8, n.unsigned(), type);
            case "smallint" -> LogicalType.integer(16, n.unsigned(), type);
            case "mediumint" -> LogicalType.integer(24, n.unsigned(), type);
            case "int", "integer" -> LogicalType.integer(32, n.unsigned(), type);
            case "bigint" -> LogicalType.integer(64, n.unsigned(), type);
            case "year" -> LogicalType.integer(16, false, type);
            // Declared arguments win, then the passed precision and scale, then 10 and 0, so a
            // bare "decimal" becomes 10,0.
            case "decimal", "numeric", "dec", "fixed" -> LogicalType.decimal(first(n.arg(0), precision, 10), first(n.arg(1), scale, 0), n.unsigned(), type);
            // A single argument above 24 selects 53 bits, and anything else selects 24: float(30)
            // gives 53, while float(10,2) and bare float give 24.
            case "float" -> LogicalType.floating(n.arg(0) != null && n.arg(1) == null && n.arg(0) > 24 ? 53 : 24, n.unsigned(), type);
            case "double", "real" -> LogicalType.floating(53, n.unsigned(), type);
            // The length is the declared argument, else the catalog length, else 1.
            case "char" -> LogicalType.text(length(n, length), true, false, false, exact, type);
            case "varchar" -> LogicalType.text(length(n, length), false, false, false, exact, type);
            case "tinytext" -> LogicalType.text(255, false, false, true, exact, type);
            case "text" -> LogicalType.text(65_535, false, true, true, exact, type);
            case "mediumtext" -> LogicalType.text(16_777_215, false, true, true, exact, type);
            case "longtext" -> LogicalType.text(null, false, true, false, exact, type);
            case "binary" -> LogicalType.binary(length(n, length), true, false, type);
            case "varbinary" -> LogicalType.binary(length(n, length), false, false, type);
            case "bit" -> LogicalType.bits(length(n, length), true, type);
            case "inet4" -> mariaDb ? LogicalType.ip(type, IpAddress.Storage.IPV4_HOST) : LogicalType.unsupported(type);
            case "inet6" -> mariaDb ? LogicalType.ip(type, IpAddress.Storage.IPV6_HOST) : LogicalType.unsupported(type);
            case "vector" -> mariaDb ? LogicalType.vector(new VectorSpec(n.arg(0), VectorValue.Format.FLOAT32, false), type)
                    : LogicalType.unsupported(type);
            case "tinyblob" -> LogicalType.binary(255, false, false, type);
            case "blob" -> LogicalType.binary(65_535, false, true, type);
            case "mediumblob" -> LogicalType.binary(16_777_215, false, true, type);
            case "longblob" -> LogicalType.binary(null, false, true, type);
            case "date" -> LogicalType.temporal(LogicalType.Kind.DATE, null, type);
            case "time" -> durationType(type);
            // Fractional-second digits default to 0 when no argument is given; timestamp is the
            // time-zone-aware kind.
            case "datetime" -> LogicalType.temporal(LogicalType.Kind.TIMESTAMP, digits(n), type);
            case "timestamp" -> LogicalType.timestampTz(digits(n), false, type);
            case "json" -> LogicalType.of(LogicalType.Kind.JSON, type);
            case "uuid" -> LogicalType.of(LogicalType.Kind.UUID, type);
            case "enum" -> LogicalType.enumeration(labels, exact, type);
            default -> LogicalType.unsupported(type);
        };
    }

    public LogicalType durationType(String declaration) {
        // The value range depends on the fractional digits and the engine flag, and is looked up
        // from InnoDbTime.
        int digits = digits(Native.parse(declaration));
        return LogicalType.interval(LogicalType.Kind.DURATION, digits, InnoDbTime.maximumSeconds(digits, mariaDb), declaration);
    }

    private static Integer first(Integer explicit, Integer inherited, int fallback) {
        // An explicit value wins over an inherited one, which wins over the fallback.
        return explicit != null ? explicit : inherited != null ? inherited : fallback;
    }

    private static Integer length(Native n, Integer length) {
        return n.arg(0) != null ? n.arg(0) : length != null ? length : 1;
    }

    public static int digits(Native n) {
        return n.arg(0) == null ? 0 : n.arg(0);
    }

    public static Boolean exactCollation(String collation) {
        // Returns a tri-state answer, where null means unknown. "binary" or a _bin part is exact.
        // A _ci or _ai part makes it inexact even if _cs is also present. For example,
        // utf8mb4_0900_ai_ci gives false and utf8mb4_0900_as_cs gives true.
        if (collation == null) return null;
        String c = collation.toLowerCase(Locale.ROOT);
        if (c.equals("binary")) return true;
        List<String> parts = List.of(c.split("_"));
        if (parts.contains("bin")) return true;
        if (parts.contains("ci") || parts.contains("ai")) return false;
        if (parts.contains("cs")) return true;
        return null;
    }

    private GeometrySpec geometrySpec(String lower) {
        Matcher match = GEOMETRY_DECLARATION.matcher(lower);
        // On MariaDB the family check rejects geomcollection, so only MySQL reaches the alias
        // below.
        if (!match.matches() || family(match.group(1), lower) != TypeFamily.SPATIAL) return null;
        String name = match.group(1).equals("geomcollection") ? "geometrycollection" : match.group(1);
        GeometryValue.Shape shape = GeometryValue.Shape.valueOf(name.toUpperCase(Locale.ROOT));
        Long srid = match.group(2) == null ? null : Long.valueOf(match.group(2));
        // Any SRID is rejected on MariaDB; on MySQL, an SRID above 4294967295 is rejected.
        if (srid != null && (mariaDb || srid > 4_294_967_295L)) return null;
        return new GeometrySpec(shape, mariaDb ? GeometryValue.Registry.MARIADB : GeometryValue.Registry.MYSQL, srid);
    }

    public TypeFamily family(String dataType, String columnType) {
        String type = dataType.toLowerCase(Locale.ROOT);
        return switch (type) {
            // This is a prefix test on the declaration, so "tinyint(1) unsigned" also counts as
            // boolean, while tinyint(4) stays integer.
            case "tinyint" -> columnType.toLowerCase(Locale.ROOT).startsWith("tinyint(1)") ? TypeFamily.BOOLEAN : TypeFamily.INTEGER;
            case "smallint", "mediumint", "int", "integer", "bigint", "year" -> TypeFamily.INTEGER;
            case "decimal", "numeric" -> TypeFamily.DECIMAL;
            case "float", "double", "real" -> TypeFamily.FLOAT;
            case "char", "varchar", "tinytext", "text" -> TypeFamily.STRING;
            case "mediumtext", "longtext" -> TypeFamily.CLOB;
            case "json" -> TypeFamily.JSON;
            case "xml", "xmltype" -> mariaDb ? TypeFamily.XML : TypeFamily.OTHER;
            case "binary", "varbinary", "bit" -> TypeFamily.BINARY;
            case "tinyblob", "blob", "mediumblob", "longblob" -> TypeFamily.BLOB;
            case "date" -> TypeFamily.DATE;
            case "time" -> TypeFamily.TIME;
            case "datetime" -> TypeFamily.TIMESTAMP;
            case "timestamp" -> TypeFamily.TIMESTAMP_TZ;
            case "enum" -> TypeFamily.ENUM;
            case "uuid" -> mariaDb ? TypeFamily.UUID : TypeFamily.OTHER;
            case "geomcollection" -> mariaDb ? TypeFamily.OTHER : TypeFamily.SPATIAL;
            case "geometry", "point", "linestring", "polygon", "multipoint", "multilinestring", "multipolygon", "geometrycollection" -> TypeFamily.SPATIAL;
            default -> TypeFamily.OTHER;
        };
    }

    /**
     * Only the char and binary kinds report a length; a null maximum gives null, and a value
     * beyond the int range throws ArithmeticException.
     */
    public static Integer length(String dataType, Long maximum) {
        if (maximum == null) return null;
        return switch (dataType.toLowerCase(Locale.ROOT)) {
            case "char", "varchar", "binary", "varbinary" -> Math.toIntExact(maximum);
            default -> null;
        };
    }

    /**
     * Integer types get fixed digit counts, and unsigned raises only mediumint and bigint; "bigint
     * unsigned" gives 19. Decimal passes the catalog precision through.
     */
    public static Integer precision(String dataType, String columnType, Integer numericPrecision) {
        boolean unsigned = unsigned(columnType.toLowerCase(Locale.ROOT));
        return switch (dataType.toLowerCase(Locale.ROOT)) {
            case "tinyint" -> 2;
            case "smallint" -> 4;
            case "mediumint" -> unsigned ? 7 : 6;
            case "int", "integer" -> 9;
            case "bigint" -> unsigned ? 19 : 18;
            case "decimal", "numeric" -> numericPrecision;
            default -> null;
        };
    }

    public static Integer scale(String dataType, Integer numericScale) {
        return switch (dataType.toLowerCase(Locale.ROOT)) {
            case "decimal", "numeric" -> numericScale;
            case "tinyint", "smallint", "mediumint", "int", "integer", "bigint" -> 0;
            default -> null;
        };
    }

    /**
     * This is a plain substring test on lowercase text.
     */
    private static boolean unsigned(String columnType) {
        return columnType.contains("unsigned");
    }

    public record Native(String base, String args, boolean unsigned) {

        /**
         * Without parentheses, the first word is the base and any later "unsigned" sets the flag,
         * so "double precision unsigned" gives double, unsigned. With parentheses, the base is the
         * text before the first "(" and is lowercased. The arguments lie between the first "(" and
         * the last ")", keep their case and run to the end of the text if ")" is missing. Only
         * text after the last ")" can mark the type unsigned.
         */
        public static Native parse(String nativeType) {
            String t = nativeType.strip();
            int open = t.indexOf('(');
            if (open < 0) { // paren-less: `double unsigned`, a bare word
                String lower = t.toLowerCase(Locale.ROOT);
                String[] parts = lower.split("\\s+", 2);
                boolean unsigned = parts.length > 1 && parts[1].contains("unsigned");
                String base = parts[0].equals("double") ? "double" : parts[0];
                return new Native(base, null, unsigned);
            }
            int close = t.lastIndexOf(')');
            String rest = close < 0 ? "" : t.substring(close + 1).toLowerCase(Locale.ROOT);
            return new Native(t.substring(0, open).strip().toLowerCase(Locale.ROOT),
                    close < 0 ? t.substring(open + 1) : t.substring(open + 1, close),
                    rest.contains("unsigned"));
        }

        /**
         * Arguments are split on commas; a missing position or a non-integer part, such as a
         * quoted enum label, gives null instead of throwing.
         */
        public Integer arg(int i) {
            if (args == null) return null;
            String[] parts = args.split(",");
            if (i >= parts.length) return null;
            try {
                return Integer.parseInt(parts[i].strip());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static List<String> enumLabels(String definition) {
        return labels(definition, "enum(");
    }

    public static List<String> setLabels(String definition) {
        List<String> labels = labels(definition, "set(");
        // Returns null when the text is malformed or the labels fail SetValue.validLabels.
        return labels == null || !SetValue.validLabels(labels) ? null : labels;
    }

    private static List<String> labels(String definition, String prefix) {
        List<String> labels = new ArrayList<>();
        int end = definition.length() - 1;
        // The definition must start with the prefix in any case, end with ")" and have something
        // between them, so "enum()" gives null.
        if (end <= prefix.length() || definition.charAt(end) != ')'
                || !definition.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        var literal = ENUM_LABEL.matcher(definition);
        // Literals must follow each other separated by a single comma with no whitespace, so
        // "enum('a', 'b')" gives null. Each literal is decoded: a doubled quote becomes one quote,
        // \0, \n and \r become control characters, and \\ becomes one backslash, so 'it''s' yields
        // it's.
        for (int offset = prefix.length(); offset < end; ) {
            if (!literal.region(offset, end).lookingAt()) return null;
            labels.add(ENUM_ESCAPE.matcher(literal.group(1)).replaceAll(escape -> switch (escape.group().charAt(1)) {
                case '0' -> "\0";
                case 'n' -> "\n";
                case 'r' -> "\r";
                case '\\' -> "\\\\"; // a replacement string treats a backslash as an escape
                default -> "'"; // whole match is ''
            }));
            offset = literal.end();
            if (offset == end) return labels;
            if (definition.charAt(offset++) != ',') return null;
        }
        // Reached only after a trailing comma, as in "enum('a',)", which leaves the offset at the
        // closing parenthesis.
        return null;
    }
}
