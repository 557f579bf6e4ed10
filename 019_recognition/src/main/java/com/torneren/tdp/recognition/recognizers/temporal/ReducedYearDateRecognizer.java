/*
 * Recognizes numeric dates with a two-digit year in day-month-year or month-day-year order. With
 * no base year it never gives a full match, only possible evidence saying whether some century
 * makes the date real; with a base year the century is fixed and the date is checked once. For
 * example, with base 1950 the text "12/31/25" in MDY order first resolves to 1925, which is below
 * the base, so 2025 is checked instead.
 */
package com.torneren.tdp.recognition.recognizers.temporal;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReducedYearDateRecognizer implements ValueRecognizer {
	public enum Order { DMY, MDY }
	/**
	 * The backreference forces both separators to be the same character, so "03/04/25" matches but
	 * "03/04-25" does not.
	 */
	private static final Pattern SHAPE=Pattern.compile("([0-9]{1,2})([./-])([0-9]{1,2})\\2([0-9]{2})");
	private final Order order; private final Integer baseYear; private final RecognizerDefinition definition;
	/**
	 * The base stays within 1 to 9900, so a resolved year, which never exceeds base plus 99, keeps
	 * four digits. The version string records the base, such as 1.0.0-base1950.
	 */
	public ReducedYearDateRecognizer(Order order, Integer baseYear){this.order=Objects.requireNonNull(order,"order");if(baseYear!=null&&(baseYear<1||baseYear>9900))throw new IllegalArgumentException("Invalid reduced-year base");this.baseYear=baseYear;definition=new RecognizerDefinition("date.reduced."+order.name().toLowerCase(Locale.ROOT),baseYear==null?"1.0.0-ambiguous":"1.0.0-base"+baseYear,new DataType("date",order.name()+"_REDUCED_YEAR"),FormatDefinitions.TEXT,0.80,1,baseYear==null,List.of("date"),List.of(StorageSources.DATES));}
	@Override public RecognizerDefinition definition(){return definition;}
	// Without a base year every century from 1900 to 2200 is tried; with one, the two-digit year maps to the first year at or after the base.
	@Override public ValueEvidence recognize(String value, RecognitionContext context){Matcher matcher=SHAPE.matcher(value);if(!matcher.matches())return ValueEvidence.NO_MATCH;var first=Integer.parseInt(matcher.group(1));var second=Integer.parseInt(matcher.group(3));var day=order==Order.DMY?first:second;var month=order==Order.DMY?second:first;var year=Integer.parseInt(matcher.group(4));if(baseYear==null){boolean possible=false;for(int century:List.of(1900,2000,2100,2200))possible|=CheckDigits.date(century+year,month,day);return ValueEvidence.possible(possible?"CENTURY_AMBIGUOUS":"INVALID_CALENDAR_DATE");}var resolved=(baseYear/100)*100+year;if(resolved<baseYear)resolved+=100;return CheckDigits.date(resolved,month,day)?ValueEvidence.match(EvidenceStrength.FORMAT,"CALENDAR_DATE_VALID","EXPLICIT_CENTURY_WINDOW"):ValueEvidence.possible("INVALID_CALENDAR_DATE");}
}
