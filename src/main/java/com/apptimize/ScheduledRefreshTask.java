/*
 * Runs an unforced RefreshTask synchronously on the current thread, so the monitor is not
 * refreshed.
 */
package com.apptimize;

/** A refresh asked for ahead of time. */
class ScheduledRefreshTask implements Runnable {
    private final VisualChangeManager tracker;

    ScheduledRefreshTask(VisualChangeManager tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        new RefreshTask(tracker, false).run();
    }
}
