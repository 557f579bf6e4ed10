package com.torneren.tdp.data.generation;

import java.util.function.IntUnaryOperator;

/** Adapts values to the letter case of a source value. */
public final class LetterCase {
  private LetterCase() {}

  /** Applies the letter case of the source to the value. */
  public static String follow(String source, String value) {
    if (value == null) return null;
    // A null source counts as MIXED, so the value gets the display treatment.
    return switch (of(source)) {
      case UPPER -> map(value, Character::toUpperCase);
      case LOWER -> map(value, Character::toLowerCase);
      // A source with no clear case only title-cases all-uppercase values, e.g. "NEW YORK" becomes
      // "New York".
      case MIXED -> display(value);
    };
  }

  /** Title-cases all-uppercase text; any other text is returned unchanged. **/
  public static String display(String value) {
    if (value == null || of(value) != Kind.UPPER) return value;
    var out = new StringBuilder(value.length());
    var start = true;
    for (int i = 0; i < value.length(); ) {
      int c = value.codePointAt(i);
      i += Character.charCount(c);
      if (Character.isLetter(c)) {
        // toTitleCase instead of toUpperCase keeps digraph letters in their title form.
        out.appendCodePoint(start ? Character.toTitleCase(c) : Character.toLowerCase(c));
        start = false;
      } else {
        out.appendCodePoint(c);
        // A digit does not start a new word, so "4TH AVE" becomes "4th Ave". Spaces, hyphens and
        // other symbols do.
        start = !Character.isDigit(c);
      }
    }
    return out.toString();
  }

  private enum Kind {
    UPPER,
    LOWER,
    MIXED
  }

  /** Classifies the letter case of the text, ignoring uncased characters. */
  private static Kind of(String text) {
    if (text == null) return Kind.MIXED;
    int upper = 0;
    int lower = 0;
    for (int i = 0; i < text.length(); ) {
      int c = text.codePointAt(i);
      i += Character.charCount(c);
      if (Character.isLowerCase(c)) lower++;
      else if (Character.isUpperCase(c) || Character.isTitleCase(c)) upper++;
    }
    // Fewer than two cased letters cannot show a case, so "A1" counts as MIXED.
    if (upper + lower < 2) return Kind.MIXED;
    if (lower == 0) return Kind.UPPER;
    if (upper == 0) return Kind.LOWER;
    return Kind.MIXED;
  }

  private static String map(String value, IntUnaryOperator mapping) {
    var out = new StringBuilder(value.length());
    // Each code point is mapped on its own, so one-to-many mappings such as ß to SS do not occur.
    value.codePoints().map(mapping).forEach(out::appendCodePoint);
    return out.toString();
  }
}
