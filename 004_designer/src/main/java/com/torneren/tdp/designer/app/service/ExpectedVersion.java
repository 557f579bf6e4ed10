/*
 * Keeps the draft version a caller expects on the current thread while with or run executes.
 * check, deep in a write path, can then reject a stale save without the value being passed down.
 */
package com.torneren.tdp.designer.app.service;

import java.util.function.Supplier;

/** Thread-scoped expected draft version for optimistic checks. */
public final class ExpectedVersion {
    private static final ThreadLocal<Long> EXPECTED = new ThreadLocal<>();

    private ExpectedVersion() {
    }

    public static <T> T with(Long expected, Supplier<T> action) {
        // -1 is the lowest allowed value and means a new row; for example, -2 is rejected.
        if (expected == null || expected < -1)
            throw new DesignerException("INVALID_REQUEST",
                    "expectedVersion is required; use -1 for a new row");
        // The prior value is restored in finally, so nested calls do not leak into the outer scope
        // or into a pooled thread.
        var prior = EXPECTED.get();
        if (expected == null) EXPECTED.remove(); else EXPECTED.set(expected);
        try {
            return action.get();
        } finally {
            if (prior == null) EXPECTED.remove();
            else EXPECTED.set(prior);
        }
    }

    public static void run(Long expected, Runnable action) {
        with(expected, () -> {
            action.run();
            return null;
        });
    }

    public static void check(long actual) {
        var expected = EXPECTED.get();
        // With no expectation set on the thread, any actual version passes.
        if (expected != null && expected != actual)
            throw new DesignerException("STATUS_CONFLICT",
                    "The draft changed; reload before saving");
    }
}
