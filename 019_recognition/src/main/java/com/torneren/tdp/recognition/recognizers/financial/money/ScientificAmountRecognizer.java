/*
 * Recognizes scientific-notation numbers that carry a currency code or symbol.
 * CurrencyTokens.extract separates the marker, and a ScientificNumberRecognizer built for the
 * chosen decimal separator judges the numeric remainder.
 */
package com.torneren.tdp.recognition.recognizers.financial.money;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.recognizers.numeric.ScientificNumberRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.util.Locale;

public final class ScientificAmountRecognizer implements ValueRecognizer {
  private final ScientificNumberRecognizer numbers;
  private final RecognizerDefinition definition;

  public ScientificAmountRecognizer(char separator) {
    // The inner recognizer is created once per instance and reused for every value.
    this.numbers = new ScientificNumberRecognizer(separator);
    // Only '.' gives the dot subtype; every other separator, not just ',', is labelled
    // SCIENTIFIC_COMMA.
    String subtype = separator == '.' ? "SCIENTIFIC_DOT" : "SCIENTIFIC_COMMA";
    this.definition =
        FormatDefinitions.format(
            "money." + subtype.toLowerCase(Locale.ROOT),
            "monetary_amount",
            subtype,
            FormatDefinitions.TEXT,
            false,
            StorageSources.CURRENCIES,
            "amount",
            "scientific amount");
  }

  @Override
  public RecognizerDefinition definition() {
    return definition;
  }

  @Override
  public ValueEvidence recognize(String value, RecognitionContext context) {
    return recognizePrepared(new PreparedValue(value), context);
  }

  @Override
  public ValueEvidence recognizePrepared(
      PreparedValue value,
      RecognitionContext context) {
    CurrencyTokens.Amount amount = CurrencyTokens.extract(value);
    // Unmarked values fail here because extract returns null. A POSSIBLE outcome from the number
    // recognizer also counts as no match; only its MATCH passes.
    if (amount == null
            || numbers
            .recognize(amount.numeric(), context)
            .outcome()
        != ValueEvidence.Outcome.MATCH) {
      return ValueEvidence.NO_MATCH;
    }
    // Unlike MonetaryAmountRecognizer, the reasons are fixed and do not name the currency codes
    // found; conflicting codes downgrade the result to a possibility.
    return amount.conflictingCodes()
        ? ValueEvidence.possible("CONFLICTING_CURRENCY_CODES")
        : ValueEvidence.match(
            EvidenceStrength.FORMAT,
            "SCIENTIFIC_NUMBER_VALID",
            "CURRENCY_MARKER_PRESENT");
  }
}
