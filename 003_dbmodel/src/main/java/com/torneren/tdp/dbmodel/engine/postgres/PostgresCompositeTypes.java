package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.RecordSpec;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Objects;
import java.util.stream.Collectors;

/** Postgres composite records. */
public final class PostgresCompositeTypes {
  private static final HexFormat HEX = HexFormat.of();

  private PostgresCompositeTypes() {}

  /** Adds an explicitly ordered, UTF-8 hex encoded field list to composite metadata. */
  public static String withMetadata(String sql) {
    return sql.replace(
        "/* record fields */",
        attributes("coalesce(bt.typrelid, t.typrelid)") + " as record_fields,");
  }

  /** Encodes a relation's attributes in ordinal order: hex(name):hex(type),... */
  public static String attributes(String relation) {
    // The list is only produced when every field type lives in pg_catalog and
    // uses its type's default collation; otherwise the CASE yields NULL.
    // string_agg of zero rows is NULL as well. The relkind guard limits the
    // query to composite types.
    return """
        (select case
             when pg_catalog.bool_and(
                     ft.typnamespace = 'pg_catalog'::pg_catalog.regnamespace
                         and f.attcollation = ft.typcollation)
                 then pg_catalog.string_agg(
                     pg_catalog.encode(pg_catalog.convert_to(f.attname::text, 'UTF8'), 'hex')
                         || ':' || pg_catalog.encode(pg_catalog.convert_to(
                                 pg_catalog.regexp_replace(
                                     pg_catalog.format_type(f.atttypid, f.atttypmod),
                                     '^pg_catalog[.]', ''), 'UTF8'), 'hex'),
                     ',' order by f.attnum)
         end
         from pg_catalog.pg_attribute f
         join pg_catalog.pg_type ft on ft.oid = f.atttypid
         join pg_catalog.pg_class r on r.oid = f.attrelid and r.relkind = 'c'
         where f.attrelid = %s and f.attnum > 0 and not f.attisdropped)
        """
        .strip()
        .formatted(relation);
  }

  /** Strictly decodes and maps fields; any unsupported field leaves the type unmapped. */
  public static TypeFacts apply(TypeFacts original, String attributes) {
    // A NULL list from the attributes query means a non-catalog field type, a non-default
    // collation or no fields, so the type stays as it was.
    if (attributes == null) return original;
    var fields = new ArrayList<RecordSpec.Field>();
    // Hex leaves only hex digits in names and types, so splitting on ',' and ':' cannot cut inside
    // a value. An entry without ':' throws.
    for (var entry : attributes.split(",")) {
      int delimiter = entry.indexOf(':');
      var name = decode(entry.substring(0, delimiter));
      var type = decode(entry.substring(delimiter + 1));
      var mapped = PostgresNativeTypes.INSTANCE.parse(type).orElse(null);
      // One unmappable field abandons the whole record rather than yielding a partial one.
      if (mapped == null || !supported(mapped)) return original;
      fields.add(new RecordSpec.Field(name, mapped.logical()));
    }
    return new TypeFacts(
        original.declared(),
        TypeFamily.OTHER,
        ValueType.RECORD,
        LogicalType.recordWithFields(new RecordSpec(fields), original.declared()),
        null,
        null,
        null);
  }

  private static boolean supported(TypeFacts field) {
    return switch (field.valueType()) {
      case BOOLEAN,
              INTEGER,
              FLOAT,
              UUID,
              JSON,
              XML,
              SEARCH_VECTOR,
              SEARCH_QUERY,
              JSON_PATH ->
          true;
      // Only the exact "bytea" spelling counts as binary, only numeric-prefixed names such as
      // "numeric(10,2)" as decimal, and the quoted "char" type is kept out of text.
      case BINARY -> field.declared().equals("bytea");
      case DECIMAL -> field.declared().startsWith("numeric");
      case TEXT -> !field.declared().equals("\"char\"");
      default -> false;
    };
  }

  /** A record value can only be created when every field's native type maps back to its type. */
  public static boolean canCreate(RecordSpec record) {
    // Null or empty records are rejected. Each field needs a native type that parses, passes
    // supported() and maps back to an equal logical type.
    return record != null
        && !record.fields().isEmpty()
        && record.fields().stream()
            .allMatch(
                field -> {
                  LogicalType fieldType = field.type();
                  if (fieldType.nativeType() == null) return false;
                  return PostgresNativeTypes.INSTANCE
                      .parse(fieldType.nativeType())
                      .filter(PostgresCompositeTypes::supported)
                      .map(TypeFacts::logical)
                      .filter(fieldType::equals)
                      .isPresent();
                });
  }

  /** Builds a deterministic hex(name):hex(native-type) signature. */
  public static String signature(RecordSpec record) {
    // Strips pg_catalog. like the SQL regexp_replace, and both sides emit lowercase hex, so this
    // compares with the attributes output. Field id of type integer gives 6964:696e7465676572. A
    // field without a native type throws, and canCreate rejects those.
    return record.fields().stream()
        .map(
            field ->
                encode(field.name())
                    + ":"
                    + encode(
                        Objects.requireNonNull(field.type().nativeType())
                            .replaceFirst("^pg_catalog\\.", "")))
        .collect(Collectors.joining(","));
  }

  private static String encode(String value) {
    return HEX.formatHex(value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Throws IllegalArgumentException on odd length or non-hex characters.
   */
  private static String decode(String value) {
    return new String(HEX.parseHex(value), StandardCharsets.UTF_8);
  }
}
