/*
 * Turns Oracle column metadata, or free-text Oracle type declarations, into TypeFacts that carry
 * the declared text, family, semantic value type, logical type, length, precision and scale.
 * Catalog rows go through declared and read(RawColumn): canonicalType picks the semantic type, and
 * logical turns it into a LogicalType. parse normalises the text and tests it against the patterns
 * in a fixed order. It then builds a RawColumn from what it finds and sends it back through read,
 * so both paths share one derivation. The ResultSet overload of read starts from the plain result
 * and then lets collection, record, REF and custom URI subtype data override it. The only shared
 * state is immutable patterns and constants.
 */
package com.torneren.tdp.dbmodel.engine.oracle;

import com.torneren.tdp.dbmodel.engine.NativeTypes;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IntervalLimits;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps Oracle column declarations to type facts. Types of a user owner, and the {@code SYS}-owned
 * {@code ANYDATA}, {@code ANYDATASET} and URI types, are declared owner-qualified
 * ({@code OWNER.TYPE}); other types keep their bare names.
 */
public final class OracleNativeTypes implements NativeTypes {

  /**
   * Shared instance; the constructor is private, so this is the only instance.
   */
  public static final OracleNativeTypes INSTANCE = new OracleNativeTypes();

  /** Maximum Oracle NUMBER precision. */
  public static final int MAX_PRECISION = 38;
  /** Maximum Oracle vector dimensions. */
  public static final int MAX_VECTOR_DIMENSIONS = 65_535;
  /** Oracle server byte length limit for VARCHAR2 and NVARCHAR2. */
  public static final int VARCHAR_BYTES = 4000;
  /** Oracle server byte length limit for CHAR. */
  public static final int CHAR_BYTES = 2000;
  /** Character length limit for VARCHAR2 and NVARCHAR2. */
  public static final int VARCHAR_CHARS = 1000;
  /** Character length limit for CHAR. */
  public static final int CHAR_CHARS = 500;

  /**
   * Digits that always fit in a long: eighteen nines is below Long.MAX_VALUE, but nineteen nines
   * is not. integer() uses this bound.
   */
  private static final int LONG_DIGITS = 18;

  /**
   * Bare base names that isCharacter accepts, and therefore the types that take their length from
   * charLength and fall in the STRING family.
   */
  private static final java.util.Set<String> CHARACTER =
      java.util.Set.of("CHAR", "VARCHAR", "VARCHAR2", "NCHAR", "NVARCHAR2");
  /**
   * Names that parse accepts only as the whole declaration, with no size or modifier; parse tests
   * this set last.
   */
  private static final java.util.Set<String> SIMPLE =
      java.util.Set.of(
          "BOOLEAN",
          "DATE",
          "BINARY_FLOAT",
          "BINARY_DOUBLE",
          "CLOB",
          "NCLOB",
          "LONG",
          "LONG RAW",
          "BLOB",
          "BFILE",
          "JSON",
          "ROWID",
          "XMLTYPE");
  /**
   * Used with find() rather than matches(), so it picks out the first parenthesised length
   * anywhere in a declaration. For "VARCHAR2(20 CHAR)" group 1 is 20 and group 2 is CHAR; no
   * spaces are allowed inside the parentheses.
   */
  private static final Pattern LENGTH =
      Pattern.compile("\\((\\d+)(?: (CHAR|BYTE))?\\)");
  /**
   * Found with find(), so it also reads the digits of "TIMESTAMP(3) WITH TIME ZONE"; a bare
   * TIMESTAMP does not match.
   */
  private static final Pattern FRACTION =
      Pattern.compile("TIMESTAMP\\((\\d+)\\)");
  /**
   * Group 1 is the name, group 2 is the precision or "*", and group 3 is an optional signed scale.
   * "NUMBER(*,-2)" gives "*" and "-2".
   */
  private static final Pattern NUMERIC =
      Pattern.compile("(NUMBER|FLOAT)(?:\\s*\\(\\s*(\\d+|\\*)(?:\\s*,\\s*(-?\\d+))?\\s*\\))?");
  /**
   * Group 3, the unit, must follow the length after exactly one space, the form that whitespace
   * collapsing in parse produces.
   */
  private static final Pattern SIZED =
      Pattern.compile("(VARCHAR|VARCHAR2|CHAR|NVARCHAR2|NCHAR|RAW)\\s*\\(\\s*(\\d+)(?: (CHAR|BYTE))?\\s*\\)");
  /**
   * Group 1 takes a single fractional digit (0–9). Group 2 holds the whole zone suffix with its
   * leading space, so LOCAL stays visible to later checks.
   */
  private static final Pattern TIMESTAMP =
      Pattern.compile("TIMESTAMP(?:\\s*\\(\\s*([0-9])\\s*\\))?( WITH (?:LOCAL )?TIME ZONE)?");
  /**
   * Group 1 is the day precision and group 2 is the fractional-second precision; both are single
   * optional digits.
   */
  private static final Pattern DAY_TO_SECOND =
      Pattern.compile(
          "INTERVAL DAY(?:\\s*\\(\\s*([0-9])\\s*\\))? TO SECOND(?:\\s*\\(\\s*([0-9])\\s*\\))?");
  private static final Pattern YEAR_TO_MONTH =
      Pattern.compile("INTERVAL YEAR(?:\\s*\\(\\s*([0-9])\\s*\\))? TO MONTH");
  private static final Pattern UROWID =
      Pattern.compile("UROWID(?:\\s*\\(\\s*(\\d+)\\s*\\))?");
  /**
   * Groups are the dimensions or "*", the element format or "*", and the storage (DENSE, SPARSE or
   * "*"); later parts are allowed only when the earlier ones are present.
   */
  private static final Pattern VECTOR =
      Pattern.compile("VECTOR(?:\\s*\\(\\s*(\\d+|\\*)(?:\\s*,\\s*(INT8|FLOAT32|FLOAT64|BINARY|\\*)(?:\\s*,\\s*(DENSE|SPARSE|\\*))?)?\\s*\\))?");

