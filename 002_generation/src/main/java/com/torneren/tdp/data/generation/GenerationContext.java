package com.torneren.tdp.data.generation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * Deterministic input for one generated value. The same seed, ordinal and purpose
 * always yield the same entropy. The purpose is an optional label; when empty, the
 * raw coordinates are used.
 */
public record GenerationContext(long seed, long ordinal, String purpose) {
  public GenerationContext {
    Objects.requireNonNull(purpose, "purpose");
  }

  public GenerationContext(long seed, long ordinal) {
    this(seed, ordinal, "");
  }

  /**
   * The 16-byte seed and ordinal, or, with a purpose, a SHA-256 digest over a fixed
   * prefix, those coordinates and the length-prefixed purpose.
   */
  public byte[] entropy() {
    // Big-endian layout, seed in bytes 0–7 and ordinal in bytes 8–15. Without a purpose these 16
    // bytes are returned as they are, unhashed.
    final var coordinates =
        ByteBuffer.allocate(Long.BYTES * 2).putLong(seed).putLong(ordinal).array();
    if (purpose.isEmpty()) return coordinates;
    try {
      final var digest = MessageDigest.getInstance("SHA-256");
      final var purposeBytes = purpose.getBytes(StandardCharsets.UTF_8);
      digest.update("tdp-data-generation/context/v1".getBytes(StandardCharsets.UTF_8));
      digest.update(coordinates);
      // The four-byte length before the purpose fixes where the purpose bytes start in the hashed
      // input.
      digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(purposeBytes.length).array());
      return digest.digest(purposeBytes);
    } catch (NoSuchAlgorithmException failure) {
      // Every Java platform must provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException(failure);
    }
  }
}
