package com.torneren.tdp.indexer.classifier;

import java.time.YearMonth;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Date and timestamp text: only year-carrying formats count. */
final class DateValues {

    /** Plausible year range. */
    static final int MIN_YEAR = 1800;
    /**
     * Both bounds are inclusive and apply to every date format.
     */
    static final int MAX_YEAR = 2199;

    /** yyyy-MM-dd, yyyy/M/d, yyyy.MM.dd: the separator must repeat. */
    private static final Pattern YEAR_FIRST =
            Pattern.compile("(\\d{4})([-/.])(\\d{1,2})\\2(\\d{1,2})");

    /** dd.MM.yyyy, M/d/yyyy, dd-MM-yyyy. */
    private static final Pattern DAY_FIRST =
            Pattern.compile("(\\d{1,2})([-/.])(\\d{1,2})\\2(\\d{4})");

    /** yyyyMMdd, counted only when compact values are allowed. */
    private static final Pattern COMPACT = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");

    /**
     * Hour and minute are required. Seconds are optional and may carry up to nine fraction digits.
     * An optional zone (Z, an offset, UTC or GMT) may follow after at most one space. Range checks
     * are left to the caller.
     */
    private static final Pattern TIME = Pattern.compile(
            "(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,]\\d{1,9})?)?\\s?(?:Z|[+-]\\d{2}(?::?\\d{2})?|UTC|GMT)?");

    /** Epoch timestamps in seconds or milliseconds. */
    private static final Pattern EPOCH = Pattern.compile("\\d{10}|\\d{13}");

    private DateValues() {}

    /** The plausible year of a date value, or -1. */
    static int dateYear(String value, boolean compactAllowed) {
        Matcher m = YEAR_FIRST.matcher(value);
        if (m.matches()) {
            // Month length is checked against the real calendar, so "2024-02-30" gives -1.
            return valid(num(m, 1), num(m, 3), num(m, 4)) ? num(m, 1) : -1;
        }
        m = DAY_FIRST.matcher(value);
        if (m.matches()) {
            // Two readings (month first); the year is the same either way when both are valid.
            int year = num(m, 4);
            // Either order may be valid. "31.12.2024" is valid only day-first, and "13/25/2024" is
            // valid in neither order, so it gives -1.
            boolean valid = valid(year, num(m, 3), num(m, 1)) || valid(year, num(m, 1), num(m, 3));
            return valid ? year : -1;
        }
        if (compactAllowed) {
            m = COMPACT.matcher(value);
            if (m.matches()) {
                return valid(num(m, 1), num(m, 2), num(m, 3)) ? num(m, 1) : -1;
            }
        }
        return -1;
    }

    /** The plausible year of a timestamp or -1; whether the time is literal midnight is reported back. */
    static int timestampYear(String value, boolean[] outMidnight) {
        int split = splitIndex(value);
        if (split < 0) {
            return -1;
        }
        // Compact yyyyMMdd is never accepted as the date part of a timestamp.
        int year = dateYear(value.substring(0, split), false);
        if (year < 0) {
            return -1;
        }
        Matcher m = TIME.matcher(value.substring(split + 1).strip());
        if (!m.matches()) {
            return -1;
        }
        int hour = num(m, 1);
        int minute = num(m, 2);
        int second = m.group(3) == null ? 0 : num(m, 3);
        // A second of 60 is let through to allow for a leap second.
        if (hour > 23 || minute > 59 || second > 60) {
            return -1;
        }
        if (outMidnight != null) {
            outMidnight[0] = hour == 0 && minute == 0 && second == 0;
        }
        return year;
    }

    static boolean epoch(String value) {
        if (!EPOCH.matcher(value).matches()) {
            return false;
        }
        // A 13-digit value is read as milliseconds, and the division drops the remainder.
        long seconds = value.length() == 13 ? Long.parseLong(value) / 1000L : Long.parseLong(value);
        return seconds >= 978_307_200L && seconds < 4_102_444_800L; // 2001 up to, not including, 2100
    }

    private static int splitIndex(String value) {
        int t = value.indexOf('T');
        int space = value.indexOf(' ');
        // Only the first 'T' and the first space are considered. The 'T' is used when it sits at
        // index 8 or later and no such space comes before it; otherwise the space is tried.
        if (t >= 8 && (space < 8 || t < space)) {
            return t;
        }
        return space >= 8 ? space : -1; // The date part stays long enough to be a date
    }

    private static boolean valid(int year, int month, int day) {
        // The month range is checked first, so YearMonth.of is only reached with a month from 1 to
        // 12 and cannot throw for it.
        return year >= MIN_YEAR && year <= MAX_YEAR && month >= 1 && month <= 12 && day >= 1
                && day <= YearMonth.of(year, month).lengthOfMonth();
    }

    private static int num(Matcher m, int group) {
        // The patterns capture digits only and at most four of them, so parsing cannot fail or
        // overflow.
        return Integer.parseInt(m.group(group));
    }
}
