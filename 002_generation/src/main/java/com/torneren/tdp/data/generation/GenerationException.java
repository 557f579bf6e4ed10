/*
 * An unchecked exception that carries a Code, so callers can tell why generation failed without
 * parsing the message.
 */
package com.torneren.tdp.data.generation;

import java.util.Objects;

/** A value or a configured generator that cannot be produced, with the reason as a code. */
public final class GenerationException extends RuntimeException {
  /**
   * Tests match on these codes, for example NO_CANDIDATES when no street fits the column.
   */
  public enum Code {
    /** The loaded catalog is not the pinned version. */
    CATALOG_VERSION,
    /** No catalog entry satisfies the target groups and length. */
    NO_CANDIDATES,
    /** No value different from the source satisfies the policy. */
    NO_REPLACEMENT,
    /** The source belongs to no supported group, and the policy does not fall back. */
    UNKNOWN_GROUP,
    /** The generated value does not fit the column. */
    CAPACITY
  }

  private final Code code;

  public GenerationException(Code code, String message) {
    super(message);
    // A null code is refused, so code() never returns null.
    this.code = Objects.requireNonNull(code, "code");
  }

  public Code code() {
    return code;
  }
}
