/*
 * Returns wall-clock milliseconds and builds RefreshSchedulers that share this clock, where
 * lastSync may be null.
 */
package com.apptimize;

/**
 * Wall clock of config syncing; makes the periodic refresh task.
 */
public class SyncClock {
    public long now() {
        return System.currentTimeMillis();
    }

    public RefreshScheduler createScheduler(Runnable task, Long lastSync) {
        return new RefreshScheduler(this, task, lastSync);
    }
}