  /** First release that supports BOOLEAN, JSON and VECTOR declarations. */
  public static final int MODERN_TYPES_RELEASE = 23;

  private OracleNativeTypes() {}

  /**
   * Catalog column text is returned unchanged when present. Otherwise the declaration is rebuilt
   * from the name, owner, length and numeric fields.
   */
  @Override
  public String declared(RawColumn raw) {
    if (raw.columnType() != null) {
      return raw.columnType();
    }
    String name = raw.dataType();
    CatalogType catalog = catalogType(name);
    // User-owned types are qualified, as are SYS variant and SYS URI types. Owner HR with
    // ADDRESS_T gives "HR.ADDRESS_T", while SYS with XMLTYPE stays "XMLTYPE".
    String type =
        userType(raw.typeOwner())
                || ("SYS".equals(raw.typeOwner()) && variantType(name) != null)
                || catalog != null && catalog.oracleUri() && "SYS".equals(raw.typeOwner())
            ? raw.typeOwner() + "." + name
            : name;
    return switch (name) {
      // A length unit of "C" means character semantics, so charLength 20 gives "VARCHAR2(20
      // CHAR)". Any other unit uses byteLength with BYTE.
      case "VARCHAR2", "CHAR", "VARCHAR" ->
          "C".equals(raw.lengthUnit())
              ? type + "(" + raw.charLength() + " CHAR)"
              : type + "(" + raw.byteLength() + " BYTE)";
      // National character types are always sized in characters, so no unit is written.
      case "NVARCHAR2", "NCHAR" -> type + "(" + raw.charLength() + ")";
      // Bare NUMBER when both fields are null; "NUMBER(*,s)" when only the scale is known; scale 0
      // is dropped, so precision 10 with scale 0 gives "NUMBER(10)", and precision 10 with scale 2
      // gives "NUMBER(10,2)".
      case "NUMBER" ->
          raw.precision() == null && raw.scale() == null
              ? type
              : raw.precision() == null
                  ? type + "(*," + raw.scale() + ")"
                  : raw.scale() == null || raw.scale() == 0
                      ? type + "(" + raw.precision() + ")"
                      : type + "(" + raw.precision() + "," + raw.scale() + ")";
      case "FLOAT" -> raw.precision() == null ? type : type + "(" + raw.precision() + ")";
      case "RAW" -> type + "(" + raw.byteLength() + ")";
      case "UROWID" ->
          raw.byteLength() == null ? type : type + "(" + raw.byteLength() + ")";
      default -> type;
    };
  }

  @Override
  public TypeFacts read(RawColumn raw) {
    String declared = declared(raw);
    String base = raw.dataType();
    ValueType semantic =
        canonicalType(base, raw.typeOwner(), raw.precision(), raw.scale());
    boolean numeric =
        semantic == ValueType.INTEGER || semantic == ValueType.DECIMAL;
    // FLOAT precision is in binary digits, so it is turned into decimal digits: FLOAT(53) gives
    // ceil(53·0.30103) = 16, and FLOAT(126) gives 38. Non-numeric types get no precision.
    Integer precision =
        !numeric || raw.precision() == null
            ? null
            : ("FLOAT".equals(base)
                ? (int) Math.ceil(raw.precision() * Math.log10(2))
                : raw.precision());
    // Only NUMBER carries a scale; FLOAT and non-numeric types get null.
    Integer scale =
        numeric && "NUMBER".equals(base) ? raw.scale() : null;
    Integer length = length(raw);
    LogicalType logical =
        logical(declared, semantic, length, precision, scale, raw.collation(), raw.deterministic());
    // The family uses the raw scale, so a NUMBER with no scale is DECIMAL, and NUMBER(30,0) is in
    // the INTEGER family even though its semantic type is DECIMAL.
    return new TypeFacts(
        declared,
        family(base, raw.scale()),
        semantic,
        logical,
        length,
        precision,
        scale);
  }

