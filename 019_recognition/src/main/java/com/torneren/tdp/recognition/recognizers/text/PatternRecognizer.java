/*
 * Wraps a caller-supplied definition and regex into a recognizer; the regex must cover the whole
 * value, because matches() is used rather than a substring search.
 */
package com.torneren.tdp.recognition.recognizers.text;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;

import java.util.Objects;
import java.util.regex.Pattern;

public final class PatternRecognizer implements ValueRecognizer {
  private final RecognizerDefinition definition;
  private final Pattern pattern;

  /**
   * Both arguments are required, so a null for either throws here instead of on first use.
   */
  public PatternRecognizer(RecognizerDefinition definition, Pattern pattern) {
    this.definition = Objects.requireNonNull(definition, "definition");
    this.pattern = Objects.requireNonNull(pattern, "pattern");
  }

  @Override public RecognizerDefinition definition() { return definition; }

  @Override public ValueEvidence recognize(String value, RecognitionContext context) {
    return pattern.matcher(value).matches()
        ? ValueEvidence.match(EvidenceStrength.FORMAT, "FORMAT_MATCH")
        : ValueEvidence.NO_MATCH;
  }
}
