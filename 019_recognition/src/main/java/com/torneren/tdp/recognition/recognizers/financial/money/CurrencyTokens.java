/*
 * Splits an amount string into its numeric text and any currency code or symbol around it, for the
 * monetary recognizers in this package. extract removes, in order, surrounding parentheses, one
 * leading sign, a leading code or marker and a trailing code or marker, then puts the sign and
 * parentheses back on the remaining number. CODES and NUMERIC_CODES come from the Java Currency
 * registry.
 */
package com.torneren.tdp.recognition.recognizers.financial.money;

import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

final class CurrencyTokens {
  static final Set<String> CODES =
      Currency.getAvailableCurrencies().stream()
          .map(Currency::getCurrencyCode)
          .collect(Collectors.toUnmodifiableSet());
  static final Set<String> NUMERIC_CODES =
      Currency.getAvailableCurrencies().stream()
          .map(Currency::getNumericCodeAsString)
          .collect(Collectors.toUnmodifiableSet());
  // Longest markers first, so that e.g. "US$" is preferred over "$".
  private static final List<String> MARKERS =
      List.of(
          "US$", "CA$", "C$", "AU$", "A$", "NZ$", "HK$", "R$", "NT$", "SFr.", "Fr.", "Rs.",
          "Rs", "\u0930\u0941.", "\u0930\u0941", "\u0930\u0941\u092a\u092f\u0947",
          "\u099f\u09be\u0995\u09be", "\u0631\u0648\u067e\u06d2", "\u0631\u064a\u0627\u0644",
          "\u0631\u06cc\u0627\u0644", "\u062f\u0631\u0647\u0645", "\u062f\u064a\u0646\u0627\u0631",
          "\u0631.\u0633.", "\u0631.\u0633", "\u062f.\u0625", "\u062c.\u0645", "\u0631.\u0642",
          "\u062f.\u0643", "\u062f.\u0628", "\u0631.\u0639", "\u062f.\u062c", "\u062f.\u062a",
          "\u062f.\u0645.", "\u4eba\u6c11\u5e01", "\u4eba\u6c11\u5e63", "\u7f8e\u5143",
          "\u6b27\u5143", "\u6b50\u5143", "\u82f1\u9551", "\u82f1\u938a", "\u65e5\u5143",
          "\u65e5\u5713", "\u745e\u90ce", "\u5143", "\u5706", "\u5713", "\u5186", "$", "\u20ac",
          "\u00a3", "\u00a5", "\u20b9", "\u20bd", "\u20a9", "\u20ba", "\u20ab", "\u0e3f", "\u20aa",
          "\u20a6", "\u20b1", "\u20b4", "\u09f3", "\ufdfc")
          .stream()
          .map(UnicodeValues::normalize)
          .distinct()
          .sorted(
              Comparator.comparingInt(String::length)
                  .reversed()
                  .thenComparing(Comparator.naturalOrder()))
          .toList();

  /**
   * numeric holds the number with any sign and parentheses restored. The codes are upper-cased
   * three-letter codes or null, and hasSymbol is true when a marker from MARKERS was removed
   * rather than a code.
   */
  record Amount(String numeric, String prefixCode, String suffixCode, boolean hasSymbol) {
    boolean conflictingCodes() {
      // Only two different codes conflict: USD 5 EUR does, while USD 5 USD or a single code does
      // not.
      return prefixCode != null && suffixCode != null && !prefixCode.equals(suffixCode);
    }
  }

  private CurrencyTokens() {}

  static Amount extract(PreparedValue value) {
    // Checked before value.cached is called, so overlong text never reaches the text-based extract
    // through the cache.
    if (value.text().length() > 160) {
      return null;
    }
    return value.cached(Amount.class, prepared -> extract(prepared.text()));
  }

  static Amount extract(String raw) {
    if (raw.length() > 160) {
      return null;
    }
    String text = UnicodeValues.stripDirectionalMarks(raw).strip();
    // The parentheses are removed now and wrapped around the number again at the end, so (USD
    // 1,234.50) yields numeric (1,234.50) with prefix code USD.
    boolean parentheses = text.startsWith("(") && text.endsWith(")");
    if (parentheses) {
      text = text.substring(1, text.length() - 1).strip();
    }
    String outerSign = "";
    if (text.startsWith("+") || text.startsWith("-") || text.startsWith("\u2212")) {
      // A sign inside parentheses, as in (-5 USD), is rejected instead of being combined with
      // them.
      if (parentheses) {
        return null;
      }
      outerSign = text.substring(0, 1);
      text = text.substring(1).strip();
    }
    String prefixCode = null;
    String suffixCode = null;
    boolean marker = false;
    boolean symbol = false;
    // A leading code must not run into another letter: USD 5 and usd5 yield USD, but a value
    // starting with USDT is not read as USD.
    if (text.length() >= 3
        && CODES.contains(text.substring(0, 3).toUpperCase(Locale.ROOT))
        && (text.length() == 3 || !Character.isLetter(text.charAt(3)))) {
      prefixCode = text.substring(0, 3).toUpperCase(Locale.ROOT);
      text = text.substring(3).strip();
      marker = true;
    } else {
      // Known codes take priority over markers, and at most one marker is removed.
      for (String candidate : MARKERS) {
        if (text.startsWith(candidate)) {
          text = text.substring(candidate.length()).strip();
          marker = true;
          symbol = true;
          break;
        }
      }
    }
    // Runs on what is left after the prefix. It checks the character before the last three, so
    // that a word merely ending in a code's letters is not split.
    if (text.length() >= 3
        && CODES.contains(text.substring(text.length() - 3).toUpperCase(Locale.ROOT))
        && (text.length() == 3
            || !Character.isLetter(text.charAt(text.length() - 4)))) {
      suffixCode = text.substring(text.length() - 3).toUpperCase(Locale.ROOT);
      text = text.substring(0, text.length() - 3).strip();
      marker = true;
    } else {
      for (String candidate : MARKERS) {
        if (text.endsWith(candidate)) {
          text = text.substring(0, text.length() - candidate.length()).strip();
          marker = true;
          symbol = true;
          break;
        }
      }
    }
    // A bare number with no code or marker gives null, and so does a code on its own such as EUR.
    if (!marker || text.isBlank()) {
      return null;
    }
    if (!outerSign.isEmpty()) {
      // Once a sign has been taken off, a second sign, an opening parenthesis or a trailing dash
      // in the rest causes rejection: -USD -5 leaves -5 and returns null.
      if (text.startsWith("+") || text.startsWith("-") || text.startsWith("(")
          || text.endsWith("-")) {
        return null;
      }
      text = outerSign + text;
    }
    if (parentheses) {
      text = "(" + text + ")";
    }
    return new Amount(text, prefixCode, suffixCode, symbol);
  }
}
