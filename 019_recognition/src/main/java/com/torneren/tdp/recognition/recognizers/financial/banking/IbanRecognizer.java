/*
 * Recognizes international bank account numbers in two stages: a candidate test decides whether
 * the value is worth checking at all, then the full format and checksum test chooses between a
 * checksum-strength match and a mere possibility.
 */
package com.torneren.tdp.recognition.recognizers.financial.banking;

import com.torneren.tdp.data.formats.BankingFormats;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

public final class IbanRecognizer implements ValueRecognizer {
  private static final RecognizerDefinition DEFINITION =
      FormatDefinitions.format(
          "bank.iban",
          "bank_account",
          "IBAN",
          FormatDefinitions.TEXT,
          false,
          FormatDefinitions.COMMONS,
          "iban",
          "bank account",
          "kontonummer");

  @Override
  public RecognizerDefinition definition() {
    return DEFINITION;
  }

  @Override
  public ValueEvidence recognize(String value, RecognitionContext context) {
    if (!BankingFormats.isIbanCandidate(value)) {
      return ValueEvidence.NO_MATCH;
    }
    // A candidate that fails the national format or checksum test is reported as possible, not
    // NO_MATCH; only values the candidate test rejects are dropped entirely.
    return BankingFormats.isIban(value)
        ? ValueEvidence.match(EvidenceStrength.CHECKSUM, "NATIONAL_FORMAT", "CHECKSUM_VALID")
        : ValueEvidence.possible("INVALID_FORMAT_OR_CHECKSUM");
  }
}
