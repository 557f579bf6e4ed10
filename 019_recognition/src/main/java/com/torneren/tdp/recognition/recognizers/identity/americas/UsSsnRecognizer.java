/*
 * Recognizes SSN-shaped values, hyphenated or as nine bare digits, and grades them. Out-of-range
 * parts give only a possible result, valid hyphenated values a FORMAT match, and bare digits a
 * weaker SHAPE match that asks for context.
 */
package com.torneren.tdp.recognition.recognizers.identity.americas;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

public final class UsSsnRecognizer implements ValueRecognizer {
   /**
    * A value has either both hyphens or none, so the contains("-") test below tells the two forms
    * apart.
    */
   private static final Pattern VALUE_FORMAT = Pattern.compile("[0-9]{3}-[0-9]{2}-[0-9]{4}|[0-9]{9}");
   private static final RecognizerDefinition DEFINITION = FormatDefinitions.format(
      "national.us.ssn",
      "national_id",
      "US_SSN",
      FormatDefinitions.TEXT_OR_NUMBER,
      false,
      FormatDefinitions.specification(
         "ssa-ssn", "https://www.ssa.gov/employer/randomizationfaqs.html"),
      "ssn",
      "social security number");

   @Override
   public RecognizerDefinition definition() {
      return DEFINITION;
   }

   @Override
   public ValueEvidence recognize(String value, RecognitionContext context) {
      if (!VALUE_FORMAT.matcher(value).matches()) {
         return ValueEvidence.NO_MATCH;
      }
      String digits = value.replace("-", "");
      int area = CheckDigits.number(digits, 0, 3);
      // Area 000, 666 and 900-999, group 00 and serial 0000 are rejected. For example, 666-12-3456
      // and 123-00-4567 give INVALID_NATIONAL_FORMAT, while 123-45-6789 passes.
      boolean valid =
         area != 0
            && area != 666
            && area < 900
            && CheckDigits.number(digits, 3, 5) != 0
            && CheckDigits.number(digits, 5, 9) != 0;
      if (!valid) {
         // A value with the right shape but invalid parts is still reported as possible, not as no
         // match.
         return ValueEvidence.possible("INVALID_NATIONAL_FORMAT");
      }
      return value.contains("-")
         ? ValueEvidence.match(EvidenceStrength.FORMAT, "NATIONAL_FORMAT")
         : ValueEvidence.match(
            EvidenceStrength.SHAPE, "UNFORMATTED_DIGITS", "CONTEXT_REQUIRED");
   }
}
