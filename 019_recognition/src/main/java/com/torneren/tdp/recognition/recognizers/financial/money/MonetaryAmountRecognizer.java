/*
 * Recognizes currency-marked amounts whose number follows one NumberNotation.
 * CurrencyTokens.extract strips the code or symbol, the notation checks the remaining numeric
 * text, and the evidence lists which currencies were seen. recognize only wraps the string in a
 * PreparedValue, so both entry points run the same path.
 */
package com.torneren.tdp.recognition.recognizers.financial.money;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.recognizers.numeric.NumberNotation;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class MonetaryAmountRecognizer implements ValueRecognizer {
  private final NumberNotation notation;
  private final RecognizerDefinition definition;

  public MonetaryAmountRecognizer(NumberNotation notation) {
    this.notation = Objects.requireNonNull(notation, "notation");
    // Built directly rather than through FormatDefinitions, listing the number, currency and
    // marker sources together. The id is money. followed by the lower-cased notation name.
    this.definition = new RecognizerDefinition(
            "money." + notation.name().toLowerCase(Locale.ROOT),
            "1.0.0",
            new DataType("monetary_amount", notation.name()),
            FormatDefinitions.TEXT,
            0.80,
            1,
            false,
            List.of("amount", "money", "montant", "betrag", "importo"),
            List.of(StorageSources.NUMBERS, StorageSources.CURRENCIES,
                StorageSources.CURRENCY_MARKERS));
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
      PreparedValue value, RecognitionContext context) {
    CurrencyTokens.Amount amount = CurrencyTokens.extract(value);
    // The numeric text still carries any restored sign or parentheses, so the notation itself must
    // accept them for the value to match.
    if (amount == null || !notation.matches(amount.numeric())) {
      return ValueEvidence.NO_MATCH;
    }
    if (amount.conflictingCodes()) {
      return ValueEvidence.possible("CONFLICTING_CURRENCY_CODES");
    }
    ArrayList<String> reasons = new ArrayList<>();
    reasons.add("NUMERIC_GRAMMAR_VALID");
    if (amount.prefixCode() != null) {
      reasons.add("CURRENCY_" + amount.prefixCode());
    }
    // A suffix that repeats the prefix code, as in USD 5 USD, is listed only once.
    if (amount.suffixCode() != null && !amount.suffixCode().equals(amount.prefixCode())) {
      reasons.add("CURRENCY_" + amount.suffixCode());
    }
    if (amount.hasSymbol()) {
      reasons.add("CURRENCY_SYMBOL_COUNTRY_UNRESOLVED");
    }
    // For EUR 12, if the notation accepts 12, the reasons are NUMERIC_GRAMMAR_VALID and
    // CURRENCY_EUR, scored at format strength.
    return new ValueEvidence(
        ValueEvidence.Outcome.MATCH, EvidenceStrength.FORMAT.score(), reasons);
  }
}