  /**
   * Reads an Oracle column result-set row with the structured type facts that declaration metadata
   * cannot express.
   */
  public TypeFacts read(RawColumn raw, ResultSet column) throws SQLException {
    // The result set must expose data_type_mod and custom_uri_subtypes columns. If both a
    // collection and a record are read, the record wins because it is applied second.
    TypeFacts fallback = read(raw);
    LogicalType collection = OracleCollectionTypes.read(column);
    LogicalType record = OracleRecordTypes.read(column);
    TypeFacts parsed =
        collection == null
            ? fallback
            : new TypeFacts(
                collection.nativeType(),
                TypeFamily.ARRAY,
                ValueType.COLLECTION,
                collection,
                null,
                null,
                null);
    parsed =
        record == null
            ? parsed
            : new TypeFacts(
                record.nativeType(),
                TypeFamily.OTHER,
                ValueType.RECORD,
                record,
                null,
                null,
                null);
    // The REF check runs after the collection and record overrides, so the REF target is whichever
    // declared text survived them; length, precision and scale are dropped.
    if ("REF".equals(column.getString("data_type_mod"))) {
      return reference(parsed.declared());
    }
    // getInt returns 0 for SQL NULL, so a missing count keeps the parsed facts. A nonzero count
    // keeps the declaration but marks the value unsupported.
    return column.getInt("custom_uri_subtypes") == 0
        ? parsed
        : new TypeFacts(
            parsed.declared(),
            parsed.family(),
            ValueType.OTHER,
            LogicalType.unsupported(parsed.declared()),
            parsed.length(),
            parsed.precision(),
            parsed.scale());
  }

  @Override
  public Optional<String> canonicalDeclaration(String text) {
    return parse(text)
        .map(
            type -> {
              String value = type.declared();
              // VARCHAR and VARCHAR2 both become VARCHAR2 and a missing unit becomes BYTE, so
              // "varchar(10)" gives "VARCHAR2(10 BYTE)". NCHAR, NVARCHAR2 and RAW keep the form
              // parse gave them.
              Matcher sized = SIZED.matcher(value);
              if (sized.matches() && Set.of("VARCHAR", "VARCHAR2", "CHAR").contains(sized.group(1))) {
                String base = sized.group(1).equals("CHAR") ? "CHAR" : "VARCHAR2";
                String unit = sized.group(3) == null ? "BYTE" : sized.group(3);
                return base + "(" + sized.group(2) + " " + unit + ")";
              }
              // A zero scale on NUMBER is dropped, so "NUMBER(5,0)" and "NUMBER(5)" share one
              // canonical form.
              if (value.startsWith("NUMBER(")
                  && type.precision() != null
                  && Integer.valueOf(0).equals(type.scale())) {
                return "NUMBER(" + type.precision() + ")";
              }
              return value;
            });
  }

  @Override
  public Optional<String> sameEngineDeclaration(String declared, int source, int target) {
    // LONG, LONG RAW and BFILE never produce a same-engine declaration. The inherited result is
    // kept only if it is not owner-qualified and is not a REF.
    String normalized = declared.strip().toUpperCase(Locale.ROOT);
    if (Set.of("LONG", "LONG RAW", "BFILE").contains(normalized)) {
      return Optional.empty();
    }
    return NativeTypes.super.sameEngineDeclaration(normalized, source, target)
        .filter(result -> !result.contains(".") && !result.startsWith("REF "));
  }

  @Override
  public Optional<TypeFacts> parse(String text, int targetVersion) {
    // A target version of 0 sets no limit. Any version below 23 rejects BOOLEAN, JSON and VECTOR,
    // so parse("JSON", 19) is empty.
    return parse(text)
        .filter(
            parsed ->
                targetVersion == 0
                    || targetVersion >= MODERN_TYPES_RELEASE
                    || (parsed.logical().kind() != LogicalType.Kind.BOOLEAN
                        && parsed.logical().kind() != LogicalType.Kind.JSON
                        && parsed.logical().kind() != LogicalType.Kind.VECTOR));
  }

