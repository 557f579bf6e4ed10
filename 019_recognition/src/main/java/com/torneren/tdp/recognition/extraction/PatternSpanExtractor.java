/*
 * Runs one regular expression over the text and turns each match into a span, after cheap
 * pre-checks and an end trim chosen by Ending. EXACT keeps the match as it is, IP drops trailing
 * dots, and MAILBOX drops trailing punctuation and quotes. URL does the same and also drops
 * closing brackets that have no opening partner inside the match. A non-empty markers string works
 * as a filter: text containing none of its characters is skipped without running the pattern.
 */
package com.torneren.tdp.recognition.extraction;

import com.torneren.tdp.recognition.SpanExtractor;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.SpanDefinition;
import com.torneren.tdp.recognition.model.SpanSearch;
import com.torneren.tdp.recognition.model.TextSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/** Locates pattern matches and trims trailing punctuation according to the kind of ending. */
public final class PatternSpanExtractor implements SpanExtractor {
  public enum Ending {
    EXACT,
    MAILBOX,
    URL,
    IP
  }

  private final SpanDefinition definition;
  private final Pattern pattern;
  private final Ending ending;
  private final String markers;
  /**
   * When this is false, examinesEverySampleValue reports true, because the two flags are always
   * opposite.
   */
  private final boolean contributesCandidates;

  public PatternSpanExtractor(SpanDefinition definition, Pattern pattern, Ending ending) {
    this(definition, pattern, ending, "", true);
  }

  public PatternSpanExtractor(
      SpanDefinition definition,
      Pattern pattern,
      Ending ending,
      String markers,
      boolean contributesCandidates) {
    this.definition = Objects.requireNonNull(definition);
    this.pattern = Objects.requireNonNull(pattern);
    this.ending = Objects.requireNonNull(ending);
    this.markers = Objects.requireNonNull(markers);
    this.contributesCandidates = contributesCandidates;
  }

  @Override
  public SpanDefinition definition() {
    return definition;
  }

  @Override
  public boolean contributesCandidates() {
    return contributesCandidates;
  }

  @Override
  public boolean examinesEverySampleValue() {
    return !contributesCandidates;
  }

  @Override
  public SpanSearch locate(String text, RecognitionContext context, int maximumCandidates) {
    if (!markers.isEmpty() && !containsMarker(text)) return new SpanSearch(List.of(), false);
    // An IP literal needs a dot or a colon, so text without either skips the regex.
    if (ending == Ending.IP && text.indexOf('.') < 0 && text.indexOf(':') < 0) {
      return new SpanSearch(List.of(), false);
    }
    var result = new ArrayList<TextSpan>();
    var matcher = pattern.matcher(text);
    while (matcher.find()) {
      int end = trimEnd(text, matcher.start(), matcher.end());
      // A match trimmed to nothing is skipped; the matcher resumes from the untrimmed end, so
      // trimmed characters are not scanned again.
      if (end <= matcher.start()) continue;
      if (result.size() == maximumCandidates) return new SpanSearch(result, true);
      result.add(new TextSpan(matcher.start(), end));
    }
    return new SpanSearch(result, false);
  }

  private boolean containsMarker(String text) {
    for (int i = 0; i < markers.length(); i++) {
      if (text.indexOf(markers.charAt(i)) >= 0) return true;
    }
    return false;
  }

  private int trimEnd(String text, int start, int end) {
    if (ending == Ending.EXACT) return end;
    if (ending == Ending.IP) {
      // Trailing dots are not part of an IP literal.
      while (end > start && text.charAt(end - 1) == '.') end--;
      return end;
    }
    // Punctuation and unbalanced brackets are removed alternately, so for URL "x)." loses the dot
    // and then the bracket.
    while (end > start) {
      char last = text.charAt(end - 1);
      if (".,;:!?\"'".indexOf(last) >= 0) {
        end--;
        continue;
      }
      if (ending == Ending.URL && ")]}".indexOf(last) >= 0) {
        // A closing bracket is trimmed only when it has no opening partner in the match.
        char opening = last == ')' ? '(' : last == ']' ? '[' : '{';
        int balance = 0;
        for (int i = start; i < end; i++) {
          if (text.charAt(i) == opening) balance++;
          if (text.charAt(i) == last) balance--;
        }
        if (balance >= 0) break;
        end--;
        continue;
      }
      break;
    }
    return end;
  }
}
