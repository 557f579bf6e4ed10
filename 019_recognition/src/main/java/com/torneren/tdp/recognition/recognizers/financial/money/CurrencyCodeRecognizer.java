/*
 * Recognizes ISO 4217 currency codes by dictionary lookup, in either the three-letter form or the
 * numeric form chosen at construction. The chosen form sets both the definition's identifiers and
 * which code set from CurrencyTokens is consulted.
 */
package com.torneren.tdp.recognition.recognizers.financial.money;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.util.Locale;
import java.util.Objects;

public final class CurrencyCodeRecognizer implements ValueRecognizer {
  public enum Format {
    ALPHABETIC,
    NUMERIC
  }

  private final Format format;
  private final RecognizerDefinition definition;

  public CurrencyCodeRecognizer(Format format) {
    this.format = Objects.requireNonNull(format, "format");
    // For NUMERIC the identifier becomes currency.code.numeric and the subtype ISO_4217_NUMERIC;
    // the boolean flag is true only for that form.
    this.definition =
        FormatDefinitions.format(
            "currency.code." + format.name().toLowerCase(Locale.ROOT),
            "currency_code",
            "ISO_4217_" + format.name(),
            FormatDefinitions.TEXT_OR_NUMBER,
            format == Format.NUMERIC,
            StorageSources.CURRENCIES,
            "currency",
            "waehrung",
            "devise");
  }

  @Override
  public RecognizerDefinition definition() {
    return definition;
  }

  @Override
  public ValueEvidence recognize(String value, RecognitionContext context) {
    // Alphabetic codes are upper-cased first, so usd matches. Numeric codes are compared as given
    // against the three-digit strings from Currency, so 036 matches but 36 does not.
    boolean known =
        format == Format.ALPHABETIC
            ? CurrencyTokens.CODES.contains(value.toUpperCase(Locale.ROOT))
            : CurrencyTokens.NUMERIC_CODES.contains(value);
    return known
        ? ValueEvidence.match(EvidenceStrength.DICTIONARY, "ISO_CURRENCY_CODE")
        : ValueEvidence.NO_MATCH;
  }
}
