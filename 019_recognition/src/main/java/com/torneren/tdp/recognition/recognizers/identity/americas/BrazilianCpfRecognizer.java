/*
 * Recognizes CPF numbers written as 11 bare digits or as ddd.ddd.ddd-dd. canonical strips the
 * punctuation, and valid checks the two trailing check digits.
 */
package com.torneren.tdp.recognition.recognizers.identity.americas;

import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

public final class BrazilianCpfRecognizer extends ChecksumValueRecognizer {
   private static final Pattern INPUT = Pattern.compile("[0-9]{11}|[0-9]{3}\\.[0-9]{3}\\.[0-9]{3}-[0-9]{2}");

   public BrazilianCpfRecognizer() {
      super(
         FormatDefinitions.format(
            "national.br.cpf",
            "national_id",
            "BR_CPF",
            FormatDefinitions.TEXT_OR_NUMBER,
            true,
            FormatDefinitions.specification(
               "receita-efinanceira", "https://sped.rfb.gov.br/arquivo/download/7961"),
            "cpf"),
         "[0-9]{11}");
   }

   @Override
   protected String canonical(String value) {
      // Any other shape, such as mixed punctuation, becomes an empty string.
      return INPUT.matcher(value).matches() ? value.replace(".", "").replace("-", "") : "";
   }

   @Override
   protected boolean valid(String code) {
      // Repeated-digit numbers such as 11111111111 satisfy both check digits, so they are rejected
      // first.
      if (code.chars().distinct().count() == 1L) {
         return false;
      }
      // Pass end=9 weights digits 0-8 by 10 down to 2, and pass end=10 weights digits 0-9 by 11
      // down to 2, with remainder 10 counting as 0. For example, 11144477735 gives sums 162 and
      // 204 and checks 3 and 5.
      for (int end = 9; end <= 10; end++) {
         int sum = 0;
         for (int i = 0; i < end; i++) {
            sum += (code.charAt(i) - '0') * (end + 1 - i);
         }
         int check = sum * 10 % 11;
         if ((check == 10 ? 0 : check) != code.charAt(end) - '0') {
            return false;
         }
      }
      return true;
   }
}