  /**
   * Parses one declaration in isolation without consulting catalog data. Returns empty when the
   * declaration is not a valid Oracle type.
   */
  @Override
  public Optional<TypeFacts> parse(String text) {
    // Trims, uppercases with the ROOT locale and collapses runs of whitespace: "  number ( 10 , 2
    // )" becomes "NUMBER ( 10 , 2 )", which the \s* parts of the patterns still match.
    String value = text.strip().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    ValueType variant = variantType(value);
    // Either variant spelling is always declared SYS-qualified, for example "anydata" gives
    // "SYS.ANYDATA".
    if (variant != null) {
      String name = variant == ValueType.VARIANT_SET ? "ANYDATASET" : "ANYDATA";
      return parsed(name, "SYS." + name, null, null, null, null);
    }
    if (catalogType(value) == CatalogType.ORACLE_REF) {
      // The target is cut from the original stripped text, not the uppercased one, so "ref
      // hr.emp_t" gives "REF hr.emp_t".
      return Optional.of(reference(text.strip().substring(4).strip()));
    }
    // Built directly with MDSYS in the name; an owner-less RawColumn would not reach the TOPOLOGY
    // branch of canonicalType.
    if (value.equals("MDSYS.SDO_TOPO_GEOMETRY") || value.equals("SDO_TOPO_GEOMETRY")) {
      return Optional.of(
          new TypeFacts(
              "MDSYS.SDO_TOPO_GEOMETRY",
              TypeFamily.OTHER,
              ValueType.TOPOLOGY,
              LogicalType.of(LogicalType.Kind.TOPOLOGY, "MDSYS.SDO_TOPO_GEOMETRY"),
              null,
              null,
              null));
    }
    if (value.equals("MDSYS.SDO_GEOMETRY") || value.equals("SDO_GEOMETRY")) {
      // The MDSYS owner makes canonicalType return GEOMETRY and makes declared qualify the name as
      // "MDSYS.SDO_GEOMETRY".
      return Optional.of(
          read(
              new RawColumn(
                  "SDO_GEOMETRY", "MDSYS", null, null, null, null, null, null,
                  null, null, null, false, null)));
    }
    // The order of the checks below matters: UROWID and VECTOR come before the numeric, sized,
    // timestamp, interval, URI, XMLTYPE and simple-name checks.
    Matcher number = NUMERIC.matcher(value);
    Matcher sized = SIZED.matcher(value);
    Matcher time = TIMESTAMP.matcher(value);
    // NumberFormatException from an oversized number, an unknown enum name and vectorType's own
    // failures are all IllegalArgumentExceptions, so each becomes an empty result.
    try {
      Matcher urowid = UROWID.matcher(value);
      if (urowid.matches()) {
        // An omitted size defaults to 4000, so "UROWID" is declared "UROWID(4000)". Sizes outside
        // 1–4000 are rejected.
        int length = urowid.group(1) == null ? VARCHAR_BYTES : Integer.parseInt(urowid.group(1));
        return length < 1 || length > VARCHAR_BYTES
            ? Optional.empty()
            : parsed("UROWID", "UROWID(" + length + ")", (long) length, null, null, null);
      }
      if (VECTOR.matcher(value).matches()) {
        // Called only to validate: more than 65,535 dimensions throws and is caught above. The
        // declared text stays as written.
        vectorType(value);
        return parsed("VECTOR", value, null, null, null, null);
      }
      if (number.matches()) {
        String name = number.group(1);
        String precisionText = number.group(2);
        String scaleText = number.group(3);
        boolean decimalFlotation = name.equals("FLOAT");
        // "*" means no precision. A missing scale is 0 for NUMBER(p) and NUMBER(*), but null for
        // bare NUMBER and for FLOAT.
        Integer precision = precisionText == null || precisionText.equals("*") ? null : Integer.valueOf(precisionText);
        Integer scale = scaleText == null ? (precisionText != null && !decimalFlotation ? 0 : null) : Integer.valueOf(scaleText);
        // FLOAT rejects any scale and "*", and its precision must be 1–126. NUMBER precision must
        // be 1–38. The scale is not range-checked.
        if ((decimalFlotation && (scaleText != null || "*".equals(precisionText)))
            || (precision != null
            && (precision < 1 || precision > (decimalFlotation ? 126 : MAX_PRECISION)))) {
          return Optional.empty();
        }
        return parsed(name, value, null, null, precision, scale);
      }
      if (sized.matches()) {
        long length = Long.parseLong(sized.group(2));
        String unit = sized.group(3);
        String name = sized.group(1);
        // The length must be 1 to Integer.MAX_VALUE, so "CHAR(0)" is rejected. National types and
        // RAW may not take a CHAR or BYTE unit, so "NCHAR(10 CHAR)" is empty.
        if (length < 1 || length > Integer.MAX_VALUE || unit != null && (name.startsWith("N") || name.equals("RAW"))) {
          return Optional.empty();
        }
        // Rebuilt without inner spaces: "VARCHAR2 ( 10 )" becomes "VARCHAR2(10)".
        String declared = name + "(" + length + (unit == null ? "" : " " + unit) + ")";
        return parsed(name, declared, length, unit, null, null);
      }
      if (time.matches()) {
        String scale = time.group(1);
        String zone = time.group(2);
        // The full text becomes the native name too, so family and canonicalType can see TIME
        // ZONE, for example "TIMESTAMP(3) WITH TIME ZONE".
        String declared = "TIMESTAMP" + (scale == null ? "" : "(" + scale + ")") + (zone == null ? "" : zone);
        return parsed(declared, declared, null, null, null, null);
      }
      if (DAY_TO_SECOND.matcher(value).matches() || YEAR_TO_MONTH.matcher(value).matches() || value.equals("INTEGER") || value.equals("SMALLINT")) {
        if (value.equals("INTEGER") || value.equals("SMALLINT")) {
          // Stored as NUMBER with scale 0 and no precision, so the family is INTEGER, the semantic
          // type is DECIMAL, and the logical type is decimal(38,0); the declaration stays
          // "INTEGER" or "SMALLINT".
          return parsed("NUMBER", value, null, null, null, 0);
        }
        return parsed(value, value, null, null, null, null);
      }
      CatalogType catalog = catalogType(value);
      if (catalog != null && catalog.oracleUri()) {
        // Bare and SYS-qualified names both give the qualified declaration, with the bare name as
        // native: "URITYPE" becomes native "URITYPE", declared "SYS.URITYPE".
        return parsed(uriName(catalog).substring(4), uriName(catalog), null, null, null, null);
      }
      if (value.equals("SYS.XMLTYPE")) {
        return parsed("XMLTYPE", "XMLTYPE", null, null, null, null);
      }
      if (SIMPLE.contains(value)) {
        return parsed(value, value, null, null, null, null);
      }
    } catch (IllegalArgumentException invalid) {
      return Optional.empty();
    }
    return Optional.empty();
  }

