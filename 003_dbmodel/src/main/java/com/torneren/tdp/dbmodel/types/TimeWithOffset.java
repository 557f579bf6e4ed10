package com.torneren.tdp.dbmodel.types;

import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

/**
 * A clock time from 00:00 to 24:00 with a UTC offset.
 */
public record TimeWithOffset(long nanoOfDay, ZoneOffset offset) {
    /** End of day as clock time 24:00. */
    public static final long END_OF_DAY = ChronoUnit.DAYS.getDuration().toNanos();

    /**
     * The upper bound is inclusive: END_OF_DAY, 86,400,000,000,000 ns, stands for 24:00.
     */
    public TimeWithOffset {
        if (nanoOfDay < 0 || nanoOfDay > END_OF_DAY) {
            throw new IllegalArgumentException("Clock time outside 00:00 to 24:00");
        }
        Objects.requireNonNull(offset, "offset");
    }

    /** Parses ISO time with offset and canonical 24:00 end-of-day. */
    public static TimeWithOffset parse(String text) {
        // OffsetTime rejects hour 24, so the hour is replaced with 00 and the rest must be exactly
        // midnight. For example, "24:00:00.5+01:00" is rejected.
        if (text.startsWith("24:")) {
            var replacement = OffsetTime.parse("00" + text.substring(2));
            if (!replacement.toLocalTime().equals(LocalTime.MIDNIGHT)) {
                throw new IllegalArgumentException("24:00 requires zero minutes and seconds");
            }
            return new TimeWithOffset(END_OF_DAY, replacement.getOffset());
        }
        var value = OffsetTime.parse(text);
        return new TimeWithOffset(value.toLocalTime().toNanoOfDay(), value.getOffset());
    }

    /** Returns the canonical target text width for a requested fractional scale. */
    public static int textWidth(Integer scale) {
        var normalized = scale == null ? 9 : scale;
        // Scale 3 gives 17 + 1 + 3 = 21, scale 0 gives 17, and null is treated as scale 9, giving
        // 27.
        return 17 + (normalized == 0 ? 0 : 1 + normalized);
    }

    /** Returns true when fractional seconds fit within the requested scale. */
    public boolean holdsPrecision(int scale) {
        // Scale 3 gives a factor of 1,000,000. Scales above 9 make the factor 0, and the modulo
        // then throws.
        var factor = (long) Math.pow(10.0, 9 - scale);
        return nanoOfDay % factor == 0;
    }

    @Override
    public String toString() {
        // LocalTime.ofNanoOfDay rejects END_OF_DAY, so 24:00 is written directly.
        var time = nanoOfDay == END_OF_DAY ? "24:00:00"
                : DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofNanoOfDay(nanoOfDay));
        return time + offset.getId();
    }
}
