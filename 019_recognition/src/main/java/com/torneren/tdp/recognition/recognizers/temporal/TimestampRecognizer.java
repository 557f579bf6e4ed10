/*
 * Recognizes date-time text against a caller-supplied shape regex and an ordered list of
 * formatters, each forced to strict resolution. recognize caps the length, checks the shape, then
 * tries the formatters in list order. It returns a match on the first formatter that parses the
 * text for the configured target. If none succeeds, the value is still reported as possible.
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

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public final class TimestampRecognizer implements ValueRecognizer {
  public enum Target { LOCAL, OFFSET, ZONED }

  private final RecognizerDefinition definition;
  private final List<DateTimeFormatter> formatters;
  private final Pattern shape;
  private final Target target;

  public TimestampRecognizer(String id, String subtype, Target target,
                             List<DateTimeFormatter> formatters, Pattern shape) {
    this.target = Objects.requireNonNull(target, "target");
    // The list is copied in order with STRICT applied to each formatter, so impossible dates such
    // as February 30 fail rather than being adjusted; an empty list is refused.
    this.formatters = formatters.stream()
        .map(f -> f.withResolverStyle(ResolverStyle.STRICT))
        .toList();
    if (this.formatters.isEmpty()) throw new IllegalArgumentException("Timestamp formatters required");
    this.shape = Objects.requireNonNull(shape, "shape");
    this.definition = FormatDefinitions.format(
        id, "timestamp", subtype, FormatDefinitions.TEXT, false, StorageSources.DATES,
        "timestamp", "datetime");
  }

  @Override public RecognizerDefinition definition() { return definition; }

  @Override public ValueEvidence recognize(String value, RecognitionContext context) {
    value = UnicodeValues.stripDirectionalMarks(value);
    if (value.length() > 150 || !shape.matcher(value).matches()) return ValueEvidence.NO_MATCH;
    // Only a comma between two digits becomes a dot, so 10:15:30,25 becomes 10:15:30.25, while a
    // comma next to a non-digit is left alone.
    String normalized = value.replaceAll("(?<=[0-9]),(?=[0-9])", ".");
    for (DateTimeFormatter formatter : formatters) {
      try {
        switch (target) {
          case LOCAL -> LocalDateTime.parse(normalized, formatter);
          case OFFSET -> OffsetDateTime.parse(normalized, formatter);
          case ZONED -> {
            // ZONED needs the parsed text to yield a local date-time, an offset and a zone ID, and
            // ofStrict throws when that offset is not valid for the zone at that local time.
            TemporalAccessor parsed = formatter.parse(normalized);
            ZonedDateTime.ofStrict(
                LocalDateTime.from(parsed), ZoneOffset.from(parsed), ZoneId.from(parsed));
          }
        }
        return ValueEvidence.match(EvidenceStrength.FORMAT,
            "CALENDAR_DATE_VALID",
            "CLOCK_TIME_VALID",
            target == Target.LOCAL ? "LOCAL_TIME_WITHOUT_ZONE" : "TIME_ZONE_PRESENT");
      } catch (DateTimeException ignored) {
        // try the next formatter
      }
    }
    return ValueEvidence.possible("INVALID_OR_UNSUPPORTED_TIMESTAMP");
  }
}
