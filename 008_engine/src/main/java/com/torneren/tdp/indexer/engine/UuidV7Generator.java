/*
 * Generates time-ordered version 7 UUIDs. The top 48 bits hold the millisecond and the next 12
 * bits a counter that climbs within a millisecond from a random start. The low bits are random
 * with the variant bits set. `next()` is synchronized because it updates the shared
 * last-millisecond and counter state.
 */
package com.torneren.tdp.indexer.engine;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Monotonic UUID version 7 generator. */
final class UuidV7Generator implements IdGenerator {

    private static final int COUNTER_BITS = 12;
    private static final int COUNTER_MAX = (1 << COUNTER_BITS) - 1;
    /**
     * Seeds stay below 2048, leaving at least 2048 increments before the counter passes 4095.
     */
    private static final int COUNTER_SEED_BOUND = 1 << (COUNTER_BITS - 1);
    private static final long TIMESTAMP_MASK = 0xFFFF_FFFF_FFFFL;

    private final SecureRandom random = new SecureRandom();
    private final LongSupplier clock;
    private long lastMillis = -1;
    private int counter;

    UuidV7Generator() {
        this(System::currentTimeMillis);
    }

    UuidV7Generator(LongSupplier clock) {
        this.clock = clock;
    }

    @Override
    public synchronized UUID next() {
        long now = clock.getAsLong();
        // If the clock stalls or moves back, the previous millisecond is reused, so a new ID never
        // sorts below an earlier one.
        if (now > lastMillis) {
            lastMillis = now;
            counter = random.nextInt(COUNTER_SEED_BOUND);
        } else if (++counter > COUNTER_MAX) {
            // On overflow the timestamp moves one millisecond ahead of the clock to keep ordering.
            lastMillis += 1;
            counter = random.nextInt(COUNTER_SEED_BOUND);
        }
        long high = ((lastMillis & TIMESTAMP_MASK) << 16) | 0x7000L | counter;
        long low = (random.nextLong() & 0x3FFF_FFFF_FFFF_FFFFL) | 0x8000_0000_0000_0000L;
        return new UUID(high, low);
    }
}
