/*
 * Stores the supervisor's service events in the setup store without making the supervisor wait on
 * store writes. Every event carries one random launcher id per journal instance. SUITE_STARTED is
 * written synchronously by the constructor. Later events are queued to a single daemon thread with
 * room for 128 pending writes, and events that do not fit are dropped with a warning. finish
 * records SUITE_STOPPED only for a clean stop, then waits up to six seconds for queued writes.
 */
package com.torneren.tdp.suite;

import com.torneren.tdp.suite.setup.store.ServiceEvent;

/** Records supervisor events in the setup store on a single background writer. */
final class ServiceJournal implements AutoCloseable {
    private static final org.slf4j.Logger LOG =
            org.slf4j.LoggerFactory.getLogger(ServiceJournal.class);
    private final SetupStore store;
    /**
     * One random id is generated per journal, so every event from the same launch can be grouped
     * together.
     */
    private final String launcher = java.util.UUID.randomUUID().toString();
    /**
     * With one core thread, one maximum thread and a bounded queue, writes stay in submission
     * order. Rejection happens only when 128 writes are already waiting or the writer has shut
     * down.
     */
    private final java.util.concurrent.ThreadPoolExecutor writer =
            new java.util.concurrent.ThreadPoolExecutor(1, 1, 0, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<>(128), task -> {
                var thread = new Thread(task, "tdp-service-journal");
                // A daemon writer thread does not keep the JVM alive if finish is never called.
                thread.setDaemon(true);
                return thread;
            });

    ServiceJournal(SetupStore store) {
        this.store = store;
        // The start event bypasses the queue. Any failure here propagates out of the constructor.
        store.startLauncher(new ServiceEvent(launcher,
                ServiceEvent.Kind.SUITE_STARTED, null, null, null, null));
    }

    void record(ServiceEvent.Kind kind, String service,
                String cause, Integer exitCode, Integer attempt) {
        var event = new ServiceEvent(launcher, kind, service, cause, exitCode, attempt);
        try {
            writer.execute(() -> {
                try {
                    store.saveServiceEvent(event);
                } catch (RuntimeException exception) {
                    LOG.warn("event=service_history_write_failed kind={} type={}",
                            kind, exception.getClass().getSimpleName());
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // A full queue drops the event instead of blocking the caller.
            LOG.warn("event=service_history_write_skipped kind={}", kind);
        }
    }

    void finish(boolean cleanStopped) {
        // After the first call, later calls, including close after finish, return immediately.
        if (writer.isShutdown()) return;
        if (cleanStopped) {
            // The stop event is queued before shutdown, because execute rejects tasks once the
            // writer has shut down.
            record(ServiceEvent.Kind.SUITE_STOPPED, null, null, null, null);
        }
        writer.shutdown();
        try {
            if (!writer.awaitTermination(6, java.util.concurrent.TimeUnit.SECONDS)) {
                // Pending writes are abandoned after the timeout.
                writer.shutdownNow();
            }
        } catch (InterruptedException ignored) {
            writer.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Stops the writer without recording a stop event; a no-op after finish.
        finish(false);
    }
}
