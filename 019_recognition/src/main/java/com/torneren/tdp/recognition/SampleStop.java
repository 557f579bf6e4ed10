package com.torneren.tdp.recognition;

import java.util.Arrays;
import java.util.stream.IntStream;

/** Stops a recognizer that has found nothing in enough sample values. */
public final class SampleStop {
    /** Most values any stoppable recognizer still reads once it has found nothing. */
    public static final int MAX_FRUITLESS_VALUES = 50;
    /** Share of the sample a recognizer keeps reading before it may stop. */
    public static final double FRUITLESS_SHARE = 0.25;

    private final int limit;
    /** Recognizers that examine every value are never stopped early. */
    private final boolean[] everyValue;
    /** Group of each recognizer; a hit by any member keeps the whole group active. */
    private final int[] group;
    private final int[] fruitless;
    private final boolean[] hit;

    SampleStop(int usable, boolean[] everyValue) {
        // By default every recognizer forms its own group.
        this(usable, everyValue, IntStream.range(0, everyValue.length).toArray());
    }

    SampleStop(int usable, boolean[] everyValue, int[] group) {
        if (group.length != everyValue.length) throw new IllegalArgumentException(
                "One group per recognizer");
        this.limit = limit(usable);
        // The arrays are cloned so later changes by the caller have no effect.
        this.everyValue = everyValue.clone();
        this.group = group.clone();
        this.fruitless = new int[everyValue.length];
        // Sized by the highest group index plus one, so group indices must be non-negative.
        this.hit = new boolean[Arrays.stream(group).max().orElse(-1) + 1];
    }

    /** How many values a recognizer still reads without finding anything before it may stop. */
    public static int limit(int usable) {
        // 8 usable values give ceil(2) = 2; 1000 give 250, capped at 50; 0 still give 1.
        return Math.max(1, Math.min(MAX_FRUITLESS_VALUES, (int) Math.ceil(usable * FRUITLESS_SHARE)));
    }

    boolean active(int recognizer) {
        // A recognizer stays active if it examines every value, if its group has a hit, or while
        // its fruitless reads stay below the limit.
        return everyValue[recognizer] || hit[group[recognizer]] || fruitless[recognizer] < limit;
    }

    void record(int recognizer, boolean recognized) {
        if (recognized) {
            hit[group[recognizer]] = true;
        } else if (!hit[group[recognizer]]) {
            fruitless[recognizer]++;
        }
    }
}
