/*
 * Assembles the full list of temporal recognizers: numeric, compact, ISO, Chinese, partial,
 * reduced-year and locale-named dates, ISO and local timestamps, times, localized 12-hour clocks,
 * durations, epoch values, calendar periods, time zones and date parts. Locale-dependent
 * recognizers are created once for each entry of a fixed locale list, and every call builds fresh
 * instances. Helpers turn pattern lists into formatters through DateRecognizer.formatter, and
 * timestamp formatters are composed from those date formatters plus a time part.
 */
package com.torneren.tdp.recognition.recognizers.temporal;

import com.torneren.tdp.recognition.ValueRecognizer;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class TemporalFormats {
	/**
	 * Fifteen language tags; named dates, 12-hour clocks, month names and weekdays are each
	 * produced once per locale from this list.
	 */
	private static final List<Locale> LOCALES=List.of("en","zh-CN","hi-IN","es-ES","ar-EG","fr-FR","bn-BD","pt-BR","id-ID","ur-PK","de-DE","it-IT","ru-RU","ja-JP","pcm-NG").stream().map(Locale::forLanguageTag).toList();
	private TemporalFormats(){}
	/**
	 * The list is filled in a fixed order and returned as an unmodifiable copy, so callers cannot
	 * add or remove recognizers.
	 */
	public static List<ValueRecognizer> recognizers(){List<ValueRecognizer> result=new ArrayList<>();dates(result);timestamps(result);for(var format:TimeRecognizer.Format.values())result.add(new TimeRecognizer(format));for(var locale:LOCALES)result.add(new LocalizedClockRecognizer(locale));for(var format:DurationRecognizer.Format.values())result.add(new DurationRecognizer(format));for(var unit:EpochTimestampRecognizer.Unit.values())result.add(new EpochTimestampRecognizer(unit));for(var format:CalendarPeriodRecognizer.Format.values())result.add(new CalendarPeriodRecognizer(format));for(var format:TimeZoneRecognizer.Format.values())result.add(new TimeZoneRecognizer(format));result.add(new DatePartRecognizer(DatePartRecognizer.Format.YEAR,Locale.ROOT));result.add(new DatePartRecognizer(DatePartRecognizer.Format.MONTH_NUMBER,Locale.ROOT));for(var locale:LOCALES){result.add(new DatePartRecognizer(DatePartRecognizer.Format.MONTH_NAME,locale));result.add(new DatePartRecognizer(DatePartRecognizer.Format.WEEKDAY,locale));}return List.copyOf(result);}
	/**
	 * DMY and MDY share one shape, so "01/02/2024" is tried by both and their formatters decide.
	 * The compact eight-digit forms pass true for contextRequired, because a value like "01022024"
	 * parses as 1 February under ddMMuuuu and as 2 January under MMdduuuu. Reduced-year
	 * recognizers get no base year, so they only ever report possible evidence. Locale suffixes
	 * use the same folding as the clock ids, so ar-EG gives date.named_dmy.ar.eg.
	 */
	private static void dates(List<ValueRecognizer> result){var ymd=List.of("uuuu-M-d","uuuu/M/d","uuuu.M.d");var dmy=List.of("d-M-uuuu","d/M/uuuu","d.M.uuuu");var mdy=List.of("M-d-uuuu","M/d/uuuu","M.d.uuuu");result.add(date("ymd","YMD",ymd,"[0-9]{4}([./-])[0-9]{1,2}\\1[0-9]{1,2}",false));result.add(date("dmy","DMY",dmy,"[0-9]{1,2}([./-])[0-9]{1,2}\\1[0-9]{4}",false));result.add(date("mdy","MDY",mdy,"[0-9]{1,2}([./-])[0-9]{1,2}\\1[0-9]{4}",false));result.add(date("compact_ymd","COMPACT_YMD",List.of("uuuuMMdd"),"[0-9]{8}",true));result.add(date("compact_dmy","COMPACT_DMY",List.of("ddMMuuuu"),"[0-9]{8}",true));result.add(date("compact_mdy","COMPACT_MDY",List.of("MMdduuuu"),"[0-9]{8}",true));result.add(new DateRecognizer("date.ordinal","ISO_ORDINAL",List.of(DateTimeFormatter.ISO_ORDINAL_DATE),Pattern.compile("[0-9]{4}-[0-9]{3}"),false));result.add(new DateRecognizer("date.week","ISO_WEEK",List.of(DateTimeFormatter.ISO_WEEK_DATE),Pattern.compile("[0-9]{4}-W[0-9]{2}-[1-7]"),false));result.add(new ChineseDateRecognizer());result.add(new PartialDateRecognizer(PartialDateRecognizer.Format.YEAR_MONTH));result.add(new ReducedYearDateRecognizer(ReducedYearDateRecognizer.Order.DMY,null));result.add(new ReducedYearDateRecognizer(ReducedYearDateRecognizer.Order.MDY,null));for(var locale:LOCALES){var suffix=locale.toLanguageTag().toLowerCase(Locale.ROOT).replace('-','.');result.add(DateRecognizer.named("date.named_dmy."+suffix,"NAMED_DMY",formatters(List.of("d MMM uuuu","d MMMM uuuu","d'.' MMMM uuuu","d-MMM-uuuu","d 'de' MMMM 'de' uuuu","d MMMM uuuu '\u0433.'"),locale),Pattern.compile("[0-9]{1,2}[ .-]+(?:[\\p{L}\\p{M}.]+[ .-]+){1,6}[0-9]{4}(?: \u0433\\.)?"),locale));result.add(DateRecognizer.named("date.named_mdy."+suffix,"NAMED_MDY",formatters(List.of("MMM d, uuuu","MMMM d, uuuu","MMM d uuuu","MMMM d uuuu"),locale),Pattern.compile("[\\p{L}\\p{M}.]+ [0-9]{1,2},? [0-9]{4}"),locale));result.add(DateRecognizer.named("date.named_ymd."+suffix,"NAMED_YMD",formatters(List.of("uuuu MMM d","uuuu MMMM d"),locale),Pattern.compile("[0-9]{4} [\\p{L}\\p{M}.]+ [0-9]{1,2}"),locale));}}
	/**
	 * Prefixes the id with "date." and parses with the root locale, since these patterns hold no
	 * month or day names.
	 */
	private static DateRecognizer date(String id,String subtype,List<String> patterns,String shape,boolean contextRequired){return new DateRecognizer("date."+id,subtype,formatters(patterns,Locale.ROOT),Pattern.compile(shape),contextRequired);}
	/**
	 * Maps each pattern through DateRecognizer.formatter with the given locale, keeping the list
	 * order.
	 */
	private static List<DateTimeFormatter> formatters(List<String> patterns, Locale locale){return patterns.stream().map(p->DateRecognizer.formatter(p,locale)).toList();}
	/**
	 * The ISO shapes allow one to nine fraction digits after a dot or comma; local shapes also
	 * allow a one-digit hour and an optional AM/PM. For offset_ymd, each of the six year-first
	 * local formatters is combined with offsets written with or without a preceding space, in
	 * +HH:MM or +HHMM form with Z for zero, plus literal UTC and GMT suffixes that default the
	 * offset to zero, giving 36 formatters in all.
	 */
	private static void timestamps(List<ValueRecognizer> result){var date="[0-9]{4}-[0-9]{2}-[0-9]{2}";var time="[0-9]{2}:[0-9]{2}(?::[0-9]{2}(?:[.,][0-9]{1,9})?)?";result.add(new TimestampRecognizer("timestamp.iso_local","ISO_LOCAL",TimestampRecognizer.Target.LOCAL,List.of(DateTimeFormatter.ISO_LOCAL_DATE_TIME),Pattern.compile(date+"T"+time)));result.add(new TimestampRecognizer("timestamp.iso_offset","ISO_OFFSET",TimestampRecognizer.Target.OFFSET,List.of(DateTimeFormatter.ISO_OFFSET_DATE_TIME),Pattern.compile(date+"T"+time+"(?:Z|[+-][0-9]{2}:[0-9]{2})")));result.add(new TimestampRecognizer("timestamp.iso_zoned","ISO_ZONED",TimestampRecognizer.Target.ZONED,List.of(DateTimeFormatter.ISO_ZONED_DATE_TIME),Pattern.compile(date+"T"+time+"(?:Z|[+-][0-9]{2}:[0-9]{2})\\[[A-Za-z0-9_+./-]+]")));var ymd=List.of("uuuu-M-d","uuuu/M/d","uuuu.M.d");var dmy=List.of("d-M-uuuu","d/M/uuuu","d.M.uuuu");var mdy=List.of("M-d-uuuu","M/d/uuuu","M.d.uuuu");var localTime="[0-9]{1,2}:[0-9]{2}(?::[0-9]{2}(?:[.,][0-9]{1,9})?)?(?: (?i:AM|PM))?";var yearFirst="[0-9]{4}([./-])[0-9]{1,2}\\1[0-9]{1,2}";var yearLast="[0-9]{1,2}([./-])[0-9]{1,2}\\1[0-9]{4}";result.add(new TimestampRecognizer("timestamp.local_ymd","LOCAL_YMD",TimestampRecognizer.Target.LOCAL,localTimestamps(ymd),Pattern.compile(yearFirst+" "+localTime)));result.add(new TimestampRecognizer("timestamp.local_dmy","LOCAL_DMY",TimestampRecognizer.Target.LOCAL,localTimestamps(dmy),Pattern.compile(yearLast+" "+localTime)));result.add(new TimestampRecognizer("timestamp.local_mdy","LOCAL_MDY",TimestampRecognizer.Target.LOCAL,localTimestamps(mdy),Pattern.compile(yearLast+" "+localTime)));var offset=new ArrayList<DateTimeFormatter>();for(var local:localTimestamps(ymd)){for(var gap:List.of("", " ")){offset.add(new DateTimeFormatterBuilder().append(local).appendLiteral(gap).appendOffset("+HH:MM","Z").toFormatter(Locale.ROOT));offset.add(new DateTimeFormatterBuilder().append(local).appendLiteral(gap).appendOffset("+HHMM","Z").toFormatter(Locale.ROOT));}for(var zone:List.of("UTC","GMT"))offset.add(new DateTimeFormatterBuilder().append(local).appendLiteral(" "+zone).parseDefaulting(ChronoField.OFFSET_SECONDS,0).toFormatter(Locale.ROOT));}result.add(new TimestampRecognizer("timestamp.offset_ymd","OFFSET_YMD",TimestampRecognizer.Target.OFFSET,offset,Pattern.compile(yearFirst+" "+localTime+" ?(?:Z|UTC|GMT|[+-][0-9]{2}:?[0-9]{2})")));result.add(new TimestampRecognizer("timestamp.rfc1123","RFC_1123",TimestampRecognizer.Target.ZONED,List.of(DateTimeFormatter.RFC_1123_DATE_TIME),Pattern.compile("[A-Za-z]{3}, [0-9]{1,2} [A-Za-z]{3} [0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2} (?:GMT|[+-][0-9]{4})")));}
	/**
	 * Each date pattern yields two formatters: one followed by a space and the shared clock
	 * formatter, and a case-insensitive English one for 12-hour times such as "2024-1-5 3:07 pm".
	 */
	private static List<DateTimeFormatter> localTimestamps(List<String> dates){var result=new ArrayList<DateTimeFormatter>();for(var date:dates){result.add(new DateTimeFormatterBuilder().append(DateRecognizer.formatter(date,Locale.ROOT)).appendLiteral(' ').append(TimeRecognizer.clockFormatter()).toFormatter(Locale.ROOT));result.add(new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(date+" h:mm[:ss] a").toFormatter(Locale.ENGLISH));}return List.copyOf(result);}
}
