/*
 * Wraps each task in a TimestampingRunnable that is handed this object, and reads lastRunMillis
 * under its lock.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Posts tasks to executors and remembers when the last one started.
 */
public class TimedExecutor {
    long lastRunMillis;

    /**
     * The current time, never earlier than the start of the latest posted task.
     */
    public synchronized long getTimestamp() {
        // Example: a clock of 1000 and a lastRunMillis of 1200 give 1200.
        return Math.max(System.currentTimeMillis(), lastRunMillis);
    }

    public void post(Executor executor, Runnable task) {
        executor.execute(new TimestampingRunnable(this, task));
    }
}
