/*
 * Finds spans that start with two letters and two digits not preceded by a letter or number, where
 * the normalized uppercase prefix has a nonzero length from BankingFormats.ibanLength, and that
 * continue with letters and digits, optionally separated by Unicode spaces.
 */
package com.torneren.tdp.recognition.extraction;

import com.torneren.tdp.data.formats.BankingFormats;
import com.torneren.tdp.recognition.SpanExtractor;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.SpanDefinition;
import com.torneren.tdp.recognition.model.SpanSearch;
import com.torneren.tdp.recognition.model.TextSpan;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class IbanSpanExtractor implements SpanExtractor {
  private static final Pattern START = Pattern.compile("(?<![\\p{L}\\p{N}])[\\p{L}]{2}[\\p{Nd}]{2}");
  private final SpanDefinition definition;

  public IbanSpanExtractor(SpanDefinition definition) {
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
      String prefix =
          UnicodeValues.normalize(matcher.group()).toUpperCase(Locale.ROOT);
      // Normalization may change the length of the match, and only four-character prefixes are
      // looked up.
      if (prefix.length() != 4) continue;
      int length = BankingFormats.ibanLength(prefix);
      if (length == 0) continue;
      int count = 0;
      int end = matcher.start();
      // The count includes the prefix; the walk stops at the expected count or after 80 code
      // points, and any punctuation ends it.
      for (int read = 0; end < text.length() && count < length && read++ < 80; ) {
        int cp = text.codePointAt(end);
        if (!Character.isLetterOrDigit(cp) && !Character.isSpaceChar(cp)) break;
        if (Character.isLetterOrDigit(cp)) count++;
        end += Character.charCount(cp);
      }
      // A following letter or digit rejects longer runs: with an expected length of 22, a
      // 23-character run stops at 22 and is dropped.
      if (count == length
          && (end >= text.length() || !Character.isLetterOrDigit(text.codePointAt(end)))) {
        if (result.size() == maximumCandidates) return new SpanSearch(result, true);
        result.add(new TextSpan(matcher.start(), end));
      }
    }
    return new SpanSearch(result, false);
  }
}
