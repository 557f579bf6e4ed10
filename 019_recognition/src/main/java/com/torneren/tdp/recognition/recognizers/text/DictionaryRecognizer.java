/*
 * Recognizes person first names, last names or city names by looking the value up in a Vocabulary
 * for one language and category. The constructor fixes the definition and builds both evidence
 * results once, and each lookup returns one of them or NO_MATCH. Plain strings are wrapped in
 * PreparedValue, which supplies the exact and folded keys for the two lookups.
 */
package com.torneren.tdp.recognition.recognizers.text;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.vocabulary.Vocabulary;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class DictionaryRecognizer implements ValueRecognizer {
  private final Vocabulary vocabulary;
  private final String language;
  private final Vocabulary.Category category;
  private final RecognizerDefinition definition;
  private final ValueEvidence exactEvidence;
  private final ValueEvidence foldedEvidence;

  public DictionaryRecognizer(Vocabulary vocabulary, String language,
                              Vocabulary.Category category) {
    this.vocabulary = Objects.requireNonNull(vocabulary, "vocabulary");
    this.language = language;
    this.category = category;
    // Only FIRST_NAME, LAST_NAME and CITY are accepted; any other category throws.
    String main = switch (category) {
      case FIRST_NAME -> "person_first_name";
      case LAST_NAME -> "person_last_name";
      case CITY -> "city";
      default -> throw new IllegalArgumentException("Use the street recognizer for address vocabulary");
    };
    // For language DE and category CITY, the id is lexicon.de.city and the reason below is
    // LEXICON_DE.
    String id = "lexicon." + language.toLowerCase(Locale.ROOT) + "."
        + category.name().toLowerCase(Locale.ROOT);
    this.definition = new RecognizerDefinition(id, "1.1.0", new DataType(main, "LEXICON"),
        FormatDefinitions.TEXT, 0.6, 1, false, List.of(), vocabulary.sources(language, category),
        language);
    String reason = "LEXICON_" + language.toUpperCase(Locale.ROOT);
    this.exactEvidence = ValueEvidence.match(
        EvidenceStrength.DICTIONARY, "DICTIONARY_EXACT", reason);
    // Folded hits carry an explicit score of 0.55 instead of going through the DICTIONARY
    // strength.
    this.foldedEvidence = new ValueEvidence(
        ValueEvidence.Outcome.MATCH, 0.55, List.of("DICTIONARY_FOLDED", reason));
  }

  @Override public RecognizerDefinition definition() { return definition; }

  @Override public ValueEvidence recognize(String value, RecognitionContext context) {
    return recognizePrepared(new PreparedValue(value), context);
  }

  @Override
  public ValueEvidence recognizePrepared(PreparedValue value, RecognitionContext context) {
    // The exact key is checked first, so a value found both ways gets the exact evidence.
    if (vocabulary.containsKey(language, category, value.dictionaryKey())) {
      return exactEvidence;
    }
    if (vocabulary.containsFoldedKey(language, category, value.foldedKey())) {
      return foldedEvidence;
    }
    return ValueEvidence.NO_MATCH;
  }
}
