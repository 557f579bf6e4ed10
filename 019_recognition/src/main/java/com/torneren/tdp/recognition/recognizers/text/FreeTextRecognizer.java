/*
 * Flags long, word-rich text as prose by its shape alone, without judging its content.
 */
package com.torneren.tdp.recognition.recognizers.text;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.net.URI;
import java.util.List;

public final class FreeTextRecognizer implements ValueRecognizer {
  private final RecognizerDefinition definition = new RecognizerDefinition(
      "text.prose_shape", "1.0.0", new DataType("free_text", "PROSE_SHAPE"),
      FormatDefinitions.TEXT, 0.5, 3, false, List.of(), List.of(new SourceReference(
      "tdp-prose-shape", URI.create("urn:tdp:recognition:prose-shape"),
      "original-curated", "2026-10-29; storage shape only")));

  @Override public RecognizerDefinition definition() { return definition; }

  @Override public ValueEvidence recognize(String value, RecognitionContext context) {
    // Text under 20 characters, text containing :// or @, and text with no letters are ruled out,
    // which excludes URL-like and address-like values.
    if (value.length() < 20 || value.contains("://") || value.indexOf('@') >= 0
        || value.codePoints().noneMatch(Character::isLetter))
      return ValueEvidence.NO_MATCH;
    int words = value.split("\\s+").length;
    long han = value.codePoints().filter(c -> Character.UnicodeScript.of(c)
        == Character.UnicodeScript.HAN).count();
    // The text needs at least five whitespace-separated tokens or twelve Han characters, so text
    // without spaces can still qualify; twenty Han characters count as one word but pass. Leading
    // whitespace adds an empty first token to the count.
    if (words < 5 && han < 12) return ValueEvidence.NO_MATCH;
    return ValueEvidence.match(EvidenceStrength.SHAPE,
        "PROSE_SHAPE_ONLY", "SENSITIVITY_NOT_INFERRED");
  }
}
