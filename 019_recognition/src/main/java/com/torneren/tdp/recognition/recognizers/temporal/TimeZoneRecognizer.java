/*
 * Recognizes time-zone values either as zone IDs known to the running Java runtime or as UTC
 * offsets, depending on the Format given at construction. Values longer than 100 characters are
 * rejected before any lookup or regex work.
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
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class TimeZoneRecognizer implements ValueRecognizer {
  public enum Format { IANA, UTC_OFFSET }

  /**
   * The runtime's zone IDs are copied once at class load, and the lookup is exact and
   * case-sensitive, so utc does not match UTC.
   */
  private static final Set<String> ZONES = Set.copyOf(ZoneId.getAvailableZoneIds());
  private static final Pattern OFFSET = Pattern.compile("(?:UTC|GMT)?[+-][0-9]{2}:?[0-9]{2}|Z");
  private final Format format;
  private final RecognizerDefinition definition;

  public TimeZoneRecognizer(Format format) {
    this.format = format;
    this.definition = FormatDefinitions.format(
        "time.zone." + format.name().toLowerCase(Locale.ROOT), "time_zone", format.name(),
        FormatDefinitions.TEXT, false, StorageSources.DATES);
  }

  @Override public RecognizerDefinition definition() { return definition; }

  @Override public ValueEvidence recognize(String value, RecognitionContext context) {
    if (value.length() > 100) return ValueEvidence.NO_MATCH;
    if (format == Format.IANA) {
      if (!ZONES.contains(value)) return ValueEvidence.NO_MATCH;
      // IDs containing a slash, plus UTC and GMT, count as matches; any other listed ID without a
      // slash yields only a possible result.
      return value.contains("/") || value.equals("UTC") || value.equals("GMT")
          ? ValueEvidence.match(EvidenceStrength.FORMAT, "ZONE_DATABASE_NAME")
          : ValueEvidence.possible("ZONE_ABBREVIATION_AMBIGUOUS");
    }
    if (!OFFSET.matcher(value).matches()) return ValueEvidence.NO_MATCH;
    try {
      // The optional UTC or GMT prefix is dropped so ZoneOffset.of sees +0530 from UTC+0530;
      // +19:00 or +05:60 fit the regex, but ZoneOffset rejects them, giving INVALID_UTC_OFFSET.
      String identifier = value.startsWith("UTC") || value.startsWith("GMT")
          ? value.substring(3) : value;
      ZoneOffset.of(identifier);
      return ValueEvidence.match(EvidenceStrength.FORMAT, "UTC_OFFSET_VALID");
    } catch (DateTimeException invalid) {
      return ValueEvidence.possible("INVALID_UTC_OFFSET");
    }
  }
}