  /**
   * The declaration is passed as column text so declared() returns it unchanged; the same length
   * fills both length positions.
   */
  private Optional<TypeFacts> parsed(
      String native_, String declared, Long charLength, String unit, Integer precision, Integer scale) {
    return Optional.of(
        read(
            new RawColumn(
                native_, null, declared, charLength, charLength, unit, precision, scale,
                null, null, null, false, null)));
  }

  /**
   * The prefix tests run before the switch so that sized and zone-qualified TIMESTAMP and INTERVAL
   * names still map. NUMBER is INTEGER only when its scale is exactly 0.
   */
  public static TypeFamily family(String base, Integer scale) {
    if (base.startsWith("TIMESTAMP")) {
      return base.contains("TIME ZONE") ? TypeFamily.TIMESTAMP_TZ : TypeFamily.TIMESTAMP;
    }
    if (base.startsWith("INTERVAL")) {
      return TypeFamily.INTERVAL;
    }
    if (isCharacter(base)) {
      return TypeFamily.STRING;
    }
    return switch (base) {
      case "NUMBER" -> scale != null && scale == 0 ? TypeFamily.INTEGER : TypeFamily.DECIMAL;
      case "INTEGER" -> TypeFamily.INTEGER;
      case "FLOAT", "BINARY_FLOAT", "BINARY_DOUBLE" -> TypeFamily.FLOAT;
      case "DATE" -> TypeFamily.DATE;
      case "CLOB", "NCLOB", "LONG" -> TypeFamily.CLOB;
      case "BLOB", "LONG RAW", "BFILE" -> TypeFamily.BLOB;
      case "RAW" -> TypeFamily.BINARY;
      case "JSON" -> TypeFamily.JSON;
      case "XMLTYPE" -> TypeFamily.XML;
      case "BOOLEAN" -> TypeFamily.BOOLEAN;
      case "SDO_GEOMETRY" -> TypeFamily.SPATIAL;
      default -> TypeFamily.OTHER;
    };
  }

  public static ValueType canonicalType(
      String name, String owner, Integer precision, Integer scale) {
    // MDSYS spatial types are checked before userType, which would otherwise class the non-SYS
    // MDSYS owner as OTHER.
    if ("SDO_GEOMETRY".equals(name) && "MDSYS".equals(owner)) {
      return ValueType.GEOMETRY;
    }
    if ("SDO_TOPO_GEOMETRY".equals(name) && "MDSYS".equals(owner)) {
      return ValueType.TOPOLOGY;
    }
    if (userType(owner)) {
      return ValueType.OTHER;
    }
    if (name.startsWith("TIMESTAMP")) {
      return name.contains("TIME ZONE") ? ValueType.TIMESTAMP_TZ : ValueType.TIMESTAMP;
    }
    if (DAY_TO_SECOND.matcher(name).matches()) {
      return ValueType.DURATION;
    }
    if (YEAR_TO_MONTH.matcher(name).matches()) {
      return ValueType.INTERVAL;
    }
    if (VECTOR.matcher(name).matches()) {
      return ValueType.VECTOR;
    }
    return switch (name) {
      case "NUMBER" -> integer(precision, scale) ? ValueType.INTEGER : ValueType.DECIMAL;
      case "FLOAT" -> ValueType.DECIMAL;
      case "BINARY_FLOAT", "BINARY_DOUBLE" -> ValueType.FLOAT;
      case "VARCHAR2", "NVARCHAR2", "CHAR", "NCHAR", "VARCHAR", "CLOB", "NCLOB", "LONG" ->
          ValueType.TEXT;
      case "RAW", "LONG RAW", "BLOB" -> ValueType.BINARY;
      // Oracle DATE also stores a time of day, so it maps to TIMESTAMP; logical() gives it zero
      // fractional digits.
      case "DATE" -> ValueType.TIMESTAMP;
      case "BOOLEAN" -> ValueType.BOOLEAN;
      case "JSON" -> ValueType.JSON;
      case "ANYDATA" -> ValueType.VARIANT;
      case "ANYDATASET" -> ValueType.VARIANT_SET;
      case "XMLTYPE" -> ValueType.XML;
      case "ROWID", "UROWID", "BFILE", "URITYPE", "HTTPURITYPE", "DBURITYPE", "XDBURITYPE",
          "FTPURITYPE" -> ValueType.CATALOG;
      default -> ValueType.OTHER;
    };
  }

