/*
 * Recognizes 12-hour clock times written with a locale's own AM/PM marker, placed before or after
 * the time, with or without a space. A cheap length, colon and character filter runs first, then
 * directional marks are removed, and the four formatters built for the locale are tried in turn
 * until one parses.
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
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.DecimalStyle;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class LocalizedClockRecognizer implements ValueRecognizer {
	/**
	 * Only ASCII digits are admitted, which agrees with the standard decimal style set on the
	 * formatters; the Arabic letter mark and left-to-right and right-to-left marks pass here
	 * because recognize strips them before parsing.
	 */
	private static final Pattern VALUE_FORMAT = Pattern.compile("[\\p{L}\\p{M}0-9 :.,\\u061c\\u200e\\u200f]+");
	private final List<DateTimeFormatter> formatters; private final RecognizerDefinition definition;
	/**
	 * The id folds the language tag into dotted lowercase, so pt-BR gives time.localized12.pt.br;
	 * seconds are optional in every pattern.
	 */
	public LocalizedClockRecognizer(Locale locale){Objects.requireNonNull(locale,"locale");formatters=List.of("h:mm[:ss] a","a h:mm[:ss]","ah:mm[:ss]","h:mm[:ss]a").stream().map(pattern->DateRecognizer.formatter(pattern,locale).withDecimalStyle(DecimalStyle.STANDARD)).toList();definition=FormatDefinitions.format("time.localized12."+locale.toLanguageTag().toLowerCase(Locale.ROOT).replace('-','.'),"time","CLOCK_12",FormatDefinitions.TEXT,false,StorageSources.CLDR_DATES,"local time");}
	@Override public RecognizerDefinition definition(){return definition;}
	/**
	 * Every successful formatter yields the same evidence, so formatter order only changes how
	 * many parses a value costs.
	 */
	@Override public ValueEvidence recognize(String value, RecognitionContext context){if(value.length()>100||value.indexOf(':')<0||!VALUE_FORMAT.matcher(value).matches())return ValueEvidence.NO_MATCH;var text=UnicodeValues.stripDirectionalMarks(value);for(var formatter:formatters)try{LocalTime.parse(text,formatter);return ValueEvidence.match(EvidenceStrength.FORMAT,"CLOCK_TIME_VALID","LOCALIZED_MERIDIEM");}catch(DateTimeParseException ignored){}return ValueEvidence.NO_MATCH;}
}
