package com.torneren.tdp.indexer.classifier;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts rows that hold an IBAN, a payment card number or a Swiss AHV number inside longer text.
 * A value that is the identifier as a whole is left to the value checks; each domain counts a row
 * at most once.
 */
final class EmbeddedScanner {

    /** Country code and check digits; the rest of the IBAN is read by its country's length. */
    private static final Pattern IBAN_START = Pattern.compile("(?<![A-Za-z0-9])[A-Za-z]{2}[0-9]{2}");
    private static final Pattern CARD = Pattern.compile("(?<![0-9])[0-9](?:[ -]?[0-9]){12,18}(?![0-9])");
    private static final Pattern AHV = Pattern.compile(
            "(?<![0-9])756[. -]?[0-9]{4}[. -]?[0-9]{4}[. -]?[0-9]{2}(?![0-9])");

    private final PhoneNumbers phones;

    EmbeddedScanner(PhoneNumbers phones) {
        this.phones = phones;
    }

    Map<Domain, Long> scan(List<String> values) {
        EnumMap<Domain, Long> counts = new EnumMap<>(Domain.class);
        for (String value : values) {
            String text = value.strip();
            if (iban(text)) {
                counts.merge(Domain.IBAN, 1L, Long::sum);
            }
            if (card(text)) {
                counts.merge(Domain.PAYMENT_CARD_NUMBER, 1L, Long::sum);
            }
            if (ahv(text)) {
                counts.merge(Domain.NATIONAL_ID, 1L, Long::sum);
            }
        }
        return counts;
    }

    private static boolean iban(String text) {
        Matcher start = IBAN_START.matcher(text);
        while (start.find()) {
            Integer length = Checksums.IBAN_LENGTHS.get(start.group().substring(0, 2).toUpperCase(Locale.ROOT));
            if (length == null) {
                continue;
            }
            // Reads the IBAN's characters, allowing single spaces between them as in the printed
            // form, until the country's length is reached.
            StringBuilder iban = new StringBuilder(length);
            int index = start.start();
            while (index < text.length() && iban.length() < length) {
                char c = Character.toUpperCase(text.charAt(index));
                if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                    iban.append(c);
                } else if (c != ' ' || index + 1 >= text.length() || text.charAt(index + 1) == ' ') {
                    break;
                }
                index++;
            }
            boolean bounded = index >= text.length() || !Character.isLetterOrDigit(text.charAt(index));
            if (iban.length() == length && bounded && embedded(text, start.start(), index)
                    && Checksums.iban(iban.toString())) {
                return true;
            }
        }
        return false;
    }

    private boolean card(String text) {
        Matcher matcher = CARD.matcher(text);
        while (matcher.find()) {
            String candidate = matcher.group();
            // A number that reads as a phone number is not taken for a card.
            if (embedded(text, matcher.start(), matcher.end())
                    && ValueChecks.card(candidate).kind() == ValueChecks.Kind.MATCH
                    && phones.test(candidate).kind() != ValueChecks.Kind.MATCH) {
                return true;
            }
        }
        return false;
    }

    private static boolean ahv(String text) {
        Matcher matcher = AHV.matcher(text);
        while (matcher.find()) {
            if (embedded(text, matcher.start(), matcher.end())
                    && Checksums.ean13(matcher.group().replaceAll("[. -]", ""))) {
                return true;
            }
        }
        return false;
    }

    /** True when the span leaves other text in the value. */
    private static boolean embedded(String text, int start, int end) {
        return !text.substring(0, start).isBlank() || !text.substring(end).isBlank();
    }
}
