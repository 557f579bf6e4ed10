/*
 * Flags plain numbers as possible amounts with no currency. Each NumberNotation is tried in
 * declaration order, then scientific notation with a dot or a comma separator, and the first
 * success gives a POSSIBLE result.
 */
package com.torneren.tdp.recognition.recognizers.financial.money;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.recognizers.numeric.NumberNotation;
import com.torneren.tdp.recognition.recognizers.numeric.ScientificNumberRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

public final class UnmarkedAmountRecognizer implements ValueRecognizer {
  private static final RecognizerDefinition DEFINITION =
      FormatDefinitions.format(
          "money.unmarked",
          "monetary_amount",
          "UNMARKED_NUMBER",
          StorageSources.NUMERIC_INPUTS,
          true,
          StorageSources.NUMBERS,
          "amount",
          "betrag",
          "montant",
          "importo");
  /**
   * Shared static recognizers, one per decimal separator, reused across all instances and calls.
   */
  private static final ScientificNumberRecognizer DOT = new ScientificNumberRecognizer('.');
  private static final ScientificNumberRecognizer COMMA =
      new ScientificNumberRecognizer(',');

  @Override
  public RecognizerDefinition definition() {
    return DEFINITION;
  }

  @Override
  public ValueEvidence recognize(String value, RecognitionContext context) {
    for (NumberNotation notation : NumberNotation.values()) {
      if (notation.matches(value)) {
        // This result and the one below are at most POSSIBLE, with the same two reasons whichever
        // check succeeded.
        return ValueEvidence.possible(
            "CURRENCY_UNSPECIFIED", "CONTEXT_REQUIRED");
      }
    }
    if (DOT.recognize(value, context).outcome() == ValueEvidence.Outcome.MATCH
        || COMMA.recognize(value, context).outcome() == ValueEvidence.Outcome.MATCH) {
      return ValueEvidence.possible("CURRENCY_UNSPECIFIED", "CONTEXT_REQUIRED");
    }
    // Anything that neither a notation nor a scientific recognizer accepts is dropped.
    return ValueEvidence.NO_MATCH;
  }
}
