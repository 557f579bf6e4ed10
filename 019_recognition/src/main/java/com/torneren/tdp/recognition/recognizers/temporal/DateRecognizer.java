/*
 * Recognizes dates through caller-supplied formatters behind a cheap shape regex. Input first has
 * directional marks stripped, then must fully match the shape. Recognizers built through named
 * also need a locale month name somewhere in the value. The formatters are then tried in order
 * with strict resolving. The first one that parses to a year in 1..9999 gives format evidence; if
 * none does, the value is only possible. DateText holds the stripped text and its lazily built
 * dictionary key. recognizePrepared caches it on the PreparedValue, so all DateRecognizers looking
 * at one value share it.
 */
package com.torneren.tdp.recognition.recognizers.temporal;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Formatter-backed date recognizer. */
public final class DateRecognizer implements ValueRecognizer {
    private final RecognizerDefinition definition;
    private final List<DateTimeFormatter> formatters;
    private final Pattern shape;
    /**
     * Null unless the instance was built by named, which disables the month-name check.
     */
    private final Pattern monthWords;

    /** Preprocessed text cached once per value, with a lazily computed dictionary key. */
    private static final class DateText {
        final String text;
        /**
         * volatile makes a key written by one thread visible to others; concurrent first calls may
         * each compute it, and the last write stands.
         */
        private volatile String dictionaryKey;

        DateText(String text) {
            // Marks are stripped before anything else, so the shape, the month-name check and the
            // formatters all see the cleaned text.
            this.text = UnicodeValues.stripDirectionalMarks(text);
        }

        String dictionaryKey() {
            String key = dictionaryKey;
            if (key == null) dictionaryKey = key = UnicodeValues.dictionaryKey(text);
            return key;
        }
    }

    public DateRecognizer(String id, String subtype, List<DateTimeFormatter> formatters, Pattern shape,
            boolean contextRequired) {
        this(id, subtype, formatters, shape, contextRequired, null);
    }

    private DateRecognizer(String id, String subtype, List<DateTimeFormatter> formatters, Pattern shape,
            boolean contextRequired, Pattern monthWords) {
        // Every formatter is forced to STRICT even if the caller built it otherwise, so a value
        // such as February 30 fails to parse instead of being adjusted to a real date.
        this.formatters = formatters.stream()
                .map(formatter -> formatter.withResolverStyle(ResolverStyle.STRICT)).toList();
        // At least one formatter and a non-null shape are required; there is no fallback.
        if (this.formatters.isEmpty()) throw new IllegalArgumentException("Date formatters required");
        this.shape = Objects.requireNonNull(shape, "shape");
        this.monthWords = monthWords;
        definition = new RecognizerDefinition(id, "1.0.0", new DataType("date", subtype),
                FormatDefinitions.TEXT_OR_NUMBER, 0.80, 1, contextRequired, List.of("date", "datum", "fecha"),
                List.of(StorageSources.DATES, StorageSources.CLDR_DATES));
    }

    /** Named-month dates are only recognized when the value contains one of the locale's month names. */
    public static DateRecognizer named(String id, String subtype, List<DateTimeFormatter> formatters,
            Pattern shape, Locale locale) {
        // A TreeSet removes names repeated across styles and gives a stable alternation order. The
        // surrounding lookarounds make that order harmless when one name is a prefix of another,
        // because the shorter alternative fails and the regex backtracks to the longer one.
        TreeSet<String> words = new TreeSet<>();
        for (TextStyle style : List.of(TextStyle.FULL, TextStyle.FULL_STANDALONE, TextStyle.SHORT,
                TextStyle.SHORT_STANDALONE)) {
            DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendText(ChronoField.MONTH_OF_YEAR, style)
                    .toFormatter(locale);
            // The year and day are arbitrary; the formatter prints only the month text.
            for (int month = 1; month <= 12; month++)
                words.add(Pattern.quote(UnicodeValues.dictionaryKey(formatter.format(LocalDate.of(2000, month, 1)))));
        }
        // Guard each end with a letter-or-mark lookaround so month names match only as whole words.
        Pattern monthWords = Pattern.compile("(?<![\\p{L}\\p{M}])(?:" + String.join("|", words) + ")(?![\\p{L}\\p{M}])");
        // Named-month recognizers always pass false for contextRequired.
        return new DateRecognizer(id, subtype, formatters, shape, false, monthWords);
    }

    /**
     * Builds a case-insensitive strict formatter, so under an English pattern "15 MARCH 2024" and
     * "15 march 2024" parse alike.
     */
    public static DateTimeFormatter formatter(String pattern, Locale locale) {
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(locale)
                .withResolverStyle(ResolverStyle.STRICT);
    }

    @Override public RecognizerDefinition definition() { return definition; }
    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        return recognizeDate(new DateText(value));
    }
    @Override public ValueEvidence recognizePrepared(PreparedValue value, RecognitionContext context) {
        // The cache key DateText.class means directional marks are stripped once per prepared
        // value, however many DateRecognizers inspect it.
        return recognizeDate(value.cached(DateText.class, input -> new DateText(input.text())));
    }

    private ValueEvidence recognizeDate(DateText prepared) {
        String value = prepared.text;
        // The length cap and the shape regex reject most values before any formatter is tried.
        if (value.length() > 120 || !shape.matcher(value).matches()) return ValueEvidence.NO_MATCH;
        // find rather than matches: the month name may appear anywhere in the normalized text.
        if (monthWords != null && !monthWords.matcher(prepared.dictionaryKey()).find()) return ValueEvidence.NO_MATCH;
        for (DateTimeFormatter formatter : formatters) {
            try {
                LocalDate date = LocalDate.parse(value, formatter);
                // A parsed year outside 1..9999 does not end the search; the next formatter still
                // gets a chance.
                if (date.getYear() < 1 || date.getYear() > 9999) continue;
                return ValueEvidence.match(EvidenceStrength.FORMAT, "CALENDAR_DATE_VALID",
                        "EXPLICIT_DATE_ORDER");
            } catch (DateTimeParseException ignored) {
                // Try another declared order before reporting an invalid candidate.
            }
        }
        // Reached when the shape fit but no formatter produced an in-range date.
        return ValueEvidence.possible("INVALID_OR_UNSUPPORTED_DATE");
    }

}
