/*
 * Carries one column's type metadata as read from a catalog, before dialect normalisation. The
 * shorter constructors serve callers that lack the later fields.
 */
package com.torneren.tdp.dbmodel.engine;

import com.torneren.tdp.dbmodel.types.RangeSpec;

import java.util.List;
import java.util.Objects;

/** Introspected pre-normalisation column facts. Unused facts are null / zero. */
public record RawColumn(
    String dataType, String typeOwner, String columnType,
    Long charLength, Long byteLength, String lengthUnit,
    Integer precision, Integer scale, String collation, String characterSet,
    List<String> enumLabels, boolean domain, Boolean deterministic,
    String typeKind, String typeCategory, int dimensions, Integer typeModifier,
    RangeSpec rangeSpec) {

  /**
   * Leaves typeKind, typeCategory, typeModifier and rangeSpec null and sets dimensions to zero.
   */
  public RawColumn(String dataType, String typeOwner, String columnType, Long charLength,
      Long byteLength, String lengthUnit, Integer precision, Integer scale, String collation,
      String characterSet, List<String> enumLabels, boolean domain, Boolean deterministic) {
    this(dataType, typeOwner, columnType, charLength, byteLength, lengthUnit, precision, scale,
        collation, characterSet, enumLabels, domain, deterministic, null, null, 0, null, null);
  }

  /**
   * Same as the full form, with rangeSpec null.
   */
  public RawColumn(String dataType, String typeOwner, String columnType, Long charLength,
      Long byteLength, String lengthUnit, Integer precision, Integer scale, String collation,
      String characterSet, List<String> enumLabels, boolean domain, Boolean deterministic,
      String typeKind, String typeCategory, int dimensions, Integer typeModifier) {
    this(dataType, typeOwner, columnType, charLength, byteLength, lengthUnit, precision, scale,
        collation, characterSet, enumLabels, domain, deterministic, typeKind, typeCategory,
        dimensions, typeModifier, null);
  }

  /**
   * Only dataType must be non-null. enumLabels is never null afterwards: null becomes an empty
   * list, and anything else becomes an unmodifiable copy. Later changes to the caller's list
   * therefore do not show here, and a null label throws NullPointerException.
   */
  public RawColumn {
    Objects.requireNonNull(dataType, "dataType");
    enumLabels = enumLabels == null ? List.of() : List.copyOf(enumLabels);
  }
}
