/*
 * Recognizes year年month月day dates ending in one of three day markers, with digits written in ASCII
 * or as Han numerals. recognize reads the year digit by digit and converts month and day through
 * hanNumber. It then passes all three to CheckDigits.date for calendar validation. A value that
 * fits the shape but fails validation yields a possible result, and one that does not fit yields
 * NO_MATCH.
 */
package com.torneren.tdp.recognition.recognizers.temporal;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StorageSources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognizes Chinese CLDR year-month-day date notation. */
public final class ChineseDateRecognizer implements ValueRecognizer {
    private static final Pattern ASCII_NUMBER = Pattern.compile("[0-9]{1,2}");
    private static final Pattern HAN_UNIT = Pattern.compile("[一二三四五六七八九]");
    private static final Pattern HAN_TEEN = Pattern.compile("十[一二三四五六七八九]");
    private static final Pattern HAN_TENS = Pattern.compile("[一二三四五六七八九]十");
    private static final Pattern HAN_TENS_AND_UNIT =
            Pattern.compile("[一二三四五六七八九]十[一二三四五六七八九]");
    private static final Pattern SHAPE = Pattern.compile(
            "([0-9零〇一二三四五六七八九]{4})年([0-9一二三四五六七八九十]{1,3})月"
                    + "([0-9一二三四五六七八九十]{1,3})[日号號]");
    /**
     * A character's index in this string equals its digit value, starting from 0 at the first
     * character; indexOf gives -1 for any character not listed.
     */
    private static final String DIGITS = "零一二三四五六七八九";
    private static final RecognizerDefinition DEFINITION = FormatDefinitions.format("date.chinese", "date",
            "CJK_YMD", FormatDefinitions.TEXT, false, StorageSources.CLDR_DATES, "日期", "年月日");

    @Override public RecognizerDefinition definition() { return DEFINITION; }

    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        Matcher match = SHAPE.matcher(value);
        if (!match.matches()) return ValueEvidence.NO_MATCH;
        int year = 0;
        // Each of the four year characters is one decimal digit, and ASCII and Han digits may be
        // mixed; 〇 is handled separately because DIGITS holds only the other zero form.
        for (int c : match.group(1).codePoints().toArray()) {
            int digit = c >= '0' && c <= '9' ? c - '0' : c == '〇' ? 0 : DIGITS.indexOf(c);
            year = year * 10 + digit;
        }
        // SHAPE lets through combinations that hanNumber cannot read, so -1 can reach
        // CheckDigits.date as the month or day.
        int month = hanNumber(match.group(2));
        int day = hanNumber(match.group(3));
        // year >= 1 rejects a year written entirely with zeros.
        return year >= 1 && CheckDigits.date(year, month, day)
                ? ValueEvidence.match(EvidenceStrength.FORMAT, "CALENDAR_DATE_VALID", "CHINESE_DATE_NOTATION")
                : ValueEvidence.possible("INVALID_CALENDAR_DATE");
    }

    /**
     * Reads one or two ASCII digits directly; otherwise it classifies the Han form by shape: a
     * single unit, the ten character alone, ten then a unit, a unit then ten, or unit, ten, unit.
     * The last gives 10 × index of the first character + index of the third, for example indices 2
     * and 5 give 25.
     */
    private static int hanNumber(String text) {
        if (ASCII_NUMBER.matcher(text).matches()) return Integer.parseInt(text);
        if (HAN_UNIT.matcher(text).matches()) return DIGITS.indexOf(text);
        if (text.equals("十")) return 10;
        if (HAN_TEEN.matcher(text).matches()) return 10 + DIGITS.indexOf(text.charAt(1));
        if (HAN_TENS.matcher(text).matches()) return 10 * DIGITS.indexOf(text.charAt(0));
        if (HAN_TENS_AND_UNIT.matcher(text).matches()) {
            return 10 * DIGITS.indexOf(text.charAt(0)) + DIGITS.indexOf(text.charAt(2));
        }
        // Any other form, such as ASCII mixed with Han or two ten characters, gives -1.
        return -1;
    }
}
