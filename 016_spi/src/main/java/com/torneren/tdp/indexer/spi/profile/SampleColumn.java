package com.torneren.tdp.indexer.spi.profile;

import com.torneren.tdp.dbmodel.types.TypeFamily;

import java.util.Objects;

/**
 * What the sampler needs to know about one column: its name, its family
 * for the decoding, and its exact native type for the statement.
 */
public record SampleColumn(String name, TypeFamily family, String nativeType) {

  /**
   * All three fields are required.
   */
  public SampleColumn {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(family, "family");
    Objects.requireNonNull(nativeType, "nativeType");
  }

  /** True for character and binary large objects. */
  public boolean lob() {
    // BLOB counts as both lob() and binary(). CLOB is lob only; BINARY is binary only.
    return family == TypeFamily.CLOB || family == TypeFamily.BLOB;
  }

  /** True for binary columns, including binary large objects. */
  public boolean binary() {
    return family == TypeFamily.BINARY || family == TypeFamily.BLOB;
  }
}
