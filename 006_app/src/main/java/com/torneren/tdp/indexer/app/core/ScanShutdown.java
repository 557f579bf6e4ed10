package com.torneren.tdp.indexer.app.core;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/// Stops active scans when the application context shuts down.
@Component
class ScanShutdown implements SmartLifecycle {
    private final ScanService scans;
    private volatile boolean running;

    ScanShutdown(ScanService scans) {
        this.scans = scans;
    }

    @Override
    public void start() {
        // Only sets the flag, so Spring will call stop at shutdown.
        this.running = true;
    }

    @Override
    public void stop() {
        this.running = false;
        // Stops every active scan, not only ones started after start.
        scans.stop();
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    /// Highest phase, so this stops before other lifecycle beans.
    @Override
    public int getPhase() {
        return Integer.MAX_VALUE;
    }
}
