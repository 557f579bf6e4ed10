/*
 * Maps SQL Server column metadata and type declarations to TypeFacts. read rebuilds a canonical
 * declaration from the raw data type, byte length, precision and scale. It then parses that
 * declaration with DECLARATION and lets classify turn the name and size into a logical type,
 * family and value type. A declaration that does not parse becomes unsupported OTHER facts.
 * sameEngineDeclaration reuses parse to decide which declarations may be carried to another SQL
 * Server release.
 */
package com.torneren.tdp.dbmodel.engine.sqlserver;

import com.torneren.tdp.dbmodel.engine.NativeTypes;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server native type rules.
 */
public final class SqlServerNativeTypes implements NativeTypes {
    public static final SqlServerNativeTypes INSTANCE = new SqlServerNativeTypes();
    /**
     * MAX_PRECISION caps decimal precision; MAX_TIME_DIGITS caps fractional-second digits and is
     * also the default when a time type has no size.
     */
    public static final int MAX_PRECISION = 38;
    public static final int MAX_TIME_DIGITS = 7;

    private SqlServerNativeTypes() { }

    /**
     * Group 1 is the type name, group 2 a number or max, and group 3 an optional scale;
     * "decimal(10, 2)" gives decimal, 10 and 2.
     */
    private static final Pattern DECLARATION =
        Pattern.compile("([a-z][a-z0-9_]*)(?:\\s*\\(\\s*(max|[0-9]+)\\s*(?:,\\s*([0-9]+)\\s*)?\\))?");

    @Override public String declared(RawColumn c) {
        return c.columnType() != null ? c.columnType() : baseDeclaration(c);
    }

    @Override public TypeFacts read(RawColumn c) {
        var declaration = declared(c);
        // Classification always uses the declaration rebuilt from metadata, so columnType only
        // affects the declared text of the result.
        var facts = parse(baseDeclaration(c)).orElseGet(() ->
            facts(LogicalType.unsupported(declaration), TypeFamily.OTHER, null, null, null));
        // When the column's text differs from the canonical one, for example "integer" against
        // "int", a new TypeFacts keeps the column's text with the parsed facts.
        return declaration.equals(facts.declared()) ? facts : new TypeFacts(
            declaration, facts.family(), facts.valueType(), facts.logical(),
            facts.length(), facts.precision(), facts.scale());
    }

    private static String baseDeclaration(RawColumn c) {
        var dataType = c.dataType().toLowerCase(Locale.ROOT);
        return switch (dataType) {
            case "char", "varchar", "nchar", "nvarchar", "binary", "varbinary" ->
                c.byteLength() == null ? dataType : dataType + "(" + (c.byteLength() < 0 ? "max"
                    : (dataType.startsWith("n") ? c.byteLength() / 2 : c.byteLength())) + ")";
            case "decimal", "numeric" ->
                c.precision() == null || c.scale() == null ? dataType
                    : dataType + "(" + c.precision() + "," + c.scale() + ")";
            case "float" -> c.precision() == null ? dataType : dataType + "(" + c.precision() + ")";
            // For these types the scale column carries the fractional-second digits.
            case "time", "datetime2", "datetimeoffset" ->
                c.scale() == null ? dataType : dataType + "(" + c.scale() + ")";
            default -> dataType;
        };
    }

    @Override public Optional<TypeFacts> parse(String declared) {
        if (declared == null) { return Optional.empty(); }
        // The input is stripped and lowercased first, so " NVARCHAR(MAX) " still matches.
        var matcher = DECLARATION.matcher(declared.strip().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) { return Optional.empty(); }
        // NumberFormatException covers sizes too large for an int, such as a twelve-digit length.
        // A null result from classify also gives an empty Optional.
        try { return Optional.ofNullable(classify(matcher)); } catch (NumberFormatException e) { return Optional.empty(); }
    }

    @Override public Optional<String> sameEngineDeclaration(
        String declared, int sourceRelease, int targetRelease) {
        // The filter compares the canonical declared text, so timestamp is excluded through its
        // rowversion form, and json passes only when the target release is 17 or later.
        return parse(declared).map(TypeFacts::declared).filter(type -> switch (type) {
            case "text", "ntext", "image", "rowversion" -> false;
            case "json" -> targetRelease >= 17;
            default -> true;
        });
    }

