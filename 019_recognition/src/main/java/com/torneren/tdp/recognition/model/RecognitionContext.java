/*
 * Carries the input kind and optional region hints; DEFAULT lists every region the phone-number
 * library supports. Construction copies the region list and accepts at most 300 entries.
 */
package com.torneren.tdp.recognition.model;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.List;
import java.util.Objects;

/** Input kind and region hints for recognition. */
public record RecognitionContext(ValueKind inputKind, List<String> phoneRegions, String countryHint) {
  /** String input, all supported phone regions in sorted order, no country hint. */
  public static final RecognitionContext DEFAULT = new RecognitionContext(
      ValueKind.STRING,
      PhoneNumberUtil.getInstance().getSupportedRegions().stream().sorted().toList(),
      null);

  public RecognitionContext {
    Objects.requireNonNull(inputKind, "inputKind");
    phoneRegions = List.copyOf(phoneRegions);
    if (phoneRegions.size() > 300 || (countryHint != null && !validRegion(countryHint))) {
      throw new IllegalArgumentException("Invalid region hint");
    }
    for (var region : phoneRegions) {
      if (!validRegion(region)) throw new IllegalArgumentException("Invalid region hint");
    }
  }

  /**
   * Checks shape only: 'DE' and 'ZZ' pass, while 'de' and 'DEU' fail. The country hint and each
   * listed region must pass.
   */
  private static boolean validRegion(String region) {
    return region.length() == 2
        && region.charAt(0) >= 'A' && region.charAt(0) <= 'Z'
        && region.charAt(1) >= 'A' && region.charAt(1) <= 'Z';
  }
}
