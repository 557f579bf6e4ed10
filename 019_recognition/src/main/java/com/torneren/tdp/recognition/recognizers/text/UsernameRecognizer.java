/*
 * Reports values shaped like a username as possible, using one regex plus a letter check.
 */
package com.torneren.tdp.recognition.recognizers.text;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A value shape admits an enormous class of generated and real-world system
 * identifiers, so a matching value is only reported as possible and needs
 * context to be confirmed.
 */
public final class UsernameRecognizer implements ValueRecognizer {
  /**
   * A first letter, digit or underscore is followed by 2 to 63 letters, marks, digits, dots,
   * underscores or hyphens, giving 3 to 64 characters in total; ab is too short.
   */
  private static final Pattern VALUE_FORMAT = Pattern.compile(
      "[\\p{L}\\p{N}_][\\p{L}\\p{M}\\p{N}._-]{2,63}");

  private final RecognizerDefinition definition = new RecognizerDefinition(
      "username.shape", "1.0.0", new DataType("username", "SHAPE"), FormatDefinitions.TEXT, 1.0, 1,
      true, List.of(), List.of(new SourceReference("tdp-username-shape",
      URI.create("urn:tdp:recognition:username-shape"),
      "original-curated", "2026-10-29")));

  @Override public RecognizerDefinition definition() { return definition; }

  @Override public ValueEvidence recognize(String value, RecognitionContext context) {
    // The value must also contain a letter, so _12 or 12345 fits the regex but still returns
    // NO_MATCH.
    if (!VALUE_FORMAT.matcher(value).matches() || value.codePoints().noneMatch(Character::isLetter))
      return ValueEvidence.NO_MATCH;
    return ValueEvidence.possible("USERNAME_SHAPE_ONLY", "CONTEXT_REQUIRED");
  }
}
