/*
 * Checks that a whole value is a year-quarter, ISO week or fiscal-year identifier and then checks
 * the numbers inside it. Each instance handles one format, fixed at construction, and its
 * definition id is built from that format's name. recognize picks the matching pattern and returns
 * NO_MATCH when the shape does not fit. It returns format evidence when the numbers pass and a
 * possible-but-invalid result when they do not.
 */
package com.torneren.tdp.recognition.recognizers.temporal;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognizes date periods that have a type-specific identifier shape. */
public final class CalendarPeriodRecognizer implements ValueRecognizer {
    public enum Format { YEAR_QUARTER, ISO_WEEK, FISCAL_YEAR }

    /**
     * The quarter digit is limited to 1-4 by the regex itself, so recognize needs no range check
     * for it; case-insensitivity also accepts "2024-q3".
     */
    private static final Pattern QUARTER = Pattern.compile("([0-9]{4})-Q([1-4])", Pattern.CASE_INSENSITIVE);
    private static final Pattern WEEK = Pattern.compile("([0-9]{4})-W([0-9]{2})", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts "FY2023", "fy 2023", "FY2023/24" or "FY2023-2024"; group 2 holds the optional end
     * year.
     */
    private static final Pattern FISCAL =
            Pattern.compile("FY ?([0-9]{4})(?:[/\\-]([0-9]{2}|[0-9]{4}))?", Pattern.CASE_INSENSITIVE);
    private final Format format;
    private final RecognizerDefinition definition;

    public CalendarPeriodRecognizer(Format format) {
        this.format = format;
        // For example ISO_WEEK gives the id "calendar.period.iso_week".
        definition = FormatDefinitions.format("calendar.period." + format.name().toLowerCase(Locale.ROOT),
                "date_period", format.name(), FormatDefinitions.TEXT, false, StorageSources.DATES);
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        Pattern pattern = switch (format) {
            case YEAR_QUARTER -> QUARTER;
            case ISO_WEEK -> WEEK;
            case FISCAL_YEAR -> FISCAL;
        };
        Matcher match = pattern.matcher(value);
        if (!match.matches()) return ValueEvidence.NO_MATCH;
        int year = Integer.parseInt(match.group(1));
        // The regex admits "0000", so year zero is rejected here instead.
        boolean valid = year > 0;
        if (format == Format.ISO_WEEK && valid) {
            int week = Integer.parseInt(match.group(2));
            // December 28 always falls in the last ISO week of its week-based year, so its week
            // number is that year's week count: 2020 gives 53, making "2020-W53" valid, while 2021
            // gives 52, so "2021-W53" is not.
            valid = week > 0 && week <= LocalDate.of(year, 12, 28).get(WeekFields.ISO.weekOfWeekBasedYear());
        }
        if (format == Format.FISCAL_YEAR && match.group(2) != null) {
            String end = match.group(2);
            // The end year must be the next year, compared modulo 100 when it has two digits:
            // "FY2023/24" gives (2023+1)%100 = 24, and "FY1999/00" gives 0, which matches "00".
            // The &= keeps an earlier year-zero failure.
            valid &= Integer.parseInt(end) == (end.length() == 2 ? (year + 1) % 100 : year + 1) && year < 9999;
        }
        // A value that fits the shape but fails a number check is reported as possible rather than
        // NO_MATCH.
        return valid ? ValueEvidence.match(EvidenceStrength.FORMAT, "CALENDAR_PERIOD_VALID")
                : ValueEvidence.possible("INVALID_CALENDAR_PERIOD");
    }
}
