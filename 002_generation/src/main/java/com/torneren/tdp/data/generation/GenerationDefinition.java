/*
 * Holds the catalog entry an algorithm reports for itself and rejects malformed entries when
 * built. GeneratorAlgorithm passes its minimumLength to GeneratorValidation as the starting
 * required output length.
 */
package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.types.DataType;

import java.util.Objects;

/** Catalog entry describing a generator, the data type it produces and its minimum output length. */
public record GenerationDefinition(
    String id,
    String version,
    DataType type,
    String typeCode,
    String typeName,
    String guarantee,
    String limitations,
    int minimumLength) {
  public GenerationDefinition {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(version, "version");
    Objects.requireNonNull(type, "type");
    Objects.requireNonNull(typeCode, "typeCode");
    Objects.requireNonNull(typeName, "typeName");
    Objects.requireNonNull(guarantee, "guarantee");
    Objects.requireNonNull(limitations, "limitations");
    // The id must start with a lowercase letter and has at most 100 characters, and the version
    // has 1 to 50 characters, so an id such as "Card" fails on its uppercase C.
    if (!id.matches("[a-z][a-z0-9_.-]{0,99}")
        || !version.matches("[A-Za-z0-9_.-]{1,50}")
        || typeCode.isBlank()
        || typeName.isBlank()
        || minimumLength < 0) {
      throw new IllegalArgumentException("Invalid generation definition");
    }
  }
}
