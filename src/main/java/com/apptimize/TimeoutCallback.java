/*
 * A Runnable whose only action is the tracker's onEnterBackground call.
 */
package com.apptimize;

/**
 * Fires when the app has stayed in the background for the background timeout.
 */
class TimeoutCallback implements Runnable {
    final ActivityTracker tracker;

    TimeoutCallback(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onEnterBackground();
    }
}
