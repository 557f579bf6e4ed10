/*
 * Validates elapsed-time text in one of five formats, chosen at construction. The ISO forms are
 * screened by a loose character-class regex and then parsed by java.time Duration or Period. Any
 * DateTimeException from that parsing becomes a possible-but-invalid result. The two clock-style
 * forms range-check their fields by hand, and unit text is checked by regex alone. The outcome is
 * NO_MATCH when the shape fails, possible when the shape fits but the values do not, and a format
 * match otherwise.
 */
package com.torneren.tdp.recognition.recognizers.temporal;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Period;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognizes elapsed time, separate from wall-clock time of day. */
public final class DurationRecognizer implements ValueRecognizer {
    public enum Format { ISO_DURATION, ISO_PERIOD, HMS, DAY_TIME, UNIT_TEXT }
    /**
     * The lookahead demands at least one character after P, so a bare "P" fails. The class admits
     * only characters that can occur in an ISO duration, including a comma, and leaves the real
     * grammar to Duration.parse.
     */
    private static final Pattern ISO_DURATION =
            Pattern.compile("[+-]?P(?=.+)[0-9DT.HMS+,-]+");
    private static final Pattern ISO_PERIOD =
            Pattern.compile("[+-]?P(?=.+)[0-9YMWD+-]+");
    /**
     * Examples that match: "250ms", "1.5 hours", "-3 d", "2,5 min"; the space before the unit is
     * optional.
     */
    private static final Pattern UNIT_TEXT = Pattern.compile(
            "[+-]?[0-9]{1,15}(?:[.,][0-9]{1,9})? ?(?:ms|milliseconds?|s|sec|seconds?|min|minutes?|"
                    + "h|hr|hours?|d|days?)", Pattern.CASE_INSENSITIVE);
    /**
     * Hours are not capped at 23 because an elapsed time can exceed a day, for example
     * "100:00:00".
     */
    private static final Pattern HMS =
            Pattern.compile("[+-]?([0-9]{1,8}):([0-9]{2}):([0-9]{2})(?:[.,][0-9]{1,9})?");
    /**
     * Here whole days are separate, so hours are range-checked to 0..23 below, for example "2 days
     * 23:59:59".
     */
    private static final Pattern DAY_TIME =
            Pattern.compile("[+-]?[0-9]{1,8} (?:days? )?([0-9]{1,2}):([0-9]{2}):([0-9]{2})(?:[.,][0-9]{1,9})?");
    private final Format format;
    private final RecognizerDefinition definition;

    public DurationRecognizer(Format format) {
        this.format = Objects.requireNonNull(format, "format");
        // Only HMS passes true for the definition's boolean flag.
        definition = FormatDefinitions.format("duration." + format.name().toLowerCase(Locale.ROOT), "duration",
                format.name(), FormatDefinitions.TEXT, format == Format.HMS,
                StorageSources.DATES, "duration", "interval", "elapsed");
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        // Values over 100 characters are rejected before any regex or parsing.
        if (value.length() > 100) return ValueEvidence.NO_MATCH;
        try {
            switch (format) {
                case ISO_DURATION -> {
                    if (!ISO_DURATION.matcher(value).matches()) return ValueEvidence.NO_MATCH;
                    // A comma is turned into a dot, so "PT1,5S" is parsed as "PT1.5S". The parsed
                    // result is discarded; only a thrown exception matters.
                    Duration.parse(value.replace(',', '.'));
                }
                case ISO_PERIOD -> {
                    if (!ISO_PERIOD.matcher(value).matches()) return ValueEvidence.NO_MATCH;
                    // The regex does not enforce unit order, but Period.parse does: "P1Y2M"
                    // passes, while "P1M1Y" fits the regex and then throws, giving a possible
                    // result.
                    Period.parse(value);
                }
                case HMS -> {
                    Matcher match = HMS.matcher(value);
                    if (!match.matches()) return ValueEvidence.NO_MATCH;
                    // Only minutes and seconds are bounded, so "1:75:00" is possible-but-invalid;
                    // the fraction digits are not checked.
                    if (Integer.parseInt(match.group(2)) > 59
                            || Integer.parseInt(match.group(3)) > 59)
                        return ValueEvidence.possible("INVALID_DURATION");
                }
                case DAY_TIME -> {
                    Matcher match = DAY_TIME.matcher(value);
                    if (!match.matches()) return ValueEvidence.NO_MATCH;
                    // "2 days 24:00:00" fails the hour bound and is reported as possible.
                    if (Integer.parseInt(match.group(1)) > 23
                            || Integer.parseInt(match.group(2)) > 59
                            || Integer.parseInt(match.group(3)) > 59)
                        return ValueEvidence.possible("INVALID_DURATION");
                }
                case UNIT_TEXT -> { if (!UNIT_TEXT.matcher(value).matches()) return ValueEvidence.NO_MATCH; }
            }
            // Reached only when the chosen branch found no problem.
            return ValueEvidence.match(EvidenceStrength.FORMAT, "DURATION_VALID");
        } catch (DateTimeException invalid) {
            return ValueEvidence.possible("INVALID_DURATION");
        }
    }
}
