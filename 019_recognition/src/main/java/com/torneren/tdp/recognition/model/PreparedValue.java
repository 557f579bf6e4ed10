/*
 * Wraps one normalized sample value and caches the keys and parse results derived from it, so
 * recognizers can reuse work on the same value. The three string keys are computed lazily without
 * a lock, and volatile publishes them. Parsed results are kept per result class under the
 * instance's monitor.
 */
package com.torneren.tdp.recognition.model;

import com.torneren.tdp.recognition.support.UnicodeValues;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Thread-safe amortized state for one sample value. */
public final class PreparedValue {
  private final String text;
  private volatile String dictionaryKey;
  private volatile String foldedKey;
  private volatile String nameKey;
  /**
   * Stored when a parser returns null, so the absent result is cached too and the parser is not
   * run again.
   */
  private static final Object ABSENT = new Object();
  private Map<Class<?>, Object> parsed;

  public PreparedValue(String value) {
    this.text = UnicodeValues.normalize(Objects.requireNonNull(value, "value"));
  }

  public String text() {
    return text;
  }

  public String dictionaryKey() {
    var key = dictionaryKey;
    if (key == null) {
      dictionaryKey = key = text.toLowerCase(Locale.ROOT);
    }
    return key;
  }

  public String foldedKey() {
    var key = foldedKey;
    if (key == null) {
      // Derived from the lower-cased key, so the first call also fills dictionaryKey.
      foldedKey = key = UnicodeValues.foldDictionaryKey(dictionaryKey());
    }
    return key;
  }

  public String nameKey() {
    var key = nameKey;
    if (key == null) {
      nameKey = key = UnicodeValues.nameDictionaryKey(dictionaryKey());
    }
    return key;
  }

  /**
   * Runs parser at most once per type for this instance. If it throws, nothing is cached and a
   * later call tries again.
   */
  public synchronized <T> T cached(Class<T> type, Function<? super PreparedValue, ? extends T> parser) {
    Objects.requireNonNull(type, "type");
    Objects.requireNonNull(parser, "parser");
    if (parsed == null) parsed = new HashMap<>();
    var result = parsed.get(type);
    if (result == null) {
      var value = type.cast(parser.apply(this));
      result = value == null ? ABSENT : value;
      parsed.put(type, result);
    }
    return result == ABSENT ? null : type.cast(result);
  }

  @Override
  public String toString() {
    return "PreparedValue[redacted]";
  }
}
