/*
 * Builds version-7 UUIDs from the wall clock, a per-millisecond counter and random bits. The clock
 * and counter are static state guarded by the synchronized method, so ids from one process stay
 * ordered.
 */
package com.torneren.tdp.designer.core;

import java.security.SecureRandom;
import java.util.UUID;

/** Time-ordered identifiers for new rows. */
public final class Ids {

    private static final int COUNTER_MAX = (1 << 12) - 1;
    /**
     * Seeding below half the 4095 ceiling leaves at least 2048 increments before a millisecond
     * overflows.
     */
    private static final int COUNTER_SEED_BOUND = 1 << 11;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastMillis = -1;
    private static int counter;

    private Ids() {
    }

    /**
     * A monotonic UUID version 7: 48 bits of milliseconds, a 12-bit counter within the
     * millisecond, then random bits; ids from one process never go backwards.
     */
    public static synchronized UUID uuidV7() {
        long now = System.currentTimeMillis();
        if (now > lastMillis) {
            lastMillis = now;
            counter = RANDOM.nextInt(COUNTER_SEED_BOUND);
        } else if (++counter > COUNTER_MAX) {
            // On overflow the next millisecond is borrowed, so lastMillis may run ahead of the
            // clock until the clock catches up; a clock that steps back also lands here.
            lastMillis += 1;
            counter = RANDOM.nextInt(COUNTER_SEED_BOUND);
        }
        // 0x7000 sets the version nibble just above the 12 counter bits.
        long high = ((lastMillis & 0xFFFF_FFFF_FFFFL) << 16) | 0x7000L | counter;
        long low = (RANDOM.nextLong() & 0x3FFF_FFFF_FFFF_FFFFL) | 0x8000_0000_0000_0000L;
        return new UUID(high, low);
    }
}
