/*
 * Recognizes numeric Unix epoch values in one fixed unit. A value must first fit the unit's
 * digit-count shape, is then scaled down to whole seconds, and is accepted only when that instant
 * falls in a UTC year from 1900 to 2199. Each instance serves a single Unit, and its definition is
 * built once in the constructor.
 */
package com.torneren.tdp.recognition.recognizers.temporal;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class EpochTimestampRecognizer implements ValueRecognizer {
	/**
	 * Scale is the power of ten that turns the unit into seconds. Each shape demands a nonzero
	 * leading digit, so milliseconds need 12 or 13 digits and zero-padded values never match;
	 * FRACTIONAL_SECONDS keeps scale 0 and its fraction is floored away later.
	 */
	public enum Unit { SECONDS(0, "[+-]?[1-9][0-9]{8,9}"), MILLISECONDS(3, "[+-]?[1-9][0-9]{11,12}"), MICROSECONDS(6, "[+-]?[1-9][0-9]{14,15}"), NANOSECONDS(9, "[+-]?[1-9][0-9]{17,18}"), FRACTIONAL_SECONDS(0, "[+-]?[1-9][0-9]{8,9}\\.[0-9]{1,9}"); private final int scale; private final Pattern shape; Unit(int scale, String shape){this.scale=scale;this.shape=Pattern.compile(shape);} }
	private final Unit unit; private final RecognizerDefinition definition;
	public EpochTimestampRecognizer(Unit unit){this.unit=Objects.requireNonNull(unit,"unit");definition=FormatDefinitions.format("timestamp.epoch."+unit.name().toLowerCase(Locale.ROOT),"timestamp","EPOCH_"+unit.name(),FormatDefinitions.TEXT_OR_NUMBER,true,StorageSources.DATES,"epoch","unix timestamp");}
	@Override public RecognizerDefinition definition(){return definition;}
	/**
	 * Example: "1700000000123" as MILLISECONDS moves three places to 1700000000.123 and floors to
	 * 1700000000 seconds. Floor rounding makes "-1000000000.5" become -1000000001, not
	 * -1000000000. Conversion failures from longValueExact or Instant also end as NO_MATCH.
	 */
	@Override public ValueEvidence recognize(String value, RecognitionContext context){if(!unit.shape.matcher(value).matches())return ValueEvidence.NO_MATCH;try{var seconds=new BigDecimal(value).movePointLeft(unit.scale).setScale(0,RoundingMode.FLOOR).longValueExact();var year=Instant.ofEpochSecond(seconds).atOffset(ZoneOffset.UTC).getYear();return year>=1900&&year<=2199?ValueEvidence.match(EvidenceStrength.FORMAT,"EPOCH_RANGE_VALID","CONTEXT_REQUIRED"):ValueEvidence.NO_MATCH;}catch(ArithmeticException|DateTimeException invalid){return ValueEvidence.NO_MATCH;}}
}
