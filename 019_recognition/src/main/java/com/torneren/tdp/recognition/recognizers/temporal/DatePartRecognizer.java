/*
 * Recognizes a lone year, month number, month name or weekday name, one format per instance. For
 * the name formats, the constructor collects the dictionary keys of every month or weekday display
 * name of the given locale in four text styles. recognizePrepared then checks either a numeric
 * range or membership of the prepared value's dictionary key in that set. recognize only wraps the
 * raw string in a PreparedValue. Every match carries the reason PARTIAL_DATE_CONTEXT_REQUIRED.
 */
package com.torneren.tdp.recognition.recognizers.temporal;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.time.DayOfWeek;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Recognizes locale-specific date parts using bounded context-dependent evidence. */
public final class DatePartRecognizer implements ValueRecognizer {
    public enum Format { YEAR, MONTH_NUMBER, MONTH_NAME, WEEKDAY }

    private static final Pattern YEAR = Pattern.compile("[0-9]{4}");
    private static final Pattern MONTH = Pattern.compile("[0-9]{1,2}");
    private final Format format;
    /**
     * Stays empty for YEAR and MONTH_NUMBER, which never consult it.
     */
    private final Set<String> names;
    private final RecognizerDefinition definition;

    public DatePartRecognizer(Format format, Locale locale) {
        this.format = format;
        Set<String> values = new HashSet<>();
        // Both the in-date and standalone forms are collected, because some locales spell a name
        // differently in each; identical forms collapse in the set.
        for (TextStyle style : Set.of(
                TextStyle.FULL,
                TextStyle.SHORT,
                TextStyle.FULL_STANDALONE,
                TextStyle.SHORT_STANDALONE)) {
            // Names are stored under the same dictionaryKey normalization that PreparedValue
            // applies to input, so lookup tolerates whatever differences that normalization
            // removes.
            if (format == Format.MONTH_NAME) for (Month month : Month.values()) values.add(UnicodeValues.dictionaryKey(month.getDisplayName(style, locale)));
            if (format == Format.WEEKDAY) for (DayOfWeek day : DayOfWeek.values()) values.add(UnicodeValues.dictionaryKey(day.getDisplayName(style, locale)));
        }
        names = Set.copyOf(values);
        // The id includes the lowercased language tag, for example "date.part.month_name.de-de"
        // for German in Germany.
        definition = FormatDefinitions.format("date.part." + format.name().toLowerCase(Locale.ROOT) + "."
                + locale.toLanguageTag().toLowerCase(Locale.ROOT), "date_part", format.name(),
                FormatDefinitions.TEXT_OR_NUMBER, true, StorageSources.CLDR_DATES);
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        return recognizePrepared(new PreparedValue(value), context);
    }

    @Override public ValueEvidence recognizePrepared(PreparedValue prepared, RecognitionContext context) {
        // Values over 100 characters are rejected before any regex or dictionary work.
        String value = prepared.text(); if (value.length() > 100) return ValueEvidence.NO_MATCH;
        boolean matched = switch (format) {
            // Exactly four digits within 1600..2500 inclusive: "1599" and "2501" miss, and a
            // three-digit year never matches.
            case YEAR -> YEAR.matcher(value).matches()
                    && Integer.parseInt(value) >= 1600 && Integer.parseInt(value) <= 2500;
            // One or two digits in 1..12, so "07" matches while "0" and "13" do not.
            case MONTH_NUMBER -> MONTH.matcher(value).matches()
                    && Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 12;
            case MONTH_NAME, WEEKDAY -> names.contains(prepared.dictionaryKey());
        };
        // Numeric parts are weaker SHAPE evidence; name lookups are DICTIONARY evidence.
        return matched
                ? ValueEvidence.match(format == Format.YEAR || format == Format.MONTH_NUMBER
                        ? EvidenceStrength.SHAPE : EvidenceStrength.DICTIONARY,
                        "PARTIAL_DATE_CONTEXT_REQUIRED") : ValueEvidence.NO_MATCH;
    }
}
