/*
 * Recognizes amounts written with a dash in place of the cents, such as 1'250.- or CHF 1'250.-,
 * with or without a currency marker. The body is the extracted number when a marker is present and
 * the raw text otherwise. It must fit BODY_FORMAT, and the part before the dot must fit one of
 * three integer notations.
 */
package com.torneren.tdp.recognition.recognizers.financial.money;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.recognizers.numeric.NumberNotation;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.util.regex.Pattern;

public final class SwissZeroCentsRecognizer implements ValueRecognizer {
  /**
   * Allows one to eighty digits, apostrophe characters or spaces, followed by a dot and exactly
   * one dash character.
   */
  private static final Pattern BODY_FORMAT =
      Pattern.compile("[0-9'\u2019 ]{1,80}\\.[-\u2013\u2014]");
  private static final RecognizerDefinition DEFINITION =
      FormatDefinitions.format(
          "money.swiss_zero_cents",
          "monetary_amount",
          "SWISS_ZERO_CENTS",
          FormatDefinitions.TEXT,
          false,
          StorageSources.CURRENCY_MARKERS,
          "betrag",
          "amount");

  @Override
  public RecognizerDefinition definition() {
    return DEFINITION;
  }

  @Override
  public ValueEvidence recognize(String value, RecognitionContext context) {
    return recognizePrepared(new PreparedValue(value), context);
  }

  @Override
  public ValueEvidence recognizePrepared(
      PreparedValue value, RecognitionContext context) {
    CurrencyTokens.Amount amount = CurrencyTokens.extract(value);
    // With a leading sign, extract returns null because the number ends in a dash, and the raw
    // text then fails BODY_FORMAT.
    String body = amount == null ? value.text() : amount.numeric();
    if (!BODY_FORMAT.matcher(body).matches()) {
      return ValueEvidence.NO_MATCH;
    }
    // Drops the trailing dot and dash, so 1'250.- leaves 1'250. The notation checks are still
    // needed because BODY_FORMAT accepts any mix of its characters, such as 1''2.
    String integer = body.substring(0, body.length() - 2);
    boolean integerStructure =
        NumberNotation.INTEGER.matches(integer)
            || NumberNotation.GROUP_APOSTROPHE_DECIMAL_DOT.matches(integer)
            || NumberNotation.GROUP_SPACE_DECIMAL_DOT.matches(integer);
    if (!integerStructure) {
      return ValueEvidence.NO_MATCH;
    }
    if (amount != null && amount.conflictingCodes()) {
      return ValueEvidence.possible("CONFLICTING_CURRENCY_CODES");
    }
    return ValueEvidence.match(
        EvidenceStrength.FORMAT,
        "SWISS_ZERO_CENTS",
        amount == null ? "CURRENCY_UNSPECIFIED" : "CURRENCY_MARKER_PRESENT");
  }
}