    private static TypeFacts classify(Matcher matched) {
        var typeName = matched.group(1);
        var size = matched.group(2);
        var scaleText = matched.group(3);
        // Only decimal and numeric accept a second number, so "varchar(10,2)" is rejected.
        if (scaleText != null && !typeName.equals("decimal") && !typeName.equals("numeric")) {
            return null;
        }
        if (size != null) {
            return switch (typeName) {
                case "char", "varchar", "binary", "varbinary", "nchar", "nvarchar" ->
                    sized(typeName, size);
                case "decimal", "numeric" -> decimal(typeName, Integer.parseInt(size),
                    scaleText == null ? 0 : Integer.parseInt(scaleText));
                case "float" -> floating(Integer.parseInt(size));
                case "time", "datetime2", "datetimeoffset" ->
                    temporal(typeName, Integer.parseInt(size));
                // A size on any other type, such as "int(4)", gives null.
                default -> null;
            };
        }
        return switch (typeName) {
            // integer is normalised to the declared name int.
            case "int", "integer" -> integer("int", 32, false);
            case "bigint" -> integer(typeName, 64, false);
            case "smallint" -> integer(typeName, 16, false);
            // tinyint is the one integer type marked unsigned.
            case "tinyint" -> integer(typeName, 8, true);
            case "bit" -> facts(LogicalType.bool(typeName), TypeFamily.BOOLEAN);
            // An unsized decimal becomes "decimal(18,0)".
            case "decimal", "numeric" -> decimal(typeName, 18, 0);
            case "money" -> fixedPoint(typeName, 64, 19);
            case "smallmoney" -> fixedPoint(typeName, 32, 10);
            case "float" -> floating(53);
            case "real" -> facts(LogicalType.floating(24, typeName), TypeFamily.FLOAT);
            case "char", "varchar", "binary", "varbinary", "nchar", "nvarchar" ->
                sized(typeName, "1");
            // sysname is treated exactly as nvarchar(128).
            case "sysname" -> sized("nvarchar", "128");
            case "text", "ntext" -> facts(
                LogicalType.text(null, false, true, false, false, typeName), TypeFamily.CLOB);
            case "image" -> facts(LogicalType.binary(null, false, true, typeName), TypeFamily.BLOB);
            // timestamp and rowversion both become 8-byte fixed binary declared as rowversion.
            case "rowversion", "timestamp" -> facts(
                LogicalType.binary(8, true, false, "rowversion"), TypeFamily.BINARY,
                8, null, null);
            case "date" -> facts(LogicalType.of(LogicalType.Kind.DATE, typeName), TypeFamily.DATE);
            case "time", "datetime2", "datetimeoffset" -> temporal(typeName, MAX_TIME_DIGITS);
            case "datetime" -> facts(LogicalType.temporal(
                LogicalType.Kind.TIMESTAMP, 3, typeName), TypeFamily.TIMESTAMP);
            case "smalldatetime" -> facts(LogicalType.temporal(
                LogicalType.Kind.TIMESTAMP, 0, typeName), TypeFamily.TIMESTAMP);
            case "uniqueidentifier" -> facts(LogicalType.of(
                LogicalType.Kind.UUID, typeName), TypeFamily.UUID);
            case "xml" -> facts(LogicalType.xml(typeName, LogicalType.XmlScope.CONTENT), TypeFamily.XML);
            case "json" -> facts(LogicalType.of(LogicalType.Kind.JSON, typeName), TypeFamily.JSON);
            default -> null;
        };
    }

    private static TypeFacts sized(String typeName, String size) {
        var binary = typeName.endsWith("binary");
        var max = size.equals("max");
        var fixed = !typeName.contains("var");
        // max is allowed only for var types, so char(max) and binary(max) give null.
        if (max && fixed) { return null; }
        Integer length = max ? null : Integer.valueOf(size);
        var unicode = typeName.startsWith("n");
        // The length must be 1 to 4000 for n types and 1 to 8000 otherwise, so nvarchar(4001)
        // gives null.
        if (length != null && (length < 1 || length > (unicode ? 4000 : 8000))) { return null; }
        var declared = typeName + "(" + size + ")";
        return binary
            ? facts(LogicalType.binary(length, fixed, max, declared),
                max ? TypeFamily.BLOB : TypeFamily.BINARY, length, null, null)
            : facts(LogicalType.text(length, fixed, max, !unicode, false, declared),
                max ? TypeFamily.CLOB : TypeFamily.STRING, length, null, null);
    }

    private static TypeFacts integer(String declared, int width, boolean unsigned) {
        return facts(LogicalType.integer(width, unsigned, declared), TypeFamily.INTEGER);
    }

    private static TypeFacts decimal(String typeName, int precision, int scale) {
        // Precision must be 1 to 38 and scale must not exceed it, so decimal(5,6) gives null.
        if (precision < 1 || precision > MAX_PRECISION || scale < 0 || scale > precision) { return null; }
        return facts(LogicalType.decimal(precision, scale, typeName + "(" + precision + "," + scale + ")"),
            TypeFamily.DECIMAL, null, precision, scale);
    }

    /** Money types: fixed point with scale 4 and the given precision. */
    private static TypeFacts fixedPoint(String declared, int width, int precision) {
        return facts(LogicalType.fixedPoint(width, 4, declared), TypeFamily.DECIMAL,
            null, precision, 4);
    }

    private static TypeFacts floating(int bits) {
        if (bits < 1 || bits > 53) { return null; }
        // Sizes 1 to 24 collapse to real and 25 to 53 to float(53), so float(10) becomes real.
        return bits <= 24
            ? facts(LogicalType.floating(24, "real"), TypeFamily.FLOAT)
            : facts(LogicalType.floating(53, "float(53)"), TypeFamily.FLOAT);
    }

    private static TypeFacts temporal(String typeName, int fractional) {
        // Only 0 to 7 fractional digits are accepted; time(8) gives null.
        if (fractional < 0 || fractional > MAX_TIME_DIGITS) { return null; }
        var declared = typeName + "(" + fractional + ")";
        return switch (typeName) {
            case "time" -> facts(LogicalType.temporal(
                LogicalType.Kind.TIME, fractional, declared), TypeFamily.TIME);
            case "datetime2" -> facts(LogicalType.temporal(
                LogicalType.Kind.TIMESTAMP, fractional, declared), TypeFamily.TIMESTAMP);
            case "datetimeoffset" -> facts(
                LogicalType.timestampTz(fractional, true, declared), TypeFamily.TIMESTAMP_TZ);
            // classify only passes the three names above, so this branch is reached only by a
            // direct call with another name.
            default -> throw new IllegalArgumentException(typeName);
        };
    }

    private static TypeFacts facts(LogicalType logical, TypeFamily family) {
        return facts(logical, family, null, null, null);
    }

    private static TypeFacts facts(
        LogicalType logical, TypeFamily family, Integer length, Integer precision, Integer scale) {
        // The declared text comes from logical.nativeType(), so each canonical string given to a
        // LogicalType factory becomes TypeFacts.declared. The value type is derived from the
        // logical kind.
        return new TypeFacts(logical.nativeType(), family,
            ValueType.of(logical.kind()), logical, length, precision, scale);
    }
}
