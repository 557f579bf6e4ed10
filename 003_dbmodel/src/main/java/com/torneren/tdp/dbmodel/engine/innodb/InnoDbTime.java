/*
 * Converts a native TIME string to a java.time.Duration and back, and gives the largest second
 * count a TIME value can hold. parse checks the text against one pattern, builds a positive
 * duration from its parts and applies the sign last; format does the reverse and always writes six
 * fractional digits.
 */
package com.torneren.tdp.dbmodel.engine.innodb;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InnoDbTime {

    /**
     * Groups are 1 sign, 2 hours, 3 minutes, 4 seconds and 5 an optional fraction of up to six
     * digits; hours need two or three digits, so "5:00:00" is rejected.
     */
    private static final Pattern TIME =
            Pattern.compile("(-?)([0-9]{2,3}):([0-5][0-9]):([0-5][0-9])(?:\\.([0-9]{1,6}))?");
    /**
     * 838 * 3600 + 59 * 60 + 59 = 3,020,399 whole seconds.
     */
    private static final BigDecimal LAST_SECOND = BigDecimal.valueOf(838L * 3_600 + 59 * 60 + 59);

    private InnoDbTime() {
    }

    public static Duration parse(String value) {
        Matcher matcher = TIME.matcher(value);
        if (!matcher.matches()) throw new IllegalArgumentException("Invalid native TIME");
        int hours = Integer.parseInt(matcher.group(2));
        // The pattern lets hours reach 999, so this check enforces the 838 ceiling.
        if (hours > 838) throw new IllegalArgumentException("Native TIME is out of range");
        int minutes = Integer.parseInt(matcher.group(3));
        int seconds = Integer.parseInt(matcher.group(4));
        String fraction = matcher.group(5);
        // Pads the fraction to nine digits to get nanoseconds: ".5" becomes 500,000,000 and
        // ".000123" becomes 123,000.
        int nanos = fraction == null ? 0 :
                Integer.parseInt((fraction + "000000000").substring(0, 9));
        Duration duration = Duration.ofSeconds(hours * 3_600L + minutes * 60L + seconds, nanos);
        // The sign is applied after the full magnitude is built, so "-00:00:01.5" gives -1.5
        // seconds rather than -1 + 0.5.
        return matcher.group(1).isEmpty() ? duration : duration.negated();
    }

    /**
     * With mariaDb the limit gains 1 - 10^-fraction, so fraction 3 gives 3020399.999 and fraction
     * 0 adds nothing; otherwise only whole seconds count.
     */
    public static BigDecimal maximumSeconds(int fraction, boolean mariaDb) {
        return mariaDb ? LAST_SECOND.add(
                BigDecimal.ONE.subtract(BigDecimal.ONE.movePointLeft(fraction))) : LAST_SECOND;
    }

    /**
     * Hours are not wrapped at 24 and the fraction is cut to microseconds: minus 3661.5 seconds
     * becomes "-01:01:01.500000".
     */
    public static String format(Duration value) {
        Duration magnitude = value.abs();
        long elapsed = magnitude.getSeconds();
        return String.format(Locale.ROOT, "%s%02d:%02d:%02d.%06d",
                value.isNegative() ? "-" : "", elapsed / 3_600, (elapsed / 60) % 60, elapsed % 60,
                magnitude.getNano() / 1_000);
    }
}
