/*
 * Recognizes bank identifier codes by structure alone: recognize asks BankingFormats whether the
 * value has the code's shape and reports a format-strength match, without looking the code up
 * anywhere.
 */
package com.torneren.tdp.recognition.recognizers.financial.banking;

import com.torneren.tdp.data.formats.BankingFormats;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

public final class BicRecognizer implements ValueRecognizer {
  /**
   * Built per instance rather than shared statically; definition returns this same object on every
   * call.
   */
  private final RecognizerDefinition definition =
      FormatDefinitions.format(
          "bank.bic",
          "bic",
          "ISO_9362",
          FormatDefinitions.TEXT,
          true,
          FormatDefinitions.specification(
              "swift-bic",
              "https://www.swift.com/standards/data-standards/bic-business-identifier-code"));

  @Override
  public RecognizerDefinition definition() {
    return definition;
  }

  @Override
  public ValueEvidence recognize(String value, RecognitionContext context) {
    if (!BankingFormats.isBic(value)) {
      return ValueEvidence.NO_MATCH;
    }
    // The second reason records that passing the structural test says nothing about whether the
    // code is actually assigned.
    return ValueEvidence.match(EvidenceStrength.FORMAT, "BIC_STRUCTURE", "NO_REGISTRY_CHECK");
  }
}