  /**
   * Case-insensitive and without trimming; any name other than the two spellings of each type
   * returns null.
   */
  public static ValueType variantType(String declaration) {
    return switch (declaration.toUpperCase(Locale.ROOT)) {
      case "ANYDATA", "SYS.ANYDATA" -> ValueType.VARIANT;
      case "ANYDATASET", "SYS.ANYDATASET" -> ValueType.VARIANT_SET;
      default -> null;
    };
  }

  /**
   * "REF " needs a non-blank target. UROWID matches with or without a size.
   */
  public static CatalogType catalogType(String declaration) {
    String name = declaration.strip().toUpperCase(Locale.ROOT);
    if (name.startsWith("REF ") && !name.substring(4).isBlank()) {
      return CatalogType.ORACLE_REF;
    }
    return switch (name) {
      case "ROWID" -> CatalogType.ORACLE_ROWID;
      case "BFILE" -> CatalogType.ORACLE_BFILE;
      case "URITYPE", "SYS.URITYPE" -> CatalogType.ORACLE_URITYPE;
      case "HTTPURITYPE", "SYS.HTTPURITYPE" -> CatalogType.ORACLE_HTTPURITYPE;
      case "FTPURITYPE", "SYS.FTPURITYPE" -> CatalogType.ORACLE_FTPURITYPE;
      case "DBURITYPE", "SYS.DBURITYPE" -> CatalogType.ORACLE_DBURITYPE;
      case "XDBURITYPE", "SYS.XDBURITYPE" -> CatalogType.ORACLE_XDBURITYPE;
      default -> UROWID.matcher(name).matches() ? CatalogType.ORACLE_UROWID : null;
    };
  }

  public static TypeFacts reference(String target) {
    String declared = "REF " + target;
    return new TypeFacts(
        declared,
        TypeFamily.OTHER,
        ValueType.CATALOG,
        LogicalType.catalog(CatalogType.ORACLE_REF, declared),
        null,
        null,
        null);
  }

  /**
   * SQL expression that is 1 when a {@code SYS} URI type column has subtypes in {@code ALL_TYPES}
   * other than Oracle's own URI types, and 0 otherwise.
   */
  public static String customUriSubtypesSql() {
    // The expression expects a column alias c with data_type_owner and data_type. For URITYPE,
    // subtypes of the four SYS URI subtypes also count, but those four SYS types themselves never
    // do.
    return """
        case when c.data_type_owner = 'SYS'
            and c.data_type in ('URITYPE', 'HTTPURITYPE', 'DBURITYPE', 'XDBURITYPE', 'FTPURITYPE')
            and exists (
                select 1 from all_types subtype
                where subtype.supertype_owner = 'SYS'
                  and (subtype.supertype_name = c.data_type
                       or c.data_type = 'URITYPE' and subtype.supertype_name
                             in ('HTTPURITYPE', 'DBURITYPE', 'XDBURITYPE', 'FTPURITYPE'))
                  and (subtype.owner <> 'SYS' or subtype.type_name
                             not in ('HTTPURITYPE', 'DBURITYPE', 'XDBURITYPE', 'FTPURITYPE'))
            )
            then 1 else 0 end
        """.strip();
  }

  public static String uriName(CatalogType type) {
    return switch (type) {
      case ORACLE_URITYPE -> "SYS.URITYPE";
      case ORACLE_HTTPURITYPE -> "SYS.HTTPURITYPE";
      case ORACLE_FTPURITYPE -> "SYS.FTPURITYPE";
      case ORACLE_DBURITYPE -> "SYS.DBURITYPE";
      case ORACLE_XDBURITYPE -> "SYS.XDBURITYPE";
      // Only the five URI kinds are accepted; any other kind throws.
      default -> throw new IllegalArgumentException("Expected an Oracle URI kind");
    };
  }

