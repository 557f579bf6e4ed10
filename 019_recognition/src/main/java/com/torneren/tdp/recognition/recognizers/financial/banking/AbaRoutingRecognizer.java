/*
 * Recognizes nine-digit bank routing numbers: the constructor hands the definition and a
 * nine-digit pattern to the checksum base class, and valid adds a prefix-range test and a weighted
 * check-digit test.
 */
package com.torneren.tdp.recognition.recognizers.financial.banking;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

public final class AbaRoutingRecognizer extends ChecksumValueRecognizer {

  public AbaRoutingRecognizer() {
    super(
        FormatDefinitions.format(
            "routing.us.aba",
            "bank_routing",
            "US_ABA",
            FormatDefinitions.TEXT_OR_NUMBER,
            true,
            FormatDefinitions.specification(
                "aba-routing", "https://www.aba.com/about-us/routing-number")),
        "[0-9]{9}");
  }

  @Override
  protected boolean valid(String value) {
    // The first two digits are read as a number, so 05 gives 5, which lies in the first range,
    // while 13 or 40 lie outside every range and are rejected.
    int prefix = Integer.parseInt(value.substring(0, 2));
    boolean prefixValid =
        prefix <= 12
            || (prefix >= 21 && prefix <= 32)
            || (prefix >= 61 && prefix <= 72)
            || prefix == 80;
    // Prefix 00 passes the range test, so the all-zeros value is excluded by name. The weights 3,
    // 7, 1 repeat across the nine digits, and their result must be a multiple of 10.
    return !value.equals("000000000")
        && prefixValid
        && CheckDigits.weighted(value, new int[] {3, 7, 1, 3, 7, 1, 3, 7, 1}) % 10 == 0;
  }
}
