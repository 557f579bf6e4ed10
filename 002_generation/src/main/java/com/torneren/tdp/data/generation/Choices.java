/*
 * Derives reproducible random values by hashing the entropy with SHA-256 under a label. number
 * hashes once per key and index, while Stream hashes consecutive blocks and hands out their bytes
 * in order. keyed copies the entropy, so later changes to the caller's array never alter results.
 */
package com.torneren.tdp.data.generation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * Deterministic choices from the entropy of one value. The same entropy, key and index always give
 * the same choice; another key or index gives an independent one.
 */
public final class Choices {
  private Choices() {}

  /** A non-negative number for the key and index. */
  public static long number(byte[] entropy, String key, int index) {
    // The length prefix keeps key and index apart whatever characters the key holds, and the
    // number: and stream: prefixes keep the two uses apart.
    var label = "number:" + key.length() + ":" + key + ":" + index;
    // The first eight digest bytes form the long, and clearing the sign bit makes it non-negative.
    return ByteBuffer.wrap(keyed(entropy).derive(label)).getLong() & Long.MAX_VALUE;
  }

  /** An endless stream of choices for the label and attempt. */
  public static Stream stream(byte[] entropy, String label, int attempt) {
    return new Stream(keyed(entropy), "stream:" + label.length() + ":" + label + ":" + attempt + ":");
  }

  /** SHA-256 over a fixed prefix, the length-prefixed entropy and the label. */
  static KeyedEntropy keyed(byte[] entropy) {
    Objects.requireNonNull(entropy, "entropy");
    final var source = entropy.clone();
    return label -> {
      try {
        var digest = MessageDigest.getInstance("SHA-256");
        digest.update("tdp-data-generation/choices/v1".getBytes(StandardCharsets.UTF_8));
        // The entropy's length comes before the entropy, so its bytes cannot run into the label.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(source.length).array());
        digest.update(source);
        return digest.digest(label.getBytes(StandardCharsets.UTF_8));
      } catch (NoSuchAlgorithmException failure) {
        // Every Java platform must provide SHA-256.
        throw new IllegalStateException(failure);
      }
    };
  }

  /** Uniform integers drawn from consecutive derived blocks. */
  public static final class Stream {
    private final KeyedEntropy source;
    private final String prefix;
    private long block;
    private ByteBuffer buffer = ByteBuffer.allocate(0);

    private Stream(KeyedEntropy source, String prefix) {
      this.source = source;
      this.prefix = prefix;
    }

    /** A uniform integer from 0 (inclusive) to bound (exclusive). */
    public int nextInt(int bound) {
      if (bound <= 0) throw new IllegalArgumentException("bound must be positive");
      // Draws that fall into the incomplete last range are rejected, so every result is equally
      // likely.
      int limit = Integer.MAX_VALUE - Integer.MAX_VALUE % bound;
      int drawn;
      do {
        drawn = next31();
      } while (drawn >= limit);
      return drawn % bound;
    }

    private int next31() {
      // The buffer starts empty, so the first draw derives block 0. Each 32-byte digest serves
      // eight draws before the next block is derived, which means the order of calls decides the
      // values.
      if (buffer.remaining() < Integer.BYTES) buffer = ByteBuffer.wrap(source.derive(prefix + block++));
      return buffer.getInt() & Integer.MAX_VALUE;
    }
  }
}