  private static int urowidSize(String declaration) {
    Matcher urowid = UROWID.matcher(declaration.strip().toUpperCase(Locale.ROOT));
    // Falls back to 4000 when no size is written or the text is not a UROWID declaration.
    return urowid.matches() && urowid.group(1) != null
        ? Integer.parseInt(urowid.group(1))
        : VARCHAR_BYTES;
  }

  /** {@code true} for Oracle's fixed or variable character types. */
  public static boolean isCharacter(String base) {
    // An exact set lookup, so only bare names match; "VARCHAR2(10)" returns false.
    return CHARACTER.contains(base);
  }

  /**
   * {@code true} when a {@code NUMBER(precision, scale)} has scale 0 and at most 18 digits of
   * precision, so it fits a {@code long}. An unknown precision or scale returns {@code false}.
   */
  public static boolean integer(Integer precision, Integer scale) {
    return precision != null
        && precision <= LONG_DIGITS
        && scale != null
        && scale == 0;
  }

  private static boolean userType(String owner) {
    // A null owner, SYS and PUBLIC are not user owners.
    return owner != null && !owner.equals("SYS") && !owner.equals("PUBLIC");
  }

  private static Integer length(RawColumn raw) {
    // RAW and UROWID use the byte length, and character types use the character length. A zero or
    // negative length counts as unknown. toIntExact throws ArithmeticException beyond the int
    // range.
    Long length =
        raw.dataType().equals("RAW") || raw.dataType().equals("UROWID")
            ? raw.byteLength()
            : isCharacter(raw.dataType()) ? raw.charLength() : null;
    return length == null || length <= 0 ? null : Math.toIntExact(length);
  }

  public static LogicalType logical(
      String declared,
      ValueType semantic,
      Integer length,
      Integer precision,
      Integer scale,
      String collation,
      Boolean deterministic) {
    return switch (semantic) {
      case BOOLEAN -> LogicalType.bool(declared);
      // FLOAT keeps only its converted digit precision and has no scale; NUMBER, INTEGER and
      // SMALLINT go through number().
      case INTEGER, DECIMAL -> declared.startsWith("FLOAT")
          ? LogicalType.decimal(precision, null, declared)
          : number(precision, scale, declared);
      // 24 for BINARY_FLOAT; any other FLOAT-semantic declaration, which here means BINARY_DOUBLE,
      // gets 53.
      case FLOAT -> LogicalType.floating(declared.equals("BINARY_FLOAT") ? 24 : 53, declared);
      case TEXT -> text(declared, length, exact(collation, deterministic));
      case BINARY ->
          declared.startsWith("RAW(")
              ? LogicalType.binary(length, false, false, declared)
              : LogicalType.binary(null, false, true, declared);
      case TIMESTAMP ->
          LogicalType.temporal(
              LogicalType.Kind.TIMESTAMP, declared.equals("DATE") ? 0 : fraction(declared), declared);
      case TIMESTAMP_TZ ->
          LogicalType.timestampTz(fraction(declared), !declared.contains("LOCAL"), declared);
      case DURATION -> durationType(declared);
      case INTERVAL -> monthIntervalType(declared);
      case JSON -> LogicalType.of(LogicalType.Kind.JSON, declared);
      case VARIANT, VARIANT_SET, TOPOLOGY ->
          LogicalType.of(LogicalType.Kind.valueOf(semantic.name()), declared);
      case XML -> LogicalType.xml(declared, LogicalType.XmlScope.DOCUMENT);
      case VECTOR -> vectorType(declared);
      case CATALOG -> {
        CatalogType catalog = catalogType(declared);
        yield LogicalType.catalog(
            catalog,
            catalog == CatalogType.ORACLE_UROWID ? urowidSize(declared) : null,
            declared);
      }
      case GEOMETRY ->
          LogicalType.geometry(
              new GeometrySpec(
                  GeometryValue.Shape.SDO_GEOMETRY, GeometryValue.Registry.ORACLE, null),
              declared);
      default -> LogicalType.unsupported(declared);
    };
  }

