/*
 * Wraps one sample element as text with truncated and unsupported flags; an unsupported marker
 * carries no text and is never truncated.
 */
package com.torneren.tdp.recognition.model;

/** One sample element or an explicit unsupported marker. */
public record SampleValue(String text, boolean truncated, boolean unsupported) {
  /** Supported ordinary value. */
  public SampleValue(String text, boolean truncated) {
    this(text, truncated, false);
  }

  public SampleValue {
    if (unsupported && (text != null || truncated)) {
      throw new IllegalArgumentException("Unsupported input cannot carry a value");
    }
  }

  public static SampleValue of(String text) {
    return new SampleValue(text, false);
  }

  public static SampleValue unsupportedValue() {
    return new SampleValue(null, false, true);
  }

  @Override
  public String toString() {
    // Reports only whether the text is null, not the text itself, so logging a value never prints
    // sample content.
    return "SampleValue[null=" + (text == null) + ", truncated=" + truncated
        + ", unsupported=" + unsupported + "]";
  }
}
