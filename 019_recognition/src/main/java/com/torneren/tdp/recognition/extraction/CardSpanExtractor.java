/*
 * Finds runs of 13 to 19 decimal digits, optionally separated by hyphens or Unicode space
 * characters, that start at a digit not preceded by a letter, number or plus sign and end before
 * any letter or digit.
 */
package com.torneren.tdp.recognition.extraction;

import com.torneren.tdp.recognition.SpanExtractor;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.SpanDefinition;
import com.torneren.tdp.recognition.model.SpanSearch;
import com.torneren.tdp.recognition.model.TextSpan;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

public final class CardSpanExtractor implements SpanExtractor {
  private static final Pattern START = Pattern.compile("(?<![\\p{L}\\p{N}+＋])\\p{Nd}");
  private final SpanDefinition definition;

  public CardSpanExtractor(SpanDefinition definition) {
    this.definition = Objects.requireNonNull(definition);
  }

  @Override
  public SpanDefinition definition() {
    return definition;
  }

  @Override
  public SpanSearch locate(String text, RecognitionContext context, int maximumCandidates) {
    var result = new ArrayList<TextSpan>();
    var matcher = START.matcher(text);
    while (matcher.find()) {
      int count = 0;
      int end = matcher.start();
      // Each start reads at most 60 code points and stops after 19 digits; a tab, newline or any
      // other character ends the walk.
      for (int read = 0; end < text.length() && count < 19 && read++ < 60; ) {
        int cp = text.codePointAt(end);
        if (Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER) count++;
        else if (cp != '-' && !Character.isSpaceChar(cp)) break;
        end += Character.charCount(cp);
        // Every digit from the 13th on that ends at a boundary adds a span, so
        // "1234567890123-4567" yields spans of 13 and 18 characters from the same start.
        if (Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER
            && count >= 13
            && (end >= text.length() || !Character.isLetterOrDigit(text.codePointAt(end)))) {
          // Once the list holds maximumCandidates spans, the next candidate causes a return with
          // the truncation flag set instead of being added.
          if (result.size() == maximumCandidates) return new SpanSearch(result, true);
          result.add(new TextSpan(matcher.start(), end));
        }
      }
    }
    return new SpanSearch(result, false);
  }
}
