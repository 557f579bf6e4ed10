package com.torneren.tdp.shared.metrics;

/**
 * One manual step window.
 */
public interface StepTimer extends AutoCloseable {
    /** Adds rows processed by this window. */
    StepTimer rows(long n);

    /** Adds items processed by this window. */
    StepTimer items(long n);

    /** Marks this window failed. */
    StepTimer failed();

    @Override
    void close();

    /** Runs one unit, marks the window failed for any throw, and closes it before the throw continues. */
    default <T, E extends Exception> T measure(Work<T, E> work) throws E {
        // Try-with-resources closes the timer whether the work returns or throws. Because failed()
        // runs inside the inner try, the window is marked before it closes.
        try (StepTimer timer = this) {
            try {
                return work.run(timer);
            } catch (Exception | Error failure) {
                timer.failed();
                throw failure;
            }
        }
    }

    @FunctionalInterface
    interface Work<T, E extends Exception> {
        T run(StepTimer timer) throws E;
    }

    /** A timer that accepts calls and changes nothing. */
    StepTimer NONE = new StepTimer() {
        @Override
        public StepTimer rows(long n) {
            return this;
        }

        @Override
        public StepTimer items(long n) {
            return this;
        }

        @Override
        public StepTimer failed() {
            return this;
        }

        @Override
        public void close() {
        }
    };
}
