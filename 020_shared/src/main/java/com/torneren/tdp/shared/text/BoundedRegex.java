/*
 * Runs regex matches over a CharSequence wrapper that checks System.nanoTime every 256 character
 * reads and throws Timeout once the deadline passes. checkSpeed runs a pattern over a fixed set of
 * long repetitive texts, each with a fresh deadline from the same budget, and lets Timeout escape
 * to the caller.
 */
package com.torneren.tdp.shared.text;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class BoundedRegex {
  /** Thrown when a match runs past its deadline. */
  public static final class Timeout extends RuntimeException {
    Timeout() {
      // Passing false for suppression and stack trace keeps each throw cheap.
      super("A regular expression ran past its deadline", null, false, false);
    }
  }

  private static final List<String> CHECK_TEXTS = checkTexts();

  private BoundedRegex() {}

  public static long deadline(Duration budget) { return System.nanoTime() + budget.toNanos(); }

  public static boolean matches(Pattern pattern, String text, long deadline) {
    return pattern.matcher(new DeadlineText(text, deadline)).matches();
  }

  public static void checkSpeed(Pattern pattern, Duration budget) {
    for (String text : CHECK_TEXTS) matches(pattern, text, deadline(budget));
  }

  private static List<String> checkTexts() {
    var texts = new ArrayList<String>();
    for (String unit : List.of("a", "A", "1", " ", "-", ".", ",", ";", "a1", "a,", "a;",
        "a b", "aA1-_. @")) {
      // Each unit is repeated to about 200 characters: "a1" gives 100 copies and the 8-character
      // "aA1-_. @" gives 25, then "!" is appended.
      texts.add(unit.repeat(Math.max(1, 200 / unit.length())) + "!");
    }
    return List.copyOf(texts);
  }

  private static final class DeadlineText implements CharSequence {
    private final String text;
    private final long deadline;
    private int reads;

    DeadlineText(String text, long deadline) {
      this.text = text;
      this.deadline = deadline;
    }

    @Override public char charAt(int index) {
      // Checks the clock once every 256 reads.
      if ((++reads & 0xff) == 0 && System.nanoTime() > deadline) throw new Timeout();
      return text.charAt(index);
    }

    @Override public int length() { return text.length(); }

    @Override public CharSequence subSequence(int start, int end) {
      // Substrings carry the same deadline, so work on them still counts against the original
      // budget.
      return new DeadlineText(text.substring(start, end), deadline);
    }

    @Override public String toString() { return text; }
  }
}
