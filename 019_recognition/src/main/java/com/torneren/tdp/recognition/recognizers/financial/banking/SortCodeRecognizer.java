/*
 * Recognizes six-digit bank sort codes. The grouped notation with a separator counts as a format
 * match, while six bare digits only yield a possibility, because nothing else sets them apart from
 * any other six-digit number.
 */
package com.torneren.tdp.recognition.recognizers.financial.banking;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

public final class SortCodeRecognizer implements ValueRecognizer {
  /**
   * The back-reference \1 forces both separators to be the same character, so 12-34-56 and 12 34
   * 56 match but 12-34 56 does not.
   */
  private static final Pattern FORMATTED =
      Pattern.compile("[0-9]{2}([- ])[0-9]{2}\\1[0-9]{2}");
  private static final Pattern BARE = Pattern.compile("[0-9]{6}");

  private static final RecognizerDefinition DEFINITION =
      FormatDefinitions.format(
          "routing.gb.sort",
          "bank_routing",
          "GB_SORT_CODE",
          FormatDefinitions.TEXT_OR_NUMBER,
          true,
          FormatDefinitions.specification(
              "uk-sort-code",
              "https://www.wearepay.uk/what-we-do/clearing-and-settlement-services/industry-services/sort-code-information/"));

  @Override
  public RecognizerDefinition definition() {
    return DEFINITION;
  }

  @Override
  public ValueEvidence recognize(String value, RecognitionContext context) {
    if (FORMATTED.matcher(value).matches()) {
      return ValueEvidence.match(EvidenceStrength.FORMAT, "SORT_CODE_NOTATION_ONLY");
    }
    // Values such as 12.34.56 or 1234567 fit neither pattern and get NO_MATCH.
    return BARE.matcher(value).matches()
        ? ValueEvidence.possible("SORT_CODE_CONTEXT_REQUIRED")
        : ValueEvidence.NO_MATCH;
  }
}
