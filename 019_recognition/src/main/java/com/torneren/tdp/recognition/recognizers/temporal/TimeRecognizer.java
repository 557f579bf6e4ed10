/*
 * Recognizes clock times in one of four fixed layouts chosen at construction. Each instance pairs
 * a shape regex with a strict java.time formatter. recognize first rejects text that does not fit
 * the shape, then parses it. A parse failure becomes a possible result, with a reason that
 * separates a 24:00 value from other invalid times.
 */
package com.torneren.tdp.recognition.recognizers.temporal;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class TimeRecognizer implements ValueRecognizer {
  public enum Format { CLOCK_24, CLOCK_12, OFFSET, COMPACT_HMS }

  private final Format format;
  private final Pattern shape;
  private final DateTimeFormatter formatter;
  private final RecognizerDefinition definition;

  public TimeRecognizer(Format format) {
    this.format = Objects.requireNonNull(format, "format");
    // Shared shape for the colon layouts: a one- or two-digit hour, two-digit minutes, and
    // optional seconds that may carry one to nine fraction digits after a dot or comma.
    String clock = "[0-9]{1,2}:[0-9]{2}(?::[0-9]{2}(?:[.,][0-9]{1,9})?)?";
    String shapeRegex = switch (format) {
      case CLOCK_24 -> clock;
      case CLOCK_12 -> clock + " (?i:AM|PM)";
      case OFFSET -> clock + "(?:Z|[+-][0-9]{2}:[0-9]{2})";
      case COMPACT_HMS -> "[0-9]{6}";
    };
    shape = Pattern.compile(shapeRegex);
    this.formatter = switch (format) {
      case CLOCK_24 -> clockFormatter();
      case CLOCK_12 -> new DateTimeFormatterBuilder().parseCaseInsensitive()
          .appendPattern("h:mm[:ss] a")
          .toFormatter(Locale.ENGLISH)
          .withResolverStyle(ResolverStyle.STRICT);
      case OFFSET -> DateTimeFormatter.ISO_OFFSET_TIME;
      case COMPACT_HMS -> DateTimeFormatter.ofPattern("HHmmss", Locale.ROOT)
          .withResolverStyle(ResolverStyle.STRICT);
    };
    this.definition = FormatDefinitions.format(
        "time." + format.name().toLowerCase(Locale.ROOT), "time", format.name(),
        FormatDefinitions.TEXT_OR_NUMBER,
        format == Format.COMPACT_HMS, StorageSources.DATES, "time", "uhrzeit");
  }

  /**
   * The fraction sits inside the optional seconds section, so 7:05 and 07:05:09.5 parse but a
   * fraction directly after minutes does not; STRICT resolution rejects hour 24, as in 24:00.
   */
  static DateTimeFormatter clockFormatter() {
    return new DateTimeFormatterBuilder().appendPattern("H:mm")
        .optionalStart().appendPattern(":ss")
        .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
        .optionalEnd()
        .toFormatter(Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT);
  }

  @Override public RecognizerDefinition definition() { return definition; }

  @Override public ValueEvidence recognize(String value, RecognitionContext context) {
    value = UnicodeValues.stripDirectionalMarks(value);
    if (!shape.matcher(value).matches()) return ValueEvidence.NO_MATCH;
    try {
      // Commas become dots because these formatters use a dot as the decimal point, so 12:30:45,5
      // parses as 12:30:45.5; the parsed value itself is discarded.
      if (format == Format.OFFSET) OffsetTime.parse(value.replace(',', '.'), formatter);
      else LocalTime.parse(value.replace(',', '.'), formatter);
      return ValueEvidence.match(EvidenceStrength.FORMAT, "CLOCK_TIME_VALID");
    } catch (DateTimeParseException invalid) {
      // The shape passed but parsing failed, as with 246000 in COMPACT_HMS or 24:00 in CLOCK_24;
      // only text beginning with 24:00 gets the end-of-day reason.
      return ValueEvidence.possible(value.startsWith("24:00")
          ? "END_OF_DAY_TIME_REQUIRES_DATE"
          : "INVALID_OR_UNSUPPORTED_TIME");
    }
  }
}
