/*
 * Recognizes dates that lack either the day (year and month) or the year (month and day, in either
 * order). After directional marks are stripped, a regex shape rejects values cheaply, then
 * root-locale formatters, one per separator and order, are tried until one parses.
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

import java.time.MonthDay;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class PartialDateRecognizer implements ValueRecognizer {
	public enum Format { YEAR_MONTH, MONTH_DAY, DAY_MONTH }
	private final Format format; private final Pattern shape; private final List<DateTimeFormatter> formatters; private final RecognizerDefinition definition;
	/**
	 * Month-day and day-month share one shape, so "3/4" passes either and only the formatter list
	 * decides the reading. Each formatter fixes one separator, so a value like "2024/3" that the
	 * shape admits still needs the matching "uuuu/M" formatter.
	 */
	public PartialDateRecognizer(Format format){this.format=Objects.requireNonNull(format,"format");shape=Pattern.compile(format==Format.YEAR_MONTH?"[0-9]{4}[-/.][0-9]{1,2}|[0-9]{1,2}[/.-][0-9]{4}":"[0-9]{1,2}[./-][0-9]{1,2}");var patterns=switch(format){case YEAR_MONTH->List.of("uuuu-M","uuuu/M","uuuu.M","M/uuuu","M.uuuu","M-uuuu");case MONTH_DAY->List.of("M/d","M.d","M-d");case DAY_MONTH->List.of("d/M","d.M","d-M");};formatters=patterns.stream().map(p->DateRecognizer.formatter(p,Locale.ROOT)).toList();definition=FormatDefinitions.format("date.partial."+format.name().toLowerCase(Locale.ROOT),"date",format.name(),FormatDefinitions.TEXT,true,StorageSources.DATES,"partial date");}
	@Override public RecognizerDefinition definition(){return definition;}
	/**
	 * A year-month that fits the shape but parses with no formatter, such as "2024-13", or whose
	 * year is 0000, still returns possible INVALID_PARTIAL_DATE, while a failed month-day or
	 * day-month returns NO_MATCH.
	 */
	@Override public ValueEvidence recognize(String value, RecognitionContext context){value=UnicodeValues.stripDirectionalMarks(value);if(!shape.matcher(value).matches())return ValueEvidence.NO_MATCH;for(var formatter:formatters)try{if(format==Format.YEAR_MONTH){var date=YearMonth.parse(value,formatter);if(date.getYear()<1||date.getYear()>9999)continue;}else MonthDay.parse(value,formatter);return ValueEvidence.match(EvidenceStrength.FORMAT,"PARTIAL_DATE",format==Format.YEAR_MONTH?"DAY_UNSPECIFIED":"YEAR_UNSPECIFIED");}catch(DateTimeParseException ignored){}return format==Format.YEAR_MONTH?ValueEvidence.possible("INVALID_PARTIAL_DATE"):ValueEvidence.NO_MATCH;}
}
