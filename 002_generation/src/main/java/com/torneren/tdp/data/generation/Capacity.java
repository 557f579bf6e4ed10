/*
 * Describes how much a column can hold and tells whether a text fits, optionally together with a
 * number of ASCII characters still to be added. Limits come from catalog metadata through
 * ofColumn, which maps database charset names to Java charsets. shortfall checks characters, then
 * encodability, then bytes, and returns the first reason that fails.
 */
package com.torneren.tdp.data.generation;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;
import java.util.Optional;

/**
 * The storage limits of a column: characters (UTF-16 units) and bytes in the column's charset.
 * A null limit is not checked.
 */
public record Capacity(Long characters, Long bytes, Charset charset) {
  /** No limit at all. */
  public static final Capacity UNLIMITED = new Capacity(null, null, StandardCharsets.UTF_8);

  public Capacity {
    // && binds tighter than ||, so each limit is checked only when it is present.
    if (characters != null && characters < 0 || bytes != null && bytes < 0)
      throw new IllegalArgumentException("Negative capacity");
    // Without a known charset, bytes are counted in UTF-8.
    if (charset == null) charset = StandardCharsets.UTF_8;
  }

  /** A character limit only. */
  public static Capacity characters(Long characters) {
    return new Capacity(characters, null, StandardCharsets.UTF_8);
  }

  /**
   * The capacity of a catalog column. Negative lengths, as some engines report for unlimited
   * types, mean no limit. With BYTE semantics and no byte length, the declared length counts bytes.
   */
  public static Capacity ofColumn(
      Long charLength, Long byteLength, String lengthSemantics, String charset) {
    var characters = charLength == null || charLength < 0 ? null : charLength;
    var bytes = byteLength == null || byteLength < 0 ? null : byteLength;
    // Example: ofColumn(20, null, "BYTE", null) gives no character limit and a 20-byte limit.
    if ("BYTE".equalsIgnoreCase(lengthSemantics) && bytes == null) {
      bytes = characters;
      characters = null;
    }
    return new Capacity(characters, bytes, charset(charset));
  }

  /** The Java charset for a database charset name; unknown names count as UTF-8. */
  private static Charset charset(String name) {
    if (name == null || name.isBlank()) return StandardCharsets.UTF_8;
    // Database names such as utf8mb4, AL32UTF8 or UTF8 are no Java names. UTF-16 is read without
    // a byte order mark, as databases store it.
    var compact = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    // Dropping punctuation turns names such as UTF-8 or utf8mb4 into ones that contain UTF8, while
    // AL16UTF16 contains UTF16.
    if (compact.contains("UTF8")) return StandardCharsets.UTF_8;
    if (compact.contains("UTF16") || compact.equals("UCS2")) return StandardCharsets.UTF_16BE;
    try {
      // Other names, such as latin1, go through Java's own charset aliases.
      return Charset.forName(name.strip());
    } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
      return StandardCharsets.UTF_8;
    }
  }

  public boolean fits(String text) {
    return shortfall(text).isEmpty();
  }

  /** Whether {@code ascii} ASCII characters together with the text fit. */
  public boolean fits(long ascii, String text) {
    return shortfall(ascii, text).isEmpty();
  }

  public Optional<String> shortfall(String text) {
    return shortfall(0, text);
  }

  /** Why {@code ascii} ASCII characters together with the text do not fit, if they do not. */
  public Optional<String> shortfall(long ascii, String text) {
    var value = text == null ? "" : text;
    // The added ASCII characters count towards the character limit as one unit each.
    long length = ascii + value.length();
    if (characters != null && length > characters)
      return Optional.of(length + " characters exceed the limit of " + characters);
    // Encodability is checked before bytes because getBytes replaces unmappable characters.
    // Without this check, text that latin1 cannot encode would be measured in replacement bytes
    // instead of being refused.
    if (!charset.newEncoder().canEncode(value))
      return Optional.of("the value cannot be written in " + charset.name());
    if (bytes != null) {
      // The width of one ASCII character, measured as a difference so that no byte order mark
      // counts.
      long width = "AA".getBytes(charset).length - "A".getBytes(charset).length;
      // Example: AL16UTF16 maps to UTF-16BE, where the width is 4 - 2 = 2, so a 10-byte limit fits
      // abcde and refuses abcdef at 12 bytes.
      long size = ascii * width + value.getBytes(charset).length;
      if (size > bytes)
        return Optional.of(size + " bytes in " + charset.name() + " exceed the limit of " + bytes);
    }
    return Optional.empty();
  }
}
