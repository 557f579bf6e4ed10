/*
 * Carries the column attributes used for profiling; the constructor rejects a null id, name, type
 * family or native type.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.dbmodel.types.TypeFamily;

import java.util.Objects;
import java.util.UUID;

/** The column attributes used for profiling. */
public record ProfileColumn(
    UUID id,
    long version,
    String name,
    int position,
    TypeFamily typeFamily,
    String nativeType,
    Long charLength,
    Long byteLength,
    Integer precision,
    Integer scale,
    String comment) {

  public ProfileColumn {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(typeFamily, "typeFamily");
    Objects.requireNonNull(nativeType, "nativeType");
  }

  /**
   * True only for the CLOB and BLOB type families.
   */
  public boolean lob() {
    return typeFamily == TypeFamily.CLOB || typeFamily == TypeFamily.BLOB;
  }
}
