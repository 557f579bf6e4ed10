/*
 * Recognizes SIN numbers given as nine digits or as three groups of three joined by spaces or by
 * hyphens. The separators are stripped, and the digits must pass Luhn and must not all be the
 * same.
 */
package com.torneren.tdp.recognition.recognizers.identity.americas;

import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

import org.apache.commons.validator.routines.checkdigit.LuhnCheckDigit;

public final class CanadianSinRecognizer extends ChecksumValueRecognizer {
   /**
    * Both separators in a value must be the same kind, so 123-456 789 does not match.
    */
   private static final Pattern INPUT =
      Pattern.compile("[0-9]{9}|[0-9]{3} [0-9]{3} [0-9]{3}|[0-9]{3}-[0-9]{3}-[0-9]{3}");

   public CanadianSinRecognizer() {
      super(
         FormatDefinitions.format(
            "national.ca.sin",
            "national_id",
            "CA_SIN",
            FormatDefinitions.TEXT_OR_NUMBER,
            true,
            FormatDefinitions.specification(
               "service-canada-sin",
               "https://www.canada.ca/en/employment-social-development/services/sin.html"),
            "sin",
            "social insurance number",
            "numéro d’assurance sociale"),
         "[0-9]{9}");
   }

   @Override
   protected String canonical(String value) {
      return INPUT.matcher(value).matches() ? value.replace(" ", "").replace("-", "") : "";
   }

   @Override
   protected boolean valid(String code) {
      // 000000000 passes Luhn with a sum of 0, so at least two different digits are required.
      return code.chars().distinct().count() > 1L
         && LuhnCheckDigit.LUHN_CHECK_DIGIT.isValid(code);
   }
}