  public static LogicalType vectorType(String declared) {
    // "VECTOR(1024, FLOAT32)" gives 1024 dimensions, format FLOAT32 and dense storage. "*" or an
    // omitted part leaves that part null.
    Matcher matcher = VECTOR.matcher(declared);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid vector declaration");
    }
    String dimensionText = matcher.group(1);
    String formatText = matcher.group(2);
    Integer dimensions =
        dimensionText == null || dimensionText.equals("*")
            ? null
            : Integer.valueOf(dimensionText);
    VectorValue.Format format =
        formatText == null || formatText.equals("*")
            ? null
            : VectorValue.Format.valueOf(formatText);
    // Checked after parsing, so oversized declarations throw IllegalArgumentException; parse turns
    // this into empty.
    if (dimensions != null && dimensions > MAX_VECTOR_DIMENSIONS) {
      throw new IllegalArgumentException("Too many Oracle vector dimensions");
    }
    return LogicalType.vector(
        new VectorSpec(dimensions, format, "SPARSE".equals(matcher.group(3))), declared);
  }

  public static LogicalType durationType(String declared) {
    Matcher matcher = DAY_TO_SECOND.matcher(declared);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid Oracle day-to-second declaration");
    }
    // The defaults are a day precision of 2 and 6 fractional digits.
    int dayPrecision =
        matcher.group(1) == null ? 2 : Integer.parseInt(matcher.group(1));
    int fractionalPrecision =
        matcher.group(2) == null ? 6 : Integer.parseInt(matcher.group(2));
    // The largest value is 10^days days minus one fractional unit. With the defaults, 100 × 86,400
    // − 0.000001 gives 8,639,999.999999 seconds.
    BigDecimal maximumSeconds =
        BigDecimal.TEN
            .pow(dayPrecision)
            .multiply(BigDecimal.valueOf(86_400))
            .subtract(BigDecimal.ONE.movePointLeft(fractionalPrecision));
    return LogicalType.interval(
        LogicalType.Kind.DURATION,
        fractionalPrecision,
        maximumSeconds,
        declared);
  }

  public static LogicalType monthIntervalType(String declared) {
    Matcher matcher = YEAR_TO_MONTH.matcher(declared);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid Oracle year-to-month declaration");
    }
    int precision = matcher.group(1) == null ? 2 : Integer.parseInt(matcher.group(1));
    // The year precision bounds the months: with the default of 2, 100 × 12 − 1 = 1199, which is
    // 99 years and 11 months, symmetric around zero.
    long limit = BigDecimal.TEN.pow(precision).longValueExact() * 12 - 1;
    return LogicalType.interval(
        LogicalType.Kind.INTERVAL,
        0,
        BigDecimal.ZERO,
        new IntervalLimits(-limit, limit, IntervalLimits.Unit.MONTH, false),
        declared);
  }

  private static LogicalType number(Integer precision, Integer scale, String declared) {
    // A bare NUMBER has no limits. Otherwise a missing precision becomes 38 and a missing scale
    // becomes 0.
    if (precision == null && scale == null) {
      return LogicalType.decimal(null, null, declared);
    }
    int realPrecision = precision == null ? MAX_PRECISION : precision;
    int realScale = scale == null ? 0 : scale;
    // A negative scale rounds to the left of the point, so NUMBER(5,-2) holds integers of up to 7
    // digits: decimal(7,0).
    return realScale < 0
        ? LogicalType.decimal(realPrecision - realScale, 0, declared)
        : LogicalType.decimal(realPrecision, realScale, declared);
  }

  private static LogicalType text(String declared, Integer length, Boolean exact) {
    // CLOB, NCLOB and LONG are unbounded, with no length.
    if (declared.startsWith("CLOB")
        || declared.startsWith("NCLOB")
        || declared.equals("LONG")) {
      return LogicalType.text(null, false, true, false, exact, declared);
    }
    Matcher match = LENGTH.matcher(declared);
    boolean sized = match.find();
    // A length written in the declaration wins over the metadata length.
    Integer sizedLength = sized ? Integer.valueOf(match.group(1)) : length;
    boolean fixed = declared.startsWith("CHAR") || declared.startsWith("NCHAR");
    boolean byteLength = sized && "BYTE".equals(match.group(2));
    // Character-sized non-national types past 500 (CHAR) or 1000 (VARCHAR2) characters fall back
    // to the 2000 or 4000 byte limit, with byte length set. This also applies when no unit is
    // written: "VARCHAR2(1500)" gives 4000 bytes.
    if (sizedLength != null
        && !byteLength
        && !declared.startsWith("N")
        && sizedLength > (fixed ? CHAR_CHARS : VARCHAR_CHARS)) {
      return LogicalType.text(fixed ? CHAR_BYTES : VARCHAR_BYTES, fixed, false, true, exact, declared);
    }
    return LogicalType.text(sizedLength, fixed, false, byteLength, exact, declared);
  }

  public static Boolean exact(String collation, Boolean deterministic) {
    // Null when nothing is known. A deterministic flag of true, or a null collation with a known
    // flag, gives true. A _CI or _AI collation gives false; anything else is null, for example
    // "BINARY" with false.
    if (deterministic == null && collation == null) {
      return null;
    }
    if (Boolean.TRUE.equals(deterministic) || collation == null) {
      return true;
    }
    String value = collation.toUpperCase(Locale.ROOT);
    return value.endsWith("_CI") || value.endsWith("_AI") ? false : null;
  }

  private static int fraction(String declared) {
    Matcher match = FRACTION.matcher(declared);
    // Defaults to 6 when the declaration has no TIMESTAMP(n) part.
    return match.find() ? Integer.parseInt(match.group(1)) : 6;
  }
}
